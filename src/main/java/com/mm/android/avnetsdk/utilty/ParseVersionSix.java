/*
 * Splits CRLF-separated key:value text into a map and stores it under a context id in one shared
 * instance for later lookup by that id.
 */
package com.mm.android.avnetsdk.utilty;

import java.util.HashMap;

public class ParseVersionSix {

	private static ParseVersionSix instance = null;
	private HashMap<Integer, HashMap<String, String>> keyValueMaps = new HashMap<Integer, HashMap<String, String>>();

	public static synchronized ParseVersionSix getInstance() {
		if (instance == null) {
			instance = new ParseVersionSix();
		}
		return instance;
	}

	private ParseVersionSix() {

	}

	public void Parse(int contexId, String source) {
		if (source == null) {
			return;
		}
		String[] lines = source.split("\r\n");
		HashMap<String, String> keyValueMap = new HashMap<String, String>();
		for (String line : lines) {
			// Splitting on every colon keeps only the first two parts, so a value containing a
			// colon is cut there, and a repeated key keeps its last value.
			String[] k_v = line.split(":");
			keyValueMap.put(k_v[0], k_v[1]);
		}
		synchronized (keyValueMaps) {
			keyValueMaps.put(contexId, keyValueMap);
		}
	}

	public HashMap<String, String> getKeyVaule(int contexId) {
		synchronized (keyValueMaps) {
			return keyValueMaps.containsKey(contexId) ? keyValueMaps
					.get(contexId) : null;
		}
	}
}
