package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/** One command or request on its way: what is sent, where, and who is told of the answer. */
public class CmdRequest {
	public String _req = "";
	public String _rsp = "";
	public String _ip = "";
	public String _domain = "";
	public String _domain2 = "";
	public String _domain3 = "";
	public int _port;
	/**
	 * 0 or less means ConnTcpStatus uses its 10000 ms default.
	 */
	public int _timeout;
	/**
	 * -1 means no slot waits on this request, so no slot answer is sent.
	 */
	public int _slot = -1;
	public int _mode;
	/** Gets the answer: arg1 0 and obj this request. */
	public Handler _h;
	public TreeNode _trecv;
	public String _trcd = "";
	public TreeNode _keys = new TreeNode();
	public String _seq = "";
	/** Re-sends the command another way when Bluetooth cannot. */
	public Handler _hb;
	/** Told when Bluetooth carried the command out. */
	public Handler _hbs;
	public String _bleparm = "";
	/**
	 * Milliseconds, on the same clock as System.currentTimeMillis.
	 */
	public long _expire;
}
