/*
 * Every getter reads application.server from the config at call time and caches nothing, so values
 * follow the config loaded now; SendAction takes ip, domain, portst2 and timeout from here.
 */
package com.mivenex.Utils;

/** The server of the config's application.server tree. */
public class Server {
	static TreeNode cfg() {
		return UtilsApp.gsAppCfg().node("application.server");
	}

	public static String getIp() {
		return cfg().get("ip");
	}

	public static String getDomain() {
		return cfg().get("domain");
	}

	public static String getDomain2() {
		return cfg().get("domain2");
	}

	public static String getDomain3() {
		return cfg().get("domain3");
	}

	public static int getPortStatus2() {
		return cfg().getInt("portst2");
	}

	public static int getTimeout() {
		return cfg().getInt("timeout");
	}
}
