/*
 * Opens a trade socket to the configured Server, logs in, and then hands reading to a
 * TradeReceiver on the thread pool. Order calls go through openTradeSocket(): they send a message
 * and then block on the shared TradeDataSource until the receiver queues the reply. Connection
 * state lives in the Server object, which both classes update. Any failure calls
 * closeTradeService() and then restTradeServer(), which waits for the network to return before
 * asking the server to reconnect.
 */
package com.alnevik.phonestock.socketServices;

import android.content.Context;

import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.interfaces.TradeDataAnalysis;
import com.alnevik.phonestock.socketServices.util.Log;
import com.alnevik.phonestock.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class TradeServices {

    /**
     * Connect timeout in milliseconds.
     */
    private static final int connTimeOut = 6000;

    private Context context;

    /**
     * Null until the first connection; a non-null writer together with a true socket state means
     * the existing connection is reused.
     */
    private PrintWriter pw = null;

    private Socket marketSocket;

    private SocketToast toast;

    private TradeReceiver tradeReceiver;

    //接收数据
    private TradeDataSource tradeDataSource = new TradeDataSource();

    private TradeDataSource tradeDataSource_cancleOrder = new TradeDataSource();

    private Server server;

    public TradeServices(Context context,SocketToast toast,Server server){
        this.context = context;
        this.toast = toast;
        this.server = server;
    }


    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    /**
     * Returns the server's socket state after trying to connect, or false when no server is set;
     * it blocks while a reset is in progress and during the login exchange.
     */
    public boolean openTradeSocket(){
        if(server!=null){
            try {
                while(server.getSocketResetState()){
                    Thread.sleep(500);
                }
                if (server.getSocketState() && pw != null) {
                    Log.msg("tester_b", "交易socket已开启");
                } else {
                    InputStream is;
                    Log.msg("tester_b", "第一次开启交易socket");
                    marketSocket = new Socket();
                    marketSocket.connect(new InetSocketAddress(server.getIp(), server.getPort()),connTimeOut);
                    marketSocket.setKeepAlive(true);
                    // Auto-flush does not apply to print(), so every send flushes explicitly.
                    pw = new PrintWriter(marketSocket.getOutputStream(), true);
                    pw.print(server.loginMsg());
                    pw.flush();
                    is = marketSocket.getInputStream();

                    StringBuffer stringBuffer = new StringBuffer();
                    int firstByte;
                    boolean go = true;
                    // only the first reply after login is evaluated, once it has come in whole
                    while (go) {
                        if ((firstByte = is.read()) == -1) {
                            server.setSocketState(false);
                            closeTradeService(true);
                            restTradeServer();
                            break;
                        }

                        int len = is.available();
                        byte first[] = new byte[1];
                        first[0] = (byte) firstByte;
                        stringBuffer.append(new String(first));
                        byte more[] = new byte[len];
                        is.read(more);
                        stringBuffer.append(new String(more));

                        String result = stringBuffer.toString();
                        // The login reply counts as complete once "#@" has arrived; until then,
                        // reading goes on.
                        if (result.indexOf("#@") < 0) {
                            continue;// 登录结果还没收完
                        }
                        String Token = "@";
                        // The text after the second "@" token is split on "#" into key:value
                        // pairs; a pair without ":" throws and ends up in the generic catch, which
                        // tears the connection down.
                        SocketTokenizer st = new SocketTokenizer(result, Token);
                        result = st.goToToken(2);

                        Token = "#";
                        st = new SocketTokenizer(result, Token);
                        Map<String, String> map = new HashMap<String, String>();
                        while (st.hasMoreTokens()) {
                            String[] val = st.nextToken().split(":");
                            map.put(val[0], val[1]);
                        }
                        if ("1".equals(map.get("status"))) {
                            server.setSocketState(true);
                            // The receiver starts on the same stream only after the login reply
                            // has been consumed, so it begins with the next message.
                            tradeReceiver = new TradeReceiver(marketSocket, toast,is,this);
                            tradeReceiver.setTradeDataSource_cancleOrder(tradeDataSource_cancleOrder);
                            tradeReceiver.setTradeDataSource(tradeDataSource);
                            ThreadPoolExecutor.execute(tradeReceiver);
                        } else if ("-1".equals(map.get("status"))) {
                            is.close();
                            server.setSocketState(false);
                            closeTradeService(true);
                            restTradeServer();
                        }
                        go = false;
                    }
                }
            }catch(IOException ex){
                if(server!=null) {
                    server.setSocketState(false);
                }
                closeTradeService(true);
                restTradeServer();
            }catch (Exception e){
                if(server!=null) {
                    server.setSocketState(false);
                }
                closeTradeService(true);
                restTradeServer();
            }

        }else{
            Log.msg("tester_b", "server is null");
            return false;
        }

        return server==null?false:server.getSocketState();
    }

    /**
     * #关闭交易socket服务
     * @return boolean
     */
    public boolean closeTradeService(boolean close){
        try {
            if(tradeReceiver!=null){
                tradeReceiver.setClose(close);
            }
          if(marketSocket!=null) {
              marketSocket.close();
          }
            return true;
        }catch (IOException ex){
           return false;
        }
    }

    /**
     * Polls the network state every second until it is available, so the caller blocks while
     * offline; an interrupt ends the wait without resetting the server.
     */
    public void restTradeServer()  {
        try {
            boolean connInfo;
            do {
                connInfo = DeviceService.getNetWorkState();
                if (!connInfo)
                    Thread.sleep(1000);
            } while (!connInfo);
            if(server!=null) {
                server.setSocketState(false);
                server.setSocketResetState(true);
                server.restServer();
            }
        }catch (InterruptedException e){
            e.printStackTrace();
        }

    }

    private void sendMsg(PrintWriter pw,String msg){
        pw.print(msg);
        pw.flush();
        LogUtils.e("TradeServices","sendMsg=>"+msg);
    }

    /**
     * The queue is cleared before sending so that take() returns a reply to this message, not a
     * leftover one; returns null when the socket can't be opened or the wait is interrupted.
     */
    public Map newOrder(String msg){
        Map<String,Object> resultMap = null;
        //交易接收的数据处理方式




        if(openTradeSocket()) {
            //清空接收数据的集合
            tradeDataSource.clear();
            final TradeDataAnalysis tradeDataAnalysis = new TradeDataOrderAnalysis();
            sendMsg(pw,msg);
            try {
                // Waits until the receiver puts an "OrderInfo@" message into the queue.
                String result = tradeDataSource.take();
                LogUtils.e("newOrder_result=>"+result);
                resultMap = tradeDataAnalysis.executeParse(result);

            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        return resultMap;
    }

    /**
     * Same flow and the same reply queue as newOrder; any exception while waiting or parsing
     * leaves the result null.
     */
    public Map cancleOrder(String msg){
        Map<String,Object> resultMap = null;
        //交易接收的数据处理方式

        if(openTradeSocket()) {
            //清空接收数据的集合
            tradeDataSource.clear();
            final TradeDataAnalysis tradeDataAnalysis = new TradeDataOrderAnalysis();
            sendMsg(pw,msg);
            try {
               String result = tradeDataSource.take();
                LogUtils.e("cancleOrder_result=>"+result);
                resultMap = tradeDataAnalysis.executeParse(result);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return resultMap;
    }
}
