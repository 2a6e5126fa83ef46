/*
 * Builds the list page for one quotation market and fills it from a background MarketListTask
 * started with the key "HKS". onCreateView inflates the view once and calls lazyLoad, which starts
 * a task only when the view is prepared and visible. The task reports back through execute, which
 * posts the rows to the inherited handler. onStop sets oneStateHK and calls clearThread, and the
 * next onStart starts a fresh task through gagguLazyLoad. That restart is skipped if the cached
 * flag "quotationStateHK" is "Y"; the flag is then reset to "N". hideView empties the shown rows
 * and calls clearThread.
 */
package com.alnevik.phonestock.quotations;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;

import java.util.HashMap;
import java.util.Map;

public class GangGuFragment extends  AbstrQuotationsFrgment  implements CallBack{
    private final static String key = "HKS";
    private MarketListTask marketListTask = null;
    /**
     * Static, so it holds whichever instance last ran onCreateView.
     */
    public static GangGuFragment gangGuFragment;  // fragment的唯一标示
    private DataAdapter adapter ;
    private ListView list ;
    private boolean isPrepared;    // 是否已初始化
    private boolean mHasLoadedOnce;
    private View view;
    /**
     * True from onStop until the next onStart, marking that a new task must be started there.
     */
    private boolean oneStateHK = false;

    public GangGuFragment() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field, so a later onCreateView returns the same view without
        // starting another task.
        if(view == null) {
            this.gangGuFragment  = GangGuFragment.this;
            view = inflater.inflate(R.layout.quotation_fragment, container, false);
            list = (ListView) view.findViewById(R.id.quotation_listview);
            adapter = new DataAdapter(getContext(), list, null);
            adapter.setDataAdapterName("\u6e2f\u80a1");
            setAdapter(adapter);
            list.setAdapter(adapter);
            list.setOnItemClickListener(getOnItemClickListener());
             // Must be set before lazyLoad, whose guard returns early while it is false.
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
        SocketService socketService = getSocketService();
        marketListTask = new MarketListTask(socketService.getContext(), this.adapter, socketService, getMarketHandler(), getReceiverMap(), key, this);
        ThreadPoolExecutor.execute(marketListTask);
        oneStateHK = false;
    }

    @Override
    protected void hideView() {
        oneStateHK = false;
        if(marketListTask != null){
            marketListTask.stopThreadHK =  false;
        }
        if (adapter != null) {
            // Clearing the list and notifying the adapter empties the page at once rather than
            // waiting for the next update.
            if (adapter.getData() != null) {
                adapter.getData().clear();
                adapter.notifyDataSetChanged();

            }
        }
        clearThread();
    }


    @Override
    public Object execute(Object obj) {
        // Locks on the fragment so concurrent callbacks post one at a time; the rows travel under
        // the "list" key, and null is always returned.
        synchronized (this) {
            Message msg = new Message();
            Map<String, Object> data = new HashMap<>();
            data.put("list",obj);
            msg.obj = data;
            getHandler().sendMessage(msg);
        }
        return null;
    }

    /**
     * Same as lazyLoad but without its prepared and visible guard; each call starts another task.
     */
    public void gagguLazyLoad(){
        SocketService socketService = getSocketService();
        marketListTask = new MarketListTask(socketService.getContext(), this.adapter, socketService, getMarketHandler(), getReceiverMap(), key, this);
        ThreadPoolExecutor.execute(marketListTask);
    }


    @Override
    public void onStart() {
        super.onStart();
        // A "Y" in the cache drops the pending restart and is consumed by writing "N", so it
        // affects one start only.
        if (mAcache.getAsString("quotationStateHK") != null) {
            if ("Y".equals(mAcache.getAsString("quotationStateHK"))) {
                oneStateHK = false;
                mAcache.put("quotationStateHK", "N");
            }
        }
        if(oneStateHK){
            oneStateHK = false;
            gagguLazyLoad();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        oneStateHK = true;
        if(marketListTask != null){
            marketListTask.stopThreadHK = false;
        }
        clearThread();

    }
}
