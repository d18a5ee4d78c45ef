/*
 * Builds one form row, a label beside an editable text field, from a TreeNode description and
 * places it in the parent at a given rectangle. create reads node keys such as label, hint, input,
 * disable, rate, action, initload and a ViewHelper bind to set up the widgets, and must run before
 * the rest; setField and updateField return false until it has. updateField fills the text from a
 * form node, a saved variable or def, and records it in _lastval, which the text watcher compares
 * against to decide whether to run the node's action. setField writes the text to a form node,
 * encoding passwords of six or more characters, and saveField writes it to the bound value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorTextField extends IViewCreator {
	RelativeLayout _layout;
	TextView _label;
	EditText _text;
	/**
	 * Set only for password and email input, to that variation constant; any other input leaves it
	 * at 0, and setField and updateField branch on it.
	 */
	int _input;
	/**
	 * Stays null until updateField fills a non-password field; while null, the text watcher never
	 * runs the action.
	 */
	String _lastval = null;
	/**
	 * Reloads label and hint text from Lang for the stored _node; the field hint is replaced only
	 * when the node defines a hint key.
	 */
	@Override
	public void changeLang(TreeNode node) {
		_label.setText(Lang.get(_node,  "label"));
		_label.setHint( Lang.get(_node, "hint"));
		if (!_node.get("hint").isEmpty())
			_text.setHint(Lang.get(_node.get("hint"))); //使用外部Lang数据
	}
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float layoutRate) {
		_vidx = idx;
		_trans = parent.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;
		this.initSizeFlat();
		if (node.has("rate")) layoutRate = node.getFloat("rate"); //label区域比例
		
		_layout = new RelativeLayout(parent.getContext());
		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
		_text.setPadding(5, 0, 0, 0);
		_label.setText(Lang.get(node, "label"));
		_text.setHint(Lang.get(node, "hint"));
		if (_node.get("disable").equals("1")) _text.setEnabled(false); //不可编辑
		
		//默认输入 普通文本; password 密码;  email:邮件;  phone:电话;  number:数字;  
		boolean byhex = false; //使用外挂HEX处理
		// Input names match ignoring case, so "Password" or "EMAIL" work; an empty or unknown
		// input falls to plain text.
		String input = node.get("input");
		if (input.compareToIgnoreCase("password") == 0) {
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			// A mode of "number" gives a numeric password keyboard; any other mode gives a text
			// password.
			if (node.get("mode").equals("number")) {
				_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			} else {
				_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);				
			}
		} else if (input.compareToIgnoreCase("email") == 0) {
			_input = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (input.compareToIgnoreCase("phone") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (input.compareToIgnoreCase("number") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (input.compareToIgnoreCase("datetime") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_DATETIME);
		} else if (input.compareToIgnoreCase("url") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);			
		} else if (input.compareToIgnoreCase("hex") == 0) {
			// Hex input sets no input type and, through byhex, gets no action watcher below.
			byhex = true;			
		} else {
			_text.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		
		if (!byhex && _node.has("action")) {
	        _text.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void afterTextChanged(Editable s) {
	            	//检查新数据是否和之前不同
	            	if (_lastval != null) {
	            		// _lastval is not updated here, so every edit that differs from the loaded
	            		// value runs the action; loaded "ab", typing "abc" fires, and deleting
	            		// back to "ab" does not.
	            		if (!s.toString().equals(_lastval)) {
					        CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);	            			
	            		}
	            	}
	            }
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        });
		}

		this.styleLabel(_label);
		this.styleFieldLabel(_text);
		styleListBackground(_layout, prect);
		styleSeparator(_layout, prect);
		addListIcon(_layout, prect); //增加图标
		addListArrow(_layout, prect); //增加箭头
		setListLabelLayoutParams(_layout, _label, prect, layoutRate);
		setListTextLayoutParams(_layout, _text, prect, layoutRate);
		// A rate below 0.01, such as 0, hides the label.
		if (layoutRate < 0.01)
			_label.setVisibility(View.GONE);
		_text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		//如果绑定了ViewHelper，则处理
		if (ViewHelper.hasBind(node)) {
			TreeNode tnode = new TreeNode();
			tnode.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(tnode);
		}

		//对于Load和Init的特殊字段，则取出约定的变量用来初始值
		if (!node.get("initload").isEmpty()) {
			// Done after the bind, so an initload value overwrites the bound text; a bound field
			// takes it as _lastval first, so loading it fires no action.
			String val = UtilsVar.getString("field." + node.get("initload"));
			if (_lastval != null) _lastval = val;
			_text.setText(val);
		}
		
		// Margins and size come from prect, and the returned height is the space this row takes in
		// the parent.
		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
		pm.leftMargin = prect.left;
		pm.topMargin = prect.top;
		pm.width = prect.width();
		pm.height = prect.height();
		parent.addView(_layout, pm);
		return prect.height();
	}
	
	@Override
	public boolean setField(TreeNode node) {
		// Returns false if create has not run yet.
		if (_text == null) return false;
		String val = _text.getText().toString();

		//密码不少于6个字符时编码后记录
		if (_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			//output为none时直接记录原文
			if (_node.get("output").equals("none")) {
				node.set(_node.get("field"), val); //记录到表单
			} else {
				// With output other than none, "abc12" (5 chars) is stored as typed, while
				// "abc123" is stored through Password.encode.
				if (val.length() < 6) {
					node.set(_node.get("field"), val); //记录到表单
				} else {
					node.set(_node.get("field"), Password.encode(val)); //记录到表单
				}
			}
		} else if (_input == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
			if (val.indexOf("@") > 0) {
				node.set(_node.get("field"), val); //记录到表单
			}
		} else {
			node.set(_node.get("field"), val); //记录到表单
		}

		//对于初始保存的特殊字段，则保存到一个约定的变量
		if (!_node.get("initsave").isEmpty()) {
			UtilsVar.setString("field." + _node.get("initsave"), val);
		}
		return true;
	}
	
	/**
	 * Copies the current text back to the ViewHelper bind, keyed by this view's index and node.
	 */
	@Override
	public void saveField() {
		//如果绑定了ViewHelper，则处理
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_vidx, _node, _text.getText().toString());
		}
	}	
	
	@Override
	public boolean updateField(TreeNode node) {
		if (_text == null || node == null) return false;
		String ps = node.get(_node.get("field"));
	    // Only an empty form value falls back to the initload variable, then below to def.
	    if (ps.isEmpty() && !_node.get("initload").isEmpty()) {
	    	ps = UtilsVar.getString("field." + _node.get("initload"));
	    }
	    //密码不回填到输入框
	    if (_input != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
	    	if (ps.isEmpty()) ps = _node.get("def");
	        // setText runs the watcher while _lastval still holds the previous value, so a later
	        // update to a different value fires the action; the first fill does not.
	        _text.setText(ps);
	        _lastval = ps;
	    }
		return true;
	}


	/**
	 * Returns the node's field key, not the displayed label text.
	 */
	@Override
	public String getLabel() {
		return _node.get("field");
	}


	@Override
	public boolean verify() {
		return false; //不用
	}

}
