package com.mivenex.ble;

/** One frame from the device, split into its parts. */
public class BtMsg {
	/**
	 * All parts are kept as strings; this class does no parsing or checking.
	 */
	public String pack;
	public String type;
	public String trsq;
	public String msg;
	public String trcd;
}
