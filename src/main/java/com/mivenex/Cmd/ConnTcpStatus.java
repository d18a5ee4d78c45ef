package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The line to the server: one JSON object a line, UTF-8. A line whose sys_head has a code is a
 * push for SendTcpStatus.addMsg; any other line answers the oldest waiting request. A request's
 * slot (_slot >= 0) ends with EC0003 when it cannot be sent, with the answer's ret_code when that
 * is not 000000, and with EC0177 when nothing ends it within _timeout; a request still without an
 * answer then drops the line.
 */
public class ConnTcpStatus {
	Socket _sock;
	/** The host:port of the open line. */
	String _to = "";
	/**
	 * Answers carry no id, so each answer goes to the request at the head, in send order.
	 */
	final ArrayDeque<CmdRequest> _wait = new ArrayDeque<CmdRequest>();
	/**
	 * One sender thread, so requests are queued and written in the order they were put.
	 */
	final ExecutorService _out = Executors.newSingleThreadExecutor();
	final Handler _main = new Handler(Looper.getMainLooper());

	public synchronized boolean checkConnect() {
		return _sock != null && _sock.isConnected() && !_sock.isClosed();
	}

	public void putRequest(final CmdRequest r) {
		_out.execute(new Runnable() {
			public void run() {
				try {
					Socket s = open(r);
					// Queued before the write, so an answer that arrives right after the write
					// finds its request.
					synchronized (ConnTcpStatus.this) {
						_wait.add(r);
					}
					// This timer is never cancelled, so expire runs for every request that was
					// queued.
					_main.postDelayed(new Runnable() {
						public void run() {
							expire(r);
						}
					}, timeout(r));
					OutputStream os = s.getOutputStream();
					os.write((r._req + "\n").getBytes(StandardCharsets.UTF_8));
					os.flush();
				} catch (Exception e) {
					// Removed, so no later answer is matched to a request that failed to open or
					// write.
					synchronized (ConnTcpStatus.this) {
						_wait.remove(r);
					}
					fail(r);
					if (r._slot >= 0) UtilsMsg.response(r._slot, r._mode, "EC0003");
				}
			}
		});
	}

	static int timeout(CmdRequest r) {
		// For example, _timeout 0 gives 10000 ms.
		return r._timeout > 0 ? r._timeout : 10000;
	}

	/** At its timeout: a waiting slot ends with EC0177, a request without an answer drops the line. */
	void expire(CmdRequest r) {
		// Runs at every timeout, whether or not an answer came.
		if (r._slot >= 0) UtilsMsg.response(r._slot, r._mode, "EC0177");
		Socket s;
		synchronized (this) {
			// A request answered in time has left _wait, so the line stays open.
			if (!_wait.contains(r)) return;
			s = _sock;
		}
		if (s != null) drop(s);
	}

	/** The open line when it goes to the request's server, else a new line to that server. */
	synchronized Socket open(CmdRequest r) throws Exception {
		// The domain wins over the ip when both are set.
		String host = r._domain.isEmpty() ? r._ip : r._domain;
		// The open line is reused only for the same host and port.
		if (checkConnect() && _to.equals(host + ":" + r._port)) return _sock;
		// Switching servers drops the old line, and its waiting requests get arg1 -1.
		if (_sock != null) drop(_sock);
		final Socket s = new Socket();
		// The connect also uses the request's timeout.
		s.connect(new InetSocketAddress(host, r._port), timeout(r));
		_sock = s;
		_to = host + ":" + r._port;
		// Each line gets its own reader thread. It is a daemon, so it never keeps the process
		// alive.
		Thread t = new Thread(new Runnable() {
			public void run() {
				read(s);
			}
		}, "tcpstatus");
		t.setDaemon(true);
		t.start();
		return s;
	}

	void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				if (line.trim().isEmpty()) continue;
				TreeNode t = new TreeNode();
				TreeJson.parse(t, line);
				final CmdRequest r;
				// A push goes to addMsg on the main thread and is never matched to a request.
				if (!t.get("sys_head.code").isEmpty()) {
					r = new CmdRequest();
					r._rsp = line;
					_main.post(new Runnable() {
						public void run() {
							SendTcpStatus.addMsg(r);
						}
					});
					continue;
				}
				synchronized (this) {
					r = _wait.poll();
				}
				// An answer with nothing waiting is dropped.
				if (r == null) continue;
				r._rsp = line;
				String code = t.get("sys_head.ret_code");
				// Only a failure ends the slot here. Success is left to the request's handler.
				if (r._slot >= 0 && !code.equals("000000")) UtilsMsg.response(r._slot, r._mode, code);
				reply(r, 0);
			}
		} catch (Exception e) {
		}
		// End of stream and a read or parse error both drop the line.
		drop(s);
	}

	void reply(CmdRequest r, int arg1) {
		if (r._h == null) return;
		Message m = r._h.obtainMessage();
		m.arg1 = arg1;
		m.obj = r;
		r._h.sendMessage(m);
	}

	void fail(CmdRequest r) {
		reply(r, -1);
	}

	/** Requests still waiting on a dropped socket get arg1 -1. */
	void drop(Socket s) {
		ArrayDeque<CmdRequest> lost = new ArrayDeque<CmdRequest>();
		synchronized (this) {
			// Only the current line is dropped, so a late drop of an old socket changes nothing.
			if (_sock != s) return;
			_sock = null;
			lost.addAll(_wait);
			_wait.clear();
		}
		try {
			s.close();
		} catch (Exception e) {
		}
		// Failed outside the lock, after the socket is closed.
		for (CmdRequest r : lost) fail(r);
	}

	public void close() {
		Socket s;
		synchronized (this) {
			s = _sock;
		}
		if (s != null) drop(s);
	}
}
