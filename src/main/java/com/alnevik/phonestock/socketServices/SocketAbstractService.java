/*
 * Base for socket services that holds the current market login server, a linked Service and an
 * open-market flag through plain getters and setters.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.Service;

public abstract class SocketAbstractService implements Service {
	private MarketLoginServer marketLoginServer;
	private Service service;
	/**
	 * Starts false and changes only through setOpenMarket, which SocketService.closeMarket calls
	 * with false.
	 */
	private boolean openMarket = false;

	public MarketLoginServer getMarketLoginServer() {
		return marketLoginServer;
	}

	public void setMarketLoginServer(MarketLoginServer marketLoginServer) {
		this.marketLoginServer = marketLoginServer;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public boolean isOpenMarket() {
		return openMarket;
	}

	public void setOpenMarket(boolean openHQ) {
		this.openMarket = openHQ;
	}
}
