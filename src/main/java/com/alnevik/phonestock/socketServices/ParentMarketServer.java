/*
 * A MarketServer that keeps child servers by key in insertion order, in place of the base class's
 * empty child methods. Putting an existing key replaces its server without changing its position
 * in the order.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.LinkedHashMap;

/**
 * 父行情服务器
 * 
 *
 */
public class ParentMarketServer extends MarketServer {

	public LinkedHashMap<String, Server> marketServers = new LinkedHashMap<String, Server>();
	
	@Override
	public boolean containsServer(String key) {
		return marketServers.containsKey(key);
	}

	@Override
	public Server getChildenServer(String key) {
		return marketServers.get(key);
	}

	@Override
	public void setChildenServer(String key, Server server) {
		marketServers.put(key, server);
	}

	public LinkedHashMap<String, Server> getMarketServers() {
		return marketServers;
	}
	
}
