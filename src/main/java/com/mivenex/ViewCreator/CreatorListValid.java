/*
 * Builds a list row with a label, a numeric text field and a button that either sends the row's
 * action or reads an iBeacon RSSI into the field. When a send begins, the button becomes a
 * 60-second countdown driven by a main-thread Handler. Clicks are ignored until that countdown
 * ends or the send finishes or fails. With rssi_check set, a send also starts a Timer task that
 * polls the host RSSI each second on the UI thread and writes its absolute value into the field.
 * _flag and _timer are shared by the click handler, the countdown and the hSend callbacks.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送：action
 * iBeacon模块获取RSSI：rssi_get
 * Android 获取RSSI：rssi_check
 */
public class CreatorListValid extends IViewCreator
{
	RelativeLayout _layout;
	TextView       _label;
	EditText       _text;
	Button         _button;
	int            _input;
	
	@Override
	public boolean verify()
	{
		return false;
	}
	
	@Override
	public String getLabel()
	{
		// Returns the field key, not the label text.
		return _node.get("field");
	}
	
	@Override
	public void viewDidAppear()
	{

	}
	
	@Override
	public void changeLang(final TreeNode node)
	{
		_label.setText(Lang.get(_node, "label"));
		if (!_node.get("hint").isEmpty())
			_text.setHint(Lang.get(_node.get("hint")));
		_button.setText(Lang.get(_node, "valid"));
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, final TreeNode node, final Rect rect, float rate)
	{
		_vidx   = vidx;
		_trans  = parent.trans();
		_prect  = new Rect(rect);
		_node   = node;
		_parent = parent;
		initSizeFlat();

		// A rate in the node overrides the caller's value; below 0.01 the label is hidden.
		if (node.has("rate")){
			rate = node.getFloat("rate");
		}

		// Defaults to 2 and is passed together with rate to setListTextBottomLayout.
		float button_width = 2;
		if (node.has("button_width")){
			button_width = node.getFloat("button_width");
		}

		_layout = new RelativeLayout(parent.getContext());
		_label  = new TextView(parent.getContext());
		_text   = new EditText(parent.getContext());

		if (!_node.get("hint").isEmpty())
			_text.setHint(Lang.get(_node.get("hint")));
		if (rate < 0.01)
			_label.setVisibility(View.GONE);
		_button = new Button(parent.getContext());
		_button.setText(Lang.get(node, "valid"));

		styleLabel(_label);
		styleFieldLabel(_text);
		styleListBackground(_layout, rect);
		styleSeparator(_layout, rect);
		ih = 0.0f;
		styleSmallButton(_button);
		
		_label.setText(Lang.get(node, "label"));
		_text.setInputType(InputType.TYPE_CLASS_NUMBER);

		addListIcon(_layout, rect);
		setListLabelLayoutParams(_layout, _label, rect, rate);
		setListTextBottomLayout(_layout, _text, _button, rect, rate,button_width);


		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin   = rect.left;
		params.topMargin    = rect.top;
		params.width        = rect.width();
		params.height       = rect.height();
		parent.addView(_layout, params);
		_button.setOnClickListener(btnClick);
		return rect.height();
	}

	private View.OnClickListener btnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			long now = System.currentTimeMillis();
			// While a countdown runs (flag set and under 60 s since it began), clicks do nothing.
			// For example, a click 20 s after a send began returns here.
			if (_flag > 0 &&  now - _timer<60 * 1000) {
				return;
			}
			/**
			 * Android 本地获取 iBeacon的 Rssi
			 */

			if (_node.get("rssi_get").equals("1")) {
				// rssi_get=1 reads the RSSI locally and sends nothing, so no countdown starts.
				_text.setText(UtilsApp.gsIbeacon().getRssi() + "");
            } else {

				// hSend receives the execute callbacks; its beginExecute starts the countdown.
				CmdHelper.viewAction(_vidx, _widget, _node, hSend, _trans);

				if (_node.get("rssi_check").equals("1")) {
					// Polling starts right after the send call; getRssi ignores the request while
					// an earlier poll is still running.
					getRssi();
				}
			}
		}
	};



	@Override
	public boolean setField(TreeNode target) 
	{
		if (_text == null)
			return false;
		if (target == null)
			return false;
		// Stores the text as typed, even when empty, under the field key. Returns false when the
		// view or the target is missing.
		target.set(_node.get("field"), _text.getText().toString());
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode target) 
	{
		String field = _node.get("field");
		// Only rssi_get rows take a value back from a target, and an empty value keeps the current
		// text.
		if (!field.isEmpty() && _node.get("rssi_get").equals("1")){
			if (!target.get(field).isEmpty()) {
				_text.setText(target.get(field));
			}
		}
		return true;
	}

	/**
	 * _flag is 1 while a countdown runs, and _timer holds its start time in milliseconds.
	 */
	long _flag = 0;
	long _timer = 0;
	void onStart() {
		_timer = System.currentTimeMillis(); // 记录开始时间
		_flag = 1;
		// The button shows 60 at once; the runnable takes over one second later.
		_button.setText("60"); // 更新按钮的文字
		handler.postDelayed(runnable, 1000L);
	}

	protected Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Each tick, while the countdown is active, shows the whole seconds left and posts itself
	 * again. For example, 12.4 s after the start, 12400/1000 = 12 shows 48. Once _flag is cleared
	 * or 60 s have passed, it resets _flag and restores the button label.
	 */
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// 获取当前系统时间
			long now = System.currentTimeMillis();
			// 判断时候已经满60秒
			if (_flag > 0 && now - _timer < 60 * 1000) {
				// 更新按钮上的显示
				_button.setText((60 - (now - _timer) / 1000) + "");
				// 每秒运行一次
				handler.postDelayed(this, 1000L);
			} else {
				_flag = 0;
				_button.setText(Lang.get(_node, "valid"));
			}
		}
	};

	/**
	 * 接收回显
	 */
	IAction.Delegate hSend = new IAction.Delegate() {

		@Override
		public void finishExecute(int viewidx, TreeNode target) {
			// A finish with view index 0 keeps the countdown running. Any other index ends it at
			// the next tick and lets clicks through again.
			if (viewidx != 0) {
				_flag = 0;
				_timer = 0;
			}
		}

		@Override
		public void exceptinExecute(int viewidx, TreeNode target) {
			// A failed send always ends the countdown.
			_flag = 0;
			_timer = 0;
		}

		@Override
		public void beginExecute(int viewidx, TreeNode target) {
			onStart();
		}

		@Override
		public void endExecute(int viewidx, TreeNode target) {
		}
	};


	private final Timer timer = new Timer();
	private TimerTask task;

	/**
	 * 每秒轮询主机Rssi，取到后显示其绝对值
	 */
	public void getRssi() {
		// task == null keeps at most one poll running.
		if (_node.get("rssi_check").equals("1") && task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// The read and the UI update happen on the main thread. A value of -1 means no
					// reading yet, so polling continues. A poll that runs after its task was cancelled or
					// replaced does nothing.
					final TimerTask self = this;
					MainActivity._mainAct.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (task != self) return;
							int rssi = UtilsApp.gsIbeacon().getHostRssi();
							if (rssi != -1) {
								_text.setText(Math.abs(rssi) + "");
								task.cancel();
								task = null;
							}
						}
					});

				}
			};
			// The first poll runs after 1 s, then every 1 s until a reading other than -1 arrives
			// or the task is cancelled.
			timer.schedule(task, 1000, 1000);
		}
	}

		@Override
		public void viewDidDisappear(){
			// Stops the poll when the row disappears; a later send starts it again.
			if (_node.get("rssi_check").equals("1")) {
					if (task != null) {
						task.cancel();
						task = null;
					}
			}
		}

	@Override
	public void onDestroy(){
		// Cancels the whole Timer. getRssi must not run after this, because a cancelled
		// java.util.Timer rejects new tasks.
		timer.cancel();
	}
}
