package com.mivenex.Utils;

public class Distribute {
	/** The build's channel name, as the application names it. */
	public static String getDistribute() {
		// Needs the application to be created, since getInstance returns mInstance, which onCreate
		// sets.
		return MyApplication.getInstance().distribute();
	}
}
