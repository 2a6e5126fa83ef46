/*
 * Hands quote maps, such as those MarketThread forwards, to a fresh AsyncTask. Each call to msg
 * runs one MsgTask whose background step returns the map unchanged.
 */
package com.alnevik.phonestock.quotations;

import android.content.Context;
import android.os.AsyncTask;

import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.Map;

/**
 * 行情消息读取
 */
public class MarketMsgTask {
    private Context context;
    private DataAdapter adapter;
    private String name;
    private Server server;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MarketMsgTask(Server server, DataAdapter adapter, Context content) {
        this.server = server;
        this.adapter = adapter;
        this.context = content;
    }

    public void msg(Map data) {
        // An AsyncTask instance can be executed only once, so every map gets a new MsgTask.
        new MsgTask().execute(data);
    }

    public class MsgTask extends AsyncTask<Map, Void, Map> {
        @Override
        protected Map doInBackground(Map... params) {
            // Returns the single map passed in; AsyncTask then delivers it to onPostExecute on the
            // main thread.
            return params[0];
        }
        @Override
        protected void onPostExecute(Map datas) {

        }

    }

}
