/*
 * Shows one market's quotation list, loaded in the background by a MarketListTask under the key
 * "GC". onCreateView builds the view once, records updateState in BackData and calls lazyLoad,
 * which starts the task only when the view is prepared and visible. HJlazyLoad starts a task with
 * no such check. The task calls execute, which posts its rows to the inherited handler. hideView
 * empties the list and calls clearThread. No reference to a started task is kept in a field.
 */
package com.alnevik.phonestock.quotations;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 黄金页面
 */
public class HuangJinFragment  extends  AbstrQuotationsFrgment implements CallBack {
    public static HuangJinFragment huangJinFragment;  // fragment的唯一标示
    private final static String key = "GC"; // 黄金拉取行情数据的key
    private View view;
    private boolean isPrepared  ; // 是否已初始化
    private boolean mHasLoadedOnce; // 是否已被加载过一次
    private DataAdapter adapter ;
    private ListView list ;

    public HuangJinFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the saved view stops a repeated onCreateView from starting a second task.
        if(view == null) {
            huangJinFragment =  HuangJinFragment.this;
            // Logs the class's hash code, which is the same for every instance of this fragment.
            LogUtils.e("加载黄金Fragment，hashCode："+getClass().hashCode());
            view = inflater.inflate(R.layout.quotation_fragment, container, false);
            list = (ListView) view.findViewById(R.id.quotation_listview);
            // Stored as text by concatenating with an empty string.
            BackData.put("updateState", "" + updateState);
            adapter = new DataAdapter(getContext(), list, null);
            adapter.setDataAdapterName("\u9ec4\u91d1");
            setAdapter(adapter);
            list.setAdapter(adapter);
            list.setOnItemClickListener(getOnItemClickListener());
            // Set before lazyLoad, whose guard returns early while it is false.
            isPrepared = true;
            lazyLoad();              // 在这里唤起  数据加载方法
        }
        return view;
    }

    /**
     * 数据懒加载
     */
    protected void lazyLoad() {
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        LogUtils.e("初始化黄金数据源");
        SocketService socketService = getSocketService();
        MarketListTask marketListTask = new MarketListTask(socketService.getContext(), this.adapter, socketService, getMarketHandler(), getReceiverMap(), key, this);
        ThreadPoolExecutor.execute(marketListTask);
    }

    /**
     * Unguarded variant of lazyLoad; each call starts one more task.
     */
    public void HJlazyLoad(){
        SocketService socketService = getSocketService();
        MarketListTask marketListTask = new MarketListTask(socketService.getContext(), this.adapter, socketService, getMarketHandler(), getReceiverMap(), key, this);
        ThreadPoolExecutor.execute(marketListTask);
    }



    @Override
    protected void hideView() {
        if (adapter != null) {
            if (adapter.getData() != null) {
                adapter.getData().clear();
                adapter.notifyDataSetChanged();

            }
        }
        clearThread();
    }

    @Override
    public Object execute(Object obj) {
        // Serialises callbacks on the fragment; the rows go to the handler under "list", and null
        // is returned.
        synchronized (this) {
            Message msg = new Message();
            Map<String, Object> data = new HashMap<>();
            data.put("list", obj);
            msg.obj = data;
            getHandler().sendMessage(msg);
        }
        return null;
    }

}
