/*
 * Loads sixty-minute candlestick history for the current contract on a background thread once the
 * socket reports the market open, and hands it to the chart layout. setSocketServices must be
 * called before onCreateView, which shows a loading dialog closed after 8000 ms and starts the
 * load only when a service is set. connectSocket can run again on 4100, and on 4098, which reloads
 * and reschedules itself every hour. Each run clears and refills historyDatasList, then posts 4097
 * to draw it or 4099 for no data. onDestroy removes pending 4098 messages, interrupts the newest
 * loader and clears the list.
 */
package com.alnevik.phonestock.kchartsfragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.kchartsview.DayKChartView;
import com.alnevik.phonestock.kchartsview.KchartsTouchLinearLayout;
import com.alnevik.phonestock.mydialog.LoadingDialog;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.ToastFactory;
import com.alnevik.phonestock.utils.Utils;
import com.alnevik.phonestock.webService.HistoryHQService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * theBottom is empty, so reaching the end of the chart loads nothing further.
 */
public class SixtyMinuteKChartsFragment extends Fragment implements  DayKChartView.kChartToBottomListener {
    KchartsTouchLinearLayout kchartsTouch;
    /** 上下文 */
    private Context context;
    private LoadingDialog progressDialog;
    //socketservice
    private SocketService socketServices;
    private HistoryHQService historyHQService;
    DayKChartView.KLineListener lineListener;
    /**
     * Shared between loader threads and the main-thread handler; each run clears it before
     * refilling, so a reload replaces the bars instead of appending to them.
     */
    private ArrayList<Datas> historyDatasList;
    int page=1;
    /** The running load; onDestroy interrupts its wait for the market. */
    private Thread loader;
    @Override
       @Nullable
       public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
           View v=inflater.inflate(R.layout.kcharts_day_fragment,null);
            kchartsTouch= (KchartsTouchLinearLayout) v.findViewById(R.id.k_chart_touch);
            kchartsTouch.setkChartBottomListener(this);
            // context must be set before initDialog and any loader run, since both use it.
            context =getActivity();
            historyDatasList = new ArrayList<>();
            initDialog();
            // Without a SocketService nothing loads, and the dialog closes only via the 8000 ms
            // timeout or onStop.
            if (socketServices!=null){
                connectSocket();
            }

           return v;
       }

    @Override
    public void theBottom() {

    }


    /**
     * Uses kchartsTouch, so it must be called after onCreateView.
     */
    public void setOnKLineListener(DayKChartView.KLineListener lineListener) {
        this.lineListener=lineListener;
        kchartsTouch.setOnKLineListener(lineListener);
    }
    public void setSocketServices(SocketService socketServices){
       this. socketServices=socketServices;
    }
    /**
     * Dismisses any earlier dialog, shows a new one and schedules 4101 to close it after 8000 ms
     * whatever the load does; exceptions are swallowed.
     */
    private void initDialog() {
        try {
            //初始化dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new LoadingDialog(context, R.layout.dialogloading);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            handler.sendEmptyMessageDelayed(4101, 8000);
        }catch (Exception e){

        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each call starts a new thread, whether from onCreateView, 4098 or 4100; earlier threads are
     * not stopped, and loader is overwritten to point at the newest one.
     */
    private void connectSocket() {
           loader = new Thread() {
               @Override
               public void run() {
                   try {
                       try {
                           JSONObject jsonTime = Utils.getTodayYesterday(context);
                           // today is used as both bounds of the history query below.
                           int today = jsonTime.getInt("today");
                           // This blocks the loader thread, polling every 100 ms, until the socket
                           // reports the market open or onDestroy interrupts it. Every reload
                           // waits again.
                           while (!socketServices.isOpenMarket()) {
                               Thread.sleep(100);
                           }
                           historyHQService = new HistoryHQService();
                           // The period tag sixtymin and the contract's history login message
                           // select the data.
                           List<Map<String,String>> historyRows=Utils.getHistoryDatas(context,today,today,MarketLoginDataSource.get(CompanyInfoActivity.heyue).getHistoryLoginMsg(),"sixtymin","",0,1);
                           // Cleared before filling so that a 4098 or 4100 reload does not append
                           // duplicate bars to the previous run's list.
                           historyDatasList.clear();
                           if (historyRows!=null && historyRows.size()>0) {
                               for (int i = 0; i < historyRows.size(); i++) {
                                   Datas historyDatas = new Datas();
                                   // Fields arrive as strings and are parsed to floats;
                                   // closingprice fills both lastPrice and closingprice.
                                   historyDatas.openingprice=Float.valueOf(historyRows.get(i).get("openingprice"));// 接下来4个元素是K线的一些数据，按照这些数据按照法则画图就行
                                   historyDatas.lastPrice=Float.valueOf(historyRows.get(i).get("closingprice"));
                                   historyDatas.closingprice=Float.valueOf(historyRows.get(i).get("closingprice"));
                                   historyDatas.highprice=Float.valueOf(historyRows.get(i).get("highprice"));
                                   historyDatas.lowprice=Float.valueOf(historyRows.get(i).get("lowprice"));
                                   historyDatas.volume=Float.valueOf(historyRows.get(i).get("volume"));
                                   historyDatas.dataTime=historyRows.get(i).get("datetime");
                                   historyDatas.dayType="sixtym";
                                   // Any price equal to -1 marks a bad row, which is logged and
                                   // skipped; if all rows are skipped, 4099 with arg1 1 shows the
                                   // no-data toast.
                                   if (historyDatas.openingprice== -1||historyDatas.closingprice== -1 ||historyDatas.highprice== -1||historyDatas.lowprice==-1){
                                       LogUtils.e("历史数据异常");
                                   }else{
                                       historyDatasList.add(historyDatas);
                                   }
                               }
                               if (historyDatasList.size()==0){
                                   handler.obtainMessage(4099,1,1).sendToTarget();
                               }else{
                                   handler.sendEmptyMessage(4097);
                               }
                           }else{
                               handler.obtainMessage(4099,1,1).sendToTarget();
                           }
                       } catch (HTTPPostTimeOutException e) {
                       }
                   }
                   catch (Exception e){
                       // A timeout is swallowed with no message. Other failures, including the
                       // InterruptedException from sleep after onDestroy, are printed and end this
                       // run with no message, so the dialog then closes only via 4101 or onStop.
                       e.printStackTrace();
                   }
               }
           };
           loader.start();
       }


    @Override
    public void onStop() {
        super.onStop();
        try {
            // Dismisses without dropping the reference, so 4101 or initDialog can still reach it.
            if(progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing queued 4098 messages breaks the hourly reload chain, which would otherwise keep
        // starting loaders after the fragment is gone.
        if (handler.hasMessages(4098)) {
            handler.removeMessages(4098);
        }
        // Only the newest loader is interrupted, because each connectSocket call replaces this
        // field.
        if (loader != null) {
            loader.interrupt();
        }
        if (historyDatasList != null) {
            historyDatasList.clear();
        }
    }

    /**
     * Created without a Looper argument, so its cases run on the thread that constructs the
     * fragment; loader threads reach the UI only through it.
     */
    private Handler handler=new Handler(){
           @Override
           public void handleMessage(Message msg) {
               super.handleMessage(msg);
               switch (msg.what){
                   case 4097:
                       if (historyDatasList != null && historyDatasList.size() != 0) {
                           kchartsTouch.setKData(historyDatasList, false, handler);
                       }
                       break;
                   case 4098:
                       // Reloads now and posts another 4098 one hour later (3600 × 1000 =
                       // 3,600,000 ms), so the reload repeats hourly until onDestroy removes it.
                       connectSocket();
                       handler.sendEmptyMessageDelayed(4098,3600*1000);
                       break;
                   case 4099://数据加载失败
                       try {
                           if (progressDialog != null && progressDialog.isShowing()) {
                               progressDialog.dismiss();
                           }
                       } catch (Exception e) {
                       }
                       if (msg.arg1 == 1) {
                           ToastFactory.getToast(context, "无数据").show();
                       } else if (msg.arg1 == 2) {
                           ToastFactory.getToast(context, "网络异常").show();
                       } else if (msg.arg1 == 3) {
                           ToastFactory.getToast(context, "无数据").show();
                       }
                       break;
                   case 4100://图形刷新
                       // Reloads once without scheduling another refresh.
                       connectSocket();
                       break;
                   case 4101:
                       try {
                           if (progressDialog != null && progressDialog.isShowing()) {
                               progressDialog.dismiss();
                               // Only the timeout also drops the reference; 4099 and onStop just
                               // dismiss.
                               progressDialog=null;
                           }
                       } catch (Exception e) {
                       }
                       break;
               }
           }
       };
}
