/*
 * Builds a tappable list row that shows a label and the weekdays a reminder repeats on, and keeps
 * the chosen pattern in cycle. create lays out the row, adds it to the parent and shows the
 * every-day text. Tapping the row opens SelectRemindCyclePopup, and its callback updates both the
 * shown text and cycle. setField later writes cycle, as a decimal string, into a target node under
 * the node's field key. The static parseRepeat turns a seven-bit weekday mask into localized day
 * names or a digit list.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.popup.SelectRemindCyclePopup;

public class CreatorListRepeat extends IViewCreator
{
	RelativeLayout _layout;
	public ImageView _arrow;
	TextView       _label;
	AutoFitTextView _text;
	String _hidden_field;
	String         _mode = "";
	/**
	 * Starts at 127, which has all seven day bits set and matches the every-day text that create
	 * shows, so an untouched row still has a pattern for setField to write.
	 */
	int    cycle  = 127;// weekday bitmask, -1 for once
	
	@Override
	public boolean verify()
	{
		return false;
	}
	
	@Override
	public String getLabel()
	{
		return null;
	}
	
	@Override
	public void viewDidAppear()
	{

	}
	
	@Override
	public void changeLang(final TreeNode node)
	{
		// Reads _node, not the node argument. A non-empty html entry wins and is rendered as HTML;
		// otherwise the plain label is used.
		if (!Lang.get(_node, "html").isEmpty())
			_label.setText(Html.fromHtml(Lang.get(_node, "html")));
		else
			_label.setText(Lang.get(_node, "label"));
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, final TreeNode node, final Rect rect, float rate)
	{
		_vidx   = vidx;
		_trans  = parent.trans();
		_node   = node;
		_parent = parent;
		_prect  = new Rect(rect);
		_label = new TextView(parent.getContext());
		_layout = new RelativeLayout(parent.getContext());

		_text = new AutoFitTextView(parent.getContext());
		_text.setSizeToFit(true);
		
		initSizeFlat();

		// Falls back to the plain field key when the node has no visibile.field entry.
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");
		// A rate below 0.1 counts as unset and becomes 0.33 for the text layout; the label always
		// gets 1.00.
		if (rate < 0.1) {
			rate = 0.33f;
		}

		styleLabel(_label);//名称
		styleFieldLabel(_text);//内容
		
		styleListBackground(_layout, rect);
		styleSeparator(_layout, rect);
		addListIcon(_layout, rect);
		addListArrow(_layout, rect);

		setListLabelLayoutParams(_layout, _label, rect, 1.00f);
		setListTextLayoutParams(_layout, _text, rect, rate);

		_layout.setClickable(true);
		_layout.setOnClickListener(new MyViewClicker());

		// Must run after _label and _node are set, since changeLang reads both.
		changeLang(node);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin   = rect.left;
		params.topMargin    = rect.top;
		params.width        = rect.width();
		params.height       = rect.height();
		parent.addView(_layout, params);

		_mode = _node.get("mode");
		updateInfo();

		// A hidden row is still added to the parent, but it is GONE and reports height 0, so it
		// takes no space; its text is never set.
		if (_node.get("hide").equals("1"))
		{
		    _layout.setVisibility(View.GONE);
			return 0;
		}
		// 127 has every day bit set, so this shows the every-day text, in step with the initial
		// cycle.
		_text.setText(parseRepeat(0b1111111,0));
		return rect.height();
	}

	/**
	 * 提醒周期：type 为 0 时返回星期名称，否则返回数字列表
	 */
	public static String parseRepeat(int repeat,int type){
		String stringCycle = Lang.get("lang.device.schedule.wall");
		String intCycles = "1,2,3,4,5,6,7";
		
		// A mask of 0 is read as every day, the same as 127.
		if (repeat == 0) {
			repeat = 127;
		}
		
		// Only the low seven bits are tested, so any mask that contains all of them gives the
		// single every-day text or 1,2,3,4,5,6,7.
		if ((repeat & 127) == 127){
			if (type != 0) {
				return intCycles;
			}
			return stringCycle;
		}
		
		stringCycle = "";
		intCycles = "";
		
		// Each test isolates one bit by remainder: repeat % 2^(k+1) >= 2^k means bit k is set,
		// which is day k+1, and a comma is added only once the string is non-empty. Example: 5
		// (binary 101) passes the %2 and %8 tests and gives w1,w3 or 1,3.
		if ((repeat % 2 == 1)){
			stringCycle += Lang.get("lang.device.schedule.w1");
			intCycles += "1";
		}
		if ((repeat % 4) >= 2){
			if ("".equals(stringCycle)) {
				stringCycle += Lang.get("lang.device.schedule.w2");
				intCycles += "2";
			}else {
				stringCycle += "," + Lang.get("lang.device.schedule.w2");
				intCycles += ",2";
			}
		}
		if ((repeat % 8) >= 4){
			if ("".equals(stringCycle)) {
				stringCycle += Lang.get("lang.device.schedule.w3");
				intCycles += "3";
			}else {
				stringCycle += "," + Lang.get("lang.device.schedule.w3");
				intCycles += ",3";
			}
		}
		if ((repeat % 16) >= 8){
			if ("".equals(stringCycle)) {
				stringCycle += Lang.get("lang.device.schedule.w4");
				intCycles += "4";
			}else {
				stringCycle += "," + Lang.get("lang.device.schedule.w4");
				intCycles += ",4";
			}
		}
		if ((repeat % 32) >= 16){
			if ("".equals(stringCycle)) {
				stringCycle += Lang.get("lang.device.schedule.w5");
				intCycles += "5";
			}else {
				stringCycle += "," + Lang.get("lang.device.schedule.w5");
				intCycles += ",5";
			}
		}
		if ((repeat % 64) >= 32){
			if ("".equals(stringCycle)) {
				stringCycle += Lang.get("lang.device.schedule.w6");
				intCycles += "6";
			}else {
				stringCycle += "," + Lang.get("lang.device.schedule.w6");
				intCycles += ",6";
			}
		}
		// Bit 6 is tested by division, which equals 1 only for masks 64 to 127.
		if ((repeat / 64) == 1){
			if ("".equals(stringCycle)) {
				stringCycle +=  Lang.get("lang.device.schedule.w7");
				intCycles += "7";
			}else {
				stringCycle += "," +  Lang.get("lang.device.schedule.w7");
				intCycles += ",7";
			}
		}
		if (type != 0) {
			return intCycles;
		}
		return stringCycle;
	}
	
	@Override
	public boolean setField(TreeNode target) 
	{
		String field = _node.get("field");
		if (target == null)
			return true;
		if (field.isEmpty())
			return true;
		// Writes cycle whether or not the popup was used: 127 by default, -1 after the once
		// choice. A null target or an empty field writes nothing and still returns true.
		target.set(_node.get("field"), cycle+"");
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode target) 
	{
		String field = _node.get("field");

		_node.node("visibile");
		if (target == null)
			return true;
		if (field.isEmpty())
			return true;

		updateInfo();
		return true;
	}

	private void updateInfo()
	{
	

	}
	
	/**
	 * Click handler for the whole row; each tap builds and shows a new popup.
	 */
	public class MyViewClicker implements View.OnClickListener
	{
		MyViewClicker()
		{
		}

	    @Override
	    public void onClick(View v)
	    {
	        selectRemindCycle();
	    }

		/**
		 * 提醒周期
		 */
		public void selectRemindCycle() {
			final SelectRemindCyclePopup fp = new SelectRemindCyclePopup(_parent.getContext());
			// Shown against MainActivity._mainAct._main, so the main activity must exist when the
			// row is tapped.
			fp.showPopup(MainActivity._mainAct._main);
			fp.setOnSelectRemindCyclePopupListener(new SelectRemindCyclePopup.SelectRemindCyclePopupOnClickListener() {
				@Override
				public void obtainMessage(int what, String state) {
					// what picks the outcome: 0 carries a weekday mask in state, -1 means every
					// day (127), -2 means once (-1). Any other code leaves the popup open and
					// cycle unchanged.
					switch (what) {  
					case 0:
						// A non-numeric state throws here, before the text or cycle change.
						int receivedCycle = Integer.valueOf(state);
						_text.setText(parseRepeat(receivedCycle,0));
						// The popup's value replaces cycle; 0 stands for every day.
						cycle = receivedCycle;
						if (cycle == 0) {
							cycle = 127;
						}
						fp.dismiss();
						break;
				
					case -1:
						_text.setText(Lang.get("lang.device.schedule.wall"));
						cycle = 127;
						fp.dismiss();
						break;
					case -2:
						_text.setText(Lang.get("lang.device.schedule.one"));
						cycle = -1;
						fp.dismiss();
						break;
					default:  
				            break;
					} 
				}
			});
		}
	}
}
