/*
 * Controls market data services for a Server: opening the market or depth-market feed, closing,
 * starting from connection details or a MarketLoginServer, and restarting. The two int constants
 * tell the market and depth kinds apart. Each restart method declares
 * NoStartMarketServiceException, so callers must handle it.
 */
package com.alnevik.phonestock.socketServices.interfaces;

import com.alnevik.phonestock.socketServices.MarketLoginServer;
import com.alnevik.phonestock.socketServices.exception.NoStartMarketServiceException;

public interface Service {
    public final static int MARKETService = 1;
    public final static int DepthService = 2;
    public boolean isOpenMarket();
    public void setOpenMarket(boolean openMarket);
    public void openMarketService(Server server);
    public void openDepthMarketService(Server server);
    public void closeMarket();
    /**
     * Both startMarket overloads declare InterruptedException; this one takes raw connection
     * details plus a CallBack.
     */
    public void startMarket(String maketNum,String kinID,String ip,int port,String serverName,CallBack callBack)throws InterruptedException;
    public void startMarket(MarketLoginServer marketLoginServer)throws InterruptedException;
    public Service getService();
    public void setService(Service service);
    public MarketLoginServer getMarketLoginServer();
    public void resStartMarket() throws NoStartMarketServiceException;

    public void resStartMarketService(Server server)
            throws NoStartMarketServiceException;
    public void resStartDepthMarketService(Server server)
            throws NoStartMarketServiceException;
}
