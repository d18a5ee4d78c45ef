package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class DataHelper {
	/** The current device's value at path, "" without a device. */
	public static String getcfg(String path) {
		// Looked up on every call, so it follows a switch of device.
		TreeNode dev = UtilsField.curdev();
		return dev == null ? "" : dev.get(path);
	}
}
