/*
 * Process-wide static registries of Server objects: hqServers is keyed by one string and kept in
 * insertion order, while marketServers and tradeServers are keyed by a key and then a type. The
 * market-data parser stores each child contract server in hqServers under parentKey_number_1. It
 * reads the server back when a quote's contract is not among the parent's children. clear empties
 * only hqServers; clearAll empties all three.
 */
package com.alnevik.phonestock.socketServices;

import android.util.Log;

import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 行情登录服务存放
 */
public class MarketLoginDataSource {
    //活跃服务器
    public static LinkedHashMap<String, Server> hqServers = new LinkedHashMap<String, Server>();

    public static Map<String, Map<String, Server>> tradeServers = new HashMap<>();
    public static Map<String, Map<String, Server>> marketServers = new HashMap<>();
    public static void put(String key, Server server) {
            hqServers.put(key, server);
    }

    public static Server get(String key) {
        return hqServers.get(key);
    }
    //判断是否存在
    public static boolean containsKey(String key) {
        return hqServers.containsKey(key);
    }

    public static void clear(){
        hqServers.clear();
    }

    public static void put(String key,String  type, Server server) {
        // Creates the inner map the first time a key is used; an existing entry for the same type
        // is replaced.
        Map<String, Server> maps = marketServers.get(key);
        if(maps == null){
            maps = new HashMap<>();
        }
        maps.put(type,server);
        marketServers.put(key,maps);
    }


    public static Server get(String key,String type) {
        Map<String, Server> maps = marketServers.get(key);
        Server server = null;
        if(maps!=null){
            // Logs both keys on each lookup, with a trailing null marker when the outer key is
            // unknown.
            Log.i("getServer","key1:"+key+",key2:"+type);
            server = maps.get(type);
        }else{
            Log.i("getServer","key1:"+key+",key2:"+type+",null");
        }

        return server;
    }

    public static void putTrade(String key,String  type, Server server) {
        Map<String, Server> maps = tradeServers.get(key);
        if(maps == null){
            maps = new HashMap<>();
        }
        maps.put(type,server);
        tradeServers.put(key,maps);
    }
    /**
     * Returns null when either key is missing.
     */
    public static Server getTrade(String key,String type) {
        Map<String, Server> maps = tradeServers.get(key);
        Server server = null;
        if(maps!=null){
            server = maps.get(type);
        }
        return server;
    }

    public static void clearAll(){
        hqServers.clear();
        tradeServers.clear();
        marketServers.clear();
    }
}
