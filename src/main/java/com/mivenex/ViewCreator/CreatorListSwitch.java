/*
 * Builds a list row with a label, an icon and a SwitchButton, and links the switch to form fields,
 * bound values, group selection and commands. create lays out the row and sets the initial state
 * from the device format, grpsel, a bind, a saved initload value or defval. It attaches the change
 * listener only after that. A user toggle may write the bind, push a group value to the view, and
 * run action, actionon or actionoff with this object as delegate. gsUpdate brackets programmatic
 * setChecked calls so the listener ignores them. setField and updateField convert between the
 * switch and "1"/"0" or group values in a target node.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorListSwitch extends IViewCreator implements IAction.Delegate
{
	RelativeLayout _layout;
	TextView       _label;
	SwitchButton   _switch;
	/**
	 * While true, the change listener returns at once, so no sound, bind write, group update or
	 * command follows a change.
	 */
	public boolean gsUpdate = false;
	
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
	public void changeLang(final TreeNode node)
	{
		_label.setText(Lang.get(_node, "label"));
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, final TreeNode node, final Rect rect, float rate) {
		TreeNode target = new TreeNode();
		_vidx   = vidx;
		_trans  = parent.trans();
		_prect  = new Rect(rect);
		_node   = node;
		_parent = parent;
		initSizeFlat();
		// A label rate below 0.5 is replaced by 0.70.
		if (rate < 0.5f) {
			rate = 0.70f;
		}

		_label = new TextView(parent.getContext());
		_layout = new RelativeLayout(parent.getContext());
		_switch = new SwitchButton(parent.getContext());

		styleLabel(_label);
		styleListBackground(_layout, rect);
		styleSeparator(_layout, rect);
		addListIcon(_layout, rect);

		setListLabelLayoutParams(_layout, _label, rect, rate);
		_label.setText(Lang.get(node, "label"));
		_layout.setClickable(true);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		params.leftMargin = rect.left;
		params.topMargin = rect.top;
		params.width = rect.width();
		params.height = rect.height();

		RelativeLayout.LayoutParams params_switch = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The switch sits 70 dp from the row's right edge, fills the middle 70% of the row height,
		// and is 1.8 times as wide as it is tall. For a 100 px row it is 15 px from the top, 70 px
		// high and 126 px wide.
		params_switch.leftMargin = rect.width() - DensityUtil.dip2px(parent.getContext(),70);
		params_switch.topMargin = (int) (rect.height() * 0.15);
		params_switch.height = (int) (rect.height() * 0.7);
		params_switch.width = (int) (params_switch.height * 1.8f);

		_switch.setThumbMargin(-1, -1, -1, -1);
		_switch.setAnimationDuration(300);
		_switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
		_switch.setBackDrawableRes(R.drawable.ios_back_drawable);

		parent.addView(_layout, params);
		_layout.addView(_switch, params_switch);

		// The first state comes from the current device through the node's format. This is skipped
		// when no device is selected, and any exception while reading or applying the value is
		// swallowed.
		if (_node.has("format")) {
			TreeNode device = UtilsField.curdev();
			if (device != null) {
				String  value = FormatterHelper.get(_node, device);
				try {
					gsUpdate = true; // 不触发onCheckedChanged
					_switch.setChecked(value.equals("1"));
					gsUpdate = false;
                } catch (Exception ignored) {

				}  

            } 
        }

        /**
         * 根据 grpsel 控制控件默认值 如果grpsel = "1" 默认为true
         */
		if (_node.get("grpsel").equals("1")) {
			// grpsel=1 forces the switch on, but a bind, initload or defval applied below can
			// still turn it off.
			_switch.setChecked(true);
		}

        /**
         * 绑定：直接获取
         */
		if (ViewHelper.hasBind(node)) {
			String value = ViewHelper.getBind(node);
			target.set(_node.get("field"), value);
			updateField(target);
        } else {
			/*
			 * 初始加载：从UtilsVar获取保存的值显示
			 */
			String initload = node.get( "initload");
			if (!initload.isEmpty()) {
				// Reads the value that finishExecute stores under field.<initsave>, when initload
				// names the same key.
				String text = UtilsVar.getString("field."+initload);
				target.set(_node.get("field"), text);
				updateField(target);
			} else {
				/*
				 * 默认值
				 */
				if (!_node.get("defval").isEmpty()) {
					target.set(_node.get("field"),_node.get("defval"));
					updateField(target);
				}
			}
		}
		
		// Attached only after the initial state is set, so none of the changes above reach it.
		_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (gsUpdate) {
					return;
				} else {
					if (isChecked) {
						// The sound plays only when the user switches on, never on switch-off.
						MediaUtil.onMP("fob_sound2", _label.getContext(),1);
					}
				}
				if (ViewHelper.hasBind(_node)) {
					String autosave = _node.get( "autosave");
					/*
					 * autosave=0 不允许自动保存
					 * 其他值 允许自动保存
					 */
					if (!autosave.equals("0")) {
						// autosave=0 leaves the bind untouched; any other value, including none,
						// writes 1 or 0.
						ViewHelper.setBind(_vidx, _node, isChecked ? "1" : "0");
					}
				}
				/**
				 * 组选设置
				 */
				if (isChecked && !_node.get("grpid").isEmpty()) {
					// Collects every field of the view into grpVal, puts this switch's grpval
					// under the group key, and pushes the result back. Each switch of this class
					// in that group then checks itself only if its grpval matches, which turns the
					// others off.
					TreeNode grpVal = new TreeNode();
					ViewHelper.setField(_vidx, grpVal);
					grpVal.set(_node.get("grpid"),_node.get("grpval"));
					ViewHelper.updateField(_vidx, grpVal);
				}
				// A generic action node takes priority. Otherwise actionon or actionoff applies: a
				// non-empty string value is run as a control command, and if it is empty but a
				// child node exists, the child is run as a view action with this object receiving
				// the callbacks.
				if (_node.has("action")) {
					CmdHelper.viewAction(_vidx, _widget, _node, CreatorListSwitch.this, _trans);
                } else {
					if (isChecked) {
						if (!_node.get("actionon").isEmpty()) {
							CmdHelper.ctrlAction(_widget, _node.get("actionon"), _vidx, _trans);
                        } else {
							if (_node.has("actionon")) {
								CmdHelper.viewAction(_vidx, _widget, _node.node("actionon"), CreatorListSwitch.this, _trans);
                            }
                        }
                    } else {
						if (!_node.get("actionoff").isEmpty()) {
							CmdHelper.ctrlAction(_widget, _node.get("actionoff"), _vidx, _trans);
                        } else {
							if (_node.has("actionoff")) {
								CmdHelper.viewAction(_vidx, _widget, _node.node("actionoff"), CreatorListSwitch.this, _trans);
                            }
                        }
                    }
                }
            }
        });
		return rect.height();
    }

	@Override
	public boolean setField(TreeNode target)
	{
		String field = _node.get("field");
		if (_switch == null)
			return true;
		if (target == null)
			return true;
		if (field.isEmpty())
			return true;
		if (_node.get("grpid").isEmpty())
		{
			// Without format.type, the value goes through the formatter and is also stored
			// directly under field; with format.type, only the formatter writes it.
			if (_node.get("format.type").isEmpty()) 
			{
				if (_switch.isChecked())
				{			
					FormatterHelper.set(_node, target, "1");
					target.set(field, "1");
				}
				else
				{
					FormatterHelper.set(_node, target, "0");
					target.set(field, "0");
				}
			}
			else
			{
				if (_switch.isChecked()) {
					FormatterHelper.set(_node, target, "1");
                } else {
					FormatterHelper.set(_node, target, "0");
                }
            } 
        } else {
			// In a group, only a checked switch writes grpid = grpval; an unchecked one writes
			// nothing, so the checked member's value is kept.
			if (_switch.isChecked())
				target.set(_node.get("grpid"), _node.get("grpval"));
        }
        return true;
    }

	@Override
	public boolean updateField(TreeNode target)
	{
		if (_switch == null) {
			gsUpdate = false;
			return true;
        }
		// gsUpdate stays true across every setChecked here and is cleared at the end, so
		// refreshing from a target never triggers sound, bind writes or commands.
		gsUpdate = true;
		if (_node.get("grpid").isEmpty())
		{
			String value;
			if (ViewHelper.hasBind(_node)) {
                value = ViewHelper.getBind(_node);
            } else {
            	value = FormatterHelper.get(_node, target);
            }
			gsUpdate = true;
			// Any value other than exactly "1", including empty, turns the switch off.
			_switch.setChecked(value.equals("1"));
			gsUpdate = false;
				Log.i("FF0010-",value);

		}
		else
		{
			String grpVal = target.get(_node.get("grpid"));
			// An empty group value leaves the switch as it is, so a target without the group key
			// does not clear the selection.
			if (grpVal.isEmpty())
			{
				//不修改
			}
			else
			{
				String checkVal = _node.get("grpval");
				gsUpdate = true;
				if (grpVal.equals(checkVal))
					_switch.setChecked(true);
				else
					_switch.setChecked(false);
			}
		}
		gsUpdate = false;
		return true;
	}

	@Override
	public void beginExecute(int viewidx, TreeNode target)
	{
	
	}
	
	@Override
	public void endExecute(int viewidx, TreeNode target)
	{

	}
	
	@Override
	public void finishExecute(int viewidx, TreeNode target)
	{
		/*
		 * 初始输入/保存：经Swap缓存区保存数据
		 */
		if (!_node.get("initsave").isEmpty()) {
			// After each finished command of this row, clears the shared swap node and collects
			// the view's fields into it. It then stores the initsave field's value under
			// field.<initsave>, where create's initload reads it back.
			TreeNode swap = UtilsApp.gsSwap().node("swap");
			swap.clear();
			
			ViewHelper.setField(_vidx, swap);
			UtilsVar.setString("field."+_node.get("initsave"), swap.get(_node.get("initsave")));
		}
	}
	
	@Override
	public void exceptinExecute(int viewidx, TreeNode target)
	{
		// restore=1 flips the switch back silently, undoing the toggle that started the failed
		// command; any other non-empty restore is run as a control command.
		if (_node.get("restore").equals("1"))
		{
			gsUpdate = true;
			_switch.setChecked(!_switch.isChecked());
			gsUpdate = false;
		}
		else
		{
			if (!_node.get("restore").isEmpty())
				CmdHelper.ctrlAction(_widget,  _node.get("restore"), _vidx, _trans);
		}
	}
	

}
