/*
 * Lets the user search a stock list, view recent searches, open a stock's detail screen and add or
 * remove a stock from the favorites map. getmData builds five parallel lists and the initial rows
 * once, from the cached lists in BackData and the registered quote servers; each keystroke then
 * calls getmDataSub, which refills mData in place. Every change to the rows is followed by a
 * 0x1001 message to mHandler, which refreshes the adapter on the main thread. A favorite toggle
 * runs YesSelectStateClass or NoSelectStateClass on ThreadPoolExecutor; these share searchMap,
 * zxMap and addState with the activity and report back with 0x1002 or 0x1003.
 */
package com.alnevik.phonestock.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.ChildrenMarketServer;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页面
 */
public class SearchActivity extends BaseActivity implements SearchDataAdapter.CallbackSearch {
    /**
     * Rows shown by the list; this same list object is given to SearchDataAdapter, so every method
     * clears and refills it in place and then posts 0x1001 instead of assigning a new list.
     */
    ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();

    SearchDataAdapter adapter;
    ListView mListView;
    EditText eSearch;// 搜索信息
    TextView ivDeleteText;// 搜索X
    private TextView backTv;

    /**
     * Five parallel lists: index i of each list describes the same entry. getmData appends to all
     * five at once and getmDataSub reads them by the same index, so any new source must append to
     * every list or the fields of later entries shift.
     */
    ArrayList<String> listKey = new ArrayList<String>();
    ArrayList<String> listName = new ArrayList<String>();
    ArrayList<String> listNum = new ArrayList<String>();
    ArrayList<String> listHistory = new ArrayList<String>();
    ArrayList<String> listType = new ArrayList<String>();


    private HashMap<String, String> item;

    private Typeface iconfont;// 字体样式

    // 搜索之后的消息
    private static int MSG_SEARCH = 0x1;

    private SimpleDateFormat mFormat;


    private LinearLayout ly;// 历史页面
    private LinearLayout deleteLy;// 清空历史按钮所在布局
    private LinearLayout listviewLy;// mListView所在的布局


    /**
     * Filled from BackData "agu30" and "hk30" in getmData; startCompanyInfoActivity adds each
     * opened CSM or HKS row keyed by num and writes the map back.
     */
    LinkedHashMap agu30Map;// A股30历史搜索
    LinkedHashMap hk30Map;// 港股30历史搜索


    /**
     * Debounce windows in milliseconds: 1500 for row taps and 1000 for favorite clicks. Both
     * compare against the one lastClickTime, so each kind of click also blocks the other; a
     * favorite click at t=0 followed by a row tap at t=1200 ignores the tap, because 1200 is not
     * greater than 1500.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1500;
    public static final int MIN_CLICK_DELAY_TIME_1 = 1000;

    private long lastClickTime = 0;

    /**
     * zxMap is the favorites map from BackData "zixuan", keyed by num; searchMap is the row being
     * toggled. The worker runnables and the handler read both fields after click sets them.
     */
    private Map zxMap;// 自选
    private Map searchMap;// 搜索

    /**
     * clickedPosition becomes the position of a child server created after a successful add.
     * addState is false while an upload is pending; the success messages and every failure branch
     * set it back to true, and until then click only shows a wait toast.
     */
    private int clickedPosition = -1;
    private boolean addState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        initView(); // 初始化各个控件
        set_eSearch_TextChanged();// 添加eSearch变化事件第一步
        set_ivDeleteText_OnClick();// 添加X点击事件
        set_mListView_adapter();

    }

    @Override
    public void click(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME_1) {
            lastClickTime = currentTime;
            // Only one upload at a time; a second click before the worker finishes gets the wait
            // toast instead.
            if (addState == true) {
                addState = false;
                zxMap = (LinkedHashMap) BackData.get("zixuan");// 自选数据
                // The tag must be an Integer row position set by the adapter, otherwise this cast
                // throws.
                clickedPosition = (Integer) v.getTag();
                searchMap = (Map) adapter.getItem(clickedPosition);
                if (zxMap != null) {
                    if (zxMap.containsKey(searchMap.get("num"))) {
                        NoSelectStateClass noSelectState = new NoSelectStateClass(mHandler);
                        ThreadPoolExecutor.execute(noSelectState);
                    } else {
                        YesSelectStateClass yesSelectState = new YesSelectStateClass(mHandler);
                        ThreadPoolExecutor.execute(yesSelectState);
                    }
                } else {
                    // With no favorites stored yet, the new empty map is written to BackData only
                    // when the add succeeds.
                    zxMap = new LinkedHashMap();// 还没有自选数据
                    YesSelectStateClass yesSelectState = new YesSelectStateClass(mHandler);
                    ThreadPoolExecutor.execute(yesSelectState);
                }
            } else {
                new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg("数据上传中...请等待");
            }
        }
    }

    /**
     * Adds searchMap to zxMap and then saves the whole favorites set. The entry is inserted before
     * serialization so that it is included in the upload, and it is removed again on rejection,
     * timeout or a parse error.
     */
    public class YesSelectStateClass implements Runnable {
        public Handler handlerY;

        public YesSelectStateClass(Handler handler) {
            handlerY = handler; // 将handler从外面传进来
        }

        @Override
        public void run() {
            try {
                // historyType depends on the row key: FEC uses num, CSM uses the literal text
                // "historyType", and every other key uses the row's own historyType. whichASM
                // holds the row type only for CSM. isKline carries the key, and flag starts as
                // "false".
                Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
                dataMap.put("code", searchMap.get("num"));
                if ("FEC".equals(searchMap.get("key"))) {
                    dataMap.put("historyType", searchMap.get("num"));
                } else if ("ASM".equals(searchMap.get("key"))) {
                    dataMap.put("historyType", searchMap.get("historyType"));
                } else if ("CSM".equals(searchMap.get("key"))) {
                    dataMap.put("historyType", "historyType");
                }else {
                    dataMap.put("historyType", searchMap.get("historyType"));
                }
                if ("CSM".equals(searchMap.get("key"))) {
                    dataMap.put("whichASM", searchMap.get("type"));
                } else {
                    dataMap.put("whichASM", "whichASM");
                }
                dataMap.put("name", searchMap.get("name"));
                dataMap.put("isKline", searchMap.get("key"));
                dataMap.put("flag", "false");
                zxMap.put(searchMap.get("num"), dataMap);

                // When the cached "type" is "4", the change is kept locally only: stored in
                // BackData and reported with 0x1003, with no network call.
                if ("4".equals(mCache.getAsString("type"))) {
                    BackData.put("zixuan", zxMap);
                    mHandler.sendEmptyMessage(0x1003);
                } else {
                    // Serializes every record in zxMap, in insertion order, into a JSON array.
                    // This means the server receives the full list each time, not just the change.
                    JSONArray jsonArray = new JSONArray();
                    for (Iterator it = zxMap.keySet().iterator(); it.hasNext(); ) {

                        Map map = (LinkedHashMap) zxMap.get(it.next());
                        JSONObject js = new JSONObject(map);
                        jsonArray.put(js);

                    }

                    try {
                        AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

                        // The JSON text is encrypted with AESCrypt and then URL-encoded so that it
                        // can be sent as the form value of code.
                        String code = aesCrypt.encrypt(jsonArray.toString());

                        code = URLEncoder.encode(code);

                        String tokens = mCache.getAsString("token");

                        // Posts the session token and the encrypted list. The reply must be JSON
                        // carrying returnCode and returnMsg; anything else ends in the
                        // JSONException branch.
                        String result = GetPostUtil.sendPost("http://www.stock-service.example/services/saveFavorite", "token=" + tokens + "&code=" + code);

                        JSONObject jsonObject = new JSONObject(result);
                        int returnCode = jsonObject.getInt("returnCode");
                        String myMessage = jsonObject.getString("returnMsg");

                        // Only returnCode 200 commits the change; the 0x1003 handler then
                        // re-enables clicks. Any other code rolls back the insert and shows the
                        // server's message.
                        if (returnCode == 200) {
                            BackData.put("zixuan", zxMap);
                            mHandler.sendEmptyMessage(0x1003);
                        } else {
                            addState = true;
                            zxMap.remove(searchMap.get("num"));
                            new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg(myMessage);
                        }

                    } catch (HTTPPostTimeOutException e) {
                        addState = true;
                        new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg("网络连接超时，请稍后再试！");
                        zxMap.remove(searchMap.get("num"));
                    } catch (JSONException e) {
                        addState = true;
                        new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg("数据解析异常！");
                        zxMap.remove(searchMap.get("num"));
                    } catch (Exception e) {
                        addState = true;
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                addState = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes searchMap's num from zxMap and saves the remaining set the same way
     * YesSelectStateClass does. The removed record is kept so that it can be put back if the
     * upload fails.
     */
    public class NoSelectStateClass implements Runnable {
        public Handler handlerN;

        public NoSelectStateClass(Handler handler) {
            handlerN = handler; // 将handler从外面传进来
        }

        @Override
        public void run() {
            // Local-only mode for cached type "4": the map is stored directly and 0x1002 is
            // posted.
            if ("4".equals(mCache.getAsString("type"))) {
                zxMap.remove(searchMap.get("num"));
                BackData.put("zixuan", zxMap);
                mHandler.sendEmptyMessage(0x1002);
            } else {


                try {

                    // The record is saved before removal so that a rejection, timeout or parse
                    // error can restore it under the same key.
                    Map removedItem = (LinkedHashMap) zxMap.get(searchMap.get("num"));
                    zxMap.remove(searchMap.get("num"));

                    JSONArray jsonArray = new JSONArray();
                    for (Iterator it = zxMap.keySet().iterator(); it.hasNext(); ) {

                        Map map = (LinkedHashMap) zxMap.get(it.next());
                        JSONObject js = new JSONObject(map);
                        jsonArray.put(js);

                    }

                    AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

                    String code = aesCrypt.encrypt(jsonArray.toString());

                    code = URLEncoder.encode(code);

                    try {
                        String result = GetPostUtil.sendPost("http://www.stock-service.example/services/saveFavorite", "token=" + mCache.getAsString("token") + "&code=" + code);

                        JSONObject jsonObject = new JSONObject(result);
                        int returnCode = jsonObject.getInt("returnCode");
                        String myMessage = jsonObject.getString("returnMsg");
                        // On success only the message is posted; zxMap has already lost the entry.
                        // Any other return code restores the record and shows the server message.
                        if (returnCode == 200) {
                            mHandler.sendEmptyMessage(0x1002);
                        } else {
                            addState = true;
                            zxMap.put(searchMap.get("num"), removedItem);
                            new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg(myMessage);
                        }

                    } catch (HTTPPostTimeOutException e) {
                        addState = true;
                        new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg("网络连接超时，请稍后再试！");
                        zxMap.put(searchMap.get("num"), removedItem);
                    } catch (JSONException e) {
                        addState = true;
                        new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg("数据解析异常！");
                        zxMap.put(searchMap.get("num"), removedItem);
                    }
                } catch (Exception e) {
                    addState = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化控件
     */
    public void initView() {
        mListView = (ListView) findViewById(R.id.mListView);
        eSearch = (EditText) findViewById(R.id.etSearch);

        ivDeleteText = (TextView) findViewById(R.id.ivDeleteText);
        backTv = (TextView) findViewById(R.id.search_finish);

        ly = (LinearLayout) findViewById(R.id.search_linear_1);
        deleteLy = (LinearLayout) findViewById(R.id.search_tv_delete);
        listviewLy = (LinearLayout) findViewById(R.id.search_listview_linear);

        eSearch.setFocusable(true);

        // The font is loaded from assets only once for each activity instance.
        if (iconfont == null) {
            iconfont = Typeface.createFromAsset(MyApplication.getAppInstance().getAssets(), "iconfont/search_edit_delete.ttf");
        }

        ivDeleteText.setTypeface(iconfont);
        ivDeleteText.setTextSize(18);
        // ------自定义Adapter-------------//
        adapter = new SearchDataAdapter(context, mData, this);
        mListView.setAdapter(adapter);
        // getmData appends to the same list the adapter holds, so the rows appear without building
        // a new adapter.
        getmData(mData);

        // At startup the history view is shown only for types other than "4". onStart still
        // rebuilds the history whenever the search box is empty.
        if (!"4".equals(mCache.getAsString("type"))) {
            if (BackData.get("saveMap") != null) {
                ly.setVisibility(View.GONE);
                listviewLy.setVisibility(View.VISIBLE);
                set_history_adapter();//显示搜索历史
            }
        }
    }

    private void set_mListView_adapter() {
        // Row taps are debounced by MIN_CLICK_DELAY_TIME. The soft keyboard is hidden before the
        // detail screen opens.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;
                    InputMethodManager inputMethodManager = (InputMethodManager) eSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    startCompanyInfoActivity(position);
                }
            }
        });
    }


    /**
     * Opens the detail screen for the row at position and records it in the search history. It
     * first removes an existing history entry with the same num and then puts it back at the end
     * of the LinkedHashMap. set_history_adapter inserts entries at index 0, so the history A,B,C
     * becomes B,C,A after opening A and is shown as A,C,B.
     */
    public void startCompanyInfoActivity(int position) {
        MyApplication.nowKfragment = -1;
        Intent intent = new Intent();
        intent.setClass(context, CompanyInfoActivity.class);
        Map item = (Map) adapter.getItem(position);

        Map addMap = (LinkedHashMap) BackData.get("saveMap");
        // 历史搜索
        if (addMap == null) {
            addMap = new LinkedHashMap();
            BackData.put("saveMap", addMap);
        }
        if (addMap.containsKey(item.get("num"))) {
            addMap.remove(item.get("num"));
        }

        // 查找key，并注册对应的行情服务
        if (item != null) {
            // The quote server key has the form key_num_1; for key CSM and num 123 it is
            // CSM_123_1. This key is also passed on as the "heyue" extra.
            String serverKey = item.get("key") + "_" + item.get("num") + "_" + 1;
            // For CSM and HKS rows that have no registered server yet, a ChildrenMarketServer is
            // created, attached to the parent server, and registered under the same key. Later
            // opens find it through containsKey and reuse it. Rows with other keys come from
            // hqServers and are not handled here.
            if ("CSM".equals(item.get("key"))) {
                if (!MarketLoginDataSource.containsKey(serverKey)) {
                    // The parent key repeats the market key and adds _1, giving CSMCSM_1 here and
                    // HKSHKS_1 in the HKS branch.
                    String parentKey = "CSM" + "CSM" + "_" + 1;
                    Server parentServer = MarketLoginDataSource.get(parentKey);

                    ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
                    childrenMarketServer.setPostion(position);
                    childrenMarketServer.setServerType(1);
                    childrenMarketServer.setType("" + 1);
                    childrenMarketServer.setAgreementNum("" + item.get("num"));
                    childrenMarketServer.setAgreementName("" + item.get("name"));
                    childrenMarketServer.setAgreementKey("" + item.get("key"));
                    childrenMarketServer.setParentAgreementNum("" + item.get("num"));
                    childrenMarketServer.setParentAgreementKey("" + item.get("key"));
                    childrenMarketServer.setServiceName("" + item.get("key"));
                    childrenMarketServer.setaType("" + item.get("type"));

                    parentServer.setChildenServer("" + item.get("num"), childrenMarketServer);

                    // agreementNum was set from num, so this key equals serverKey. The containsKey
                    // check above can therefore find the server next time.
                    String key = item.get("key") + "_" + childrenMarketServer.getAgreementNum() + "_" + 1;
                    MarketLoginDataSource.put(key, childrenMarketServer);
                }
            } else if ("HKS".equals(item.get("key"))) {
                if (!MarketLoginDataSource.containsKey(serverKey)) {
                    String parentKey = "HKS" + "HKS" + "_" + 1;
                    Server parentServer = MarketLoginDataSource.get(parentKey);

                    ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
                    childrenMarketServer.setPostion(position);
                    childrenMarketServer.setServerType(1);
                    childrenMarketServer.setType("" + 1);
                    childrenMarketServer.setAgreementNum("" + item.get("num"));
                    childrenMarketServer.setAgreementName("" + item.get("name"));
                    childrenMarketServer.setAgreementKey("" + item.get("key"));
                    childrenMarketServer.setParentAgreementNum("" + item.get("num"));
                    childrenMarketServer.setParentAgreementKey("" + item.get("key"));
                    childrenMarketServer.setServiceName("" + item.get("key"));
                    childrenMarketServer.setaType("" + item.get("type"));

                    parentServer.setChildenServer("" + item.get("num"), childrenMarketServer);

                    String key = item.get("key") + "_" + childrenMarketServer.getAgreementNum() + "_" + 1;
                    MarketLoginDataSource.put(key, childrenMarketServer);
                }
            }
            // History and recent records store every field as a string; a missing field becomes
            // the text "null" through string concatenation.
            Map<String, String> dataMap = new LinkedHashMap<String, String>();
            intent.putExtra("name", item.get("name") + "");
            intent.putExtra("key", item.get("key") + "");
            intent.putExtra("heyue", serverKey);
            intent.putExtra("agreeNum", "" + item.get("num"));
            intent.putExtra("parentNum", "" + item.get("num"));
            intent.putExtra("aType", "" + item.get("type"));

            dataMap.put("key", item.get("key") + "");
            dataMap.put("name", item.get("name") + "");
            dataMap.put("num", item.get("num") + "");
            dataMap.put("type", "" + item.get("type"));
            dataMap.put("historyType", item.get("historyType") + "");
            // Reinserted after the removal above, so this row is now the newest history entry.
            addMap.put(item.get("num"), dataMap);
            // 存入历史记录
            BackData.put("saveMap", addMap);

            // 存入最近数据
            if ("CSM".equals("" + item.get("key"))) {
                agu30Map.put("" + item.get("num"), dataMap);
                BackData.put("agu30", agu30Map);
            } else if ("HKS".equals("" + item.get("key"))) {
                hk30Map.put("" + item.get("num"), dataMap);
                BackData.put("hk30", hk30Map);
            }

            context.startActivity(intent);
        }
    }

    /**
     * 添加eSearch变化事件
     */
    private void set_eSearch_TextChanged() {

        // Filtering runs on every edit, with no delay. Empty text shows the history, or the
        // empty-state layout when no history exists.
        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A queued MSG_SEARCH message is dropped before the new text is handled.
                if (mHandler.hasMessages(MSG_SEARCH)) {
                    mHandler.removeMessages(MSG_SEARCH);
                }

                if (s.length() == 0) {
                    ivDeleteText.setVisibility(View.GONE);
                    if (BackData.get("saveMap") == null) {
                        ly.setVisibility(View.VISIBLE);
                        deleteLy.setVisibility(View.GONE);
                        listviewLy.setVisibility(View.GONE);
                    } else {
                        set_history_adapter();
                    }

                    mHandler.sendEmptyMessage(0x1001);
                } else {
                    // The query is uppercased before matching, and getmDataSub compares it
                    // case-sensitively with the stored codes and names.
                    ivDeleteText.setVisibility(View.VISIBLE);
                    // 直接执行搜索
                    getmDataSub(eSearch.getText().toString().toUpperCase());
                }
            }
        });
        // On the keyboard action, the keyboard is hidden and the rows are scanned for an exact
        // code or name match; the first match is opened. Each non-matching row before it reruns
        // getmDataSub with the same text, which rebuilds the same rows, so the scan goes on over
        // identical content. Returning true consumes the action.
        eSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager inputMethodManager = (InputMethodManager) eSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String dataEdit = eSearch.getText().toString().toUpperCase();// 编辑框中的数据

                for (int i = 0; i < adapter.getCount(); i++) {

                    Map item = (Map) adapter.getItem(i);
                    if (dataEdit.equals(item.get("num")) || dataEdit.equals(item.get("name"))) {
                        startCompanyInfoActivity(i);
                        break;
                    } else {
                        getmDataSub(dataEdit);
                    }
                }
                return true;
            }
        });
    }

    /**
     * 历史搜索数据显示
     */
    public void set_history_adapter() {

        Map dataMap = (Map) BackData.get("saveMap");
        mData.clear();

        if (dataMap != null) {
            try {
                for (Iterator it = dataMap.keySet().iterator(); it.hasNext(); ) {
                    // History values are LinkedHashMap instances, a subclass of HashMap, so this
                    // cast holds for entries written by startCompanyInfoActivity. Any other type
                    // would throw and be caught below.
                    HashMap<String, String> item = (HashMap<String, String>) dataMap.get(it.next());
                    mData.add(0, item);
                }

                // A history map that exists but is empty is treated the same as having no history.
                if (mData.size() == 0) {
                    ly.setVisibility(View.VISIBLE);
                    deleteLy.setVisibility(View.GONE);
                    listviewLy.setVisibility(View.GONE);
                } else {
                    ly.setVisibility(View.GONE);
                    deleteLy.setVisibility(View.VISIBLE);
                    listviewLy.setVisibility(View.VISIBLE);
                }
                mHandler.sendEmptyMessage(0x1001);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param data 搜索关键字
     */
    private void getmDataSub(String data) {

        int length = listNum.size();
        mData.clear();

        for (int i = 0; i < length; i++) {
            if (listNum.get(i).contains(data) || listName.get(i).contains(data)) {
                LinkedHashMap<String, String> item = new LinkedHashMap<String, String>();
                item.put("key", listKey.get(i));
                item.put("name", listName.get(i));
                item.put("num", listNum.get(i));
                item.put("historyType", listHistory.get(i));
                item.put("type", listType.get(i));

                if (data.equals(listNum.get(i)) || data.equals(listName.get(i))) {
                    mData.add(0, item);
                } else {
                    mData.add(item);
                }
                // 最多显示10条数据
                if (mData.size() > 9)
                    break;
            }
        }
        // With no matches, the empty layout is shown and the clear-history button is hidden.
        // Results themselves never show that button.
        if (mData.size() == 0) {
            listviewLy.setVisibility(View.GONE);
            ly.setVisibility(View.VISIBLE);
            deleteLy.setVisibility(View.GONE);
        } else {
            ly.setVisibility(View.GONE);
            deleteLy.setVisibility(View.GONE);
            listviewLy.setVisibility(View.VISIBLE);
        }
        mHandler.sendEmptyMessage(0x1001);
    }

    /**
     * 添加X、背景点击事件
     */
    private void set_ivDeleteText_OnClick() {
        ivDeleteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                eSearch.setText("");
                if (BackData.get("saveMap") == null) {
                    ly.setVisibility(View.VISIBLE);
                    deleteLy.setVisibility(View.VISIBLE);
                    listviewLy.setVisibility(View.GONE);
                } else {
                    set_history_adapter();
                }
                mHandler.sendEmptyMessage(0x1001);
            }

        });
        //左上角的“返回”
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) eSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                finish();
            }
        });
        //右上角的“清空历史”
        deleteLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackData.remove("saveMap");
                mData.clear();
                adapter.clearAdapter();
                deleteLy.setVisibility(View.GONE);
                ly.setVisibility(View.VISIBLE);
                listviewLy.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(0x1001);
            }
        });
    }

    /**
     * 获得数据
     */
    private void getmData(ArrayList<HashMap<String, String>> mDatas) {
        agu30Map = (LinkedHashMap) BackData.get("agu30");
        hk30Map = (LinkedHashMap) BackData.get("hk30");

        ArrayList<LinkedHashMap<String, String>> dataArrayListHK = (ArrayList<LinkedHashMap<String, String>>) BackData.get("hkMapList");
        if (dataArrayListHK != null && dataArrayListHK.size() > 0) {
            int size = dataArrayListHK.size();
            for (int i = 0; i < size; i++) {
                listNum.add(dataArrayListHK.get(i).get("aCode"));
                listName.add(dataArrayListHK.get(i).get("aName"));
                listType.add(dataArrayListHK.get(i).get("aType"));
                listKey.add("HKS");
                // List entries have no historyType, and server entries below have no type.
                listHistory.add("");
            }
        }


        ArrayList<LinkedHashMap<String, String>> dataArrayList = (ArrayList<LinkedHashMap<String, String>>) BackData.get("aguMapList");
        if (dataArrayList != null && dataArrayList.size() > 0) {
            int size = dataArrayList.size();
            for (int i = 0; i < size; i++) {
                listNum.add(dataArrayList.get(i).get("aCode"));
                listName.add(dataArrayList.get(i).get("aName"));
                listType.add(dataArrayList.get(i).get("aType"));
                listKey.add("CSM");
                listHistory.add("");
            }
        }

        for (Iterator it = MarketLoginDataSource.hqServers.keySet().iterator(); it.hasNext(); ) {
            Server server = MarketLoginDataSource.hqServers.get(it.next());
            if (server != null) {
                // Server names containing "-" are skipped, and CSM and HKS servers are skipped
                // because those markets already come from the two lists above. Server entries
                // carry their history login message as historyType.
                if (!(server.getAgreementName().contains("-")) && !("CSM".equals(server.getAgreementKey())) && !("HKS".equals(server.getAgreementKey()))) {
                    // 添加数据到列表
                    listNum.add(server.getAgreementNum());
                    listName.add(server.getAgreementName());
                    listKey.add(server.getAgreementKey());
                    listHistory.add(server.getHistoryLoginMsg());
                    listType.add("");
                }
            }
        }

        for (int i = 0; i < listName.size(); i++) {
            LinkedHashMap<String, String> item = new LinkedHashMap<String, String>();
            item.put("key", listKey.get(i));
            item.put("name", listName.get(i));
            item.put("num", listNum.get(i));
            item.put("historyType", listHistory.get(i));
            item.put("type", listType.get(i));
            mDatas.add(item);
        }
    }

    // 搜索消息传递
    private Handler mHandler = new Handler() {

        // Created on the main thread, so every case here runs on the UI thread. The worker
        // runnables post here instead of touching the adapter themselves.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Plain refresh after mData has been changed in place.
                case 0x1001:// 刷新列表
                    adapter.notifyDataSetChanged();
                    break;
                // 取消收藏成功
                case 0x1002:
                    // Removal succeeded: clicks are re-enabled and the rows are redrawn so that
                    // the favorite mark updates.
                    addState = true;
                    adapter.notifyDataSetChanged();
                    new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg("已取消收藏");
                    break;
                // 收藏成功
                case 0x1003:
                    // Add succeeded: clicks are re-enabled and, for CSM and HKS rows with no
                    // server yet, a child quote server is registered the same way
                    // startCompanyInfoActivity does it. This gives the new favorite a server even
                    // if its detail screen was never opened.
                    addState = true;
                    adapter.notifyDataSetChanged();

                    if ("CSM".equals(searchMap.get("key"))) {
                        String serverKey = searchMap.get("key") + "_" + searchMap.get("num") + "_" + 1;

                        if (!MarketLoginDataSource.containsKey(serverKey)) {
                            String parentKey = "CSM" + "CSM" + "_" + 1;
                            Server parentServer = MarketLoginDataSource.get(parentKey);

                            ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
                            childrenMarketServer.setPostion(clickedPosition);
                            childrenMarketServer.setServerType(1);
                            childrenMarketServer.setType("" + 1);
                            childrenMarketServer.setAgreementNum("" + searchMap.get("num"));
                            childrenMarketServer.setAgreementName("" + searchMap.get("name"));
                            childrenMarketServer.setAgreementKey("" + searchMap.get("key"));
                            childrenMarketServer.setParentAgreementNum("" + searchMap.get("num"));
                            childrenMarketServer.setParentAgreementKey("" + searchMap.get("key"));
                            childrenMarketServer.setServiceName("" + searchMap.get("key"));
                            // Volume, yesterday's close and last price all start at 0 until quotes
                            // arrive.
                            childrenMarketServer.setVolume(Integer
                                    .parseInt("" + 0));
                            childrenMarketServer.setYesterdayClosePrice(Float
                                    .parseFloat("" + 0));
                            childrenMarketServer.setLastPrice(Float
                                    .parseFloat("" + 0));
                            childrenMarketServer.setaType("" + searchMap.get("type"));

                            parentServer.setChildenServer("" + searchMap.get("num"),
                                    childrenMarketServer);

                            String key = searchMap.get("key") + "_" + childrenMarketServer.getAgreementNum() + "_" + 1;
                            MarketLoginDataSource.put(key, childrenMarketServer);
                        }
                    } else if ("HKS".equals(searchMap.get("key"))) {
                        String serverKey = searchMap.get("key") + "_" + searchMap.get("num") + "_" + 1;

                        if (!MarketLoginDataSource.containsKey(serverKey)) {
                            String parentKey = "HKS" + "HKS" + "_" + 1;
                            Server parentServer = MarketLoginDataSource.get(parentKey);

                            ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
                            childrenMarketServer.setPostion(clickedPosition);
                            childrenMarketServer.setServerType(1);
                            childrenMarketServer.setType("" + 1);
                            childrenMarketServer.setAgreementNum("" + searchMap.get("num"));
                            childrenMarketServer.setAgreementName("" + searchMap.get("name"));
                            childrenMarketServer.setAgreementKey("" + searchMap.get("key"));
                            childrenMarketServer.setParentAgreementNum("" + searchMap.get("num"));
                            childrenMarketServer.setParentAgreementKey("" + searchMap.get("key"));
                            childrenMarketServer.setServiceName("" + searchMap.get("key"));
                            childrenMarketServer.setVolume(Integer
                                    .parseInt("" + 0));
                            childrenMarketServer.setYesterdayClosePrice(Float
                                    .parseFloat("" + 0));
                            childrenMarketServer.setLastPrice(Float
                                    .parseFloat("" + 0));
                            childrenMarketServer.setaType("" + searchMap.get("type"));

                            parentServer.setChildenServer("" + searchMap.get("num"),
                                    childrenMarketServer);

                            String key = searchMap.get("key") + "_" + childrenMarketServer.getAgreementNum() + "_" + 1;
                            MarketLoginDataSource.put(key, childrenMarketServer);
                        }
                    }
                    new SocketToast(MyApplication.getAppInstance().getBaseContext()).msg("已收藏成功");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {

        super.onStart();
        Timer timer = new Timer();
        // A one-shot Timer toggles the soft keyboard 500 ms after the screen starts. Toggling
        // hides the keyboard if it is already shown.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
        // Empty search text rebuilds the history, so an entry added by opening a detail screen
        // shows up on return. Otherwise the current results are only redrawn.
        if ("".equals(eSearch.getText().toString())) {
            set_history_adapter();
        } else {
            mHandler.sendEmptyMessage(0x1001);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
