#!/usr/bin/env python3
"""Stand-in for the vendor's car server (sign-in, status pushes, remote control), for trying the
app here. Not the real server: it keeps two made-up cars in memory and speaks the app's line
protocol, one JSON object a line, on 127.0.0.1 and the port given (18600 by default).

100100 signs in any account: a new ssk and the device list. A request with any other ssk is
refused (ret_code EC0101, no txncode, body.ssk = that ssk). 202110 is answered, then each car's
status is pushed (code 203100). A 303... command is answered and followed by its car's status
(noti_code = the command, a larger sdt); one that changes the car (lock, unlock, engine, trunk,
windows) changes it first and is followed by a 301000 notice with a short text as well."""
import json, secrets, socketserver, sys, threading, time

CARS = {
    "86000000001": {"name": "Car 1", "dtype": "BT201", "btmac": "00:11:22:33:44:55",
                    "btkey": "000102030405060708090A0B0C0D0E0F", "lat": "39.908823", "lng": "116.397470"},
    "86000000002": {"name": "Car 2", "dtype": "ASD01", "btmac": "00:11:22:33:44:66",
                    "btkey": "", "lat": "31.230416", "lng": "121.473701"},
}
STATE = {tid: {"lockst": 1, "dorst": 0, "trunk": 0, "wndst": 0, "acc": 0, "eng": 0} for tid in CARS}
# command: (field, value, notice text)
COMMANDS = {"303110": ("lockst", 1, "Car locked"), "303115": ("lockst", 0, "Car unlocked"),
            "303117": ("lockst", 0, "Car unlocked"), "303120": ("eng", 1, "Engine started"),
            "303125": ("eng", 0, "Engine stopped"), "303130": ("trunk", 1, "Trunk opened"),
            "303131": ("trunk", 0, "Trunk closed"), "303132": ("wndst", 0, "Windows closed"),
            "303133": ("wndst", 1, "Windows opened")}
SESSIONS = set()
LOCK = threading.Lock()
SDT = [int(time.time())]


def status(tid, noti=""):
    s = STATE[tid]
    b0 = s["lockst"] | s["dorst"] << 1 | s["trunk"] << 2 | s["wndst"] << 3
    b1 = s["acc"] | s["eng"] << 1
    SDT[0] += 1
    body = {"tid": tid, "gsmol": "1", "gpsol": "1", "vst": "%02X%02X000000000000" % (b0, b1),
            "sdt": str(SDT[0]), "lat": CARS[tid]["lat"], "lng": CARS[tid]["lng"]}
    if noti:
        body["noti_code"] = noti
    return {"sys_head": {"code": "203100", "ret_code": "000000"}, "body": body}


class Line(socketserver.StreamRequestHandler):
    def send(self, obj):
        self.wfile.write((json.dumps(obj) + "\n").encode("utf-8"))
        self.wfile.flush()

    def handle(self):
        for raw in self.rfile:
            try:
                req = json.loads(raw.decode("utf-8"))
            except ValueError:
                continue
            head, body = req.get("sys_head", {}), req.get("body", {})
            code, ssk = head.get("code", ""), head.get("ssk", "")
            if not isinstance(body, dict):
                body = {}
            with LOCK:
                self.answer(code, ssk, head.get("tid", ""), body)

    def answer(self, code, ssk, tid, body):
        ok = {"sys_head": {"txncode": code, "ret_code": "000000"}, "body": {}}
        if code == "100100":
            ssk = secrets.token_hex(8)
            SESSIONS.add(ssk)
            ok["body"] = {"ssk": ssk, "devices": [dict(CARS[t], tid=t) for t in CARS]}
            return self.send(ok)
        if ssk not in SESSIONS:
            return self.send({"sys_head": {"ret_code": "EC0101"}, "body": {"ssk": ssk}})
        if code == "202110":
            self.send(ok)
            for t in body.get("listen", {}):
                if t in CARS:
                    self.send(status(t))
            return
        if code.startswith("303") and tid in CARS:
            field, value, text = COMMANDS.get(code, (None, None, None))
            if field:
                STATE[tid][field] = value
            self.send(ok)
            self.send(status(tid, code))
            if text:
                self.send({"sys_head": {"code": "301000", "ret_code": "000000"},
                           "body": {"tid": tid, "title": CARS[tid]["name"], "text": text}})
            return
        self.send(ok)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18600
    print("stand-in server on 127.0.0.1:%d" % port, flush=True)
    Server(("127.0.0.1", port), Line).serve_forever()
