/*
 * Shows one market's quotation list. onCreateView builds the view, adapter and list wiring only
 * while the cached view is null, and then calls lazyLoad. lazyLoad, when its guard passes, runs a
 * MarketListTask for this page's key on the shared thread pool, giving this fragment as the
 * CallBack. The task's results come back through execute, which wraps them in a map under "list"
 * and posts them to the inherited handler. hideView clears the shown rows and calls clearThread.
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
 * @desc ：行情一级页面外盘原油
 */


public class YuanYouFragment extends AbstrQuotationsFrgment implements CallBack{
      /**
       * Key passed to MarketListTask along with this fragment as its callback.
       */
      private static final String key = "CL";
      private DataAdapter adapter;
      private ListView list;
      private View view;
      private boolean isPrepared ;
      /**
       * Latest instance that built its view, kept in a static field so other code can reach the
       * page.
       */
      public static YuanYouFragment yuanYouFragment;
      private boolean mHasLoadedOnce ;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reuses the cached view. Only the first call inflates the layout, creates the adapter
            // and tries a load.
            if(view == null)
            {
                  yuanYouFragment = this;
                  LogUtils.e("加载原油Fragment，hashCode："+getClass().hashCode());
                  view = inflater.inflate(R.layout.quotation_fragment,container,false);
                  list = (ListView)view.findViewById(R.id.quotation_listview);
                  BackData.put("updateState",updateState+"");
                  adapter = new DataAdapter(getContext(),list,null);
                  adapter.setDataAdapterName("原油");
                  setAdapter(adapter);
                  list.setAdapter(adapter);
                  list.setOnItemClickListener(getOnItemClickListener());

                  // Marks the view as ready. lazyLoad refuses to start a task while this is false.
                  isPrepared = true;
                  lazyLoad();
            }
            return view;
      }

      @Override
      protected void lazyLoad() {
            // No task starts unless the view is prepared, the page is visible and mHasLoadedOnce
            // is false.
            if(!isPrepared || !isVisible || mHasLoadedOnce)
            {
                  return;
            }

            LogUtils.e("初始化原油数据源");
            SocketService service = getSocketService();
            MarketListTask task = new MarketListTask(service.getContext(), adapter, service, getMarketHandler(), getReceiverMap(), key, this);
            ThreadPoolExecutor.execute(task);
      }

      @Override
      protected void hideView() {
            // Guards against a missing adapter or data list, then empties the rows and redraws the
            // list.
            if(adapter != null && adapter.getData()!=null)
            {
                  adapter.getData().clear();
                  adapter.notifyDataSetChanged();
            }
            clearThread();
      }

      @Override
      public Object execute(Object o) {
            // Synchronized on the fragment so results from concurrent calls are posted as separate
            // messages without interleaving.
            synchronized (this)
            {
                  Message msg = new Message();
                  Map<String,Object> map = new HashMap<String, Object>();
                  map.put("list", o);
                  msg.obj = map;
                  getHandler().sendMessage(msg);
            }
            // The return value is null. Data flows only through the posted message.
            return null;
      }


      /**
       * Only calls super and adds no behaviour of its own.
       */
      @Override
      public void onStart() {
            super.onStart();
      }
}
