/*
 * Manages market-data socket connections. startMarket stores the credentials and endpoint, starts
 * one ResetServerThread, builds a MarketLoginServer, then opens a socket whose Sender and Receiver
 * run on the thread pool. Restarts go through resetServersSource: restartMarket queues a Server,
 * and the reset thread takes it, reconnects to the stored ip and port, and starts a SenderReset
 * and ReceiverReset pair. Depth-market connections are opened separately and retry themselves
 * after a failed connect. close stops the reset thread and tears down every server in
 * MarketLoginDataSource.hqServers.
 */
package com.alnevik.phonestock.socketServices;

import android.content.Context;
import android.util.Log;

import com.alnevik.phonestock.socketServices.exception.NoStartMarketServiceException;
import com.alnevik.phonestock.socketServices.interfaces.Analysis;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.LogUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketService extends SocketAbstractService implements Serializable {

    /**
     * All sockets here use a 15000 ms read timeout and a 6000 ms connect limit; sleepTime is the
     * 6000 ms pause before a depth retry, and half of it (3000 ms) before a failed reset is queued
     * again.
     */
    private static final int soTimeout = 15000;
    private static final int connTimeOut = 6000;
    private static final int sleepTime = 6000;
    private Context context;
    private SocketToast toast;
    public CallBack callBack;
    private String marketLoginName;//行情登录名称
    private String marketLoginPwd;//密码
    private String marketIp;
    private int marketPort;
    private String marketEcode;
    private ResetServerThread resetServerThread;
    /**
     * Unbounded queue between restartMarket (producer) and ResetServerThread (consumer); a reset
     * that fails is put back here.
     */
    private BlockingQueue<Server> resetServersSource = new LinkedBlockingQueue<Server>();
    public int connCount = 1;

    /**
     * The given toast receives this context before it is stored, so messages shown through it use
     * this service's context.
     */
    public SocketService(Context context, SocketToast toast) {
        this.context = context;
        toast.setContext(context);
        this.toast = toast;
    }

    public CallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Dropping the reference makes the next startMarket create a fresh thread. The running thread
     * checks its close flag only between queue takes, so one waiting in take() ends after the next
     * queued server is handled.
     */
    public void closeResetServer() {
        if (resetServerThread != null) {
            resetServerThread.setClose(true);
            resetServerThread = null;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * 启动行情服务
     * @param loginname
     * @param password
     * @param ip
     * @param port
     * @param loginRange
     * @param callBack
     * @throws InterruptedException
     */
    @Override
    public void startMarket(String loginname, String password,
                            String ip, int port, String loginRange,
                            CallBack callBack) throws InterruptedException {
        // The ip and port must be stored before startMarket(loginServer), which connects to these
        // fields. The reset thread copies them only when first created, so a later call with
        // another endpoint does not move resets until closeResetServer runs.
        this.marketLoginName = loginname;
        this.marketLoginPwd = password;
        this.marketIp = ip;
        this.marketPort = port;
        // Keeps a single reset thread per service; later calls reuse it.
        if (resetServerThread == null) {
            resetServerThread = new ResetServerThread(marketIp, marketPort, this);
            ThreadPoolExecutor.execute(resetServerThread);
        }
        if (resetServerThread.isClose()) {
            ThreadPoolExecutor.execute(resetServerThread);
        }

        // Set before startMarket(loginServer) builds the Receiver, which takes its callback from
        // getCallBack().
        this.setCallBack(callBack);
        MarketLoginServer loginServer = new MarketLoginServer();

        loginServer.setMarketloginName(loginname);
        loginServer.setMarketPwd(password);
        loginServer.setLoginRange(loginRange);
        marketEcode = SocketUtil.getProperties(context).getProperty(
                "marketEcode");
        this.setMarketLoginServer(loginServer);
        startMarket(loginServer);
    }

    //restart
    public void restartMarket(Server server) {
        try {
            // The queue is unbounded, so put does not wait; any exception is only printed.
            resetServersSource.put(server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动行情登录服务
     */
    @Override
    public void startMarket(MarketLoginServer loginServer) {
        try {
            // One socket is shared by a Sender that writes the login and a Receiver that reads
            // replies. The Receiver's BaseDataAnalysis gets the same login server and this
            // service.
            Socket marketSocket = new Socket();
            marketSocket.connect(new InetSocketAddress(marketIp, marketPort), connTimeOut);
            marketSocket.setKeepAlive(true);
            marketSocket.setSoTimeout(soTimeout);
            Sender sender = new Sender(marketSocket, loginServer, toast);
            sender.setService(this);
            ThreadPoolExecutor.execute(sender);
            Receiver receiver = new Receiver(marketSocket, toast);
            receiver.setCallBack(this.getCallBack());
            Analysis analysis = new BaseDataAnalysis();
            analysis.setServer(loginServer);
            analysis.setService(this);
            receiver.setService(this);
            receiver.setAnalysis(analysis);
            ThreadPoolExecutor.execute(receiver);
        } catch (IOException e) {
            // A failed connect is not retried here; the caller learns of it only through the
            // callback value "-1", when a callback is set.
            new SocketToast(context).msg("服务器连接失败！");
            if (this.getCallBack() != null) {
                this.getCallBack().execute("-1");
            }
        }
    }

    @Override
    public void openMarketService(Server server) {
        try {
            // Connection work runs on the pool; errors while building or submitting the thread are
            // only printed.
            ConnThread connThread = new ConnThread(server, toast, this);
            ThreadPoolExecutor.execute(connThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 重启

    @Override
    public void resStartMarketService(Server server) throws NoStartMarketServiceException {
        // A null server means the market was never started, so there is nothing to queue.
        if (server == null) {
            throw new NoStartMarketServiceException("行情服务未开启!");
        }
        restartMarket(server);
    }

    // 启动深度行情
    @Override
    public void openDepthMarketService(Server server) {
        try {
            // Same socket setup as the login connection, but to the server's own address; the
            // receiver is named and marked as market type 1.
            Socket depthMarketSocket = new Socket();
            depthMarketSocket.connect(new InetSocketAddress(server.getIp(), server.getPort()), connTimeOut);
            depthMarketSocket.setKeepAlive(true);
            depthMarketSocket.setSoTimeout(soTimeout);
            MarketSender marketSender = new MarketSender(depthMarketSocket, server, toast);
            ThreadPoolExecutor.execute(marketSender);//深度行情登录
            MarketReceiver marketReceiver = new MarketReceiver(depthMarketSocket, server, toast);
            marketReceiver.setMarketRecevierName("深度行情服务");
            marketReceiver.setMarketType(1);
            Analysis analysis = new DepthMarketDataAnalysis();
            analysis.setService(this);
            marketReceiver.setAnalysis(analysis);
            marketReceiver.setService(this);
            ThreadPoolExecutor.execute(marketReceiver);
        } catch (IOException e) {
            toast.msg("连接行情服务器失败");
            try {
                // Waits sleepTime, then calls openDepthMarketService again through
                // resStartDepthMarketService. Each failed attempt leads to another wait and
                // attempt on the same thread until a connect succeeds.
                Thread.sleep(sleepTime);
                resStartDepthMarketService(server);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void resStartDepthMarketService(Server serverDepth)
            throws NoStartMarketServiceException {
        // Rejects a null server before reconnecting, so the retry in openDepthMarketService stops
        // with an exception that is only printed.
        if (serverDepth == null)
            throw new NoStartMarketServiceException("行情服务未开启!");
        openDepthMarketService(serverDepth);
    }

    @Override
    public void resStartMarket() throws NoStartMarketServiceException {
    }

    @Override
    public void closeMarket() {
        // Only clears the open-market flag; no socket is touched.
        this.setOpenMarket(false);
    }

    /**
     * 关闭所有服务器
     */
    public void close() {
        try {
            // Stops the reset thread first, so no queued restart reconnects while servers are
            // being torn down.
            this.closeResetServer();
            if (MarketLoginDataSource.hqServers != null) {
                Iterator<String> it = MarketLoginDataSource.hqServers.keySet().iterator();
                while (it.hasNext()) {
                    // For each hq server, its data source is cleared, its receiver is flagged
                    // closed, then its socket is closed. An exception at any step leaves the
                    // remaining servers untouched and is only printed.
                    Server server = MarketLoginDataSource.hqServers.get(it.next());
                    LogUtils.e("销毁服务:" + server.getAgreementName());
                    if (server.getMarketDataSource() != null) {
                        server.getMarketDataSource().clear();
                    }
                    if (server.getMarketReceiver() != null) {
                        server.getMarketReceiver().setClose(true);
                    }
                    if (server.getSocket() != null) {
                        LogUtils.e("关闭socket:" + server.getAgreementName());
                        server.getSocket().close();
                    }
                    this.closeMarket();
                }
                // marketServers is cleared only when hqServers exists.
                if (MarketLoginDataSource.marketServers != null) {
                    MarketLoginDataSource.marketServers.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public int getMarketPort() {
        return marketPort;
    }

    public void setMarketPort(int marketPort) {
        this.marketPort = marketPort;
    }

    public String getMarketIp() {
        return marketIp;
    }

    public void setMarketIp(String marketIp) {
        this.marketIp = marketIp;
    }

    public String getMarketLoginPwd() {
        return marketLoginPwd;
    }

    public void setMarketLoginPwd(String marketLoginPwd) {
        this.marketLoginPwd = marketLoginPwd;
    }

    public String getMarketLoginName() {
        return marketLoginName;
    }

    public void setMarketLoginName(String marketLoginName) {
        this.marketLoginName = marketLoginName;
    }

    /**
     * Consumer of resetServersSource that rebuilds one connection per queued Server, using the ip
     * and port captured when it was created.
     */
    private class ResetServerThread extends BaseThread implements Runnable {
        String ip = null;
        int port = 0;
        SocketService service = null;
        private boolean close = false;

        public ResetServerThread(String ip, int port, SocketService service) {
            this.ip = ip;
            this.port = port;
            this.service = service;
        }

        public boolean isClose() {
            return close;
        }

        public void setClose(boolean close) {
            this.close = close;
        }

        @Override
        public void run() {
            this.setThreadLevel(10);
            Server server = null;
            while (!this.isClose()) {
                try {
                    // Blocks until a server is queued; the close flag is not checked while
                    // waiting.
                    server = resetServersSource.take();
                    if (server != null) {
                        Log.e("ResetServer=>", server.getAgreementName() + "服务重置");
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(ip, port), connTimeOut);
                        socket.setKeepAlive(true);
                        socket.setSoTimeout(soTimeout);
                        // Reset traffic uses its own sender, receiver and BaseDataResetAnalysis,
                        // all bound to the queued server and this service.
                        SenderReset sender = new SenderReset(socket, server, toast);
                        sender.setService(service);
                        ThreadPoolExecutor.execute(sender);
                        ReceiverReset receiver = new ReceiverReset(socket, server, toast);
                        Analysis analysis = new BaseDataResetAnalysis();
                        analysis.setServer(server);
                        analysis.setService(service);
                        receiver.setService(service);
                        receiver.setAnalysis(analysis);
                        ThreadPoolExecutor.execute(receiver);
                    }
                } catch (Exception e) {
                    // On any failure the last taken server is queued again after 3000 ms, so a
                    // reset keeps retrying until a connect succeeds or the thread closes.
                    if (server != null && resetServersSource != null) {
                        try {
                            Thread.sleep(sleepTime / 2);
                            resetServersSource.put(server);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
