/*
 * Background loop that takes quote maps from its server's market data source until shutdown is
 * called. Each non-empty map gets the server's agreement fields, index and previous close added.
 * These are the same keys MarketListDataReceiver adds. The map is then passed to
 * MarketMsgTask.msg.
 */
package com.alnevik.phonestock.quotations;

import com.alnevik.phonestock.socketServices.BaseThread;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.Map;

/**
 * 服务器连接线程
 */
public class MarketThread extends BaseThread implements Runnable {
    private MarketMsgTask marketMsgTask;        // 拉取行情数据
    private Server server;
    private SocketService socketService;
    /**
     * Volatile so a shutdown called from another thread is seen by the loop.
     */
    private volatile boolean close = false;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isClose() {
        return close;
    }

    public void shutdown() {
        close = true;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public MarketThread(MarketMsgTask marketMsgTask, Server server, SocketService socketService) {
        this.marketMsgTask = marketMsgTask;
        this.server = server;
        this.socketService = socketService;
    }

    @Override
    public void run() {
        setThreadLevel(10);
        // close is tested only before each take, so shutdown takes effect once the current take
        // returns.
        while (!isClose()) {
            try {
                Map map = server.getMarketDataSource().take();
                // Empty maps are skipped without being forwarded.
                if (!map.isEmpty()) {
                    map.put("agreementName", server.getAgreementName());
                    map.put("agreementNum", server.getAgreementNum());
                    map.put("serverIndex", server.getIndex());
                    map.put("yesterdayClosePrice", server.getYesterdayClosePrice());
                    //加入云端协议
                    map.put("agreementKey", server.getAgreementKey());
                    map.put("parentAgreementNum", server.getParentAgreementNum());
                    map.put("parentAgreementKey", server.getParentAgreementKey());
                    marketMsgTask.msg(map);
                }

            } catch (Exception e) {
                // Any exception, including one from take, is printed and the loop carries on, so
                // only shutdown ends it.
                e.printStackTrace();
            }
        }


    }
}
