/*
 * Shows a trading account's holdings list and summary figures, and keeps both current with
 * background threads that poll shared caches and remote quote services. On start, or when shown
 * again, query() requests the order list until one has arrived, shows the cached account summary
 * or fetches it with TradeAccountThread, and starts GetAlastPriceThread. startBackThread() then
 * runs RefreshYingKuiThread, which each second syncs order maps with their Server objects from
 * MarketLoginDataSource and posts the list and summary to the handler. None of the background
 * threads touch views: they post message 4096 (order list) or 4097 (summary map) to the handler.
 * Tapping a row expands an action bar whose buttons open company info or the deal screen for that
 * holding.
 */
package com.alnevik.phonestock.mainfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.AccountActivity;
import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.activity.DealActivity;
import com.alnevik.phonestock.adapter.OrderAdapter;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.deals.DingDan;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.BaseThread;
import com.alnevik.phonestock.socketServices.ChildrenMarketServer;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.MarketStaticDataSource;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.LogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Deal_Yes_Fragment extends BaseFragment {

    private boolean isRunning = false;
    /**
     * Header views fed by the summary map: zichan shows the value under key a, TCount the value
     * under key f, and zongzican the currency label derived from key g.
     */
    private TextView zichan, yingkui, dingdan, zhanghu, zongzican, TCount;
    /**
     * Null when no refresh loop is owned. startBackThread creates one, and stopBackThread closes
     * it and drops the reference.
     */
    private RefreshYingKuiThread refreshYingKuiThread;
    private RelativeLayout deal_deal_yes_zhanghu_ll, deal_deal_yes_dingdan_ll;
    private ListView order_listview;
    private OrderAdapter orderAdapter;
    /**
     * Only the initial data given to the adapter. The handler later calls setDatas with the list
     * posted by RefreshYingKuiThread, so this field is not the list shown after the first update.
     */
    private List<Map> orderList = new ArrayList<Map>();
    /**
     * Price polling loop. query starts one when this is null; stopBackThread and onDestroy stop it
     * by clearing isARunning.
     */
    private GetAlastPriceThread getAlastPriceThread;
    /**
     * Rebuilt by aGuprice and hkGuprice on every price pass. They hold the CSM and HKS orders in
     * list order, the same order as the codes sent to the quote services.
     */
    private List<Map> hkOrderListTmp,aOrderListTmp;
    /**
     * Action panel and row background of the currently expanded row, kept so that expanding
     * another row can collapse this one first.
     */
    private LinearLayout checklinearLayout, checklinearLayout1;
    /**
     * Icon fonts loaded from assets. iconfont1 is used only for the fourth action button.
     */
    private Typeface iconfont, iconfont1;
    /**
     * The most recently tapped row's map. The action-button listeners read this field when
     * clicked, not when they are set, so they act on the last tapped order.
     */
    private Map itemAll;
    String nameAll;
    private Context context;
    private List<Map> orderList_1=new ArrayList<>();
    private int height = 0;
    private View view;
    /**
     * Set true once a non-null order list reaches the handler; while it is true, query() skips the
     * TradeListThread request. onDestroy resets it.
     */
    private boolean isRequtestDataed = false;
    /**
     * Summary read from MarketStaticDataSource. When it is present and non-empty, query posts it
     * directly instead of asking the account service.
     */
    private Map sumPriceMap;
    private String only_worth_value;
    private String only_T_0;
    private String strMarketSing = "";
    /**
     * Grouping with two fixed decimals, e.g. 12345.6 is shown as 12,345.60.
     */
    private DecimalFormat df2 = new DecimalFormat("#,##0.00");
    private TextView img1,img2,img3,img4;
    private LinearLayout re1,re2,re3,re4;
    private LinearLayout linearLayout,linearLayout1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_deal_yes, container, false);
        if (view != null) {
            context = getActivity();
            // Final so the item-click listener can read the display height when it positions the
            // last rows.
            final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            deal_deal_yes_dingdan_ll = (RelativeLayout) view.findViewById(R.id.deal_deal_yes_dingdan_ll);
            deal_deal_yes_zhanghu_ll = (RelativeLayout) view.findViewById(R.id.deal_deal_yes_zhanghu_ll);
            // Header areas open the DingDan screen and the account screen.
            deal_deal_yes_dingdan_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DingDan.class);
                    startActivity(intent);
                }
            });
            deal_deal_yes_zhanghu_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), AccountActivity.class);
                    startActivity(intent);
                }
            });
            // Each typeface is created only if not already set, so building the view again reuses
            // the loaded fonts.
            if (iconfont == null) {
                iconfont = Typeface.createFromAsset(MyApplication.getAppInstance().getAssets(),
                        "iconfont/iconfont.ttf");
            }
            if (iconfont1 == null) {
                iconfont1 = Typeface.createFromAsset(MyApplication.getAppInstance().getAssets(),
                        "iconfont/iconfontpingcang.ttf");
            }
            zichan = (TextView) view.findViewById(R.id.deal_deal_yes_zichan);
            yingkui = (TextView) view.findViewById(R.id.deal_deal_yes_yingkui);
            dingdan = (TextView) view.findViewById(R.id.deal_deal_yes_dingdan);
            zhanghu = (TextView) view.findViewById(R.id.deal_deal_yes_zhanghu);
            TCount = (TextView) view.findViewById(R.id.deal_t_0);
            zongzican = (TextView) view.findViewById(R.id.zongzican);
            order_listview = (ListView) view.findViewById(R.id.order_listview);
            // The adapter starts with the empty orderList; real rows arrive through handler
            // message 4096.
            orderAdapter = new OrderAdapter(context);
            orderAdapter.setDatas(orderList);
            order_listview.setAdapter(orderAdapter);

            // Row tap: binds the row's four action buttons to the tapped order, then toggles its
            // action panel so that opening a row collapses the previously expanded one.
            order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // These views are looked up inside the tapped row view, not in the fragment
                    // layout, so each tap rebinds that row's buttons.
                    linearLayout = (LinearLayout) view.findViewById(R.id.deal_yes_dingdan_22);
                    linearLayout1 = (LinearLayout) view.findViewById(R.id.deal_yes_dingdan_33);
                    img1 = (TextView) view.findViewById(R.id.deal_yes_img_1);
                    re1 = (LinearLayout) view.findViewById(R.id.deal_relayout_1);
                    img1.setTypeface(iconfont);
                    img1.setTextSize(14);
                    itemAll = (Map) orderAdapter.getItem(position);
                    // Compared with the tap position to detect the last two visible rows.
                    int lastPosition = order_listview.getLastVisiblePosition();

                    // Scroll the last rows up so the expanded action bar stays visible
                    if (position == lastPosition - 1 || position == lastPosition) {
                        // Maps the raw display height to a top offset for setSelectionFromTop. For
                        // example, a 1080-pixel display falls in the 640–1279 band, so the row is
                        // placed 360 pixels below the list top. A reported height of 0 matches no
                        // band and stays 0.
                        height = wm.getDefaultDisplay().getHeight();
                        if (height>=640&&height<1280){
                            height=360;
                        }else if(height<640&&height>0){
                            height=270;
                        }else if(height>=1280&&height<1920){
                            height=490;
                        }
                        else if(height>=1920&&height<2000){
                            height=740;
                        }
                        else if(height>=2000){
                            height=805;
                        }
                        order_listview.setSelectionFromTop(position, height);
                    }
                    strMarketSing = itemAll.get("agreementNum") + "";

                    // Opens company info for this order. The Server is looked up under
                    // agreementKey_agreementNum_1, the same key format RefreshYingKuiThread and
                    // GetAlastPriceThread use; if none is registered, the tap does nothing.
                    re1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(context, CompanyInfoActivity.class);
                            if (itemAll != null) {
                                String heyue = itemAll.get("agreementKey") + "_" + itemAll.get("agreementNum") + "_1";
                                Server item = MarketLoginDataSource.get(heyue);
                                if (item != null) {
                                    // Any double quote in the agreement name is replaced by a
                                    // single quote before the name is passed on.
                                    String changeName = item.getAgreementName().replaceAll("\"", "'");
                                    intent.putExtra("name", changeName);
                                    intent.putExtra("key", item.getAgreementKey());
                                    intent.putExtra("agreeNum", item.getAgreementNum());
                                    intent.putExtra("heyue", heyue);
                                    intent.putExtra("aType", item.getaType());
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                    img2 = (TextView) view.findViewById(R.id.deal_yes_img_2);
                    img2.setTextSize(14);
                    re2 = (LinearLayout) view.findViewById(R.id.deal_relayout_2);
                    // Opens the deal screen with dealFX "0". The third button sends "1", and the
                    // fourth sends the order's own tradeDirections.
                    re2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(context, DealActivity.class);
                            if (itemAll != null) {
                                String heyue = itemAll.get("agreementKey") + "_" + itemAll.get("agreementNum") + "_1";
                                Server item = MarketLoginDataSource.get(heyue);

                                if (item != null) {
                                    String changeName = item.getAgreementName().replaceAll("\"", "'");
                                    intent.putExtra("name", changeName);
                                    intent.putExtra("key", item.getAgreementKey());
                                    intent.putExtra("agreeNum", item.getAgreementNum());
                                    intent.putExtra("heyue", heyue);
                                    intent.putExtra("dealFX", "0");
                                    intent.putExtra("aType", item.getaType());
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                    img2.setTypeface(iconfont);
                    img3 = (TextView) view.findViewById(R.id.deal_yes_img_3);
                    img3.setTextSize(14);
                    re3 = (LinearLayout) view.findViewById(R.id.deal_relayout_3);
                    re3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(context, DealActivity.class);
                            if (itemAll != null) {
                                String heyue = itemAll.get("agreementKey") + "_" + itemAll.get("agreementNum") + "_1";
                                Server item = MarketLoginDataSource.get(heyue);
                                if (item != null) {
                                    String changeName = item.getAgreementName().replaceAll("\"", "'");
                                    intent.putExtra("name", changeName);
                                    intent.putExtra("key", item.getAgreementKey());
                                    intent.putExtra("agreeNum", item.getAgreementNum());
                                    intent.putExtra("heyue", heyue);
                                    intent.putExtra("aType", item.getaType());
                                    intent.putExtra("dealFX", "1");
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                    img3.setTypeface(iconfont);
                    img4 = (TextView) view.findViewById(R.id.deal_yes_img_4);
                    img4.setTextSize(14);
                    re4 = (LinearLayout) view.findViewById(R.id.deal_relayout_4);
                    re4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(context, DealActivity.class);
                            if (itemAll != null) {
                                String heyue = itemAll.get("agreementKey") + "_" + itemAll.get("agreementNum") + "_1";
                                Server item = MarketLoginDataSource.get(heyue);
                                if (item != null) {
                                    String changeName = item.getAgreementName().replaceAll("\"", "'");
                                    intent.putExtra("name", changeName);
                                    intent.putExtra("key", item.getAgreementKey());
                                    intent.putExtra("agreeNum", item.getAgreementNum());
                                    intent.putExtra("heyue", heyue);
                                    intent.putExtra("aType", item.getaType());
                                    // The held direction and count are passed to the deal screen.
                                    // The count is parsed as an int, so a count stored as
                                    // non-integer text throws here.
                                    intent.putExtra("dealFX", itemAll.get("tradeDirections") + "");
                                    int count = Integer.valueOf(itemAll.get("count").toString());
                                    // Positive and negative counts both start the screen. A count
                                    // of 0 returns before startActivity, so the button does
                                    // nothing for an empty position.
                                    if (count > 0) {
                                        intent.putExtra("count", count);
                                    } else if (count < 0) {
                                        intent.putExtra("count", count);
                                    } else {
                                        return;
                                    }
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                    img4.setTypeface(iconfont1);
                    // Every row is marked closed first and the tapped row is then flipped, so at
                    // most one map carries openState open.
                    List<Map> listMap = orderAdapter.getOrderList();
                    for (Map map:listMap){
                        map.put("openState", "close");
                    }
                    Map item = (Map) orderAdapter.getItem(position);
                    if ("open".equals(item.get("openState"))) {
                        item.put("openState", "close");
                    } else {
                        item.put("openState", "open");
                    }
                    // The panel's current visibility decides the final state. A visible panel is
                    // hidden and its row forced closed, overriding the flip above. Otherwise the
                    // previously expanded panel is collapsed, and this one is shown with the
                    // lighter background.
                    if (linearLayout.getVisibility() == View.VISIBLE) {
                        item.put("openState", "close");
                        linearLayout1.setBackgroundColor(Color.parseColor("#171717"));
                        linearLayout.setVisibility(View.GONE);
                    } else {
                        if (checklinearLayout != null) {
                            checklinearLayout.setVisibility(View.GONE);
                            checklinearLayout1.setBackgroundColor(Color.parseColor("#171717"));
                        }
                        // Remembers this row so the next expansion can collapse it.
                        checklinearLayout = linearLayout;
                        checklinearLayout1 = linearLayout1;
                        linearLayout.setVisibility(View.VISIBLE);
                        linearLayout1.setBackgroundColor(Color.parseColor("#232323"));
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        query();
        startBackThread();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopBackThread();
        } else {
            query();
            startBackThread();
        }
    }

    /**
     * Collects the agreementNum of every order whose agreementKey is CSM into a comma-separated
     * string, and stores those orders in aOrderListTmp in the same order. For example, orders
     * CSM/A1, HKS/H1 and CSM/A2 give "A1,A2" and a two-entry aOrderListTmp. With no CSM orders,
     * the list is empty and no request is made.
     */
    private String aGuprice(List<Map> orderList) {
        aOrderListTmp = new ArrayList<>();
        String aGUCodestring = "";
        String result = "";
        for (int i = 0; i < orderList.size(); i++) {
            String agreementKeyTmp = (String) orderList.get(i).get("agreementKey");
            if (agreementKeyTmp != null && agreementKeyTmp.equals("CSM")) {
                aGUCodestring += orderList.get(i).get("agreementNum") + ",";
                aOrderListTmp.add(orderList.get(i));
            }
        }
        // Drops the comma added after the last code.
        if (!aGUCodestring.equals("")) {
            if (aGUCodestring.endsWith(",")) {
                result = aGUCodestring.substring(0, aGUCodestring.length() - 1);
            }
        }
        return result;
    }

    /**
     * Same scan as aGuprice, but for agreementKey HKS, refilling hkOrderListTmp.
     */
    private String hkGuprice(List<Map> orderList) {
        hkOrderListTmp = new ArrayList<>();
        String hkGUCodestring = "";
        String result = "";
        for (int i = 0; i < orderList.size(); i++) {
            String agreementKeyTmp = (String) orderList.get(i).get("agreementKey");
            if (agreementKeyTmp != null && agreementKeyTmp.equals("HKS")) {
                hkGUCodestring += orderList.get(i).get("agreementNum") + ",";
                hkOrderListTmp.add(orderList.get(i));
            }
        }
        if (!hkGUCodestring.equals("")) {
            if (hkGUCodestring.endsWith(",")) {
                result = hkGUCodestring.substring(0, hkGUCodestring.length() - 1);
            }
        }
        return result;
    }

    /**
     * Runs from onStart and onHiddenChanged.
     */
    public void query() {
        try {
            TradeListThread tradeListThread;
            // The order-list request runs only until a list has reached the handler. join is
            // called on the thread object before the summary is read.
            if (!isRequtestDataed) {
                tradeListThread = new TradeListThread(handler);
                ThreadPoolExecutor.execute(tradeListThread);
                tradeListThread.join();
            }
            // A cached summary is posted through the handler at once. Otherwise TradeAccountThread
            // fetches it, caches it and posts the same 4097 message.
            sumPriceMap = (Map) MarketStaticDataSource.getMap("sumPriceMap");
            if (sumPriceMap != null && !sumPriceMap.isEmpty()) {
                Message msg = handler.obtainMessage();
                msg.what = 4097;
                msg.obj = sumPriceMap;
                handler.sendMessage(msg);
            } else {
                TradeAccountThread tradeAccountThread = new TradeAccountThread(handler);
                tradeAccountThread.start();
            }
            // A price loop is started only when none is held. Stopping nulls the field, so the
            // next query starts a fresh loop.
            if (getAlastPriceThread == null) {
                getAlastPriceThread = new GetAlastPriceThread();
                getAlastPriceThread.start();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a refresh loop when none exists. An existing loop marked closed is reopened and
     * submitted to the pool again.
     */
    private void startBackThread() {
        if (refreshYingKuiThread == null) {
            refreshYingKuiThread = new RefreshYingKuiThread(handler);
            ThreadPoolExecutor.execute(refreshYingKuiThread);
        } else if (refreshYingKuiThread.isClose()) {
            refreshYingKuiThread.setClose(false);
            ThreadPoolExecutor.execute(refreshYingKuiThread);
        }
    }

    /**
     * Clearing the flags ends each loop at its next check, after the current pass and sleep. The
     * fields are nulled so the next start creates new threads.
     */
    private void stopBackThread() {
        if (refreshYingKuiThread != null) {
            refreshYingKuiThread.setClose(true);
            refreshYingKuiThread = null;
        }
        if (getAlastPriceThread != null) {
            getAlastPriceThread.isARunning = false;
            getAlastPriceThread = null;
        }
    }

    /**
     * The default Handler binds to the looper of the thread that creates the fragment. The loops
     * below post messages here rather than updating views themselves.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 4096 carries the shared order list from RefreshYingKuiThread.
                case 4096:
                    List<Map> orderList = (List<Map>) msg.obj;
                    if (orderList != null) {
                        isRequtestDataed = true;
                        // setDatas plus notifyDataSetChanged refresh the rows in place. setAdapter
                        // is called again only when the sender flagged a change in list size.
                        orderAdapter.setDatas(orderList);
                        orderAdapter.notifyDataSetChanged();
                        if (msg.getData().getBoolean("dataChange")) {
                            order_listview.setAdapter(orderAdapter);
                        }
                    } else {
                        LogUtils.e("orderList is null ");
                    }
                    break;
                // 4097 carries the account summary map: key g is the currency code, a the value
                // shown in zichan, and f the count shown in TCount.
                case 4097:
                    Map sumPriceMap = (Map) msg.obj;
                    if (sumPriceMap != null && sumPriceMap.size() > 0) {
                        String moneytype = (String) sumPriceMap.get("g");
                        if (moneytype != null) {
                            zongzican.setText(moneytype(moneytype));
                        }
                        only_worth_value = (String) sumPriceMap.get("a");
                        only_T_0 = (String) sumPriceMap.get("f");
                        // A value that fails to parse lands in the empty catch below, leaving the
                        // remaining header views as they were.
                        try {
                            if (only_worth_value != null && !only_worth_value.equals("")) {
                                // A value below -100 is shown as "- -"; any other value is parsed
                                // as float and formatted with df2.
                                if (Double.valueOf(only_worth_value) < -100) {
                                    zichan.setText("- -");
                                } else {
                                    zichan.setText(df2.format(Float.valueOf(only_worth_value)));
                                }
                            }
                            if (only_T_0 != null && !only_T_0.equals("")) {
                                // The count is floored to an int. "3.7" shows 3次, "-1" shows the
                                // 不限次数 label, anything below -100 shows "- -", and exactly -100
                                // leaves the text unchanged.
                                int t = (int) Math.floor(Float.valueOf(only_T_0));
                                if (t == -1) {
                                    TCount.setText("不限次数");
                                }
                                if (t < -100) {
                                    TCount.setText("- -");
                                } else if (t > -1 || (t > -100 && t < -1)) {
                                    TCount.setText(String.valueOf(t) + "次");
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        LogUtils.e("sumPriceMap is null ");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Once a second, reconciles the shared order list with the matching Server objects, then posts
     * the list and the cached summary to the handler. For each order whose Server exists with the
     * same agreementNum, there are two cases. When getYingKuiState is true, the server's average
     * price, hold count and direction overwrite the order's totalMoney, count and tradeDirections.
     * Otherwise the order's values are copied into the server, with reducedUnit as the determiner
     * and its currency.
     */
    public class RefreshYingKuiThread extends BaseThread implements Runnable {
        private Handler handler;
        private boolean close = false;

        public RefreshYingKuiThread(Handler handler) {
            setThreadLevel(10);
            this.handler = handler;
        }

        @Override
        public void run() {
            // List size seen on the previous pass; 0 until the first list is read.
            int orderSiz = 0;
            while (!isClose()) {
                try {
                    // Order maps are changed in place inside the list kept by
                    // MarketStaticDataSource, so later readers of that list see the synced values.
                    List<Map> orderList = (List<Map>) MarketStaticDataSource.getMap("orderList");
                    if (orderList != null) {
                        int siz = orderList.size();
                        for (int i = 0; i < siz; i++) {
                            String agreementNum = orderList.get(i).get("agreementNum") + "";
                            String agreementKey = orderList.get(i).get("agreementKey") + "";
                            Server server = MarketLoginDataSource.get(agreementKey + "_" + agreementNum + "_" + 1);
                            // The agreementNum check skips a server that is registered under the
                            // key but holds a different number.
                            if (server != null && agreementNum.equals(server.getAgreementNum())) {
                                if (server.getYingKuiState()) {
                                    orderList.get(i).put("totalMoney", server.getAveragePrice());
                                    orderList.get(i).put("count", server.getHoldCount());
                                    orderList.get(i).put("tradeDirections", server.getDirection());
                                } else {
                                    // All fields are parsed before any setter runs, so a missing
                                    // or unparsable field throws and leaves this server unchanged.
                                    // The exception is printed, and the loop moves on to the next
                                    // order.
                                    try {
                                        double averagePrice = Double.parseDouble(orderList.get(i).get("totalMoney") + "");
                                        int count = Integer.parseInt(orderList.get(i).get("count") + "");
                                        // reducedUnit is parsed as float and truncated, so "100.0"
                                        // gives 100.
                                        int determiner = (int) Float.parseFloat(orderList.get(i).get("reducedUnit") + "");
                                        String currency = orderList.get(i).get("currency") + "";
                                        String tradeDirection = orderList.get(i).get("tradeDirections").toString();
                                        server.setAveragePrice(averagePrice);
                                        server.setHoldCount(count);
                                        server.setDirection(tradeDirection);
                                        server.setDeterminer(determiner);
                                        server.setCurrency(currency);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.what = 4096;
                            msg.obj = orderList;
                            // Flags a size change for the handler. For example, sizes 5 then 5
                            // give false, and 5 then 6 give true. The first pass gives false
                            // because orderSiz is still 0.
                            msg.getData().putBoolean("dataChange", (orderSiz == siz || orderSiz == 0) ? false : true);
                            orderSiz = siz;
                            handler.sendMessage(msg);
                        }
                    }

                    // The cached summary is posted on every pass, so the header follows whatever
                    // is stored under sumPriceMap.
                    Map sumPriceMap = (Map) MarketStaticDataSource.getMap("sumPriceMap");
                    if (sumPriceMap != null) {
                        Message msg = new Message();
                        msg.what = 4097;
                        msg.obj = sumPriceMap;
                        handler.sendMessage(msg);
                    }
                    // One-second interval between passes. The close flag is checked only between
                    // passes.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public boolean isClose() {
            return close;
        }

        public void setClose(boolean close) {
            this.close = close;
        }
    }

    /**
     * Turns the summary's currency code into the header label. HKD and ZUY both get the Hong Kong
     * dollar label, an empty code gives "--", and any other code is shown as is. The caller
     * null-checks first because switching on a null String throws NullPointerException.
     */
    private String moneytype(String moneyType) {
        String result = moneyType;
        switch (moneyType) {
            case "USD":
                result = "总资产(美元)";
                break;
            case "CNH":
                result = "总资产(人民币)";
                break;
            case "CHF":
                result = "总资产(瑞郎)";
                break;
            case "HKD":
                result = "总资产(港币)";
                break;
            case "JPY":
                result = "总资产(日元)";
                break;
            case "ZUY":
                result = "总资产(港币)";
                break;
            case "CAD":
                result = "总资产(加元)";
                break;
            case "":
                result = "--";
                break;
        }
        return result;
    }

    /**
     * One-shot fetch of the account summary through BackService's trade query service, run only
     * when no summary is cached. A non-null result is stored under sumPriceMap and posted as
     * message 4097. Later query calls and refresh passes then read it from the cache. On an
     * exception, the trace is printed and nothing is posted.
     */
    public class TradeAccountThread extends Thread {
        Handler handler;

        public TradeAccountThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                Map sumPriceMap = BackService.getTradeQueryServices().queryAccount("querysummary@");
                if (sumPriceMap != null) {
                    MarketStaticDataSource.putMap("sumPriceMap", sumPriceMap);
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 4097;
                        msg.obj = sumPriceMap;
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so that a new view requests the order list again.
        isRequtestDataed = false;
        isRunning = false;
        if (aOrderListTmp != null) {
            aOrderListTmp.clear();
        }
        // Both loops are stopped only inside this check on the price loop.
        if (getAlastPriceThread != null) {
            getAlastPriceThread.isARunning = false;
            refreshYingKuiThread.setClose(true);
            refreshYingKuiThread = null;
            getAlastPriceThread = null;
        }
        // Clears the initial adapter list held in this field.
        if (orderList != null) {
            orderList.clear();
        }
    }

    /**
     * Every two seconds, fetches quotes for the shared orders and stores them as prices on
     * ChildrenMarketServer entries. For CSM and HKS separately, it builds the code list with
     * aGuprice or hkGuprice and posts an encrypted token plus the codes to a quote service. When
     * returnCode is 200, it walks the returned list. Each quote updates a child of the parent
     * Server for that market; a missing child is created and registered under parentKey_code_1,
     * the key format the refresh loop and row buttons look up.
     */
    public class GetAlastPriceThread extends Thread {
        private List<Map> aguorderList;
        private String agucode,hkgucode;
        /**
         * Cleared by stopBackThread or onDestroy; checked once per pass.
         */
        private boolean isARunning = true;

        @Override
        public void run() {
            while (isARunning) {
                try {
                    // Reads the same shared list RefreshYingKuiThread updates. Nothing is
                    // requested while that list is absent or empty.
                    aguorderList = (List<Map>) MarketStaticDataSource.getMap("orderList");
                    if (aguorderList != null && aguorderList.size() > 0) {
                        agucode = aGuprice(aguorderList);
                        hkgucode = hkGuprice(aguorderList);
                        if (!agucode.equals("")) {
                            // The token is the JSON {"type":"a"} encrypted with AESCrypt, then
                            // URL-encoded so it can go in the form body.
                            AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                            Map param = new HashMap();
                            param.put("type", "a");
                            JSONObject paramJson = new JSONObject(param);
                            String code = aesCrypt.encrypt(paramJson.toString());
                            code = URLEncoder.encode(code);
                            String params = GetPostUtil.sendPost("http://203.0.113.10/services/sharesTimely/",
                                    "token=" + code + "&codes=" + agucode);
                            // The response must be JSON with returnCode and list fields. Anything
                            // else throws, and the pass ends in the outer catch, which also skips
                            // the HKS request for that pass.
                            JSONObject jsonObject = new JSONObject(params);
                            int returnCode = jsonObject.getInt("returnCode");
                            if (returnCode == 200) {
                                String dataList = jsonObject.getString("list");
                                JSONArray jsonArray = new JSONArray(dataList);
                                // The CSM parent is looked up under "CSMCSM_1"; every returned
                                // quote becomes one of its children.
                                Server server = MarketLoginDataSource.get("CSM" + "CSM" + "_" + 1);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                                    JSONObject js = jsonArray.getJSONObject(i);
                                    String name = URLDecoder.decode(js.getString("name"));
                                    map.put("name", name);
                                    map.put("code", js.getString("code"));
                                    map.put("open", "" + js.getString("open"));
                                    map.put("pre_close", "" + js.getString("pre_close"));
                                    map.put("price", "" + js.getString("price"));
                                    map.put("volume", "" + js.getString("volume"));
                                    map.put("amount", "" + js.getString("amount"));
                                    // Children are found by quote code, so each code is created
                                    // once and later passes only update its prices.
                                    ChildrenMarketServer childrenMarketServer =
                                            (ChildrenMarketServer) server.getChildenServer(js.getString("code"));
                                    if (childrenMarketServer == null) {
                                        childrenMarketServer = new ChildrenMarketServer();
                                        childrenMarketServer.setPostion(i);
                                        childrenMarketServer.setServerType(server.getServerType());
                                        childrenMarketServer.setType(server.getType());
                                        childrenMarketServer.setAgreementNum(js.getString("code"));
                                        childrenMarketServer.setAgreementName(URLDecoder.decode(js.getString("name")));
                                        childrenMarketServer.setAgreementKey(server.getAgreementKey());
                                        childrenMarketServer.setParentAgreementNum(server.getAgreementNum());
                                        childrenMarketServer.setParentAgreementKey(server.getAgreementKey());
                                        childrenMarketServer.setServiceName("CSM");
                                        // aType comes from the CSM order at the same index i, so
                                        // this relies on the response listing codes in the order
                                        // they were sent.
                                        childrenMarketServer.setaType(aOrderListTmp.get(i).get("aType")+"");

                                        server.setChildenServer("" + js.getString("code"), childrenMarketServer);
                                        String key = server.getAgreementKey() + "_" + childrenMarketServer.getAgreementNum() + "_" + 1;
                                        // Registering under agreementKey_code_1 makes the child
                                        // findable by RefreshYingKuiThread and by the row buttons.
                                        MarketLoginDataSource.put(key, childrenMarketServer);
                                    }

                                    // A leading 0 is added before parsing, so ".5" becomes "0.5".
                                    // The yesterday-low field is also set from the current price,
                                    // not from a low value.
                                    childrenMarketServer.setLastPrice(Float.parseFloat("0" + js.getString("price")));
                                    childrenMarketServer.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));
                                    childrenMarketServer.setYesterdayLowPrice(Float.parseFloat("0" + js.getString("price")));
                                }
                            }
                        }

                        // The HKS request mirrors the CSM one, using the HKS endpoint and the
                        // parent under "HKSHKS_1". HKS children are created without an aType.
                        if (!hkgucode.equals("")) {
                            AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                            Map param = new HashMap();
                            param.put("type", "a");
                            JSONObject paramJson = new JSONObject(param);
                            String code = aesCrypt.encrypt(paramJson.toString());
                            code = URLEncoder.encode(code);
                            String params = GetPostUtil.sendPost("http://203.0.113.10/services/stock/hks/stockListTimely",
                                    "token=" + code + "&codes=" + hkgucode);
                            JSONObject jsonObject = new JSONObject(params);
                            int returnCode = jsonObject.getInt("returnCode");
                            if (returnCode == 200) {
                                String dataList = jsonObject.getString("list");
                                JSONArray jsonArray = new JSONArray(dataList);
                                Server server = MarketLoginDataSource.get("HKS" + "HKS" + "_" + 1);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                                    JSONObject js = jsonArray.getJSONObject(i);
                                    String name = URLDecoder.decode(js.getString("name"));
                                    map.put("name", name);
                                    map.put("code", js.getString("code"));
                                    map.put("open", "" + js.getString("open"));
                                    map.put("pre_close", "" + js.getString("pre_close"));
                                    map.put("price", "" + js.getString("price"));
                                    map.put("volume", "" + js.getString("volume"));
                                    map.put("amount", "" + js.getString("amount"));
                                    ChildrenMarketServer childrenMarketServer =
                                            (ChildrenMarketServer) server.getChildenServer(js.getString("code"));
                                    if (childrenMarketServer == null) {
                                        childrenMarketServer = new ChildrenMarketServer();
                                        childrenMarketServer.setPostion(i);
                                        childrenMarketServer.setServerType(server.getServerType());
                                        childrenMarketServer.setType(server.getType());
                                        childrenMarketServer.setAgreementNum(js.getString("code"));
                                        childrenMarketServer.setAgreementName(URLDecoder.decode(js.getString("name")));
                                        childrenMarketServer.setAgreementKey(server.getAgreementKey());
                                        childrenMarketServer.setParentAgreementNum(server.getAgreementNum());
                                        childrenMarketServer.setParentAgreementKey(server.getAgreementKey());
                                        childrenMarketServer.setServiceName("HKS");
                                        server.setChildenServer("" + js.getString("code"), childrenMarketServer);
                                        String key = server.getAgreementKey() + "_" + childrenMarketServer.getAgreementNum() + "_" + 1;
                                        MarketLoginDataSource.put(key, childrenMarketServer);
                                    }

                                    childrenMarketServer.setLastPrice(Float.parseFloat("0" + js.getString("price")));
                                    childrenMarketServer.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));
                                    childrenMarketServer.setYesterdayLowPrice(Float.parseFloat("0" + js.getString("price")));
                                }
                            }
                        }
                    }
                    // Two-second interval between passes. The sleep sits inside the try, so the
                    // loop flag is rechecked only after it.
                    Thread.sleep(2 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
