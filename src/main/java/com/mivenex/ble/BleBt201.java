/*
 * Runs one Bluetooth command protocol over hex-string frames: it builds and encrypts outgoing
 * frames, sends them through BluetoothControl, and reassembles, decrypts and dispatches replies.
 * Each session moves through btmode. On connect it starts at MODE_GET_RAND, and runThread ticks
 * resend validation frames until a type 31, 33 or 35 reply stores btrand and sets MODE_VALID. The
 * encryption key depends on that mode: the stored btkey (or its first 32 chars) before validation,
 * btrand after it. sendCmd keeps one pending request in _req, which onMessage completes on a
 * matching reply and runThread expires on timeout.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleBt201 extends IBleCmd {
	/**
	 * Code compares btmode < MODE_VALID to mean "handshake not finished", so these values must
	 * stay in ascending order.
	 */
	final static int MODE_UNKNOWN = 0;
	final static int MODE_GET_RAND = 1;
	final static int MODE_SET_RAND = 2;
	final static int MODE_VALID = 3;

	//带密码
	public static boolean btencode = true;

	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Length in hex chars of the frame that getResponse cuts from buf. onRecvice sets it to 40 for
	 * each frame and it is reset to 0 afterwards.
	 */
	int mlen = 0;

	/**
	 * The single outstanding request; it is set to null when a reply or timeout completes it, so a
	 * new sendCmd replaces any request still pending.
	 */
	CmdRequest _req;
	private Lock _cmdlock = new ReentrantLock();

	private Lock _seqlock = new ReentrantLock();
	static int counter;

	/**
	 * Session key taken from the validation reply; runThread keeps resending validation until it
	 * is exactly 32 hex chars.
	 */
	static String btrand = "";
	static int btmode = 0;
	private Timer _timer;
	private long _stimer;
	/**
	 * Deadline 3000 ms after the last send, checked by runThread.
	 */
	long _thtime;
	long _stime;
	/**
	 * Receive buffer of hex text that gathers chunks across onRecvice calls until whole frames can
	 * be cut from its front.
	 */
	String buf;

	/**
	 * Forced unlocks sent since the last connect; setConnect resets it and sendBleUnlock stops at
	 * 3.
	 */
	long _bleunlocked = 0;
	public long _lstime;

	/**
	 * Rolling one-byte sequence embedded as two hex digits in every built frame; it wraps from
	 * 0xFF back to 0.
	 */
	static int gsSequence;
	static int gsi;

	@Override
	public synchronized void sendCmd(CmdRequest request) {
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			_req = request;
			// An empty _seq lets getCmd stamp it with this frame's sequence, which onMessage later
			// matches against the reply's trsq.
			request._seq = "";
			String cmd = getCmd(request._trcd, request._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 3000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			// The frame text comes from the two-argument getCmd below, which maps the request code
			// to command bytes.
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			_cmdlock.unlock();
			return;
		}
		if (request._hb != null) {
			request._hb.sendEmptyMessage(0);
		}
	}

	@Override
	public void setConnect(boolean b) {
		if (b) {
			// With encryption on, a new link must first finish the key exchange; without it, the
			// link counts as valid at once.
			if (btencode) {
				btmode = MODE_GET_RAND; // 1
			} else {
				btmode = MODE_VALID; // 3
			}
			_bleunlocked = 0;

			// Runs one tick right away, so a validation frame or RSSI read can go out without
			// waiting for the next tick.
			checkThread();

			LogManager.i("conn", "BleBt201");

			UtilsField.updateBtSt();
		} else {
			btmode = MODE_UNKNOWN;
			// On disconnect the mode drops to unknown and clear cancels the timer.
			clear();

			UtilsField.updateBtSt();
		}
	}

	@Override
	synchronized public boolean onRecvice(String buf) {
		this.buf += buf;
		while (true) {
			if (this.buf.length() <= 2) {
				break;
			}
			// skip to the next frame header
			while (this.buf.length() >= 4) {
				if (this.buf.substring(0, 2).equals("FF")) {
					if (this.buf.substring(2, 4).equals("00")
							|| this.buf.substring(2, 4).equals("11")
							|| this.buf.substring(2, 4).equals("30")
							|| this.buf.substring(2, 4).equals("12")) {
						break;
					}
				}

				this.buf = this.buf.substring(2);
			}

			if (this.buf.length() <= 2) {
				break;
			}

			mlen = 40;
			if (mlen <= 0) {
				break;
			}

			// getResponse takes exactly mlen chars from the front of buf, which is what moves this
			// loop forward.
			if (this.buf.length() >= mlen) {
				onMessage();
			} else {
				// wait for the rest of the frame
				mlen = 0;
				break;
			}

			mlen = 0;
		}

		return true;
	}

	/**
	 * Copies the current device's lloc node and overlays fields decoded from a status payload.
	 * SendTcpStatus then forwards the node; the stored device node is not changed here.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode curdev = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		char[] hex2char = Hex.hex2char(msg.msg);
		// If the payload is shorter than 26 chars, a substring call below throws and the catch
		// skips forwarding.
		if (curdev != null && msg.msg.length() >= 10) {
			lloc.copy(curdev.node("lloc"));
			lloc.set("tid", curdev.get("tid"));
			try {
				char fv = hex2char[0];

				String pvst = lloc.get("vst");
				// A stored vst that is not 16 chars, or is all zeros, is replaced by this default
				// before its tail is reused.
				if (pvst.length() != 16 || pvst.equals("0000000000000000"))
					pvst = "0000001000000000";

				// New vst is payload chars 2–8, then 10–12, then 8–10 (those two bytes swapped),
				// then the stored vst from char 10. Example: payload "1122334455667788…" gives
				// "223344" + "66" + "55" + old tail, which is 16 chars.
				pvst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12)
						+ msg.msg.substring(8, 10) + pvst.substring(10);

				lloc.set("vst", pvst);
				Log.e("vst", pvst);

				// For volt and fuel both FF and 00 mean no reading. Speed only skips FF, so a
				// speed of 0 is still recorded. Values are hex, so "0C" becomes 12.
				if ((!msg.msg.substring(14, 16).equals("FF"))
						&& (!msg.msg.substring(14, 16).equals("00"))) {
					lloc.set("volt", Integer.parseInt(
							msg.msg.substring(14, 16), 16) + "");
				}

				if (!msg.msg.substring(16, 18).equals("FF"))
					lloc.set("speed",
							Integer.parseInt(msg.msg.substring(16, 18), 16) + "");

				if ((!msg.msg.substring(18, 20).equals("FF"))
						&& (!msg.msg.substring(18, 20).equals("00")))
					lloc.set("fuel",
							Integer.parseInt(msg.msg.substring(18, 20), 16) + "");

				// Mileage is three bytes in big-endian hex: "0001F4" becomes 500.
				if ((!msg.msg.substring(20, 26).equals("FFFFFF"))
						&& (!msg.msg.substring(20, 26).equals("000000")))
					lloc.set("mileage",
							Integer.parseInt(msg.msg.substring(20, 26), 16) + "");
				UtilsField.parseVstStatus(lloc);

				SendTcpStatus.onStatusBt(lloc);
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	public void onMessage() {
		// Takes a snapshot of _req before dispatching on the reply type: 69 for status, 31/33/35
		// for the validation result, 10/11 for settings replies. Any other type is treated as an
		// acknowledgement of the pending command.
		BtMsg msg = new BtMsg();
		TreeNode rsp = new TreeNode();
		final CmdRequest item = _req;
		if (getResponse(msg) && msg.trcd != null && msg.type != null) {
			if (msg.type.equals("69")) {
				parserStatus(msg);
			} else if (msg.type.equals("31") || msg.type.equals("35")
					|| msg.type.equals("33")) {
				btmode = MODE_VALID;
				// In a 40-char frame trsq is 2 chars and msg is 30, which gives the 32-char key
				// that runThread checks for.
				btrand = msg.trsq + msg.msg;

				UtilsField.updateBtSt();
			} else if (msg.type.equals("10") || msg.type.equals("11")) {
				UtilsDialog.hideWaiting();
				// 状态返回
				String errCode = msg.msg.substring(0, 2);
				try {
					if (errCode.equals("00") && msg.msg.length() >= 14) {
						if (msg.msg.substring(2, 6).equals("0113")) {
							// For a 0113 reply the byte at chars 6–8 holds flags: bit 0 is btpke
							// and bit 1 is pkeengon, so "03" sets both to 1. Two RSSI threshold
							// bytes follow.
							int pkeset = Integer.parseInt(
									msg.msg.substring(6, 8), 16);

							rsp.set("body.btpke", ((pkeset & 1) > 0)
									? "1"
									: "0");
							rsp.set("body.pkeengon", ((pkeset & 2) > 0)
									? "1"
									: "0");
							rsp.set("body.rssi_unlock",
									Integer.parseInt(
											msg.msg.substring(8, 10), 16)
											+ "");
							rsp.set("body.rssi_lock",
									Integer.parseInt(
											msg.msg.substring(10, 12), 16)
											+ "");
						} else if (msg.msg.substring(2, 6).equals("0111")) {
							rsp.set("body.btpke",
									msg.msg.substring(6, 8).equals("00")
											? "0"
											: "1");

							// Unlike 0113, a 0111 reply also writes rssi_get into the current
							// device node.
							TreeNode dev = UtilsField.curdev();
							if (dev != null)
								dev.set("rssi_get",
										Integer.parseInt(
												msg.msg.substring(8, 10),
												16)
												+ "");
							rsp.set("body.rssi_get",
									Integer.parseInt(
											msg.msg.substring(8, 10), 16)
											+ "");

						} else {
							// Other sub-codes end the request with 000000 alone, without the
							// req_rsp marker or the ActionBleSync record.
							if (item != null) {
								UtilsField.setRetCode(rsp, "000000");
								CmdHelper.sendMessage(item._slot, 0, rsp);
								_req = null;
							}
							return;
						}
					} else if (errCode.equals("01")) {
						if (item != null) {
							UtilsField.setRetCode(rsp, "EC0101");
							CmdHelper.sendMessage(item._slot, 0, rsp);
							_req = null;
						}
						return;
					}
				} catch (Exception error) {
				}

				// Reached after parsing 0113/0111, for codes other than 00 and 01, or after a
				// swallowed exception. The raw errCode goes to ActionBleSync.
				if (item != null) {
					UtilsField.setRetCode(rsp, "000000");
					rsp.set("req_rsp", "1");
					CmdHelper.sendMessage(item._slot, 0, rsp);
					ActionBleSync.addResponse(item._trcd, errCode);
					_req = null;
				}
			} else {
				// Shares the lock with sendCmd, so a reply is never matched while a new request is
				// being set up.
				_cmdlock.lock();
				if (item != null) {
					if (msg.trcd.equals("12")) {
						// These four codes record a timestamp where one applies and clear pkecmd,
						// but they leave _req set. It stays pending until runThread expires it.
						if (item._trcd.equals("303117")) {
							BLESend._tmunlock = System.currentTimeMillis();
							pkecmd = "";
							ActionBleSync.addResponse(item._trcd);
						} else if (item._trcd.equals("303118")) {
							pkecmd = "";
							ActionBleSync.addResponse(item._trcd);
						} else if (item._trcd.equals("303112")) {
							BLESend._tmlock = System.currentTimeMillis();
							pkecmd = "";
							ActionBleSync.addResponse(item._trcd);
						} else if (item._trcd.equals("303113")) {
							pkecmd = "";
							ActionBleSync.addResponse(item._trcd);
						} else {
							if (item._hbs != null) {
								item._hbs.sendEmptyMessage(0);
							}
							item._bleparm = "suc";
							UtilsField.setRetCode(rsp, "000000");
							CmdHelper.sendMessage(item._slot, 0, rsp);
							_req = null;
							UtilsDialog.hideWaiting();
						}
					} else {
						// For types other than 12, a reply counts only if its sequence equals the
						// one getCmd stamped into _seq.
						if (item._seq.equals(msg.trsq)) {
							if (item._trcd.equals("303117")) {
								BLESend._tmunlock = System
										.currentTimeMillis();
								pkecmd = "";
							} else {
								if (item._hbs != null) {
									item._hbs.sendEmptyMessage(0);
								}
								item._bleparm = "suc";
								UtilsField.setRetCode(rsp, "000000");
								CmdHelper.sendMessage(item._slot, 0, rsp);
								_req = null;
								UtilsDialog.hideWaiting();
							}
							ActionBleSync.addResponse(item._trcd);
						}
					}
				}
				_cmdlock.unlock();
			}
		}
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		// Cuts one mlen-char frame off buf and resets mlen. If buf is too short nothing is
		// consumed and false is returned.
		if (buf.length() >= mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			LogManager.i("parse", pack);
			return parseMsg(pack, msg);
		}

		return false;
	}

	public boolean chkRsp(String pack) {
		return true;
	}

	public boolean parseMsg(String pack, BtMsg msg) {
		if (pack.length() < 6)
			return false;
		else if (pack.equals("FF00010101010101010101010101010101010101")) {
			String ukey = UtilsField.btkey(null);
			btmode = MODE_SET_RAND;

			if (ukey.length() == 32 * 2 + 8) {
				BluetoothControl.sendCfg(ukey.substring(32));
			}

			return false;
		} else if (chkRsp(pack)) {
			try {
				msg.pack = pack;
				// The body between the 3-byte header and the trailing checksum byte is decrypted
				// and spliced back. Header 11 uses the full btkey, 12 uses btrand, and 30 uses
				// btkey's first 32 chars. decrypt takes no key argument, so setBtKey must come
				// right before it.
				if (btencode) {
					String enmode = pack.substring(2, 4);
					if (!enmode.equals("00"))
						LogManager.e("enkey", enmode);
					if (enmode.equals("11")) {
						String secstr = pack.substring(6, pack.length() - 2);
						// The body must be whole 16-byte blocks (32 hex chars). A 40-char frame
						// leaves exactly 40-6-2 = 32.
						if ((secstr.length() % 32) != 0)
							return false;

						String ukey = UtilsField.btkey(null);
						SpUtil.getInstance().setBtKey(ukey);
						String destr = AESEbcHelper.decrypt(secstr);
						LogManager.e("11 enkey", secstr + " de:" + destr);
						pack = pack.substring(0, 6) + destr
								+ pack.substring(pack.length() - 2);
					} else if (enmode.equals("12")) {
						String secstr = pack.substring(6, pack.length() - 2);
						if ((secstr.length() % 32) != 0)
							return false;

						SpUtil.getInstance().setBtKey(btrand);
						String destr = AESEbcHelper.decrypt(secstr);
						LogManager.e("12 enkey", secstr + " de:" + destr);
						pack = pack.substring(0, 6) + destr
								+ pack.substring(pack.length() - 2);
					} else if (enmode.equals("30")) {
						String secstr = pack.substring(6, pack.length() - 2);
						if ((secstr.length() % 32) != 0)
							return false;

						String ukey = UtilsField.btkey(null);
						SpUtil.getInstance()
								.setBtKey(ukey.substring(0, 32));

						String destr = AESEbcHelper.decrypt(secstr);
						LogManager.e("30 enkey", secstr + " de:" + destr);
						pack = pack.substring(0, 6) + destr
								+ pack.substring(pack.length() - 2);
					}
				}

				// The decrypted layout is FF, mode, type, sequence, payload, checksum. type and
				// trcd are the same value here.
				msg.type = pack.substring(4, 6);
				msg.trsq = pack.substring(6, 8);
				msg.msg = pack.substring(8, pack.length() - 2);
				msg.trcd = msg.type;
			} catch (Exception error) {
				error.printStackTrace();
			}
			return true;
		} else
			return false;
	}

	private Lock _lock = new ReentrantLock();

	@Override
	public void clear() {
		// The lock guards _timer between clear and any other code that touches it.
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	public void checkThread() {
		runThread();
	}

	private int _validseq = 0;

	/**
	 * Each tick counts up: every 4th tick resends validation while the session is unvalidated or
	 * btrand is not 32 chars, and every 2nd tick reads RSSI. A pending request times out past the
	 * 3000 ms deadline (fires _hb, or EC0177) or near its _expire (EC0177).
	 */
	private synchronized void runThread() {

		_validseq++;
		_stimer = System.currentTimeMillis();

		if (BluetoothControl.isConnected()) {
			if ((btmode < MODE_VALID) || (btrand.length() != 32)) {
				if ((_validseq % 4) == 0)
					sendValid();
			}

			if ((_validseq % 2) == 0)
				BluetoothControl.onReadRemoteRssi();
		}

		try {
			if (_req != null) {
				if (_stimer > _thtime) {
					if (_req._hb != null) {
						_req._hb.sendEmptyMessage(0);
					} else {
						UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					}
					_req = null;
				} else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception e) {

			UtilsDialog.hideWaiting();
		}
	}

	/**
	 * The body is padded with zeros or cut to 30 hex chars (15 bytes). Sequence plus body is 32
	 * chars, one AES block. With a two-char trcd the encrypted frame is 40 chars, the length
	 * onRecvice expects.
	 */
	public String getCmd(String trcd, String body, boolean boolencode) {
		UtilsField.btkey(null);
		String msg = body;
		gsSequence++;
		if (gsSequence > 0xFF)
			gsSequence = 0;
		msg += "000000000000000000000000000000";
		msg = msg.substring(0, 30);

		// Only the first frame built while a request is pending stamps its sequence; later frames,
		// such as validation ticks, don't overwrite it.
		if(_req != null)
			if (_req._seq.isEmpty()) {
				_req._seq = String.format("%02X", gsSequence);
			}

		// This plain frame is logged and used for the checksum; when encoding, it is rebuilt with
		// an encrypted body below.
		String sdata = "";
		if (boolencode) {
			// Before validation, role R02501 uses header 30 and other roles 11; after validation
			// every frame uses 12 with the session key.
			if (btmode < MODE_VALID) {
				if (UtilsField.roleid().equals("R02501")) {
					sdata = String.format("FF30%s%02X%s",
							trcd, gsSequence, msg);
				} else {
					sdata = String.format("FF11%s%02X%s",
							trcd, gsSequence, msg);
				}
			} else {
				sdata = String.format("FF12%s%02X%s",
						trcd, gsSequence, msg);
			}
		} else {
			sdata = String.format("FF00%s%02X%s",
					trcd, gsSequence, msg);
		}

		LogManager.i("EXTRA_DATA BLE Send", sdata);
		char[] data = Hex.hex2char(sdata);

		// checksum over the plain frame
		int num = 0;
		// The checksum is the byte sum of the plain frame mod 256, appended after the possibly
		// encrypted body. Example: a byte sum of 0x2A3 gives "A3".
		for (char n : data)
			num += n;
		num %= 256;

		String sen;
		if (boolencode) {
			sen = String.format("%02X%s", gsSequence, msg);

			if (btmode < MODE_VALID) {
				if (UtilsField.roleid().equals("R02501")) {
					String ukey = UtilsField.btkey(null);
					if (ukey.length() >= 32)
						ukey = ukey.substring(0, 32);

					SpUtil.getInstance().setBtKey(ukey);
					String secstr = AESEbcHelper.encrypt(sen);

					sdata = String.format("FF30%s%s",
							trcd, secstr);
				} else {
					String ukey = UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(ukey);
					String secstr = AESEbcHelper.encrypt(sen);

					sdata = String.format("FF11%s%s",
							trcd, secstr);
				}
			} else {
				SpUtil.getInstance().setBtKey(btrand);
				String secstr = AESEbcHelper.encrypt(sen);

				sdata = String.format("FF12%s%s",
						trcd, secstr);
			}
		} else {
			sdata = String.format("FF00%s%02X%s",
					trcd, gsSequence, msg);
		}

		sdata += String.format("%02X", num);

		return sdata;
	}

	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}

	public void sendTimer() {
		BluetoothControl.sendCfg(cmdTimer());
	}

	public String cmdValid() {
		// The validation type and body depend on role and on whether tid is 11 chars; 11-char tids
		// always use 33 with "12".
		if (UtilsField.roleid().equals("R02501")) {
			if (UtilsField.tid().length() == 11)
				return getCmd("33", "12", btencode);
			else
				return getCmd("35", "01", btencode);
		} else {
			if (UtilsField.tid().length() == 11)
				return getCmd("33", "12", btencode);
			else
				return getCmd("31", "12", btencode);
		}
	}

	@Override
	public void sendValid() {

		// While a handshake is in progress the validation frame is resent. A session marked
		// unknown while the profile reports connected restarts at MODE_GET_RAND.
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		} else {
			if ((btmode != MODE_VALID) && (BluetoothControl.connState() == BluetoothProfile.STATE_CONNECTED)) {
				btmode = MODE_GET_RAND;
				BluetoothControl.sendCfg(cmdValid());
				gsi++;
			}
		}
	}

	@Override
	public String getValid() {
		return cmdLock("01000000");
	}

	public String cmdLock(String cmd) {
		return getCmd("12", cmd, btencode);
	}

	/**
	 * Appends two bytes to the command. The first comes from the body's 303413, or the device
	 * config, default 1E; 00 keeps 1E. The second comes from config 303410, with 0 mapped to 8.
	 * Example: adf 30 and bd "0" give tail "1E08". If a config read throws, only cmd+adf is sent.
	 */
	public String cmdStart(TreeNode body, String cmd) {
		TreeNode dev = UtilsField.curdev();
		String tail = "1E";
		String adf = "1E";
		String bd;
		try {
			if (body.getInt("303413") > 0)
				adf = String.format("%02X", body.getInt("303413"));
			else if (dev != null) {
				adf = DataHelper.getcfg("config.devcfg.303413");
				adf = String.format("%02X", Integer.parseInt(adf));
			}
			bd = DataHelper.getcfg("config.devcfg.303410");
		} catch (Exception error) {
			return getCmd("12", cmd + adf, btencode);
		}

		if (!adf.equals("00"))
			tail = adf;

		try {
			tail += String.format("%02X", Integer.parseInt(bd.equals("0")
					? "8"
					: bd));
		} catch (Exception error) {

		}

		return getCmd("12", cmd + tail, btencode);
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getCmd(String cmd, TreeNode body) {
		if (cmd.equals("303130"))
			return cmdLock("06");
		else if (cmd.equals("303131"))
			return cmdLock("07");
		else if (cmd.equals("303124"))
			return cmdLock("10");
		else if (cmd.equals("303125"))
			return cmdLock("04");
		else if (cmd.equals("303126"))
			return cmdLock("0E");
		else if (cmd.equals("303127"))
			return cmdLock("0F");
		else if (cmd.equals("303120"))
			return cmdStart(body, "03");
		else if (cmd.equals("303121"))
			return cmdStart(body, "0C");
		else if (cmd.equals("303122"))
			return cmdStart(body, "0D");
		else if (cmd.equals("303101"))
			return cmdLock("05");
		else if (cmd.equals("303103"))
			return cmdLock("61");
		else if (cmd.equals("303110"))
			return cmdLock("01");
		else if (cmd.equals("303111"))
			return cmdLock("0A");
		else if (cmd.equals("303112"))
			return cmdLock("51");
		else if (cmd.equals("303113"))
			return cmdLock("51");
		else if (cmd.equals("303115"))
			return cmdLock("02");
		else if (cmd.equals("303116"))
			return cmdLock("0B");
		else if (cmd.equals("303117"))
			return cmdLock("52");
		else if (cmd.equals("303118"))
			return cmdLock("52");
		else if (cmd.equals("303132"))
			return cmdLock("08");
		else if (cmd.equals("303133"))
			return cmdLock("09");

		else if (cmd.equals("303136"))
			return cmdLock("15");
		else if (cmd.equals("303137"))
			return cmdLock("16");
		else if (cmd.equals("303457"))
		{
			// send the command, then drop the link and delay reconnecting
			try {
				// The frame is returned for the caller to send. After 200 ms the link is dropped,
				// reconnection is delayed 5900 ms, and the waiting dialog closes at 7000 ms.
				String rcmd = cmdLock("53");

				UtilsDialog.showWaiting();
				BluetoothControl.setConnDelay(5900);
				Handler pkeHandler = new Handler(Looper.getMainLooper());
				pkeHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BluetoothControl.disconnect();
						UtilsDialog.showWaiting();
					}
				}, 200);

				pkeHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						UtilsDialog.hideWaiting();
					}
				}, 7000);
				return rcmd;
			} catch (Exception error) {
				TreeNode rspmsg = new TreeNode();
				UtilsField.setRetCode(rspmsg, "000000");
				CmdHelper.sendMessage(_req._slot, 0, rspmsg);
				MediaUtil.onCommand(_req._trcd);
				_req = null;

				UtilsDialog.hideWaiting();

				return "-";
			}
		} else if (cmd.equals("303463"))// BLE获取状态
			return getCmd("10", "0111", true);
		else if (cmd.equals("303461"))
		{
			// With operator 1 the settings are written, with btpke packed into bit 0 and pkeengon
			// into bit 1 to match onMessage's decoding; otherwise they are read. These frames are
			// always encrypted, whatever btencode is.
			if (body.get("operator").equals("1"))
				return getCmd(
						"11",
						String.format(
								"0113%02X%02X%02X",
								body.getInt("btpke")
										| (body.getInt("pkeengon") << 1),
								body.getInt("rssi_unlock"),
								body.getInt("rssi_lock")), true);
			else
				return getCmd("10", "0113", true);
		} else
			return "";
	}

	@Override
	public int sendBleUnlock() {
		// Rate-limited: the screen must be on, fewer than 3 unlocks sent since connect, and more
		// than 900 ms since the last one; otherwise -1. The third unlock also stamps _tmunlock.
		if (!UtilsField.isBlePke())
			return 0;

		long ctime = System.currentTimeMillis();
		if (Shake.isScreenOn() && (_bleunlocked < 3)
				&& ((ctime - _lstime) > 900)) {
			_lstime = ctime;
			BLESend.BleForceUnlock();
			_bleunlocked++;
			if (_bleunlocked >= 3)
				BLESend._tmunlock = ctime;
		} else
			return -1;
		return 0;
	}

	@Override
	public int bleShake() {
		TreeNode dev = UtilsField.curdev();
		if (dev != null)
			if (BLESend.isValid())
				if (UtilsField.isShake()) {
					if (dev.getInt("lloc.lockst") > 0) {
						dev.set("lloc.lockst", "0");
						BLESend.Unlock();
						MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
						ControllerHelper.sendUpdate(0, null);
					} else {
						BLESend.Lock();
						dev.set("lloc.lockst", "1");
						MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
						ControllerHelper.sendUpdate(0, null);
					}
				}
		return 1;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public int bleLock() {
		return 0;
	}


	@Override
	public void sendFirmInfo(String cmd) {
	}


	@Override
	public void sendFirmUpdate(String cmd) {
	}


	@Override
	public void sendFirmCheck(String cmd) {
	}


	@Override
	public void sendFirm(String cmd) {
	}


	@Override
	public void initFrimUpdate(OnBleMsg msg, int len) {
	}


	@Override
	public void setScreen(boolean ison) {
	}
}
