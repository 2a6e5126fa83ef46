/*
 * Contract for a parser of received strings: analysisData takes the raw text and may throw any
 * Exception. Each parser also keeps a Server, a Service and a MarketDataSource, set and read
 * through the accessors.
 */
package com.alnevik.phonestock.socketServices.interfaces;

import com.alnevik.phonestock.socketServices.MarketDataSource;

public interface Analysis {
    void analysisData(String receiverStr)throws Exception;
    void setServer(Server server);
    void setService(Service service);
    Server getServer();
    Service getService();
    public void setMarketDataSource(MarketDataSource marketDataSource);
    public MarketDataSource getMarketDataSource();
}
