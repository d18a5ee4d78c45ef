package com.mivenex.map;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;

import java.util.TreeMap;

/** Registers the "map" page: the device on the map and a row that navigates to it. */
public class MapInitHelper {
	public static void initController(TreeMap<String, ControllerHelper.CfgCreator> maps) {
		maps.put("map", new ControllerHelper.CfgCreator() {
			@Override
			public TreeNode createCfg(String name) {
				// Builds a new tree on each call, so a caller can change the page without
				// affecting later ones.
				TreeNode page = new TreeNode();
				page.set("title", "lang.map.title");
				// Views sit under numbered keys; "map" names the implementation to look up by
				// name.
				page.set("views.0.type", "absmapview");
				page.set("views.0.map", "gaode");
				page.set("views.0.height", "360");
				page.set("views.1.type", "listvalid");
				page.set("views.1.label", "lang.map.navi");
				page.set("views.1.valid", "lang.map.go");
				page.set("views.1.action.type", "navi");
				return page;
			}
		});
	}
}
