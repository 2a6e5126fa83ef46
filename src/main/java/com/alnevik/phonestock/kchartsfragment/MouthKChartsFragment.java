/*
 * Loads monthly candlestick history for the current instrument on a background thread and hands it
 * to the chart layout inflated in onCreateView. setSocketServices must be called before the view
 * is created, because onCreateView starts the load only when a service is set. A loading dialog is
 * shown first, and a delayed message closes it after 8000 ms. The loader thread fills
 * historyDatasList, from an HTTP POST for A-share or Hong Kong markets or from the socket history
 * service otherwise. It then posts to the main-thread handler, which passes the list to the chart
 * or shows a no-data toast. onDestroy interrupts the loader and empties the list.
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
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.kchartsview.DayKChartView;
import com.alnevik.phonestock.kchartsview.KchartsTouchLinearLayout;
import com.alnevik.phonestock.login.GetPostUtil;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chart layout reports reaching its bottom through theBottom, but the method body is empty, so
 * reaching the end of the chart loads nothing further.
 */
public class MouthKChartsFragment extends Fragment implements  DayKChartView.kChartToBottomListener {
    KchartsTouchLinearLayout kchartsTouch;
    /** 上下文 */
    private Context context;
    /**
     * Replaced by initDialog and dismissed by onStop, the 4099 failure case and the 4101 timeout;
     * only initDialog and 4101 also set it to null.
     */
    private LoadingDialog progressDialog;
    //socketservice
    private SocketService socketServices;
    private HistoryHQService historyHQService;
    private Datas realTimeDatas;
    DayKChartView.KLineListener lineListener;
    /**
     * Written by the loader thread and read on the main thread by the 4097 case; 4097 is sent only
     * after the fill loop ends, so the handler sees the finished list.
     */
    private ArrayList<Datas> historyDatasList;
    /** The running load; onDestroy interrupts its wait for the market. */
    private Thread loader;
    int page=1;
    @Override
       @Nullable
       public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
           View v=inflater.inflate(R.layout.kcharts_day_fragment,null);
           // context must be set before initDialog and the loader thread run, since both use it.
           context =getActivity();
            kchartsTouch= (KchartsTouchLinearLayout) v.findViewById(R.id.k_chart_touch);
            kchartsTouch.setkChartBottomListener(this);
            historyDatasList = new ArrayList<>();
            initDialog();
            // Without a SocketService no load starts, and the dialog is closed only by the 8000 ms
            // timeout or onStop; the HTTP branch does not use the service but is still gated on
            // it.
            if (socketServices!=null){
                connectSocket();
            }
           return v;
       }

    @Override
    public void theBottom() {

    }


    /**
     * Uses kchartsTouch, so it must be called after onCreateView has inflated the layout; the
     * listener is kept here and also forwarded to the chart layout.
     */
    public void setOnKLineListener(DayKChartView.KLineListener lineListener) {
        this.lineListener=lineListener;
        kchartsTouch.setOnKLineListener(lineListener);
    }
    public void setSocketServices(SocketService socketServices){
       this. socketServices=socketServices;
    }
    /**
     * Dismisses any earlier dialog before showing a new one, so repeated calls never leave two
     * open. It then schedules 4101 so the dialog closes after 8000 ms even if the load never
     * reports back; exceptions while showing it are swallowed.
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
     * Runs the whole load off the main thread, because both the HTTP POST and the wait for the
     * market block; results reach the UI only through handler messages. A HTTPPostTimeOutException
     * sends no message. Any other exception, including the InterruptedException that sleep throws
     * after onDestroy, is printed and ends the thread.
     */
    private void connectSocket() {
           loader = new Thread() {
               @Override
               public void run() {
                   try {
                       try {
                           JSONObject jsonTime = Utils.getTodayYesterday(context);
                           // today is read as an int and used as the end of the requested range.
                           int today = jsonTime.getInt("today");
                           // The market flags choose the source: A-share or Hong Kong markets use
                           // an HTTP POST with a fixed start date and today as end date, and any
                           // other market waits for the socket and queries the history service.
                           if(MyApplication.isAmarket || MyApplication.isHKmarket){
                               String result ="";
                               if(MyApplication.isAmarket){
                                    // The A-share request names the period with type=month, while
                                    // the Hong Kong request uses a month-specific endpoint with no
                                    // type parameter; both carry a fresh token from
                                    // Utils.makeToken.
                                    result=GetPostUtil.sendPost("http://203.0.113.10/services/sharesKData","code="+MyApplication.aMarketCode+"&type=month&token="+Utils.makeToken()+"&startDate=19900101&endDate="+today);
                               }else if(MyApplication.isHKmarket){
                                   result=GetPostUtil.sendPost("http://203.0.113.10/services/stock/hks/stockKline/month","code="+MyApplication.aMarketCode+"&token="+Utils.makeToken()+"&startDate=19900101&endDate="+today);
                               }
                               if(result!=null) {
                                   JSONObject resultObject = new JSONObject(result);
                                   if(resultObject!=null) {
                                       // returnCode goes through toString before parsing, so it
                                       // matches whether the JSON holds the number 200 or the
                                       // string "200". Any other code, like a null result, ends in
                                       // the no-data message.
                                       int returnCode= Integer.valueOf(resultObject.get("returnCode").toString());
                                       if (returnCode == 200) {
                                           JSONArray jsonArray = resultObject.getJSONArray("list");
                                           for (int k=0;k<jsonArray.length();k++) {
                                               JSONObject jsonObject = jsonArray.getJSONObject(k);
                                               Datas historyDatas = new Datas();
                                               // Every field arrives as a string and is parsed to a
                                               // float; close fills both lastPrice and
                                               // closingprice.
                                               historyDatas.openingprice = Float.valueOf(jsonObject.getString("open"));// 接下来4个元素是K线的一些数据，按照这些数据按照法则画图就行
                                               historyDatas.lastPrice = Float.valueOf(jsonObject.getString("close"));
                                               historyDatas.closingprice = Float.valueOf(jsonObject.getString("close"));
                                               historyDatas.highprice = Float.valueOf(jsonObject.getString("high"));
                                               historyDatas.lowprice = Float.valueOf(jsonObject.getString("low"));
                                               historyDatas.volume = Float.valueOf(jsonObject.getString("volume"));
                                               // The date gets a trailing space here, whereas the
                                               // socket branch stores datetime as given.
                                               historyDatas.dataTime = jsonObject.getString("date") + " ";
                                               historyDatas.dayType = "mouth";
                                               // A price of -1 marks a bad row, which is logged and
                                               // dropped. For example, rows with opens 10.5, -1 and
                                               // 11 leave two entries; if every row is dropped, the
                                               // list stays empty and 4099 with arg1 1 shows the
                                               // no-data toast.
                                               if (historyDatas.openingprice == -1 || historyDatas.closingprice == -1 || historyDatas.highprice == -1 || historyDatas.lowprice == -1) {
                                                   LogUtils.e("历史数据异常");
                                               } else {
                                                   historyDatasList.add(historyDatas);
                                               }
                                           }
                                           if (historyDatasList.size() == 0) {
                                               handler.obtainMessage(4099, 1, 1).sendToTarget();
                                           } else {
                                               handler.sendEmptyMessage(4097);
                                           }
                                       } else {
                                           handler.obtainMessage(4099, 1, 1).sendToTarget();
                                       }
                                   } else{
                                       handler.obtainMessage(4099, 1, 1).sendToTarget();
                                   }
                               }else {
                                   handler.obtainMessage(4099, 1, 1).sendToTarget();
                               }

                           }else{
                               // This blocks the background thread, polling every 100 ms, until
                               // the socket reports the market open or onDestroy interrupts it.
                               while (!socketServices.isOpenMarket()) {
                                   Thread.sleep(100);
                               }
                               historyHQService = new HistoryHQService();
                               // The socket query passes today as both start and end, with the
                               // history login message for the contract held in
                               // CompanyInfoActivity.heyue.
                               List<Map<String, String>> historyRows = Utils.getHistoryDatas(context,
                                       today, today,
                                       MarketLoginDataSource.get(CompanyInfoActivity.heyue).getHistoryLoginMsg(), "mouth", "", 1, 1);
                               // A null or empty result goes straight to the no-data message;
                               // otherwise rows are converted and filtered as in the HTTP branch.
                               if (historyRows != null && historyRows.size() > 0) {
                                   for (int i = 0; i < historyRows.size(); i++) {
                                       LogUtils.e("接收月线K线到历史数据:" + historyRows.get(i).toString());
                                       Datas historyDatas = new Datas();
                                       historyDatas.openingprice = Float.valueOf(historyRows.get(i).get("openingprice"));// 接下来4个元素是K线的一些数据，按照这些数据按照法则画图就行
                                       historyDatas.lastPrice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                       historyDatas.closingprice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                       historyDatas.highprice = Float.valueOf(historyRows.get(i).get("highprice"));
                                       historyDatas.lowprice = Float.valueOf(historyRows.get(i).get("lowprice"));
                                       historyDatas.volume = Float.valueOf(historyRows.get(i).get("volume"));
                                       historyDatas.dataTime = historyRows.get(i).get("datetime");
                                       historyDatas.dayType = "mouth";
                                       if (historyDatas.openingprice == -1 || historyDatas.closingprice == -1 || historyDatas.highprice == -1 || historyDatas.lowprice == -1) {
                                           LogUtils.e("历史数据异常");
                                       } else {
                                           historyDatasList.add(historyDatas);
                                       }
                                   }
                                   if (historyDatasList.size() == 0) {
                                       handler.obtainMessage(4099, 1, 1).sendToTarget();
                                   } else {
                                       handler.sendEmptyMessage(4097);
                                   }
                               } else {
                                   handler.obtainMessage(4099, 1, 1).sendToTarget();
                               }
                           }
                       } catch (HTTPPostTimeOutException e) {
                       }
                   }
                   catch (Exception e){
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
            // Dismisses but keeps the reference, so a later 4101 or initDialog still finds and
            // dismisses it.
            if(progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            // The interrupt makes Thread.sleep in the market wait throw, which ends the loader
            // through the outer catch.
            loader.interrupt();
        }

        if (historyDatasList != null) {
            // After clearing, a 4097 message still in the queue finds the list empty and does
            // nothing.
            historyDatasList.clear();
        }
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment; the loader thread reaches the UI only through this handler.
     */
    private Handler handler=new Handler(){
           @Override
           public void handleMessage(Message msg) {
               super.handleMessage(msg);
               switch (msg.what) {
                   case 4097:
                       if (historyDatasList != null && historyDatasList.size() != 0) {
                           // The handler is handed over along with the list, so the chart layout
                           // holds this same handler.
                           kchartsTouch.setKData(historyDatasList, false, handler);
                       }
                       break;
                   case 4099://数据加载失败
                       try {
                           if (progressDialog != null && progressDialog.isShowing()) {
                               progressDialog.dismiss();
                           }
                       } catch (Exception e) {
                       }
                       // Every sender shown uses arg1 1; values 1 and 3 both show the no-data
                       // toast and 2 the network-error toast.
                       if (msg.arg1 == 1) {
                           ToastFactory.getToast(context, "无数据").show();
                       } else if (msg.arg1 == 2) {
                           ToastFactory.getToast(context, "网络异常").show();
                       } else if (msg.arg1 == 3) {
                           ToastFactory.getToast(context, "无数据").show();
                       }
                       break;
                   case 4101:
                       try {
                           if (progressDialog != null && progressDialog.isShowing()) {
                               progressDialog.dismiss();
                               // Unlike 4099 and onStop, the timeout also drops the reference.
                               progressDialog=null;
                           }
                       } catch (Exception e) {
                       }
                       break;
               }
           }
       };
}
