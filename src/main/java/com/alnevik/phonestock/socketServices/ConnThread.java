/*
 * Rebuilds a server's market connection and starts its send and receive tasks. run first flags the
 * old MarketReceiver as closed and closes the old socket. It then connects a new socket with a 6
 * second timeout and stores it on the Server. Next it wires a MarketSender and a MarketReceiver,
 * the receiver getting a MarketDataAnalysis parser bound to the server's data source and service,
 * and hands both to ThreadPoolExecutor. If connecting or any other I/O step fails, it waits 6
 * seconds and asks SocketService to restart the market service for the same server.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.Analysis;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 行情链接线程
 */
public class ConnThread implements Runnable {
    Server server;//socket链接对象
    SocketToast toast;// 弹出窗口
    SocketService socketService;//socket 服务
    private static final int connTimeOut = 6000;//socket连接时间
    private static final int soTimeout = 15000;//socket 接收数据的时间
    private static final int sleepTime = 6000;//如果连接失败6秒进行下次链接

    /**
     * @param toast         窗口
     * @param socketService socket服务
     */
    public ConnThread(Server server, SocketToast toast, SocketService socketService) {
        this.server = server;
        this.toast = toast;
        this.socketService = socketService;

    }

    @Override
    public void run() {
        try {
            // The old receiver is only flagged, not waited for; closing the old socket right after
            // also makes any blocking read on that socket end with an exception.
            if (server.getMarketReceiver() != null) {
                //关闭数据接收线程
                server.getMarketReceiver().setClose(true);
            }

            if (server.getSocket() != null)
                //关闭连接
                server.getSocket().close();

            Socket market = new Socket();

            //链接服务器
            market.connect(new InetSocketAddress(server.getIp(), server.getPort()),
                    connTimeOut);
            market.setKeepAlive(true);
            server.setSocket(market);
            MarketSender marketSender = new MarketSender(market, server, toast);
            marketSender.setService(socketService);
            //行情数据源
            if (server.getMarketDataSource() == null) {
                server.setMarketDataSource(new MarketDataSource());
            }
            MarketReceiver marketReceiver = new MarketReceiver(market, server, toast);
            //普通行情服务
            marketReceiver.setMarketRecevierName("普通行情服务");
            //行情数据解析
            Analysis analysis = new MarketDataAnalysis();
            analysis.setServer(server);
            //数据源
            analysis.setMarketDataSource(server.getMarketDataSource());
            analysis.setService(socketService);
            marketReceiver.setAnalysis(analysis);
            marketReceiver.setService(socketService);
            marketReceiver.setName(server.getAgreementName());
            server.setMarketReceiver(marketReceiver);
            //执行数据发送
            ThreadPoolExecutor.execute(marketSender);
            //执行数据接收
            ThreadPoolExecutor.execute(marketReceiver);
        } catch (IOException e) {
            //链接失败进行下次链接
            try {
                Thread.sleep(sleepTime);
                socketService.resStartMarketService(server);
            } catch (Exception e1) {
            }
        }
    }
}
