package com.mivenex.map;

import java.util.Map;
import java.util.TreeMap;

/** Map implementations by name. */
public class MapUtils {
	public interface mapCreator {
		IMap newObject();
	}

	static final Map<String, mapCreator> _maps = new TreeMap<String, mapCreator>();

	public static void regMap(String name, mapCreator creator) {
		// Registering a name again replaces the earlier creator.
		_maps.put(name, creator);
	}

	/** A new map of the named implementation, null when none is registered. */
	public static IMap newMap(String name) {
		mapCreator c = _maps.get(name);
		// Each call makes a new instance.
		return c == null ? null : c.newObject();
	}
}
