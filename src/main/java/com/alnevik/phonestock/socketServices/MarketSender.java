/*
 * Sends the server's login message once over the socket and then returns. If the socket's output
 * stream cannot be obtained, it logs the error, shows a toast, waits three seconds and restarts
 * the market service.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.BaseSocketHandler;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class MarketSender extends BaseSocketHandler{
    public MarketSender(Socket socket, Server server, SocketToast toast) {
        super(socket, server, toast);
    }

    @Override
    public void run() {
        try{
            PrintWriter pw = new PrintWriter(getSocket().getOutputStream(), true);
            Log.msg("liming", "send login message");
            pw.print(getServer().loginMsg());
            pw.flush();
        }catch (IOException io){
            Log.msg("liming", "连接行情服务器失败:" + io.getMessage());
            getSocketToast().msg("连接行情服务器失败！");
            try{
                Thread.sleep(3000);
                getService().resStartMarketService(getServer());
            }catch (Exception e){
                Log.msg("liming", "重启动行情服务器失败:" + e.getMessage());
            }
        }
    }
}
