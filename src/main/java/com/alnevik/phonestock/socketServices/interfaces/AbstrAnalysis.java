/*
 * Base class for Analysis implementations. It stores a Server, a Service and a MarketDataSource
 * through its setters and returns them from its getters. Each field stays null until its setter is
 * called. Being abstract, it leaves any other Analysis methods to its subclasses.
 */
package com.alnevik.phonestock.socketServices.interfaces;

import com.alnevik.phonestock.socketServices.MarketDataSource;

/**
 * 数据解析的基类：保存解析用到的服务器、服务和行情数据源
 */
public abstract class AbstrAnalysis implements Analysis {

    private Server server;
    private Service service;
    private MarketDataSource marketDataSource;

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void setServer(Server server) {
        this.server = server;
    }

    @Override
    public Service getService() {
        return service;
    }

    @Override
    public void setService(Service service) {
        this.service = service;
    }

    @Override
    public MarketDataSource getMarketDataSource() {
        return marketDataSource;
    }

    @Override
    public void setMarketDataSource(MarketDataSource marketDataSource) {
        this.marketDataSource = marketDataSource;
    }
}
