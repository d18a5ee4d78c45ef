/*
 * Drives a Bluetooth LE link to a device that exchanges ASCII frames starting with "*HQ". It
 * tracks a validation mode, answers the device's random challenge from a stored six-character
 * password, maps request codes to outgoing frames, and turns reply frames into result messages.
 * Incoming hex is decoded into a shared buffer by onRecvice, cut into frames by length, parsed by
 * getResponse and parseMsg into a BtMsg, and dispatched by onMessage. One request at a time lives
 * in _req: sendCmd sets it, and a matching reply, a rejection in getCmd, or a timeout in runThread
 * clears it. Mode, password and frame-length state are static or per-instance fields shared by all
 * these paths.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleASD01 extends IBleCmd {
    static int gsi = 0;
    /**
     * Accepts every frame, so parseMsg decides validity by prefix alone.
     */
    public boolean chkRsp(String s){ return true;}
    static String _cmd = "";
    static String _trcd = "";
    /**
     * Last frame sent by sendCmd; runThread empties it once more than 600 ms have passed since the
     * send.
     */
    String _lscmd = "";

    static int _crckey = 0;
    /**
     * Send time of the last frame in milliseconds, set by sendCmd.
     */
    long _stime;
    /**
     * Deadline of 5000 ms after _stime; runThread times out the pending request once its clock
     * passes this value.
     */
    long _thtime;
    static int _spaswd = 0;

    /**
     * Returns an empty string, so cmdValid, cmdLock, cmdUnLock and cmdSetPaswd all yield "" in
     * this class.
     */
    public String getCmd(String c, String p, boolean encode){ return "";}
    public void initFrimUpdate(IBleCmd.OnBleMsg delegate, int cpufm){}
    public void sendFirm(String fm){}
    public void sendFirmCheck(String fm){}
    public void sendFirmInfo(String fm){}
    public void sendFirmUpdate(String fm){}

    public static boolean btencode = true;

    /**
     * Set to MODE_UNKNOWN on disconnect, MODE_GET_RAND on connect, and MODE_VALID when the device
     * answers the challenge reply with "OK".
     */
    static int btmode = 0;
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    public String cmdValid(String p){ return getCmd("FF", p, btencode); }
    public String getValid(){ return( cmdUnLock("4") ); }
    public String cmdLock(String p) { return getCmd("3","5",btencode); }
    public String cmdUnLock(String p) { return getCmd("3","4",btencode); }

    public int bleShake() { return (0); }
    public int bleUnLock() { return (0); }
    public int bleLock() { return (0); }

    public boolean isValid(){ return( btmode == MODE_VALID ); }
    public boolean isConnect(){ return( btmode != MODE_UNKNOWN ); }

    /**
     * Sends the handshake only while the link is up and not yet validated; runThread repeats it
     * until validation succeeds.
     */
    public void sendValid() {
        if( btmode < MODE_VALID && BluetoothControl.isConnected() )
            BluetoothControl.sendCfgAscii("*HQ,S2,hand#");
    }
    /**
     * On connect, the password is loaded by getkey before the handshake goes out, so the reply to
     * the device's challenge can be computed when the "RR" frame arrives.
     */
    public void setConnect(boolean isco) {
        // Disconnect resets the mode, refreshes the displayed state and cancels any timer through
        // clear.
        if( !isco ) { btmode = MODE_UNKNOWN; UtilsField.updateBtSt();clear(); }
        else {
            btmode = MODE_GET_RAND; // request validation
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }

    static String _paswd = "";
    static String _new_paswd = "";
    /**
     * Set to 1 while a password dialog is open, so repeated challenges or "ERR" replies don't
     * stack dialogs; both dialog buttons reset it to 0.
     */
    int _clrlock = 0;
    /**
     * Takes the current device's "ble_paswd" and falls back to the value stored under the terminal
     * id plus "_bp" when that is empty; returns -1 and leaves _paswd unchanged when there is no
     * current device.
     */
    public static int getkey(){
        TreeNode dev = UtilsField.curdev();
        if( dev == null ) return (-1);

        String szpw = dev.get("ble_paswd");
        _paswd = szpw;
        if( szpw.isEmpty() ){
            _paswd = szpw = UtilsBt.getString( UtilsField.tid() + "_bp" );
        }
        return( 0 );
    }
    public void sendGetPaswd(){
        // Dialog views must be built on the UI thread, while this is called from the receive path.
        ConfigActivity.topActivity().runOnUiThread(new Runnable(){
            public void run(){
                final EditText inputPaswd = new EditText(MainActivity._mainAct);
                inputPaswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity._mainAct);
                builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(android.R.drawable.ic_dialog_info).setView(inputPaswd)
                        .setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UtilsField.curdev();
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String r = inputPaswd.getText().toString();
                                // Only a length of exactly 6 is accepted; any other length shows
                                // an alert and keeps the previous password, though _clrlock is
                                // still cleared so a later challenge can prompt again.
                                if( r.length() != 6 )
                                    UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
                                else {
                                    TreeNode dev = UtilsField.curdev();
                                    dev.set("ble_paswd", r);
                                    UtilsField.saveDevs();
                                    // The password is stored both in the device tree and under the
                                    // terminal-id key, matching the two places getkey reads from.
                                    UtilsBt.setString( UtilsField.tid()+"_bp", r );
                                    _paswd = r;}
                                _clrlock = 0;
                            }
                        });
                builder.show();
        }
        });
    }

    String cmdSetPaswd(String p) { return getCmd("07",p,btencode); }

    /**
     * Sends the validation frame, blocks the calling thread for 300 ms, then sends the
     * set-password frame with the current _paswd.
     */
    void sendSetPaswd(){
        BluetoothControl.sendCfgAscii(cmdValid("123456"));
        SystemClock.sleep(300);
        BluetoothControl.sendCfgAscii(cmdSetPaswd(_paswd));
    }

    CmdRequest _req;
    final String gsFill = "00000000000000000000000000000000";
    static int gsSequence = 0;
    /**
     * Synchronized with onRecvice and checkThread, so the pending request cannot be replaced while
     * a reply is being dispatched.
     */
    public synchronized void sendCmd(CmdRequest req){
        checkThread();
        if( btmode == MODE_VALID && BluetoothControl.isConnected() ){
            // _req must be stored before getCmd runs, because getCmd reports errors to _req._slot
            // and registers _req with ActionBleSync.
            _req = req;
            String cmd2 = getCmd(req._trcd, req._keys);
            // "-" means getCmd already sent an error result to the caller, so nothing is sent and
            // the request is dropped.
            if( cmd2.equals("-") ){
                UtilsDialog.hideWaiting();
                _req = null;
                return;}
            if( !cmd2.isEmpty() ){
                _stime = System.currentTimeMillis();
                // A reply must arrive within 5 s or runThread answers the request with a timeout.
                _thtime = _stime + 5000;
                _lscmd = cmd2;
                BluetoothControl.sendCfgAscii(cmd2);
            }else{
                // An empty frame means nothing is sent: devices whose "dtype" starts with "OF" get
                // EC0179, others signal the request's handler or get EC0175, and the request is
                // dropped in each case.
                TreeNode dev = UtilsField.curdev();
                if( dev != null ) {
                    if (dev.get("dtype").startsWith("OF")) {
                        TreeNode ret = new TreeNode();
                        UtilsField.setRetCode(ret, "EC0179");
                        CmdHelper.sendMessage(req._slot, 0, ret);
                        _req = null;
                    } else {
                        if (req._hb != null) {
                            req._hb.sendEmptyMessage(0);
                        } else {
                            TreeNode ret = new TreeNode();
                            UtilsField.setRetCode(ret, "EC0175");
                            CmdHelper.sendMessage(req._slot, 0, ret);}
                        _req = null;}
                }}
        }else {
            // When the link is not validated or not connected, only the handler (if any) is
            // signalled; the request's slot receives no result.
            if( req._hb != null ) req._hb.sendEmptyMessage(0);
            _req = null; }
    }

    /**
     * Guards _timer so clear can cancel it from any thread.
     */
    private Lock _lock = new ReentrantLock();
    private Timer _timer;
    public void clear(){
        _lock.lock();
        if( _timer != null ) { _timer.cancel(); _timer = null; }
        _lock.unlock();
    }

    private long _stimer;
    /**
     * Shares the instance monitor with sendCmd and onRecvice, so the timeout checks in runThread
     * don't interleave with them.
     */
    public synchronized void checkThread(){ runThread(); }

    private int _validseq = 0;
    /**
     * Decoded text not yet consumed; mlen holds the length of the frame at its head once known,
     * and 0 otherwise.
     */
    String buf = "";
    int mlen = 0;

    public void runThread(){
        _validseq++;
        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            // Counter-based pacing: the handshake is resent on calls 6, 12, 18 and so on while
            // unvalidated, and RSSI is read on every second call.
            if( btmode < MODE_VALID  && _validseq % 6 == 0 )
                sendValid();
            if( _validseq % 2 == 0 ) BluetoothControl.onReadRemoteRssi();
            switch (_validseq % 12) {
                case 120:
                    break;
            }
        }
        try {
            if (_req != null) {
                if (_stimer - _stime > 600 && !_lscmd.isEmpty())
                    _lscmd = "";
                // The 5 s send deadline is checked before the request's own _expire, so a request
                // past both gets EC0174 (or its handler) rather than EC0177.
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        }catch(Exception e){
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Returns true while waiting for the end of a frame whose length is still unknown, and false
     * once the buffer is drained below 4 characters or a frame of known length is still
     * incomplete.
     */
    public synchronized boolean onRecvice(String msg){
        buf += Hex.hexStringToString(msg);
        Log.i("lzhbt recv", Hex.hexStringToString(msg));
        while (buf.length() > 3) {
            // A frame ends at its first "#", so "*HQ,S2,15,tr#" gives mlen 13.
            if (buf.startsWith("*HQ")) {
                int es = buf.indexOf("#");
                if (es > 0) mlen = es + 1;
                else if (buf.startsWith("*HQ,RS")) {
                    // RS frames may arrive without the terminator; wait until 18 chars are buffered
                    if (buf.length() >= 18) mlen = 18;
                    else return true;
                } else return true;
            } else {
                // Dropping one character per pass skips noise until the buffer starts with "*HQ"
                // again, so "xx*HQ..." resynchronises after two passes.
                buf = buf.substring(1);
            }
            if (mlen > 0) {
                if (buf.length() >= mlen) {
                    // onMessage consumes exactly mlen characters through getResponse and resets
                    // mlen, so the loop continues with whatever follows.
                    onMessage();
                    continue;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Combines the first and sixth characters of the payload, so a payload of at least 8
     * characters whose characters 0 and 5 are '9' and 'D' yields "9D", which sets lockst 0 and
     * carst 1. "D7" and "BB" set engine and ACC on with carst 5 or 3, and any other pair sets
     * lockst 1 and carst 2.
     */
    public void parserStatus(BtMsg msg){
        TreeNode dev = UtilsField.curdev();
        TreeNode st = new TreeNode();
        Hex.hex2char(msg.msg);
        if( dev != null && msg.msg.length() >= 8 ){
            // Starts from a copy of the device's "lloc" node, so its fields carry over unless
            // overwritten here.
            st.copy(dev.node("lloc"));

            if( true ){
                String szst = msg.msg.substring(0,1) + msg.msg.substring(5,6);
                int carst = 1;
                st.set("eng", "0");
                st.set("acc", "0");

                if( szst.equals("9D") ) { st.set("lockst", "0"); carst = 1; }
                else if( szst.equals("D7") ) { st.set("eng","1"); st.set("acc", "1"); carst = 5; } // check engin st
                else if( szst.equals("BB") ) { st.set("eng","1"); st.set("acc", "1"); carst = 3; } // check engin st
                else { st.set("lockst", "1"); carst = 2; }
                st.set("carst", carst+"");}
            st.set("tid", UtilsField.tid());
            SendTcpStatus.onStatusBt(st);
        }
    }

    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode ret = new TreeNode();
        // Snapshot of the pending request; some branches clear _req before they use the request,
        // and they keep working from this local copy.
        CmdRequest req = _req;

        if( getResponse(msg) ){
            if( msg.trcd != null && msg.type != null ){
                if( msg.trcd.equals("RR") ) {
                    if( btmode != MODE_VALID ){
                        getkey();
                        // Both the 6-character challenge and the stored password must be present;
                        // otherwise the password dialog opens once.
                        if( msg.msg.length() == 6 && _paswd.length() == 6 ){
                            // answer the random challenge using the stored password
                            String cmd = "*HQR";
                            int p1;
                            int p2;
                            for( int i = 0; i < 6; i ++ ){
                                // Each challenge character is paired with the password read
                                // backwards. For challenge "A..." and password "123456", step 0
                                // gives p1 = 65-65+10 = 10 and p2 = 6, so p1 = 10+12 = 22 and "22"
                                // is appended.
                                p1 = msg.msg.charAt(i); p2 = _paswd.charAt(5-i);
                                if( p1 >= 65 )  p1 = p1 - 65 + 10;
                                else  p1 = p1 - 48;
                                p2 -= 48;
                                p1 = p1 + p2 * 2;
                                // For challenge characters 0-9 or A-F and a digit password, each
                                // value is in 0..33, so every field has two digits and the reply
                                // is 17 characters including "*HQR" and "#".
                                cmd += String.format( Locale.US, "%02d", p1 & 0xff);
                            }
                            cmd += "#";
                            BluetoothControl.sendCfgAscii(cmd);
                        }else if( _clrlock == 0 ){
                            _clrlock = 1;
                            sendGetPaswd();
                        }
                    }
                }else if( msg.type.equals("V1") ) {
                    parserStatus(msg);
                }else if( msg.trcd.equals("RP") ){
                   // "OK" completes validation and marks the terminal online; "ERR" means the
                   // password was wrong and prompts for a new one.
                   if( msg.msg.equalsIgnoreCase("OK") ){
                       btmode = MODE_VALID;
                       UtilsField.setBtOnline(UtilsField.tid(), true);
                   }else if( msg.msg.equalsIgnoreCase("ERR") && _clrlock == 0 ) {
                       _clrlock = 1;
                       sendGetPaswd();
                   }
                }else if( msg.type.equals("S2") ){
                   // A reply with no pending request is ignored; the NullPointerException catch
                   // still lets the waiting dialog be hidden.
                   if( req != null ) {
                      try {
                          UtilsField.setRetCode(ret, "000000");
                          MediaUtil.onCommand(req._trcd);
                          ActionBleSync.addResponse(req._trcd);
                          CmdHelper.sendMessage(req._slot, 0, ret);
                          _req = null;
                      } catch (NullPointerException ex) {
                      }
                      UtilsDialog.hideWaiting();
                  }
                }else if( msg.type.equals("SB") ){
                    if( req != null ) {
                        // Only request code 303461 is completed by an SB reply; any other pending
                        // request stays until runThread times it out.
                        if( req._trcd.equals("303461") ) {
                            ret.set("req_rsp","1");
                            UtilsField.setRetCode(ret, "000000");
                            CmdHelper.sendMessage(req._slot, 0, ret);
                            ActionBleSync.addResponse(req._trcd, msg.msg);
                            _req = null ;
                        }
                    }
                }else if( msg.type.equals("RS") ){
                    // The payload is everything after "*HQ,RS," and needs at least four
                    // comma-separated fields: host RSSI, a flag whose first character is dropped
                    // and which becomes "0" or "1", the unlock RSSI, and the lock RSSI with its
                    // first character dropped.
                    String[] pts = msg.msg.split(",");
                    if( pts.length >= 4 ){
                        try{
                            UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(pts[0]));
                            // _req is cleared here, but the local req still drives the request
                            // branches below.
                            _req = null;
                            String xs = pts[1].substring(1);
                            if( xs.equals("0" ) ) xs = "0"; else xs = "1";
                            ret.set("body.btpke", xs);
                            xs = "" + Integer.parseInt(pts[2]);
                            ret.set("body.rssi_unlock", xs);
                            xs = "" + Integer.parseInt(pts[3].substring(1));
                            ret.set("body.rssi_lock", xs);
                        }catch(Exception ex){}
                    }
                   if( req != null ) {
                      if( req._trcd.equals("303461") ){
                          ret.set("req_rsp","1");
                          UtilsField.setRetCode(ret, "000000");
                          CmdHelper.sendMessage(req._slot, 0, ret);
                          ActionBleSync.addResponse(req._trcd, msg.msg);
                          _req = null ;
                      }else if( req._trcd.equals("303463") ){
                          UtilsDialog.hideWaiting();
                          _req = null;
                      }
                  }
                }else if( msg.type.equals("V6") ) {
                    if (req != null ){
                        // A reply starting with "mm0" adopts the new password that getCmd saved in
                        // _new_paswd and persists it in both stores; any other reply returns
                        // EC0142 and keeps the old password.
                        if( msg.msg.startsWith("mm0") ){
                            UtilsField.setRetCode(ret, "000000");
                            CmdHelper.sendMessage(req._slot, 0, ret);
                            ActionBleSync.addResponse(req._trcd, msg.msg);
                            _req = null;
                            TreeNode dev2 = UtilsField.curdev();
                            if( dev2 != null ){
                                _paswd = _new_paswd;
                                dev2.set("ble_paswd",_paswd);
                                UtilsField.saveDevs();
                                UtilsBt.setString( UtilsField.tid()+"_bp", _paswd );}
                        } else {
                            UtilsField.setRetCode(ret, "EC0142");
                            CmdHelper.sendMessage(req._slot, 0, ret);
                            ActionBleSync.addResponse(req._trcd, msg.msg);
                            _req = null; }
                    }
                }
            }}
    }
    /**
     * Removes exactly mlen characters from the buffer and resets mlen to 0; with mlen at 0 the cut
     * is empty and parseMsg rejects it.
     */
    public boolean getResponse(BtMsg msg){
        if( buf.length() >= mlen ) {
            String s1 = buf.substring(0,mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return( parseMsg(s1, msg) );
        }
        return( false );
    }
    public boolean parseMsg(String s, BtMsg ret){
        // Frames shorter than 6 characters are rejected before the "#" is stripped.
        if( s.length() < 6 ) return( false );
        if( s.endsWith("#") ) s = s.substring(0,s.length()-1);
        if( chkRsp(s) ){
            // The "*HQR," test must come before "*HQR": "*HQR,OK" is a result frame with payload
            // "OK", while "*HQRA1B2C3" is a challenge with payload "A1B2C3".
            if( s.startsWith("*HQR,") ) { ret.type = "RP"; ret.trcd = "RP"; ret.msg = s.substring(5);}
            else if( s.startsWith("*HQR") ) { ret.trcd = "RR"; ret.msg = s.substring(4); ret.type = "RR"; }
            else if( s.startsWith("*HQ,S2") ){
                // The payload is the fourth comma field, so "*HQ,S2,15,tr" gives type "S2" and
                // payload "tr", and the frame needs at least four fields.
                String[] de = s.split(",");
                ret.msg = de[3]; ret.trcd = de[1]; ret.type = de[1]; }
            else if( s.startsWith("*HQ,V1") ){
                String[] de = s.split(",");
                ret.msg = de[2]; ret.trcd = de[1]; ret.type = de[1]; return(true); }
            else if( s.startsWith("*HQ,V6") ){
                String[] de = s.split(",");
                ret.msg = de[2]; ret.trcd = de[1]; ret.type = de[1]; return(true); }
            else if( s.startsWith("*HQ,RS") ){
                String[] de = s.split(",");
                // The payload keeps all fields after "*HQ,RS," so onMessage can split it further.
                ret.msg = s.substring(7); ret.trcd = de[1]; ret.type = de[1]; return( true );}
            else if( s.startsWith("*HQ,SB") ){
                String[] de = s.split(",");
                ret.msg = de[2]; ret.trcd = de[1]; ret.type = de[1]; return( true );}
            else {
                Log.e("lzhADS01", "invalid response:" + s);
                return (false);
            }
        }
        return( true );
    }

    /**
     * Maps a request code to an outgoing frame: the listed codes map to fixed S2 frames, 303463
     * keeps the default RS query, and any other unlisted code gives "". An empty result makes
     * sendCmd report without sending, and "-" means an error was already sent to the caller.
     */
    public String getCmd(String trcd, TreeNode keys) {
        String cmd = "*HQ,RS,15,cx#";

        if (trcd.equals("303130")) cmd = "*HQ,S2,15,tr#";
        else if (trcd.equals("303101")) cmd = "*HQ,S2,15,xc#";
        else if (trcd.equals("303125")) cmd = "*HQ,S2,15,xh#";
        else if (trcd.equals("303103")) cmd = "*HQ,S2,15,xx#";

        else if (trcd.equals("303110")) cmd = "*HQ,S2,15,GS#";
        else if (trcd.equals("303115")) cmd = "*HQ,S2,15,KS#";
        else if (trcd.equals("303111")) cmd = "*HQ,S2,15,gl#";
        else if (trcd.equals("303116")) cmd = "*HQ,S2,15,kl#";
        else if (trcd.equals("303102")) cmd = "*HQ,S2,15,xl#";
        else if (trcd.equals("303131")) cmd = "*HQ,S2,15,tl#";

        else if (trcd.equals("303330")) {
            // A password change needs the old password to equal _paswd (else EC0140) and a new one
            // of exactly 6 characters (else EC0141).
            String pw = keys.get("paswd");
            if( !_paswd.equals(pw) ){
                TreeNode ret = new TreeNode();
                UtilsField.setRetCode(ret, "EC0140");
                CmdHelper.sendMessage(_req._slot, 0, ret);
                return( "-" );
            }
            // Held until the device confirms with a V6 "mm0" reply; only then does onMessage make
            // it the current password.
            _new_paswd = keys.get("new_pwd");
            if( _new_paswd.length() != 6 ){
                TreeNode ret = new TreeNode();
                UtilsField.setRetCode(ret, "EC0141");
                CmdHelper.sendMessage(_req._slot, 0, ret);
                return( "-" );
            }
            cmd = "*HQM";
            cmd += String.format("%s%s#", _paswd, _new_paswd);                      // old password followed by new password
        }else if( trcd.equals("303457") ) {                                             // 开始绑定
            // Bonding is started 500 ms later on the main looper while the SA frame is sent; an
            // already bound terminal gets "" and takes sendCmd's empty-frame path.
            if( !UtilsApp.gsBtCtrl().isBound(UtilsField.tid()) ) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        try {
                            UtilsApp.gsBtCtrl().createBond();
                        }catch(RuntimeException ex){ }
                    }}, 500 );
                cmd = "*HQ,SA,15,aa#";
            } else {
                cmd = "";
            }
            UtilsDialog.hideWaiting();
        }else if( trcd.equals("303461") ) {
            // Only operator "1" builds an SB frame: btpke 1, rssi_unlock -70 and rssi_lock -80
            // give "*HQ,SB,P1,-70,S-80#". Other operators keep the default RS query frame.
            if (keys.get("operator").equals("1")) {
                cmd = String.format(Locale.US, "*HQ,SB,P%d,%d,S%d#",
                        keys.getInt("btpke"), keys.getInt("rssi_unlock"),
                        keys.getInt("rssi_lock"));
            }
        }else if( !trcd.equals("303463") ) {
            cmd = "";
        }
        // Every non-empty frame registers the pending request with ActionBleSync; the early "-"
        // returns skip this.
        if( !cmd.isEmpty() )
            ActionBleSync.addCtrl(_req);
        return( cmd );
    }
}
