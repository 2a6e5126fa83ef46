/*
 * Receives quote maps from one server and forwards them to a UI handler while open. Between open
 * and close, each map whose "lP" value is present and non-empty gets the server's agreement
 * fields, index and previous close added. It is then sent as the obj of a message to
 * marketHandler. Any other map, and every map received while closed, is dropped.
 */
package com.alnevik.phonestock.quotations;

import android.os.Handler;
import android.os.Message;

import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.interfaces.DataReceiver;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.Map;

public class MarketListDataReceiver  implements DataReceiver {
    private MarketMsgTask marketMsgTask;        // 拉取行情数据
    private Server server;
    private SocketService socketService;
    private Handler marketHandler;
    /**
     * Starts false, so nothing is forwarded until open is called.
     */
    private boolean state=false;
    private float aa=0.0f;

    public MarketListDataReceiver(MarketMsgTask marketMsgTask, Server server, SocketService socketService,Handler marketHandler) {
        this.marketMsgTask = marketMsgTask;
        this.server = server;
        this.socketService = socketService;
        this.marketHandler = marketHandler;
    }

    public void open() {
        state = true;
    }

    public void close() {
        state = false;
    }


    @Override
    public void receiver(Map map) {
        // A null map, server or handler also drops the call without any error.
        if (state && map != null && server != null && marketHandler != null) {
            // Maps without a usable "lP" entry are skipped.
            if (map.get("lP") != null && !"".equals(map.get("lP"))) {
                // The map is changed in place, so the caller's map also gains these keys.
                map.put("agreementName", server.getAgreementName());
                map.put("agreementNum", server.getAgreementNum());
                map.put("serverIndex", server.getIndex());
                map.put("yesterdayClosePrice", server.getYesterdayClosePrice());
                // 加入云端协议
                map.put("agreementKey", server.getAgreementKey());
                map.put("parentAgreementNum", server.getParentAgreementNum());
                map.put("parentAgreementKey", server.getParentAgreementKey());
                // obtainMessage takes a pooled message already targeted at this handler.
                Message msg = marketHandler.obtainMessage();
                msg.obj = map;
                marketHandler.sendMessage(msg);
            }

        }

    }

    public Server getServer() {
        return server;
    }
}
