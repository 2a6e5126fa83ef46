/*
 * Process-wide key-value store kept in one static HashMap that every method delegates to, so any
 * class can share objects by string key for the app's lifetime.
 */
package com.alnevik.phonestock.login;

import java.util.HashMap;

public class BackData {
	public static HashMap<String, Object> data = new HashMap<String, Object>();
	
	public static Object get(String key){
		return data.get(key);
	}
	
	public static void put(String key, Object o){
		data.put(key, o);
	}
	
	public static boolean containsKey(String key){
		return data.containsKey(key);
	}
	
	/**
	 * Returns true when the key is absent afterwards, which includes a key that was never stored.
	 */
	public static boolean remove(String key){
		data.remove(key);
		return !data.containsKey(key);
	}
	
	public static void clear(){
		data.clear();
	}
	
	public static boolean isEmpty(){
		return data.isEmpty();
	}

}
