/*
 * Shows a quote list for the entries stored under "zixuan" in BackData, with live updates driven
 * by a MarketListTask run on ThreadPoolExecutor, plus a category popup, a three-state sort button
 * and links to SearchActivity and SelectActivity. onCreateView inflates the layout once and wires
 * the click handlers. onStart, onHiddenChanged and onActivityResult reset the category label and
 * sort icon, then start, pause or replace the task. The sort click pauses the task's flags,
 * rebuilds the adapter's own map in a new order and posts a message to handler, which puts the map
 * back on the adapter and resumes updates. baseMap keeps per-category copies of the unsorted order
 * for the third sort tap, and one shared lastClickTime debounces four of the buttons together.
 */
package com.alnevik.phonestock.quotations;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.SearchActivity;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 自选
 */
public class ZiXuanFragment extends AbstrQuotationsFrgment implements CallBack {

    /**
     * Passed to every MarketListTask this fragment creates, as the argument after the receiver
     * map.
     */
    private static final String key = "ZX";
    /**
     * 自选
     */
    private static final int ZIXUAN_SELECT = 1;
    /**
     * Request code for the category popup. RESULT_TOUCH is one of the result codes that popup
     * returns.
     */
    private static final int REQUEST_CATEGORY = 2;
    private static final int RESULT_TOUCH = 3;
    private View view;
    private TextView addTv;
    private ListView list;
    private Context context;
    private TextView categoryTv;
    private TextView sortTv;
    private LinearLayout searchLy;
    private LinearLayout selectLy;
    private LinearLayout emptyLy;
    private DataAdapter adapter;
    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    private LinkedHashMap<Object, MarketListDataReceiver> receiverMap = new LinkedHashMap<Object, MarketListDataReceiver>();

    MarketListTask marketListTask = null;

    /**
     * Current category code, "ALL" by default. It picks the label in colorResult() and keys the
     * snapshot in baseMap.
     */
    private String colorResult = "ALL";

    /**
     * Snapshots of the unsorted rows, one per category code. Each is a separate LinkedHashMap
     * copy, so it keeps its order after the adapter's map is cleared and refilled during a sort.
     */
    private Map<String, Map<Integer, Datas>> baseMap = new HashMap<String, Map<Integer, Datas>>();

    /**
     * Taken once when the fragment is constructed. ZiXuanLazyLoad uses this instance, while
     * onActivityResult asks getSocketService() again.
     */
    private SocketService socketService = getSocketService();

    /**
     * Shared by the search, select, category and sort taps. For example, tapping sort at time t
     * and category at t+800 ms ignores the second tap, because 800 is not above 1000.
     */
    private long lastClickTime = 0L;// 上一次点击的时间
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    public static final int MIN_CLICK_DELAY_TIME_1 = 2000;// 到自选页面

    /**
     * Points at the adapter's own map, not a copy. Clearing and refilling it during a sort changes
     * what the adapter holds, even before handler calls setData.
     */
    private LinkedHashMap<Integer, Datas> dataMap;

    /**
     * 传给DatasComparator的排序方式，0或1
     */
    private int sortFlag = 0;

    /**
     * 排序状态标识，0原始顺序，1已按sortFlag为0排序，2已按sortFlag为1排序
     */
    private int orderFlag = 0;

    public boolean stopAdd = true;

    public List<Datas> nlist;

    // 从自选页面返回后，跳过onStart中的再次加载
    private boolean twoState = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field. A later call returns it as is, so the listeners
        // below are attached only once per fragment instance.
        if (view == null) {

            LogUtils.e("加载zixuanFragment，hashCode：" + this.getClass().hashCode());

            // Kept for building the category popup Intent; setClass only needs it to name the
            // target component.
            context = getActivity().getApplicationContext();
            view = inflater.inflate(R.layout.quotation_zixuan, container, false);
            list = (ListView) view.findViewById(R.id.quotation_listview);
            addTv = (TextView) view.findViewById(R.id.zixuan_add_nothing_tv);
            emptyLy = (LinearLayout) view.findViewById(R.id.zixuan_add_nothing_linear);
            searchLy = (LinearLayout) view.findViewById(R.id.search_zixuan_find_ly);
            categoryTv = (TextView) view.findViewById(R.id.quotation_zixuan_first);
            sortTv = (TextView) view.findViewById(R.id.quotation_zixuan_changes);
            selectLy = (LinearLayout) view.findViewById(R.id.quotation_zixuan_title_tv);

            // The adapter starts with no data. It is handed to the base class through setAdapter
            // as well as to the ListView.
            adapter = new DataAdapter(getContext(), list,
                    null);
            setAdapter(adapter);

            list.setAdapter(adapter);
            list.setOnItemClickListener(getOnItemClickListener());

            //点击跳到搜索页面（加号）
            addTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Unlike the other four taps, this one has no debounce and does not touch
                    // lastClickTime.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SearchActivity.class);
                    ZiXuanFragment.this.startActivity(intent);
                }

            });

            //搜索
            searchLy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long currentTime = Calendar.getInstance()
                            .getTimeInMillis();
                    // Only a tap more than MIN_CLICK_DELAY_TIME after the last accepted tap on any
                    // debounced button goes through, and only an accepted tap moves lastClickTime
                    // forward.
                    if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                        lastClickTime = currentTime;
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SearchActivity.class);
                        startActivity(intent);
                    }
                }
            });

            //到自选页面
            selectLy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long currentTime = Calendar.getInstance()
                            .getTimeInMillis();
                    // This button needs a wider gap. A tap 1500 ms after an accepted sort tap is
                    // ignored here, though it would pass the 1000 ms check used elsewhere.
                    if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME_1) {
                        lastClickTime = currentTime;
                        // onActivityResult reloads the edited list, so the onStart on the way back
                        // (before or after it) skips its own load.
                        twoState = false;
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SelectActivity.class);
                        startActivityForResult(intent, ZIXUAN_SELECT);
                    }
                }
            });

            //弹出分类
            categoryTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 二次点击之间必须相隔一定时间
                    long currentTime = Calendar.getInstance()
                            .getTimeInMillis();
                    if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                        lastClickTime = currentTime;

                        // The current code goes to the popup as the colorResult extra. The popup's
                        // answer returns in onActivityResult under REQUEST_CATEGORY.
                        Intent intent = new Intent();
                        intent.setClass(context, ZiXuanPopuWindow.class);
                        intent.putExtra("colorResult", colorResult);
                        startActivityForResult(intent, REQUEST_CATEGORY);
                    }

                }
            });

            //排序
            sortTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 防止二次点击相隔时间短
                    long currentTime = Calendar.getInstance()
                            .getTimeInMillis();
                    if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                        lastClickTime = currentTime;
                        // 点击按钮，把更新停掉
                        if (marketListTask != null) {
                            // Updates are paused here and resumed in the handler, once the
                            // reordered map is on the adapter, or at once below when there is no
                            // data to sort yet.
                            updateState = false;
                            marketListTask.stopThread = false;
                            marketListTask.stopThreadHK = false;
                        }

                        // Takes the unsorted snapshot for this category on the first sort tap, and
                        // takes it again when the row count no longer matches. Either way, when
                        // the adapter has data, a snapshot for colorResult exists before the
                        // reorder below.
                        if (!baseMap.containsKey(colorResult)) {
                            Map<Integer, Datas> defalutMap = new LinkedHashMap<Integer, Datas>();
                            if (adapter != null) {
                                if (adapter.getData() != null) {
                                    // 原始数据
                                    defalutMap.putAll(adapter.getData());
                                    baseMap.put(colorResult, defalutMap);
                                }
                            }
                        } else if (adapter.getData().size() != baseMap.get(colorResult).size()) {
                            // A different size means rows were added or removed since the
                            // snapshot, so the old copy cannot restore the current list.
                            Map<Integer, Datas> defalutMap = new LinkedHashMap<Integer, Datas>();
                            if (adapter != null) {
                                if (adapter.getData() != null) {
                                    // 原始数据
                                    defalutMap.putAll(adapter.getData());
                                    baseMap.put(colorResult, defalutMap);
                                }
                            }
                        }

                        // 暂时存放list，进行排序的集合
                        nlist = new ArrayList<Datas>();
                        // From here on, dataMap and the adapter's data are the same map object.
                        dataMap = adapter.getData();
                        // With no rows, nothing is sorted, but updates resume at once and the icon
                        // and flags still step through the same 0 → 1 → 2 → 0 cycle as a real
                        // sort.
                        if (dataMap == null) {
                            if (marketListTask != null) {
                                updateState = true;
                                marketListTask.stopThread = true;
                                marketListTask.stopThreadHK = true;
                            }
                            if (orderFlag == 1) {

                                Drawable drawableDown = getResources()
                                        .getDrawable(R.drawable.sort_down);
                                drawableDown.setBounds(0, 0,
                                        drawableDown.getMinimumWidth(),
                                        drawableDown.getMinimumHeight());
                                sortTv.setCompoundDrawables(null, null,
                                        drawableDown, null);

                                sortFlag = 0;
                                orderFlag = 2;

                            } else if (orderFlag == 0) {

                                Drawable drawableUp = getResources()
                                        .getDrawable(R.drawable.sort_up);
                                drawableUp.setBounds(0, 0,
                                        drawableUp.getMinimumWidth(),
                                        drawableUp.getMinimumHeight());
                                sortTv.setCompoundDrawables(null, null,
                                        drawableUp, null);

                                sortFlag = 1;
                                orderFlag = 1;

                            } else if (orderFlag == 2) {

                                // 恢复原始顺序
                                Drawable drawableAll = getResources()
                                        .getDrawable(R.drawable.sort_all);
                                drawableAll.setBounds(0, 0,
                                        drawableAll.getMinimumWidth(),
                                        drawableAll.getMinimumHeight());
                                sortTv.setCompoundDrawables(null, null,
                                        drawableAll, null);
                                orderFlag = 0;
                            }

                        } else {

                            // Moves every row into nlist and empties dataMap through the iterator.
                            // This leaves the map empty so it can be refilled with fresh keys in
                            // the new order.
                            Iterator<Integer> indexName = dataMap.keySet()
                                    .iterator();

                            // 把adapter里的data放入list集合
                            while (indexName.hasNext()) {
                                Datas datas = dataMap.get(indexName.next());

                                nlist.add(datas);
                                // 已添加到集合，删除
                                indexName.remove();

                            }

                            // The cycle has three steps. From state 0, sort with sortFlag 0 and go
                            // to state 1 (sort_up). From state 1, sort with sortFlag 1 and go to
                            // state 2 (sort_down). From state 2, restore the snapshot and go to
                            // state 0 (sort_all).
                            if (orderFlag == 1) {

                                dataMap.clear();
                                DatasComparator dc = new DatasComparator(sortFlag);
                                // The comparator gets the current sortFlag. That flag is 1 here
                                // only because the state-0 branch set it on the previous tap.
                                Collections.sort(nlist, dc);

                                int siz = nlist.size();
                                for (int i = 0; i < siz; i++) {
                                    // Rekeys the rows as 0..n-1 in sorted order, and sets each
                                    // row's server index to its new key. For example, the third
                                    // row after sorting gets key 2 and index 2.
                                    nlist.get(i).getServer().setIndex(i);
                                    dataMap.put(i, nlist.get(i));
                                }
                                sortFlag = 0;
                                orderFlag = 2;

                                // The adapter update runs later on handler's thread, after this
                                // click returns. That is where the task flags and updateState are
                                // turned back on.
                                handler.sendEmptyMessage(4097);

                            } else if (orderFlag == 0) {

                                dataMap.clear();
                                DatasComparator dc = new DatasComparator(sortFlag);
                                Collections.sort(nlist, dc);

                                int siz = nlist.size();
                                for (int i = 0; i < siz; i++) {
                                    nlist.get(i).getServer().setIndex(i);
                                    dataMap.put(i, nlist.get(i));
                                }

                                // Sets up the next tap: the state-1 branch will sort with flag 1.
                                sortFlag = 1;
                                orderFlag = 1;
                                handler.sendEmptyMessage(4098);

                            } else if (orderFlag == 2) {// 按原始数据排一下

                                // Both collections are emptied before the snapshot is copied back.
                                // The snapshot is not null here, because dataMap is not null and
                                // the check above created it in that case.
                                dataMap.clear();
                                nlist.clear();

                                Map<Integer, Datas> defalutMap = baseMap.get(colorResult);
                                Iterator<Integer> iterator = defalutMap.keySet()
                                        .iterator();
                                int index = 0;
                                while (iterator.hasNext()) {

                                    Datas data = defalutMap.get(iterator.next());

                                    // Restored rows are rekeyed 0..n-1 in snapshot order, and
                                    // their server indexes are reset to match. This undoes the
                                    // indexes written by the earlier sorts.
                                    data.getServer().setIndex(index);
                                    // list集合是原始数据
                                    nlist.add(data);
                                    dataMap.put(index, data);
                                    index++;
                                }
                                orderFlag = 0;
                                handler.sendEmptyMessage(4099);
                            }
                        }
                    }
                }
            });

        }

        return view;

    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that constructed the
     * fragment. Here it receives only the three sort messages the sort click posts.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Locks the Handler object itself, not the fragment, so it does not exclude execute(),
            // which locks the fragment.
            synchronized (this) {

                switch (msg.what) {
                    // Each of the three cases reattaches the reordered dataMap, refreshes the
                    // list, turns both task flags and updateState back on, and shows the icon for
                    // the state the click moved to. 4097 follows the second sort, 4098 the first
                    // and 4099 the restore.
                    case 4097:
                        if (adapter != null) {
                            adapter.setData(dataMap);
                            adapter.notifyDataSetChanged();
                            marketListTask.stopThread = true;
                            marketListTask.stopThreadHK = true;
                            updateState = true;

                            // 排序类型图标
                            Drawable drawableDown = getResources().getDrawable(
                                    R.drawable.sort_down);
                            drawableDown.setBounds(0, 0,
                                    drawableDown.getMinimumWidth(),
                                    drawableDown.getMinimumHeight());
                            sortTv.setCompoundDrawables(null, null,
                                    drawableDown, null);
                        }
                        break;
                    case 4098:
                        if (adapter != null) {
                            adapter.setData(dataMap);
                            adapter.notifyDataSetChanged();
                            marketListTask.stopThread = true;
                            marketListTask.stopThreadHK = true;
                            updateState = true;

                            Drawable drawableUp = getResources().getDrawable(
                                    R.drawable.sort_up);
                            drawableUp.setBounds(0, 0,
                                    drawableUp.getMinimumWidth(),
                                    drawableUp.getMinimumHeight());
                            sortTv.setCompoundDrawables(null, null, drawableUp,
                                    null);
                        }
                        break;
                    case 4099:
                        if (adapter != null) {
                            adapter.setData(dataMap);
                            adapter.notifyDataSetChanged();
                            marketListTask.stopThread = true;
                            marketListTask.stopThreadHK = true;
                            updateState = true;

                            Drawable drawableAll = getResources().getDrawable(
                                    R.drawable.sort_all);
                            drawableAll.setBounds(0, 0,
                                    drawableAll.getMinimumWidth(),
                                    drawableAll.getMinimumHeight());
                            sortTv.setCompoundDrawables(null, null, drawableAll,
                                    null);
                        }
                        break;
                    default:
                        break;
                }

            }
        }

    };

    @Override
    public void onStart() {
        super.onStart();

        // 清空原始数据
        baseMap.clear();

        // Every start returns to the unsorted state, with the category at ALL and the sort_all
        // icon. The next sort tap then begins the cycle from state 0 with sortFlag 0.
        orderFlag = 0;

        colorResult = "ALL";
        sortFlag = 0;
        // The shared BackData entry "colorInt" is reset along with the field, so the two do not
        // disagree after a restart.
        BackData.put("colorInt", "ALL");
        colorResult();

        // 排序类型图标
        Drawable drawableAll = getResources()
                .getDrawable(R.drawable.sort_all);
        drawableAll.setBounds(0, 0,
                drawableAll.getMinimumWidth(),
                drawableAll.getMinimumHeight());
        sortTv.setCompoundDrawables(null, null,
                drawableAll, null);

        // Loads only when the cached checkedId is "2". Skipped once on the way back from the select
        // page, whose onActivityResult loads the edited list.
        if (mAcache.getAsString("checkedId") != null) {
            if ("2".equals(mAcache.getAsString("checkedId")) && twoState) {
                ZiXuanLazyLoad();
            }
        }

        twoState = true;
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * 从缓存中拿到数据并把socket服务的context传入过去
     */
    public void ZiXuanLazyLoad() {
        // Does nothing when "zixuan" is missing from BackData. An empty map shows the empty layout
        // instead of the list. A non-empty map starts a new task, but only once the adapter
        // exists.
        LinkedHashMap<String, Map<String, String>> zxMap = (LinkedHashMap<String, Map<String, String>>) BackData.get("zixuan");

        if (zxMap != null) {
            if (zxMap.size() == 0) {
                list.setVisibility(View.GONE);
                emptyLy.setVisibility(View.VISIBLE);
            } else {
                if (adapter != null) {
                    list.setVisibility(View.VISIBLE);
                    emptyLy.setVisibility(View.GONE);
                    // The new task gets the adapter, the socket service, the base class handler
                    // and receiver map, key and this fragment as its CallBack. It replaces the
                    // reference to any earlier task without touching that task's flags.
                    marketListTask = new MarketListTask(socketService.getContext(),
                            adapter, socketService, getMarketHandler(), getReceiverMap(), key, this);
                    ThreadPoolExecutor.execute(marketListTask);

                    try {
                        // The calling thread is blocked for 500 ms after the task is submitted.
                        // When called from a lifecycle method, that is the main thread.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Pauses both task flags but keeps the adapter's rows, so the list still shows the last
        // values while stopped.
        super.onStop();

        if (marketListTask != null) {
            marketListTask.stopThread = false;
            marketListTask.stopThreadHK = false;
        }
    }

    @Override
    protected void hideView() {
        // Pauses the task, then empties the adapter's map in place and refreshes the list. The
        // baseMap copies are separate maps and are not affected.
        if (marketListTask != null) {
            marketListTask.stopThread = false;
            marketListTask.stopThreadHK = false;
        }
        if (adapter != null) {
            if (adapter.getData() != null) {
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
            }
        }
        clearThread();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A category pick from the popup. Result 1 reloads the rows from "selectDataList" and
        // resets sorting. RESULT_TOUCH only changes the label.
        if (REQUEST_CATEGORY == requestCode) {

            switch (resultCode) {
                case 1:
                    // 拿到自选数据
                    ArrayList<Map<String, String>> selectDataList = (ArrayList<Map<String, String>>) BackData.get("selectDataList");

                    // The chosen code comes back in the "colorInt" extra. colorResult() then shows
                    // its label.
                    colorResult = data.getExtras().getString("colorInt");

                    colorResult();

                    if (selectDataList != null && selectDataList.size() > 0) {
                        list.setVisibility(View.VISIBLE);
                        emptyLy.setVisibility(View.GONE);

                        // 停止当前线程
                        hideView();

                        // This local shadows the field, so this task uses the service
                        // getSocketService() returns now.
                        SocketService socketService = getSocketService();
                        marketListTask = new MarketListTask(socketService.getContext(),
                                adapter, socketService, getMarketHandler(), getReceiverMap(), key, this);

                        // This task is given the category's row list directly instead of reading
                        // "zixuan" itself.
                        marketListTask.setZxDataMap(selectDataList);

                        ThreadPoolExecutor.execute(marketListTask);
                    } else {
                        list.setVisibility(View.GONE);
                        emptyLy.setVisibility(View.VISIBLE);
                    }

                    // 排序类型图标
                    sortFlag = 0;
                    // A new row set starts unsorted: the cycle returns to state 0 and the sort_all
                    // icon, whether or not any rows were loaded.
                    orderFlag = 0;
                    Drawable drawableAll = getResources().getDrawable(
                            R.drawable.sort_all);
                    drawableAll.setBounds(0, 0,
                            drawableAll.getMinimumWidth(),
                            drawableAll.getMinimumHeight());
                    sortTv.setCompoundDrawables(null, null, drawableAll, null);

                    break;

                // The code changes, but the rows, the task and the sort state stay as they were.
                case RESULT_TOUCH:
                    colorResult = data.getExtras().getString("colorInt");
                    colorResult();
                    break;

                default:
                    break;
            }
        }

        // Back from SelectActivity. The current "zixuan" entries are turned into a list in map
        // order and a task for them replaces the old one. The sort state and icon are reset by the
        // onStart on the way back.
        if (ZIXUAN_SELECT == requestCode) {
            LinkedHashMap<String, Map<String, String>> zxMap = (LinkedHashMap<String, Map<String, String>>) BackData.get("zixuan");

            // 清空原始数据
            baseMap.clear();

            if (zxMap != null) {

                Iterator<String> iterator = zxMap.keySet().iterator();

                ArrayList<Map<String, String>> selectDataList = new ArrayList<Map<String, String>>();
                adapter.getData();

                // Only the values are kept. For example, a map with keys a and b becomes the list
                // [value of a, value of b].
                while (iterator.hasNext()) {

                    selectDataList.add(zxMap.get(iterator.next()));
                }

                if (selectDataList != null && selectDataList.size() > 0) {

                    // 停止当前线程
                    hideView();

                    // 拿到更新后的自选数据，开启线程
                    SocketService socketService = getSocketService();
                    marketListTask = new MarketListTask(socketService.getContext(),
                            adapter, socketService, getMarketHandler(), getReceiverMap(), key, this);

                    marketListTask.setZxDataMap(selectDataList);

                    ThreadPoolExecutor.execute(marketListTask);
                } else {
                    // Reached only when "zixuan" is present but empty. ZiXuanLazyLoad then finds
                    // size 0 and shows the empty layout, after hideView has cleared the old rows.
                    hideView();
                    ZiXuanLazyLoad();
                }
            }
        }
        // Runs for every request code, including codes this method does not handle.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 根据颜色结果显示（分类下拉框）
     */
    public void colorResult() {
        // Each known code sets its label. Any other code, including null, leaves the previous text
        // because every equals check fails.
        if ("GC".equals(colorResult)) {
            categoryTv.setText("黄金");
        } else if ("CL".equals(colorResult)) {
            categoryTv.setText("原油");
        } else if ("SI".equals(colorResult)) {
            categoryTv.setText("白银");
        } else if ("ASM".equals(colorResult)) {
            categoryTv.setText("美股");
        } else if ("FEC".equals(colorResult)) {
            categoryTv.setText("外汇");
        } else if ("CSM".equals(colorResult)) {
            categoryTv.setText("A股");
        } else if ("ALL".equals(colorResult)) {
            categoryTv.setText("全部");
        } else if ("HKS".equals(colorResult)) {
            categoryTv.setText("港股");
        }
    }

    @Override
    public Object execute(Object o) {
        // The CallBack entry point. The object passed in goes, under the key "list" in a new map,
        // to the base class handler from getHandler(), and the method always returns null. It
        // locks the fragment while doing so.
        synchronized (this) {
            Message message = new Message();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("list", o);
            message.obj = map;
            getHandler().sendMessage(message);
            return null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Every show or hide clears the snapshots, resets the category to ALL in both the field
        // and BackData, and shows the sort_all icon. orderFlag and sortFlag are left as they were.
        super.onHiddenChanged(hidden);

        // 清空原始数据
        baseMap.clear();

        BackData.put("colorInt", "ALL");
        colorResult = "ALL";
        colorResult();

        // 排序类型图标
        Drawable drawableAll = getResources()
                .getDrawable(R.drawable.sort_all);
        drawableAll.setBounds(0, 0,
                drawableAll.getMinimumWidth(),
                drawableAll.getMinimumHeight());
        sortTv.setCompoundDrawables(null, null,
                drawableAll, null);

        // Showing the fragment reloads from "zixuan". Hiding it pauses the task and empties the
        // list through hideView.
        if (!hidden) {
            ZiXuanLazyLoad();
        } else {
            if (marketListTask != null) {
                marketListTask.stopThread = false;
                marketListTask.stopThreadHK = false;
            }
            hideView();
        }
    }
}
