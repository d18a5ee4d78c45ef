/*
 * Keeps a status channel to the server over TCP and turns pushed vehicle status into app state and
 * audio cues. runUpdateStateDo builds a listen request for every device that has a tid, and send
 * routes it through the shared ConnTcpStatus; send picks the endpoint and timeout from the device
 * or from the runtime srvauth settings, and replies come back on hCall to onMsg. Pushed messages
 * enter through the two addMsg overloads. These drop repeats, throttle notification sounds, queue
 * status through hMsg, or log the user out when an error carries the current session key. Status
 * from the server, BLE or OBD passes through onStatusRsp or onStatusBt into the device's lloc
 * node. checkStatus compares that node with static cached fields and announces lock, engine,
 * trunk, window and car-state changes.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsNotification;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendTcpStatus  implements ICommand{
	/**
	 * Reused by every onMsg call, which clears and reparses it, and handed to the delegate in
	 * onRequestCompleted, so it holds whatever reply was parsed last.
	 */
	static TreeNode tree=new TreeNode();
	/**
	 * This field and the five after it cache the current device's last lockst, eng, trunk, dorst,
	 * wndst and carst. checkStatus compares new lloc values against them and rewrites them at the
	 * end of every pass that gets past its early returns.
	 */
	static String _lck;
	static String _eng;
	static String _trk;
	static String _dor;
	static String _wnd;
	static String _carst;
	/**
	 * Last cact and its csdt. While _csdt is 0 there is no baseline, so the first cact seen is
	 * recorded but not played.
	 */
	static String _cact="";
	static long _csdt=0;
	/**
	 * sdt of the last accepted snapshot. checkStatus drops snapshots whose sdt is not greater,
	 * unless a BLE snapshot is flagged.
	 */
	static long _sdt=0;
	/**
	 * Set to the wall-clock time of the last BLE status taken in onStatusBt.
	 */
	static long _btvst=0;
	/**
	 * BLE mode counts as connected without looking at the TCP link.
	 */
	public static boolean isConnect()
	{
		if(UtilsField.bleMode()) return true;
		if(_conn==null) return false;
		return _conn.checkConnect();
	}
    /**
     * In BLE mode this does nothing. When logged in, it resends the listen request if the session
     * key differs from the one last used or the link is down. When logged out, it closes the link.
     */
    public static void checkConnect(long tsk){
		if(UtilsField.bleMode()) return;
		if(UtilsField.login()>0){
			if(UtilsField.ssk().equals(_ssk)&&(_conn!=null)){
				if(!_conn.checkConnect()) runUpdateStateDo();
			}else{
				runUpdateStateDo();
			}
		}else{
			_conn.close();
		}
    	
    }
    /**
     * One connection shared by the whole class; every request built in send is queued on it.
     */
    static ConnTcpStatus _conn=new ConnTcpStatus();
	/**
	 * Instance used by runUpdateStateDo, so its replies arrive on this instance's hCall.
	 */
	static SendTcpStatus _send=new SendTcpStatus();
	/**
	 * Builds a "listen" request with one entry per device that has a tid and sends it as command
	 * 202110; with no device having a tid, or with no main activity, nothing is sent and _ssk is
	 * left unchanged.
	 */
	public static void runUpdateStateDo()
	{
		final TreeNode json=new TreeNode();
		final TreeNode devices=UtilsField.devices();
		if(UtilsField.bleMode()) return;
    	if(devices==null) return;
    	TreeNode subs=json.node("listen");
    	boolean hasTid=false;
    	for(final String key:devices.enumerator(-1)){
    		final TreeNode dev=devices.node(key);
    		if(!dev.get("tid").isEmpty()){
    			if(dev.get("lloc.sdt").isEmpty()){
    				subs.set(dev.get("tid"), "1");
    			}else{
    				subs.set(dev.get("tid"), "1");
    			}
    			hasTid=true;
    		}
    	}
    	if(hasTid){
    		final TreeNode cfg=UtilsApp.gsAppCfg().node("actions.device.devstpush");
    		cfg.set("code", "202110");
    		if(MainActivity._mainAct!=null){
    			// Recorded before the send is posted, so checkConnect can later tell whether the
    			// session key changed since the last listen.
    			_ssk=UtilsField.ssk();
	    		try{
	        		MainActivity._mainAct.runOnUiThread(new Runnable() {	
	        			@Override
	        			public void run() {	
	        				_send.send("202110", cfg,json,-1,-1);
	        			}
	        		});
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
    		}
    	}
	}
	/**
	 * Optional delegate; send and onRequestCompleted both check it for null before use.
	 */
	protected IAction.Delegate _call;
	int _mode;
	TreeNode _cfg;
	int _slot;
	/**
	 * Static and shared by all instances. It is created lazily in send.
	 */
	static Lock _lock;
    /**
     * Runs on the main looper. arg1 0 marks a reply, and empty replies are ignored. The lock keeps
     * onMsg calls from overlapping, since they share the static tree.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()){  
        public void handleMessage(Message msg){
       		_lock.lock();
       		if(msg.arg1==0)
       		{
       			CmdRequest r=(CmdRequest)msg.obj;
       			if(r._rsp.length()>0){
       				onMsg(r);
       			}
       		}
       		_lock.unlock();
        }
    };
	@Override
	public int send(String cmd,TreeNode cfg,TreeNode wcmd,int pType,int slot) {
		CmdRequest r=new CmdRequest();
		TreeNode dev=UtilsField.curdev();
		boolean flag=false;
		if(_call!=null) _call.beginExecute(0,wcmd);
		// Created on first send. Only send hands hCall to a request, so the lock exists before the
		// handler first uses it.
		if(_lock==null) _lock=new ReentrantLock();
		// Server defaults come first; the two blocks below may replace the endpoint, port and
		// timeout.
		r._req=CmdBuilder.getTcp(cmd,wcmd);
		r._ip=Server.getIp();
		r._domain=Server.getDomain();
		r._domain2=Server.getDomain2();
		r._domain3=Server.getDomain3();
		r._port=Server.getPortStatus2();
		r._timeout=Server.getTimeout();
		r._slot=slot;
		r._mode=pType;
		// cmd must have at least three characters or substring throws. For 303-prefixed commands,
		// last_wcmd is recorded so checkStatus can match a later state change to this command.
		if(cmd.substring(0, 3).equals("303")&&(dev!=null)){
			dev.set("last_wcmd", cmd);
			// The per-device server is used only if all five tests pass. For example, an authkey
			// of exactly 12 characters keeps the defaults.
			if(dev.get("srvauth").equals("1")&&dev.get("authkey").length()>12&&(!dev.get("domain").isEmpty())&&(!dev.get("ip").isEmpty())&&dev.getInt("portcmd")>0){
				r._ip=dev.get("ip");
				r._domain=dev.get("domain");
				r._domain2=dev.get("domain2");
				r._domain3=dev.get("domain3");
				// The port is replaced only when the device's portst2 is positive; otherwise
				// Server.getPortStatus2 stays.
				if(dev.getInt("portst2")>0) r._port=dev.getInt("portst2");else if(dev.getInt("portst2")>0) r._port=dev.getInt("portst2");
				flag=true;
			}
		}
		// Runtime srvauth settings apply only when the per-device override above was not taken.
		if(!flag&&UtilsField.runtime().get("srvauth.enable").equals("1")){
			TreeNode rt=UtilsField.runtime().node("srvauth");
			r._ip=rt.get("ip");
			r._domain=rt.get("domain");
			r._domain2=rt.get("domain2");
			r._domain3=rt.get("domain3");
			// Port order: runtime portst2, then device portst2, then the Server default. Each is
			// used only if positive.
			if(rt.getInt("portst2")>0) r._port=rt.getInt("portst2");else if((dev!=null)&&dev.getInt("portst2")>0) r._port=dev.getInt("portst2");
			// Timeouts are clamped. For example, ctrltimeout 3000 becomes 6000, and mngtimeout
			// 80000 becomes 50000.
			if(cmd.substring(0, 3).equals("303")){
				r._timeout=rt.getInt("ctrltimeout");
				if(r._timeout>50000) r._timeout=50000;
				if(r._timeout<6000) r._timeout=6000;
			}else{
				r._timeout=rt.getInt("mngtimeout");
				if(r._timeout>50000) r._timeout=50000;
				if(r._timeout<10000) r._timeout=10000;
			}
		}
		_mode=pType;
		_cfg=cfg;
		_slot=slot;
		r._h=hCall;
		// Returns 0 at once; the reply arrives asynchronously through r._h on the main looper.
		_conn.putRequest(r);
		return 0;
	}

	@Override
	public void setDelegate(IAction.Delegate call) {
	 
		
	}

	@Override
	public void onRequestCompleted(int error, String msg) {
		if(_call!=null){
			_call.finishExecute(error,tree);
		}		
	}

	@Override
	public String type() {
		return "cmdtcp";
	}
	
	static private Lock _msglock=new ReentrantLock();
	/**
	 * Pending status per tid, waiting for hMsg. It is guarded by _msglock because addMsg writes to
	 * it and hMsg reads and removes from it.
	 */
	static private Map<String,CmdRequest> _stlst=new TreeMap<String,CmdRequest>();
	/**
	 * Last raw message keyed by ret_code plus tid. An identical repeat is skipped. Only
	 * addMsg(String) stores into it.
	 */
	static Map<String,String> _lscmd=new TreeMap<String,String>();
	/**
	 * Time of the last playback per noti_code. The stamp is refreshed even when a sound is
	 * skipped. For example, a code at t=0 plays, at t=2000 is skipped and restamped, and at t=4000
	 * is skipped again because 4000-2000 is not over 2500.
	 */
	static Map<String,Long> _lsnoti=new TreeMap<String,Long>();
	/**
	 * Handles a pushed reply. Messages that fail to parse are silently ignored, and any exception
	 * is only printed.
	 */
	public static void addMsg(CmdRequest r){
		try{
			String code="100140";
			CmdRequest r2=new CmdRequest();
			long lt=System.currentTimeMillis();
			r2._trecv=new TreeNode();
			if(TreeJson.parse(r2._trecv,r._rsp)){
				r2._trecv.set("req_rsp", "1");
				String tcode=r2._trecv.get("sys_head.code");
				String rcode=r2._trecv.get("sys_head.ret_code");
				TreeNode body=r2._trecv.node("body");
				if(!tcode.equals("100140")) code=tcode;
				String item=_lscmd.get(rcode+body.get("tid"));
				if(item!=null){
					if(item.equals(r._rsp)){
						Log.e("lzhback","skip msg");
						return;
					}
				}
				// ret_code 000000 is the success path; every other code falls to the session check
				// below.
				if(rcode.equals("000000")){
					// Codes other than 203100 and 202110 are events. 301000 goes to a system
					// notification, and the rest go to CmdTransfer and the controllers.
					if(!code.isEmpty()&&(!code.equals("203100"))&&(!code.equals("202110"))){
						
						if(code.equals("301000")){
							UtilsNotification.send(body);
						}else{
							CmdTransfer.checkNotify(r2._trecv);
							ControllerHelper.onNotify(UtilsApp.gsSwap(),r2._trecv);
						}
					}else{
						if(!body.get("noti_code").isEmpty()){
							Log.e("noti_code", body.get("noti_code"));
							if(_lsnoti.get(body.get("noti_code"))!=null){
								if((lt-_lsnoti.get(body.get("noti_code")))>2500){
									if(body.get("noti_code").startsWith("TE"))
										MediaUtil.onError(body.get("noti_code"));
									else
										MediaUtil.onSuccess(body.get("noti_code"));
								}else{
									Log.e("lzhback","skip noti");
								}
							}else{
								if(body.get("noti_code").startsWith("TE"))
									MediaUtil.onError(body.get("noti_code"));
								else
									MediaUtil.onSuccess(body.get("noti_code"));
							}
							_lsnoti.put(body.get("noti_code"), lt);
						}
						// Status with gsmol is queued rather than applied directly.
						if(!r2._trecv.get("body.gsmol").isEmpty()){
							_msglock.lock();
							_stlst.put(r2._trecv.get("body.tid"),r2);
							_msglock.unlock();
							Message ms=new Message();
							ms.obj=r2._trecv.get("body.tid");
							ms.arg1=0;
							Log.i("tcpstmsg", "send "+r2._trecv.get("body.tid"));
							// The 80 ms delay merges bursts. If two pushes for tid T land 30 ms
							// apart, the second replaces the first in _stlst. The first handler
							// message then applies the newest, and the second finds nothing and
							// logs del.
							hMsg.sendMessageDelayed(ms, 80);
						}
						CmdTransfer.checkResp(r2._trecv);
					}
				}else{
					// Logs out only when the error's ssk is non-empty and equals the current
					// session key, so errors tied to an older session are ignored.
					String ssk=r2._trecv.get("body.ssk");
					String loc=UtilsField.ssk();
					if((!ssk.isEmpty())&&ssk.equals(loc)){
						// On the UI thread: clears fields, marks login -1, persists the runtime
						// node, drops BLE, then starts a fresh login.
						MainActivity._mainAct.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UtilsField.clear();
								UtilsField.setLogin2(-1);
								SpUtil.getInstance().setLogin(UtilsField.runtime());
								BluetoothControl.disconnect();
								SendAction.login();
							}
						});
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Follows the same path as the CmdRequest overload, but records each message for repeat checks
	 * and never queues status or calls checkResp.
	 */
	public static void addMsg(String msg){
		try{
			CmdRequest r2=new CmdRequest();
			long lt=System.currentTimeMillis();
			r2._trecv=new TreeNode();
			if(TreeJson.parse(r2._trecv,msg)){
				r2._trecv.set("req_rsp", "1");
				String tcode=r2._trecv.get("sys_head.code");
				String rcode=r2._trecv.get("sys_head.ret_code");
				TreeNode body=r2._trecv.node("body");
				String item=_lscmd.get(rcode+body.get("tid"));
				if(item!=null){
					if(item.equals(msg)){
						Log.e("lzhback","skip msg");
						return;
					}
				}
				// Stored after the check, so the next identical string for the same ret_code and
				// tid is dropped, while a different one replaces it.
				_lscmd.put(rcode+body.get("tid"),msg);
				if(rcode.equals("000000")){
					if(!tcode.isEmpty()&&(!tcode.equals("203100"))&&(!tcode.equals("202110"))){
						
						if(tcode.equals("301000")){
							UtilsNotification.send(body);
						}else{
							CmdTransfer.checkNotify(r2._trecv);
							ControllerHelper.onNotify(UtilsApp.gsSwap(),r2._trecv);
						}
					}else{
						if(!body.get("noti_code").isEmpty()){
							Log.e("noti_code", body.get("noti_code"));
							if(_lsnoti.get(body.get("noti_code"))!=null){
								if((lt-_lsnoti.get(body.get("noti_code")))>2500){
									if(body.get("noti_code").startsWith("TE"))
										MediaUtil.onError(body.get("noti_code"));
									else
										MediaUtil.onSuccess(body.get("noti_code"));
								}else{
									Log.e("lzhback","skip noti");
								}
							}else{
								if(body.get("noti_code").startsWith("TE"))
									MediaUtil.onError(body.get("noti_code"));
								else
									MediaUtil.onSuccess(body.get("noti_code"));
							}
							_lsnoti.put(body.get("noti_code"), lt);
						}
					}
				}else{
					String ssk=r2._trecv.get("body.ssk");
					String loc=UtilsField.ssk();
					if((!ssk.isEmpty())&&ssk.equals(loc)){
						MainActivity._mainAct.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UtilsField.clear();
								UtilsField.setLogin2(-1);
								SpUtil.getInstance().setLogin(UtilsField.runtime());
								BluetoothControl.disconnect();
								SendAction.login();
							}
						});
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Applies queued status on the main looper, keyed by the tid carried in msg.obj.
	 */
	public static Handler hMsg = new Handler(Looper.getMainLooper()){  
        public void handleMessage(Message msg){
       		if(msg.arg1==0)
       		{
       			String ti=(String)msg.obj;
	       		_msglock.lock(); 
	       		// Get and remove happen under one lock, so each queued entry is consumed exactly
	       		// once.
	       		CmdRequest r2=_stlst.get(ti);
	       		_stlst.remove(ti);
	       		_msglock.unlock();
	       		if(r2!=null){
					onStatus(r2._trecv);
					Log.i("tcpstmsg", "upd "+ti);
	       		}else{
	       			Log.i("tcpstmsg", "del "+ti);
	       		}
       		}
        		
        }
    };
	/**
	 * Parses a reply to a request sent by send into the shared tree.
	 */
	public static void onMsg(CmdRequest r){
		if(r._rsp.length()>0){
			Log.e("lzhlog", "SendTcpStatus");
			tree.clear();
			if(TreeJson.parse(tree,r._rsp)){
				tree.set("req_rsp", "1");
				// Reads sys_head.txncode, unlike addMsg, which reads sys_head.code.
				String tcode=tree.get("sys_head.txncode");
				String ecode=tree.get("sys_head.ret_code");
				// An empty txncode or 203100 is a status reply. A success without gsmol, as well
				// as any error code, falls to the session check.
				if(tcode.isEmpty()||tcode.equals("203100")){
					if(ecode.compareTo("000000")==0&&(!tree.get("body.gsmol").isEmpty())){
						onStatus(tree);
					}else{
						String ssk=tree.get("body.ssk");
						String loc=UtilsField.ssk();
						if((!ssk.isEmpty())&&ssk.equals(loc)&&MainActivity._mainAct!=null){
							MainActivity._mainAct.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UtilsField.clear();
			                        UtilsField.setLogin2(-1);
			                        SpUtil.getInstance().setLogin(UtilsField.runtime());
			                        BluetoothControl.disconnect();
			                        SendAction.login();
								}
							});
						}
					}
				}else if(tcode.equals("301000")){
					UtilsNotification.send(tree.node("body"));
				}
			}
		}
		
	}
	
	/**
	 * Takes the whole message and passes its body on. It needs a current device, though the status
	 * may belong to any tid.
	 */
	public static void onStatus(TreeNode body){
		TreeNode dev=UtilsField.curdev();
		if((dev!=null)&&(!body.get("body.tid").isEmpty())){
			onStatusRsp(body.node("body"));
		}
	}
	/**
	 * tid whose values checkStatus has cached. An empty string forces the next snapshot to become
	 * a fresh baseline.
	 */
	static String _tid="";
	static String _ssk="";
	static int _test=0;
	/**
	 * Applies a status received over BLE to the current device, then checks it for changes.
	 */
	public static void onStatusBt(TreeNode rsp){
		TreeNode dev=UtilsField.curdev();
		if((dev==null)||rsp==null) return;
		if(rsp.get("tid").isEmpty()) return;
		TreeNode lloc=dev.node("lloc");
		UtilsField.updateDevStatus(rsp);
		Log.i("lzhstatus ",UtilsField.getTid(rsp));
		_btvst=System.currentTimeMillis();
		lloc.copy(rsp);	
		lloc=dev.node("lloc");
		// bdt stamps the arrival time, and btst 1 lets checkStatus accept this snapshot even if
		// its sdt is not newer; checkStatus resets it to 0.
		lloc.set("bdt",""+System.currentTimeMillis());
		lloc.set("btst","1");
		checkStatus(dev,lloc);
	}
	/**
	 * Updates the device named by rsp.tid along one of three paths: BLE linked to that device, OBD
	 * connected, or plain server status.
	 */
	public static void onStatusRsp(TreeNode rsp){ 
		final String tid=rsp.get("tid");
		if(tid.isEmpty()) return;
		TreeNode dev=UtilsField.getDevice(tid);
		if(dev==null) return;
		// The configured lock_field is removed from rsp so this update cannot overwrite it.
		String lock_field=UtilsApp.gsAppCfg().get("lock_field");
		if(!lock_field.isEmpty()){
			rsp.erase(lock_field);
			Log.e("lock_field",lock_field);
		}
		if(BLESend.isValid()&&(rsp.get("tid").equals(UtilsField.tid()))){
			String tst=dev.get("lloc.vst");
			TreeNode lloc=dev.node("lloc");
			String dtype=dev.get("dtype");
			// Only the two characters at 4-5 come from the server. For example, local
			// 1111222233334444 and server 5555666677778888 give 1111662233334444.
			if(tst.length()==16&&rsp.get("vst").length()==16){
				lloc.set("vst", tst.substring(0,4)+rsp.get("vst").substring(4,6)+tst.substring(6));
			}
			if(!UtilsApp.gsAppCfg().get("lock_field").isEmpty()) 
				rsp.erase(UtilsApp.gsAppCfg().get("lock_field"));
			lloc.set("gsmol",rsp.get("gsmol"));
			lloc.set("gpsol",rsp.get("gpsol"));
			lloc.set("sdt",rsp.get("sdt"));
			lloc.set("tdt",rsp.get("tdt"));
			lloc.set("lat",rsp.get("lat"));
			lloc.set("lng",rsp.get("lng"));
			lloc.set("dir",rsp.get("dir"));
			lloc.set("speed",rsp.get("speed"));
			lloc.set("temp",rsp.get("temp"));
			lloc.set("mileage",rsp.get("mileage"));
			lloc.set("volt",rsp.get("volt"));
			lloc.set("temp",rsp.get("temp"));
			lloc.set("gpsol",rsp.get("gpsol"));
			if(!(dtype.startsWith("CY"))) if(!rsp.get("aircond").isEmpty()) lloc.set("aircond",rsp.get("aircond"));
			// AS types take vst whole and parse it, but carst is restored afterwards, so the parse
			// leaves it unchanged.
			if(dtype.contains("AS")){
				String carst=lloc.get("carst");
				lloc.set("vst",rsp.get("vst"));
				UtilsField.parseVstStatus(lloc);
				lloc.set("carst", carst);
			}	
			// This path publishes the merged fields but does not run checkStatus.
			UtilsField.sendUpdate(0,null);
		}else if(BLESend.isObdConn()){//Obd补充状态
			TreeNode lloc=dev.node("lloc");
			// Keys longer than three characters that start with o_ are copied from lloc into rsp,
			// so they survive the update.
			for(String fkey:lloc.enumerator(-1)){
				if(fkey.length()>3){
					if(fkey.substring(0, 2).equals("o_")){
						rsp.set(fkey, lloc.get(fkey));
					}
				}
			}
			String tst=dev.get("lloc.vst");
			if(tst.length()==16&&rsp.get("vst").length()==16)
				lloc.set("vst",tst.substring(0,4)+"20"+tst.substring(6));
			// Speed and mileage keep the local values instead of the server's.
			rsp.set("speed", lloc.get("speed"));
			rsp.set("mileage", lloc.get("mileage"));
			UtilsField.parseStatus(rsp);
			UtilsField.updateDevStatus(rsp);
			
			// The device is fetched again by tid after updateDevStatus, and its lloc is what gets
			// checked.
			dev=UtilsField.getDevice(rsp.get("tid"));
			lloc=dev.node("lloc");
			checkStatus(dev,lloc);
			Log.i("lzhstatus ",UtilsField.getTid(lloc));
		}else{
			UtilsField.parseStatus(rsp);
			UtilsField.updateDevStatus(rsp);
			
			// With skip_media set, state is still updated but nothing is announced.
			if(UtilsApp.gsAppCfg().get("application.sys.skip_media").equals("1")) return;
			dev=UtilsField.getDevice(rsp.get("tid"));
			TreeNode lloc=dev.node("lloc");
			checkStatus(dev,lloc);
			
			Log.i("lzhstatus ",UtilsField.getTid(lloc));
		}
	}
	/**
	 * Runs only for the current tid and never while OBD is connected.
	 */
	public static void checkStatus(TreeNode dev,TreeNode lloc){
		if(!lloc.get("tid").equals(UtilsField.tid())) return;
		if(BLESend.isObdConn()) return;
		// With neither gsmol nor btol at 1, the baseline is dropped, so the next online snapshot
		// re-baselines without sounds.
		if(!lloc.get("gsmol").equals("1")&&(!dev.get("btol").equals("1"))){
			_tid="";
			return;
		}
		String dtyp=dev.get("dtype");
		boolean skipMedia=false;
		String wcmd=dev.get("last_wcmd");
		// A new tid caches all fields as a baseline and plays nothing for this snapshot.
		if(!_tid.equals(lloc.get("tid"))){
			_tid=lloc.get("tid");
			_lck=lloc.get("lockst");
			_eng=lloc.get("eng");
			_trk=lloc.get("trunk");
			_dor=lloc.get("dorst");
			_wnd=lloc.get("wndst");
			_carst=lloc.get("carst");
			_csdt=0;
			_sdt=0;
			_cact="";
			_sdt=lloc.getLong("sdt");
		}else{
			// A flagged BLE snapshot passes once. Otherwise equal or older sdt returns, for
			// example _sdt 1000 against sdt 1000.
			if(dev.get("btol").equals("1")&&lloc.get("btst").equals("1"))
				lloc.set("btst","0");
			else if(_sdt>=lloc.getLong("sdt")) return;
			_sdt=lloc.getLong("sdt");
			// For AS types only carst is compared. Leaving 3, 4 or 5 for 1 or 2 gives 303125; from
			// other states, 2, 1 and anything else give 303110, 303115 and 303120.
			if(dtyp.startsWith("AS")){
				if(!_carst.equals(lloc.get("carst"))){
					if(_carst.equals("3")||_carst.equals("4")||_carst.equals("5")){
						if(lloc.get("carst").equals("2")){
							dev.set("noti_code", "303125");
							MediaUtil.onSuccess("303125");
							UtilsDialog.hideWaiting();
						}else if(lloc.get("carst").equals("1")){
							dev.set("noti_code", "303125");
							MediaUtil.onSuccess("303125");
							UtilsDialog.hideWaiting();
						}
					}else{
						if(lloc.get("carst").equals("2")){
							dev.set("noti_code", "303110");
							MediaUtil.onSuccess("303110");
							UtilsDialog.hideWaiting();
						}else if(lloc.get("carst").equals("1")){
							dev.set("noti_code", "303115");
							MediaUtil.onSuccess("303115");
							UtilsDialog.hideWaiting();
						}else{
							dev.set("noti_code", "303120");
							MediaUtil.onSuccess("303120");
							UtilsDialog.hideWaiting();
						}
					}
					// The window check sits inside the carst-change block, so it runs only when
					// carst also changed.
					if(!_wnd.equals(lloc.get("wndst"))){
						if(lloc.get("wndst").equals("1")){
							dev.set("noti_code", "303133");
							MediaUtil.onSuccess("303133");
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
						}else{
							dev.set("noti_code", "303132");
							MediaUtil.onSuccess("303132");
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
						}
						dev.set("noti_sdt",lloc.get("sdt"));
						dev.set("noti_clr", "0");
					}
				}
			}else if(UtilsApp.gsAppCfg().get("application.sys.showallstatus").equals("1")){
				if(!_lck.equals(lloc.get("lockst"))){
					if(lloc.get("lockst").equals("1")){
						dev.set("noti_code", "303110");
						MediaUtil.onSuccess("303110");
						UtilsDialog.hideWaiting();
					}else{
						dev.set("noti_code", "303115");
						MediaUtil.onSuccess("303115");
						UtilsDialog.hideWaiting();
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}else{
					// With the state unchanged, a pending trigger waiting for the state now in
					// place is marked end and sent.
					TreeNode trig=UtilsApp.gsSwap().node("trigger");
					if(lloc.get("lockst").equals("1")){
						if(trig.get("event").equals("303110")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}else{
						if(trig.get("event").equals("303115")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}
				}
				if(!_eng.equals(lloc.get("eng"))){
					if(lloc.get("eng").equals("1")){
						dev.set("noti_code", "303120");
						MediaUtil.onSuccess("303120");
						dev.set("start_wait", "0");
						UtilsDialog.hideWaiting();
					}else{
						dev.set("noti_code", "303125");
						MediaUtil.onSuccess("303125");
						UtilsDialog.hideWaiting();
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}else{
					TreeNode trig=UtilsApp.gsSwap().node("trigger");
					if(lloc.get("eng").equals("1")){
						if(trig.get("event").equals("303120")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}else{
						if(trig.get("event").equals("303125")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}
				}
				if(!_trk.equals(lloc.get("trunk"))){
					if(lloc.get("trunk").equals("1")){
						dev.set("noti_code", "303130");
						MediaUtil.onSuccess("303130");
						dev.set("start_wait", "0");
						UtilsDialog.hideWaiting();
					}else{
						dev.set("noti_code", "303131");
						MediaUtil.onSuccess("303131");
						UtilsDialog.hideWaiting();
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}else{
					TreeNode trig=UtilsApp.gsSwap().node("trigger");
					if(lloc.get("trunk").equals("1")){
						if(trig.get("event").equals("303130")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}else{
						if(trig.get("event").equals("303131")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}
				}
				if(!_wnd.equals(lloc.get("wndst"))){
					if(lloc.get("wndst").equals("1")){
						dev.set("noti_code", "303133");
						MediaUtil.onSuccess("303133");
						UtilsDialog.hideWaiting();
						dev.set("last_wcmd", "");
					}else{
						dev.set("noti_code", "303132");
						MediaUtil.onSuccess("303132");
						UtilsDialog.hideWaiting();
						dev.set("last_wcmd", "");
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}
			}else{
				// Here noti_code is always recorded, but a sound plays only when last_wcmd names a
				// matching command. Each match sets skipMedia and clears last_wcmd.
				if(!_lck.equals(lloc.get("lockst"))){
					if(lloc.get("lockst").equals("1")){
						dev.set("noti_code", "303110");
						if(wcmd.equals("303110")||wcmd.equals("303112")||wcmd.equals("303113")){
							MediaUtil.onSuccess(wcmd);
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
							skipMedia=true;
						}
					}else{
						dev.set("noti_code", "303115");
						if(wcmd.equals("303115")||wcmd.equals("303117")||wcmd.equals("303118")){
							MediaUtil.onSuccess(wcmd);
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
							skipMedia=true;
						}
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}else{
					TreeNode trig=UtilsApp.gsSwap().node("trigger");
					if(lloc.get("lockst").equals("1")){
						if(trig.get("event").equals("303110")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}else{
						if(trig.get("event").equals("303115")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}
				}
				if(!_eng.equals(lloc.get("eng"))){
					if(lloc.get("eng").equals("1")){
						dev.set("noti_code", "303120");
						if(wcmd.equals("303120")){
							MediaUtil.onSuccess("303120");
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
							skipMedia=true;
						}
						dev.set("start_wait", "0");
					}else{
						dev.set("noti_code", "303125");
						if(wcmd.equals("303125")){
							MediaUtil.onSuccess("303125");
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
							skipMedia=true;
						}
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}else{
					TreeNode trig=UtilsApp.gsSwap().node("trigger");
					if(lloc.get("eng").equals("1")){
						if(trig.get("event").equals("303120")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}else{
						if(trig.get("event").equals("303125")){
							trig.set("action", "end");
							ControllerHelper.sendTrigger(trig);
						}
					}
				}
				if(!_trk.equals(lloc.get("trunk"))){
					if(lloc.get("trunk").equals("1")){
						dev.set("noti_code", "303130");
						if(wcmd.equals("303130")){
							MediaUtil.onSuccess("303130");
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
							skipMedia=true;
						}
					}else{
						dev.set("noti_code", "303131");
						if(wcmd.equals("303131")){
							MediaUtil.onSuccess("303131");
							UtilsDialog.hideWaiting();
							dev.set("last_wcmd", "");
							skipMedia=true;
						}
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}
				// For windows, even noti_code is set only when last_wcmd matches.
				if(!_wnd.equals(lloc.get("wndst"))){
					if(lloc.get("wndst").equals("1")){
						if(wcmd.equals("303133")){
							dev.set("noti_code", "303133");
							UtilsDialog.hideWaiting();
							MediaUtil.onSuccess("303133");
							dev.set("last_wcmd", "");
							skipMedia=true;
						}
					}else{
						if(wcmd.equals("303132")){
							dev.set("noti_code", "303132");
							UtilsDialog.hideWaiting();
							MediaUtil.onSuccess("303132");
							dev.set("last_wcmd", "");
							skipMedia=true; 
						}
					}
					dev.set("noti_sdt",lloc.get("sdt"));
					dev.set("noti_clr", "0");
				}
			}
		}
		// The cache is refreshed on every pass that reaches this point, including a new-tid
		// baseline.
		_lck=lloc.get("lockst");
		_eng=lloc.get("eng");
		_trk=lloc.get("trunk");
		_dor=lloc.get("dorst");
		_wnd=lloc.get("wndst");
		_carst=lloc.get("carst");
		// cact plays only when csdt rises above a non-zero baseline and no other sound played in
		// this pass. For example, _csdt 4000 and csdt 5000 play it, while the first csdt after a
		// baseline is only stored.
		if(lloc.has("csdt")){
			long csdt=lloc.getLong("csdt");
			if(_csdt>0&&csdt>_csdt&&!skipMedia)
				MediaUtil.onSuccess(lloc.get("cact"));
			_cact=lloc.get("cact");
			_csdt=csdt;
		}
	}
}
