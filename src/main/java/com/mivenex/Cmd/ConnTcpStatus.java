package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;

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
 * push for SendTcpStatus.addMsg; any other line answers the oldest waiting request.
 */
public class ConnTcpStatus {
	Socket _sock;
	final ArrayDeque<CmdRequest> _wait = new ArrayDeque<CmdRequest>();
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
					synchronized (ConnTcpStatus.this) {
						_wait.add(r);
					}
					OutputStream os = s.getOutputStream();
					os.write((r._req + "\n").getBytes(StandardCharsets.UTF_8));
					os.flush();
				} catch (Exception e) {
					synchronized (ConnTcpStatus.this) {
						_wait.remove(r);
					}
					fail(r);
				}
			}
		});
	}

	synchronized Socket open(CmdRequest r) throws Exception {
		if (checkConnect()) return _sock;
		final Socket s = new Socket();
		String host = r._domain.isEmpty() ? r._ip : r._domain;
		s.connect(new InetSocketAddress(host, r._port), r._timeout > 0 ? r._timeout : 10000);
		_sock = s;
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
				if (r == null) continue;
				r._rsp = line;
				reply(r, 0);
			}
		} catch (Exception e) {
		}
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
			if (_sock != s) return;
			_sock = null;
			lost.addAll(_wait);
			_wait.clear();
		}
		try {
			s.close();
		} catch (Exception e) {
		}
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
