/*
 * A process-wide static key-value store. String pairs go into a synchronized Hashtable, which
 * rejects null keys and values with NullPointerException, and objects go into an unsynchronized
 * HashMap. clear empties both.
 */
package com.alnevik.phonestock.socketServices;

import java.util.HashMap;
import java.util.Hashtable;

public class MarketStaticDataSource{
	
	public static Hashtable<String, String> ht = new Hashtable<String, String>();
	public static HashMap<String, Object> hm = new HashMap<String, Object>();
		
	public static void put(String key, String value) {
		ht.put(key, value);
	}
	
	public static String get(String key) {
		return ht.get(key);
	}
	
	public static void putMap(String key, Object o) {
		hm.put(key, o);
	}
	
	public static Object getMap(String key) {
		return hm.get(key);
	}
	
	public static void clear() {
		ht.clear();
		hm.clear();
	}

}
