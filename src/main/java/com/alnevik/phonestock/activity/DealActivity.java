/*
 * Builds an order-entry screen for one instrument, identified by the intent extras, and sends
 * confirmed orders through the trade service. onCreate runs initView, initListView, initData and
 * startThread in that order. initData picks the price and quantity steps from the market key or
 * the instrument name, then chooses the quote source: a polling thread over HTTP for CSM and HKS,
 * or the socket Server, with this activity registered as its DataReceiver. Worker threads and
 * callbacks never touch views directly; they post numbered messages to mHandler, which repaints
 * the quote, the holding panel and the order list on the main thread. A confirmed order is sent as
 * a pipe-separated string on its own thread, and order broadcasts merge status changes into the
 * list by oid.
 */
package com.alnevik.phonestock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.adapter.BuySaleListviewAdapter;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.mainfragment.TradeListThread;
import com.alnevik.phonestock.mydialog.BuySaleDialog;
import com.alnevik.phonestock.socketServices.BaseThread;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.MarketStaticDataSource;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.StockParam;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.TradeQueryServices;
import com.alnevik.phonestock.socketServices.TradeServices;
import com.alnevik.phonestock.socketServices.interfaces.DataReceiver;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.PriceFormat;
import com.alnevik.phonestock.utils.FloatUtils;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.NetworkUtil;
import com.alnevik.phonestock.utils.ToastFactory;
import com.alnevik.phonestock.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易页面
 */
public class DealActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DataReceiver {

	/**
	 * Set to this activity in initView, so it points to the same object as the activity itself.
	 */
	private Context mContext;

	/**
	 * Icon font from assets/iconfont/deal.ttf, applied only to the three "1"-suffixed labels of
	 * the holding panel; it is created once and then reused.
	 */
	private Typeface iconfont;

	private SocketService socketServices;

	private LinearLayout layout;

	/**
	 * 期货名称
	 */
	private TextView deal_name;

	/**
	 * 最新价
	 */
	private TextView deal_price;

	/**
	 * 涨跌
	 */
	private TextView deal_changeprice;

	/**
	 * 涨跌幅
	 */
	private TextView deal_changerate;

	/**
	 * 买盘
	 */
	private TextView deal_buypanvalue;

	/**
	 * 卖盘
	 */
	private TextView deal_salepanvalue;

	/**
	 * 持仓
	 */
	private TextView chicang1, chicang2, chicang3;

	/**
	 * 盈亏
	 */
	private TextView yingkui1, yingkui2, yingkui3;

	/**
	 * 均价
	 */
	private TextView junjia1, junjia2, junjia3;

	/**
	 * 买卖方向选择
	 */
	private String[] dealFangxiang = { "买入", "卖出" };
	/**
	 * Entries of the order-type spinner. The selected text is copied into deal_type and compared
	 * literally in onClick, priceright, makeDealInfo and handler case 4096, so changing an entry
	 * means changing every one of those checks too.
	 */
	private String[] dealTypeFangxiang = { "市价单", "限价单" , "止损单"};

	/**
	 * Buy/sell spinner; initData preselects it from dealFX, and its listener fills deal_fangxiang.
	 */
	private Spinner deal_fangxiang_spinner;
	/**
	 * Order-type spinner; its listener sets deal_type and shows or hides the price row.
	 */
	private Spinner deal_type_spinner;
	/**
	 * deal_fangxiang holds the selected direction text and is written only by the spinner
	 * listener; deal_fangxiangCode is "B" or "S", derived from that text in makeDealInfo.
	 */
	private String deal_fangxiang, deal_fangxiangCode;

	/**
	 * 买卖类型选择
	 */
	private String deal_type = "市价单";

	/**
	 * 传递信息
	 */
	private String name = "", dealFX = "", key = "", num = "", keyNum = "", heyue = "";

	//昨收价
	private float preClosePrice = 0;

	/**
	 * Formatter for every displayed price and for the stepped limit price. It is assigned only
	 * inside initData when a Server was found, so each code path that formats a price depends on
	 * that lookup having succeeded.
	 */
	private PriceFormat df;

	//开关标记，限制仅仅设置一次最小手
	private boolean firstsetMaxnum = true;

	/**
	 * 期货图标
	 */
	private ImageView imageView;

	/**
	 * 输入现价
	 */
	private EditText xianjia_tv;

	/**
	 * 输入现价减
	 */
	private Button jian001_bt;

	/**
	 * 输入现价加
	 */
	private Button jia001_bt;

	/**
	 * 最大手数
	 */
	private EditText max_num;

	/**
	 * 最大手数减
	 */
	private Button jian1_bt;

	/**
	 * 最大手数加
	 */
	private Button jia1_bt;

	/**
	 * 交易提交
	 */
	private TextView deal_commit;

	/**
	 * Used to hide the soft keyboard on Enter, on spinner selection and on the back button.
	 */
	private InputMethodManager inputMethodManager;

	/**
	 * Time in milliseconds of the last submit tap; isFast compares against it to drop a second tap
	 * within 500 ms.
	 */
	private long time;

	/**
	 * 现价
	 */
	private LinearLayout xianjia_ll;

	/**
	 * 现价标题
	 */
	private TextView xianjia_title;

	/**
	 * Confirmation dialog for the pending order. It is null when no dialog is open, is rebuilt on
	 * each accepted submit, and while it shows a market order handler case 4096 keeps its price
	 * line current.
	 */
	private BuySaleDialog buySaleDialog;

	/**
	 * 买卖--详情
	 */
	private View buysale_divider;
	/**
	 * Header of the order list below the form.
	 */
	private TextView buysale_title;
	/**
	 * Shows order_buysale_list through buySaleListviewAdapter.
	 */
	private ListView order_buysale_listview;
	/**
	 * Built in initListView; initData later calls setHeyue on it to pass the market key and name.
	 */
	private BuySaleListviewAdapter buySaleListviewAdapter;

	/**
	 * The same list instance is handed to the adapter, so adding or moving an entry and then
	 * calling notifyDataSetChanged refreshes the rows. The broadcast receiver keeps the most
	 * recently updated order at index 0.
	 */
	private List<JSONObject> order_buysale_list;

	/**
	 * Title text; initData sets it by market to futures, stock or forex trading.
	 */
	private TextView companyinfo_name_tv;

	private TradeQueryServices tqs;

	//平仓数量
	private int pingcangCount = 0;

	/**
	 * Filled on the order thread in case 4097 from BackService.getTradeService(); it stays null if
	 * that call returns null, in which case no order is sent.
	 */
	private TradeServices ts;

	//订单类型代码
	private String xianjiaCode;

	//港股每手股数
	private int hksMggs = 1;

	/**
	 * 刷新持仓盈亏线程
	 */
	private RefreshYingKuiThread refreshYingKuiThread;

	/**
	 * A股港股实时行情定时线程
	 */
	private getAmarketRealTimeDataThread getAmarketRealTimeDataThread;

	/**
	 * Two-decimal format for the change rate in percent.
	 */
	DecimalFormat df3 = new DecimalFormat("#0.00");

	/**
	 * Two-decimal format that initData switches to RoundingMode.DOWN; used for depth sizes shown
	 * in units of 10000 (万), so 123456 becomes 12.3456 and is shown as "12.34", never rounded up.
	 */
	DecimalFormat df5 = new DecimalFormat("#0.00");

	/**
	 * Whole-number format for depth sizes below 10000.
	 */
	private DecimalFormat df2 = new DecimalFormat("#0");

	/**
	 * Per-contract data source looked up by heyue. It supplies the prior close, the contract
	 * number, the latest quote map, the holding count, the profit/loss and the average price. The
	 * activity also registers itself on it as the DataReceiver while it is open.
	 */
	private Server server;

	/**
	 * Receiver that was registered on server before this activity replaced it. receiver() forwards
	 * every update to it, and onDestroy puts it back.
	 */
	private DataReceiver dataReceiver;

	/**
	 * The order of the calls matters. initView reads the extras and finds the views that initData
	 * then configures. initListView must run before initData because initData calls setHeyue on
	 * the adapter. startThread comes last so that mHandler's targets exist when the first message
	 * arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal);

		// The broadcast receiver below merges order notifications into the list; it is
		// unregistered in onDestroy.
		MyApplication.getAppInstance().addActivity(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Order_Notification_Reset_Alnevik");
		intentFilter.addAction("Order_Notification_Result_Alnevik");
		registerReceiver(broadcastReceiver, intentFilter);

		// Lets the first lot-size message (case 4104) prefill the quantity once.
		firstsetMaxnum = true;
		initView();

		initListView();

		initData();

		startThread();
	}

	private void initView() {
		mContext = this;
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (iconfont == null) {
			iconfont = Typeface.createFromAsset(MyApplication.getAppInstance().getAssets(), "iconfont/deal.ttf");
		}

		// Kept for reference here; the quote and trade paths go through server and
		// BackService.getTradeService().
		socketServices = BackService.socketService;

		Intent intent = getIntent();
		// 期货名称
		name = (String) intent.getCharSequenceExtra("name");

		// Shortens the displayed name; the shortened form is also what is passed to the adapter
		// and shown in deal_name.
		if (name !=null && name.contains("主力合约")) {
			name = name.replace("主力合约", "主力");
		}

		// 期货key
		key = (String) intent.getCharSequenceExtra("key");

		heyue =(String)intent.getCharSequenceExtra("heyue");

		// 买卖方向，平仓时取反
		dealFX = (String) intent.getCharSequenceExtra("dealFX");

		keyNum = (String) intent.getCharSequenceExtra("agreeNum");
		LogUtils.e("Dealactivity key:" + key + "name:" + name + "heyue:" + heyue  + "keyNum:" + keyNum);
		// A "count" extra marks a closing order: the direction is flipped and the count prefills
		// the quantity. For example, dealFX "0" with count 5 becomes a sell order with quantity 5.
		// Without it pingcangCount is 0, and the lot-size prefill in case 4104 is allowed.
		if(intent.hasExtra("count")) {
			pingcangCount = intent.getIntExtra("count", 0);
			if(dealFX != null && dealFX.equals("1")) {
				dealFX = "0";
			}
			else if(dealFX != null && dealFX.equals("0")) {
				dealFX = "1";
			}
		}
		else {
			pingcangCount = 0;
		}

		imageView = (ImageView) findViewById(R.id.deal_imageview);
		xianjia_ll = (LinearLayout) findViewById(R.id.xianjia_ll);
		xianjia_title = (TextView) findViewById(R.id.xianjia_title);
		companyinfo_name_tv = (TextView) findViewById(R.id.companyinfo_name_tv);

		layout = (LinearLayout) findViewById(R.id.deal_linearlayout_1);
		layout.setOnClickListener(this);

		deal_name = (TextView) findViewById(R.id.deal_name);

		deal_price = (TextView) findViewById(R.id.deal_price);
		deal_changeprice = (TextView) findViewById(R.id.deal_changeprice);
		deal_changerate = (TextView) findViewById(R.id.deal_changerate);
		deal_salepanvalue = (TextView) findViewById(R.id.deal_salepanvalue);
		deal_buypanvalue = (TextView) findViewById(R.id.deal_buypanvalue);

		chicang1 = (TextView) findViewById(R.id.deal_deal_chicang_1);
		// The "1" labels show icon glyphs at 25sp; the "3" labels receive the values in handler
		// case 4102.
		chicang1.setTypeface(iconfont);
		chicang1.setTextSize(25);
		chicang2 = (TextView) findViewById(R.id.deal_deal_chicang_2);
		chicang3 = (TextView) findViewById(R.id.deal_deal_chicang_3);

		yingkui1 = (TextView) findViewById(R.id.deal_deal_yingkui_1);
		yingkui1.setTypeface(iconfont);
		yingkui1.setTextSize(25);
		yingkui2 = (TextView) findViewById(R.id.deal_deal_yingkui_2);
		yingkui3 = (TextView) findViewById(R.id.deal_deal_yingkui_3);

		junjia1 = (TextView) findViewById(R.id.deal_dea_junjia_1);
		junjia1.setTypeface(iconfont);
		junjia1.setTextSize(25);
		junjia2 = (TextView) findViewById(R.id.deal_dea_junjia_2);
		junjia3 = (TextView) findViewById(R.id.deal_dea_junjia_3);

		deal_fangxiang_spinner = (Spinner) findViewById(R.id.deal_fangxiang_spinner);
		deal_type_spinner = (Spinner) findViewById(R.id.deal_type_spinner);

		initDealFangxiangSp();
		initDealTypeSp();

		// Placeholders shown until the first quote arrives; case 4096 restores the same texts
		// whenever the last price is not positive.
		deal_price.setText("-- --");
		deal_changerate.setText("--");
		deal_changeprice.setText("--");
		deal_salepanvalue.setText("--");
		deal_buypanvalue.setText("--");

		jian001_bt = (Button) findViewById(R.id.jian001_bt);
		jian001_bt.setOnClickListener(this);

		xianjia_tv = (EditText) findViewById(R.id.xianjia_tv);
		// Caps the limit price at 10 characters by deleting the final character. That deletion
		// fires afterTextChanged again, which then sees length 10 and stops. An empty field falls
		// through both branches unchanged.
		xianjia_tv.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0 && s.length() <= 10) {
					// 长度合法，不处理
				} else if (s != null && s.length() > 10) {
					ToastFactory.getToast(DealActivity.this, "数据长度超出限制").show();
					s.delete(s.length() - 1, s.length());
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		xianjia_tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		// Enter hides the keyboard and is consumed (returns true), so it does not move the focus.
		xianjia_tv.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					LogUtils.e("确定键");
					if (inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					return true;
				} else {
					return false;
				}
			}
		});

		jia001_bt = (Button) findViewById(R.id.jia001_bt);
		jia001_bt.setOnClickListener(this);

		deal_commit = (TextView) findViewById(R.id.deal_commit);
		findViewById(R.id.companyinfo_title_back).setOnClickListener(this);

		jian1_bt = (Button) findViewById(R.id.jian1_bt);
		jian1_bt.setOnClickListener(this);

		max_num = (EditText) findViewById(R.id.max_num);
		// Keeps the cursor after the existing text.
		max_num.setSelection(max_num.getText().length());
		// The 8-character cap keeps the quantity within int range for the Integer.valueOf calls in
		// onClick: 99,999,999 is far below 2,147,483,647.
		max_num.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.length() > 8) {
					max_num.setSelection(max_num.getText().length());
					ToastFactory.getToast(DealActivity.this, "数据长度超出限制").show();
					s.delete(s.length() - 1, s.length());
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		max_num.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					LogUtils.e("确定键");
					// Returns whether the keyboard was actually hidden, so Enter is consumed only
					// when it was showing.
					return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				} else {
					return false;
				}
			}
		});

		jia1_bt = (Button) findViewById(R.id.jia1_bt);
		jia1_bt.setOnClickListener(this);
	}

	/**
	 * Sets up the empty order list; it must run before initData.
	 */
	private void initListView() {
		order_buysale_listview = (ListView) findViewById(R.id.order_buysale_listview);
		buySaleListviewAdapter = new BuySaleListviewAdapter(this);
		order_buysale_list = new ArrayList<JSONObject>();
		buySaleListviewAdapter.setData(order_buysale_list);
		order_buysale_listview.setAdapter(buySaleListviewAdapter);
	}

	/**
	 * Does nothing visible unless MarketLoginDataSource returns a Server for heyue: no icon, no
	 * formatter, no quote source. The market-key chain sets the icon, adapter market, title,
	 * quantity step labels and default quantity. The name and agreement-key chain below sets the
	 * price step (precisionCount) and the allowed decimal places (afterDotleng).
	 */
	private void initData() {
		server = MarketLoginDataSource.get(heyue);
		if (server != null) {
			if (df5 != null) {
				// Rounding DOWN applies to the 万 sizes in case 4096.
				df5.setRoundingMode(RoundingMode.DOWN);
			}
			if ("CL".equals(key)) {
				imageView.setImageResource(R.drawable.cl);
				if (buySaleListviewAdapter != null) {
					buySaleListviewAdapter.setHeyue("CL", name);
				}
				companyinfo_name_tv.setText(" 期货交易");
			}else if ("GC".equals(key)) {
				imageView.setImageResource(R.drawable.gc);
				if (buySaleListviewAdapter != null) {
					buySaleListviewAdapter.setHeyue("GC", name);
				}
				companyinfo_name_tv.setText(" 期货交易");
			} else if ("SI".equals(key)) {
				imageView.setImageResource(R.drawable.si);
				if (buySaleListviewAdapter != null) {
					buySaleListviewAdapter.setHeyue("SI", name);
				}
				companyinfo_name_tv.setText(" 期货交易");
			} else if ("ASM".equals(key)) {
				imageView.setImageResource(R.drawable.us);
				if (buySaleListviewAdapter != null) {
					buySaleListviewAdapter.setHeyue("ASM", name);
				}
				companyinfo_name_tv.setText(" 股票交易");
				jia1_bt.setText("+100");
				jian1_bt.setText("-100");
				max_num.setText("100");
			} else if ("CSM".equals(key)) {
				// CSM picks its exchange icon from server.getaType(): "sh" gets one icon and any
				// other value, null included, gets the other.
				String aType = server.getaType();
				if (aType != null && aType.equals("sh")) {
					imageView.setImageResource(R.drawable.sh);
				}else {
					imageView.setImageResource(R.drawable.sz);
				}
				if (buySaleListviewAdapter != null) {
					buySaleListviewAdapter.setHeyue("CSM", name);
				}
				companyinfo_name_tv.setText(" 股票交易");
				jia1_bt.setText("+100");
				jian1_bt.setText("-100");
				max_num.setText("100");
				max_num.setHint("最低数量为100");
			} else if ("HKS".equals(key)) {
				imageView.setImageResource(R.drawable.hk);
				if (buySaleListviewAdapter != null) {
					buySaleListviewAdapter.setHeyue("HKS", name);
				}
				companyinfo_name_tv.setText(" 股票交易");
				jia1_bt.setText("+100");
				jian1_bt.setText("-100");
				max_num.setText("0");
			} else if ("FEC".equals(key)) {
				imageView.setImageResource(R.drawable.fx);
				if (buySaleListviewAdapter != null) {
					buySaleListviewAdapter.setHeyue("FEC", name);
				}
				companyinfo_name_tv.setText(" 外汇交易");
				jia1_bt.setText("+10000");
				jian1_bt.setText("-10000");
				max_num.setText("10000");
				max_num.setSelection(max_num.getText().length());
				jian001_bt.setTextSize(12);
				jia001_bt.setTextSize(12);
				jia1_bt.setTextSize(12);
				jian1_bt.setTextSize(12);
				xianjia_tv.setTextSize(12);
			} else if (buySaleListviewAdapter != null) {
				buySaleListviewAdapter.setHeyue("GC", name);
			}
			deal_name.setText(name);
			
			// setSelection fires the spinner listener, which fills deal_fangxiang; makeDealInfo
			// relies on that value being set before the first submit.
			if (dealFX.equals("0")) {
				deal_fangxiang_spinner.setSelection(0, true);
				Drawable drawable = getResources().getDrawable(R.drawable.deal_buy);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				deal_commit.setCompoundDrawables(drawable, null, null, null);
				deal_commit.setText("买入下单");
			} else {
				deal_fangxiang_spinner.setSelection(1, true);
				Drawable drawable = getResources().getDrawable(R.drawable.deal_sell);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				deal_commit.setCompoundDrawables(drawable, null, null, null);
				deal_commit.setText("卖出下单");
			}
			if (server != null) {
				preClosePrice = server.getYesterdayClosePrice();
				num = server.getAgreementNum();
				// Instrument-name checks run before the agreement-key chain, so the spot gold,
				// spot silver and USD/JPY settings take precedence over the key settings.
				if ("现货黄金".equals(name)) {
					df = new PriceFormat("现货黄金");
					precisionCount = 0.01f;
					jian001_bt.setText("-0.01");
					jia001_bt.setText("+0.01");
					jia1_bt.setText("+10");
					jian1_bt.setText("-10");
					max_num.setText("10");
					afterDotleng = 2;
				} else if ("现货白银".equals(name)) {
					df = new PriceFormat("现货白银");
					precisionCount = 0.0005f;
					jian001_bt.setText("-0.0005");
					jia001_bt.setText("+0.0005");
					jia1_bt.setText("+10");
					jian1_bt.setText("-10");
					max_num.setText("10");
					// Four decimals with a step of 0.0005; priceright also checks that silver
					// prices are whole multiples of this step.
					afterDotleng = 4;
				} else if ("美元兑日元".equals(name)) {
					df = new PriceFormat("SI");
					precisionCount = 0.001f;
					jian001_bt.setText("-0.001");
					jia001_bt.setText("+0.001");
					afterDotleng = 3;
				} else {
					// Settings chosen by the server's agreement key; in the final else,
					// precisionCount keeps its previous value (0 on first use).
					df = new PriceFormat(key);
					if (df == null) {
						df = new PriceFormat("");
					}
					if ("CL".equals(server.getAgreementKey())) {
						precisionCount = 0.01f;
						jian001_bt.setText("-0.01");
						jia001_bt.setText("+0.01");
						afterDotleng = 2;
					} else if ("GC".equals(server.getAgreementKey())) {
						precisionCount = 0.1f;
						jian001_bt.setText("-0.1");
						jia001_bt.setText("+0.1");
						afterDotleng = 1;
					} else if ("ASM".equals(server.getAgreementKey())) {
						precisionCount = 0.01f;
						jian001_bt.setText("-0.01");
						jia001_bt.setText("+0.01");
						afterDotleng = 2;
					} else if ("CSM".equals(server.getAgreementKey())) {
						// CSM sets the server's direction to "0", which case 4102 reads to decide
						// whether to add a minus sign.
						server.setDirection("0");
						precisionCount = 0.01f;
						jian001_bt.setText("-0.01");
						jia001_bt.setText("+0.01");
						afterDotleng = 2;
					} else if ("SI".equals(server.getAgreementKey())) {
						precisionCount = 0.005f;
						jian001_bt.setText("-0.005");
						jia001_bt.setText("+0.005");
						afterDotleng = 3;
					} else if ("FEC".equals(server.getAgreementKey())) {
						precisionCount = 0.00001f;
						jian001_bt.setText("-0.00001");
						jia001_bt.setText("+0.00001");
						afterDotleng = 5;
					} else if ("HKS".equals(server.getAgreementKey())) {
						precisionCount = 0.01f;
						jian001_bt.setText("-0.001");
						jia001_bt.setText("+0.001");
						afterDotleng = 3;
					} else {
						jian001_bt.setText("-0.01");
						jia001_bt.setText("+0.01");
						afterDotleng = 2;
					}
				}
				// Runs after both chains, so a closing quantity overrides every market default.
				if(pingcangCount != 0){
					max_num.setText(pingcangCount + "");
				}
				
				// CSM and HKS quotes come from the polling thread (cases 4105 and 4104); all other
				// markets read the socket Server's last map and then subscribe for updates.
				if(key.equals("CSM") || key.equals("HKS")){
					getAmarketRealTimeDataThread = new getAmarketRealTimeDataThread();
					getAmarketRealTimeDataThread.start();
				}
				else{
					getRealTimeData();
				}
			}
		}
	}
	
	/**
	 * Maps a one-letter order state to its display label; any code not listed gives an empty
	 * string.
	 */
	private String getOrderState(String stateCode) {
		String result = "";
		switch(stateCode) {
		case "I":
			result = "系统取消";
			break;
		case "F":
			result = "已成交";
			break;
		case "S":
			result = "未完成";
			break;
		case "C":
			result = "已取消";
			break;
		case "P":
			result = "已提交";
			break;
		}
		return result;
	}

	/**
	 * Creates the Datas object that receiver and getRealTimeData reuse. The same instance is
	 * posted to mHandler on every update, so the handler shows whatever field values are current
	 * when it runs.
	 */
	private void initDatas() {
		if (realTimeDatas == null) {
			realTimeDatas = new Datas();
		}
	}

	@Override
	public void receiver(Map realDataMap) {
		if (realDataMap != null) {
			initDatas();
			try {
				if (realDataMap.get("aS") == null || "null".equals(realDataMap.get("aS").toString().toLowerCase())) {
			
				} else {
					realTimeDatas.askSize = Float.valueOf((String) realDataMap.get("aS"));
				}
			} catch (NumberFormatException e1) {
			}
			try {
				if (realDataMap.get("aP") == null || "null".equals(realDataMap.get("aP").toString().toLowerCase())) {
			
				} else {
					realTimeDatas.askPrice = Float.valueOf((String) realDataMap.get("aP"));
				}
			} catch (NumberFormatException e1) {
			}
			try {
				if (realDataMap.get("bS") == null || "null".equals(realDataMap.get("bS").toString().toLowerCase())) {
			
				} else {
					realTimeDatas.bidSize = Float.valueOf((String) realDataMap.get("bS"));			
				}
			} catch (NumberFormatException e1) {
			}
			try {
				if (realDataMap.get("bP") == null || "null".equals(realDataMap.get("bP").toString().toLowerCase())) {
	
				} else {
					realTimeDatas.bidPrice = Float.valueOf((String) realDataMap.get("bP"));
				}
			} catch (NumberFormatException e1) {
			}
			try {
				if (realDataMap.get("volume") == null || "null".equals(realDataMap.get("volume").toString().toLowerCase())) {

				} else {
					realTimeDatas.volume = Float.valueOf((String) realDataMap.get("volume"));
				}
			} catch (NumberFormatException e1) {
			}
			try {
				if (realDataMap.get("lP") == null || "null".equals(realDataMap.get("lP").toString().toLowerCase())) {
			
				} else {
					realTimeDatas.lastPrice = Float.valueOf((String) realDataMap.get("lP"));
				}
			} catch (NumberFormatException e1) {
			}
	
			// The time and type are overwritten without a null check, unlike the numeric fields.
			realTimeDatas.dataTime = (String) realDataMap.get("datetime");
			realTimeDatas.datatype = "";
			mHandler.obtainMessage(4096, realTimeDatas).sendToTarget();
			if (dataReceiver != null) {
				dataReceiver.receiver(realDataMap);
			}
		}
	}

	/**
	 * Seeds the display from the Server's cached map using the same parsing as receiver, then
	 * swaps this activity in as the receiver. The earlier receiver must be read before
	 * setDataReceiver(this), or it could not be forwarded to or restored.
	 */
	private void getRealTimeData() {
		if (server != null) {
			Map realDataMap = server.getLastDataMap();
			initDatas();
			if (realDataMap != null) {
				try {
					if (realDataMap.get("aS") == null || "null".equals(realDataMap.get("aS").toString().toLowerCase())) {
	
					} else {
						realTimeDatas.askSize = Float.valueOf((String) realDataMap.get("aS"));
					}
				} catch (NumberFormatException e1) {
				}
				try {
					if (realDataMap.get("aP") == null || "null".equals(realDataMap.get("aP").toString().toLowerCase())) {
	
					} else {
						realTimeDatas.askPrice = Float.valueOf((String) realDataMap.get("aP"));
					}
				} catch (NumberFormatException e1) {
				}
				try {
					if (realDataMap.get("bS") == null || "null".equals(realDataMap.get("bS").toString().toLowerCase())) {
	
					} else {
						realTimeDatas.bidSize = Float.valueOf((String) realDataMap.get("bS"));
					}
				} catch (NumberFormatException e1) {
				}
				try {
					if (realDataMap.get("bP") == null || "null".equals(realDataMap.get("bP").toString().toLowerCase())) {
	
					} else {
						realTimeDatas.bidPrice = Float.valueOf((String) realDataMap.get("bP"));
					}
				} catch (NumberFormatException e1) {
				}
				try {
					if (realDataMap.get("volume") == null || "null".equals(realDataMap.get("volume").toString().toLowerCase())) {
	
					} else {
						realTimeDatas.volume = Float.valueOf((String) realDataMap.get("volume"));
					}
				} catch (NumberFormatException e1) {
				}
				try {
					if (realDataMap.get("lP") == null || "null".equals(realDataMap.get("lP").toString().toLowerCase())) {
	
					} else {
						realTimeDatas.lastPrice = Float.valueOf((String) realDataMap.get("lP"));
					}
				} catch (NumberFormatException e1) {
				}
				realTimeDatas.dataTime = (String) realDataMap.get("datetime");
				realTimeDatas.datatype = "";
				mHandler.obtainMessage(4096, realTimeDatas).sendToTarget();
				// Case 4100 copies the last price into the limit-price field once, if
				// isSetXianjian allows it.
				mHandler.obtainMessage(4100, realTimeDatas.lastPrice).sendToTarget();
			}
			dataReceiver = server.getDataReceiver();
			server.setDataReceiver(this);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Starts loading the order list only when MarketStaticDataSource has none cached. It then
	 * replaces any running refresh thread with a new one that posts case 4102 once per second.
	 */
	private void startThread() {
		List<Map> orderList = (List<Map>) MarketStaticDataSource.getMap("orderList");
		if (orderList == null || orderList.size() == 0) {
			TradeListThread tradeListThread = new TradeListThread(null);
			ThreadPoolExecutor.execute(tradeListThread);
		}

		if (refreshYingKuiThread != null) {
			refreshYingKuiThread.shutdown();
		}
		refreshYingKuiThread = new RefreshYingKuiThread(mHandler, heyue);
		ThreadPoolExecutor.execute(refreshYingKuiThread);
	}

	@Override
	protected void onStop() {
		super.onStop();
		isSetXianjian = true;
	}

	/**
	 * Stops the once-per-second holding refresh; called from onDestroy.
	 */
	private void closeThread() {
		if (refreshYingKuiThread != null) {
			LogUtils.e("销毁 refreshYingKuiThread");
			refreshYingKuiThread.shutdown();
		}
	}

	@Override
	protected void onDestroy() {
		LogUtils.e("DealActivity onDestroy");

		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
		if(getAmarketRealTimeDataThread != null){
			getAmarketRealTimeDataThread.setClose(true);
		}
		if (dataReceiver != null) {
			dataReceiver.receiver(server.getLastDataMap());
			if (server != null) {
				server.setDataReceiver(dataReceiver);
			}
		}

		if(order_buysale_list != null){
			order_buysale_list.clear();
		}

		buySaleDialog = null;
		unregisterReceiver(broadcastReceiver);
		ts = null;
		if (buySaleDialog != null) {
			buySaleDialog.dismissDialog();
		}
		closeThread();
	}

	/**
	 * Fills the buy/sell spinner. Its listener colours the selected text yellow for buy and cyan
	 * for sell, relabels and re-icons the submit button, and stores the chosen text that
	 * makeDealInfo maps to "B" for buy and "S" otherwise.
	 */
	private void initDealFangxiangSp() {
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dealFangxiang);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_check);
		deal_fangxiang_spinner.setAdapter(spinnerAdapter);
		deal_fangxiang_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					// getCurrentFocus() can return null; the resulting exception is caught and
					// printed at the end of the listener.
					if (inputMethodManager != null && inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
					}
					TextView textView = (TextView) view.findViewById(android.R.id.text1);
					textView.setTextColor(Color.WHITE);
					textView.setTextSize(16);
					deal_fangxiang = parent.getItemAtPosition(position).toString();

					if (position == 0) {
						deal_commit.setText("买入下单");
						textView.setTextColor(Color.parseColor("#eac702"));
						Drawable drawable = getResources().getDrawable(R.drawable.deal_buy);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						deal_commit.setCompoundDrawables(drawable, null, null, null);
						deal_commit.setText("买入下单");
					} else {
						deal_commit.setText("卖出下单");
						textView.setTextColor(Color.parseColor("#00FFFF"));
						Drawable drawable = getResources().getDrawable(R.drawable.deal_sell);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						deal_commit.setCompoundDrawables(drawable, null, null, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Market orders hide the price row with INVISIBLE, which keeps its space in the layout. Limit
	 * and stop orders show it and prefill it with the last price formatted by df. Only the limit
	 * branch re-arms isSetXianjian.
	 */
	private void initDealTypeSp() {
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dealTypeFangxiang);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_check);
		deal_type_spinner.setAdapter(spinnerAdapter);
		deal_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					if (inputMethodManager != null && inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
					}
					deal_type = parent.getItemAtPosition(position).toString();

					TextView textView = (TextView) view.findViewById(android.R.id.text1);
					textView.setTextColor(Color.WHITE);
					textView.setTextSize(16);

					if (deal_type.equals("市价单")) {
						xianjia_ll.setVisibility(View.INVISIBLE);
					} else {
						xianjia_ll.setVisibility(View.VISIBLE);
						if (deal_type.equals("限价单")) {
							if (realTimeDatas != null) {
								xianjia_tv.setText(df.format(realTimeDatas.lastPrice));
							}
							Editable editText = xianjia_tv.getText();
							Selection.setSelection(editText, editText.length());
							isSetXianjian = true;
							xianjia_title.setText("限    价:");
						}else if(deal_type.equals("止损单")) {
							if (realTimeDatas != null) {
								xianjia_tv.setText(df.format(realTimeDatas.lastPrice));
							}
							Editable editText = xianjia_tv.getText();
							Selection.setSelection(editText, editText.length());
							xianjia_title.setText("止损价:");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Price step for the ± price buttons and the divisor in the priceright multiple check. It is
	 * set in initData and replaced from jggd in case 4104.
	 */
	private float precisionCount = 0;

	/**
	 * Highest number of decimals priceright accepts; it is also the power of ten used to scale
	 * prices in the step check.
	 */
	private int afterDotleng = 2;

	/**
	 * Rounds a scaled price to a whole number using DecimalFormat's default HALF_EVEN mode, so
	 * 181234.99999 becomes "181235".
	 */
	DecimalFormat df4 = new DecimalFormat("#0");

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The submit checks run in a fixed order, and each failure shows a toast and leaves
			// the switch: quantity present, CSM multiple of 100, HKS multiple of hksMggs, price
			// present for non-market orders, quantity above 0, visible price above 0, stop price
			// relative to the latest price, then the price format.
			case R.id.deal_linearlayout_1:
				if (TextUtils.isEmpty(max_num.getText().toString().trim())) {
					ToastFactory.getToast(this, "请输入数量").show();
					break;
				}
				// For example, 250 % 100 = 50, so 250 is rejected and 300 is accepted.
				if(key.equals("CSM") && (Integer.valueOf(max_num.getText().toString().trim())) % 100 != 0) {
					ToastFactory.getToast(this, "交易数为100的倍数").show();
					break;
				}
				if(key.equals("HKS")){
					// hksMggs starts at 1, so every quantity passes until case 4104 supplies a lot
					// size.
					if((Integer.valueOf(max_num.getText().toString().trim())) % hksMggs != 0){
						ToastFactory.getToast(this, "订单数量应为"+hksMggs+"的倍数").show();
						break;
					}
				}
				if (!deal_type.equals("市价单") && TextUtils.isEmpty(xianjia_tv.getText().toString().trim())) {
					ToastFactory.getToast(this, "请输入价格").show();
					break;
				}
				if (Integer.valueOf(max_num.getText().toString().trim()) <= 0) {
					ToastFactory.getToast(this, "数量要大于0").show();
					break;
				}
				try {
					// The price row is visible only for limit and stop orders, so market orders
					// skip this check.
					if (xianjia_ll.getVisibility() == View.VISIBLE) {
						if (Float.valueOf(xianjia_tv.getText().toString().trim()) <= 0) {
							ToastFactory.getToast(this, "价格要大于0").show();
							break;
						}
					}
				} catch (Exception e) {
					ToastFactory.getToast(this, "输入数据格式错误").show();
					e.printStackTrace();
					break;
				}
				
				// A buy stop must be above the latest displayed price and a sell stop below it.
				// With a last price of 10.50, a buy stop at 10.40 is rejected and one at 10.60
				// passes. The price is read back from deal_price, so the "-- --" placeholder ends
				// up in the NumberFormatException branch.
				if(deal_type.equals("止损单")){
					float xianjiaFloat = Float.valueOf(xianjia_tv.getText().toString().trim());
					float realtimepricefloat;
					try {
						realtimepricefloat = Float.valueOf(deal_price.getText().toString().trim());
					} catch (NumberFormatException e) {
						// 还没有行情，价格显示"-- --"
						ToastFactory.getToast(this, "暂无最新价").show();
						break;
					}
					if(deal_fangxiang != null){
						if(deal_fangxiang.equals("买入") && xianjiaFloat <= realtimepricefloat ){
							ToastFactory.getToast(this, "买入价格必须大于最新价").show();
							break;
						}
						if(deal_fangxiang.equals("卖出") && xianjiaFloat >= realtimepricefloat ){
							ToastFactory.getToast(this, "卖出价格必须小于最新价").show();
							break;
						}
					}
				}

				// Market orders skip priceright entirely.
				if (deal_type.equals("市价单") || priceright(xianjia_tv.getText().toString().trim())) {
					try {
						// After a tap that passes isFast, any open dialog is closed and a new one
						// is built. makeDealInfo must run after the dialog exists because it fills
						// the dialog's fields. The order string is built now, so edits made while
						// the dialog is open do not change what confirm sends.
						if (!isFast()) {
							if (buySaleDialog != null) {
								buySaleDialog.dismissDialog();
								buySaleDialog = null;
							}
							if (buySaleDialog == null) {
								buySaleDialog = new BuySaleDialog(this);
								dingdanInfo = makeDealInfo();
	
								buySaleDialog.setCancelBtClickLister(new View.OnClickListener() {
									public void onClick(View v) {
										LogUtils.e("取消");
										buySaleDialog.dismissDialog();
										buySaleDialog = null;
									}
								});
								// Confirm closes the dialog and posts case 4097, which sends
								// dingdanInfo.
								buySaleDialog.setSureBtClickLister(new View.OnClickListener() {
									public void onClick(View v) {
	
										buySaleDialog.dismissDialog();
										buySaleDialog = null;
										mHandler.sendEmptyMessage(4097);
									}
								});
							}
						}else {
							LogUtils.e("点击太快");
						}
	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Subtracts precisionCount with FloatUtils.sub2 and reformats with df; for example,
			// 10.50 with step 0.01 becomes 10.49. It refuses to step a price that is already 0 or
			// below.
			case R.id.jian001_bt:
				if (!TextUtils.isEmpty(xianjia_tv.getText().toString().trim())) {
					if (Float.valueOf(xianjia_tv.getText().toString().trim()) > 0) {
						String tmp = xianjia_tv.getText().toString().trim();
						double tmpjia = FloatUtils.sub2(Double.valueOf(tmp), precisionCount);
						xianjia_tv.setText("" + df.format(tmpjia));
						max_num.setSelection(max_num.getText().length());
						xianjia_tv.setSelection(xianjia_tv.getText().length());
					} else {
						ToastFactory.getToast(this, "价格不能小于0").show();
					}
				} else {
					ToastFactory.getToast(this, "请输入价格").show();
				}
				break;
			// Adds one price step with no upper bound apart from the 10-character cap on the
			// field.
			case R.id.jia001_bt:
				if (!TextUtils.isEmpty(xianjia_tv.getText().toString().trim())) {
					String tmp = xianjia_tv.getText().toString().trim();
					double tmpjia = FloatUtils.add2(Double.valueOf(tmp), precisionCount);
					xianjia_tv.setText("" + df.format(tmpjia));
					xianjia_tv.setSelection(xianjia_tv.getText().length());
				} else {
					ToastFactory.getToast(this, "请输入价格").show();
				}
				break;
			// The quantity must be above 1 to step down. The step is 10000 for non-spot FEC, 100
			// for ASM and CSM, hksMggs for HKS, 10 for names containing 现货 (spot), and 1
			// otherwise. The result is clamped at 0, so for CSM 150 gives 50 and 50 gives 0.
			case R.id.jian1_bt:
				if (!TextUtils.isEmpty(max_num.getText().toString().trim())) {
					if (Float.valueOf(max_num.getText().toString().trim()) > 1) {
						int quantity = Integer.valueOf(max_num.getText().toString().trim());

						if ("FEC".equals(key) && !name.contains("现货")) {
							quantity -= 10000;
							if (quantity < 0) {
								quantity = 0;
							}
						} else if ("ASM".equals(key) || "CSM".equals(key)) {
							quantity -= 100;
							if (quantity < 0) {
								quantity = 0;
							}
						}else if("HKS".equals(key)){
							quantity -= hksMggs;
							if (quantity < 0){
								quantity = 0;
							}
						} else {
							if (name.contains("现货")) {
								quantity -= 10;
								if (quantity < 0) {
									quantity = 0;
								}
							} else {
								quantity--;
							}
						}
						max_num.setText(String.valueOf(quantity));
						max_num.setSelection(max_num.getText().length());
					} else {
						ToastFactory.getToast(this, "数量要大于0").show();
					}
				} else {
					ToastFactory.getToast(this, "请输入数量").show();
				}
				break;
			// Uses the same steps as the minus button, with no upper clamp apart from the
			// 8-character field cap.
			case R.id.jia1_bt:
				if (!TextUtils.isEmpty(max_num.getText().toString().trim())) {
					int quantity = Integer.valueOf(max_num.getText().toString().trim());
					if ("FEC".equals(key) && !name.contains("现货")) {
						quantity += 10000;
					} else if ("ASM".equals(key) || "CSM".equals(key)) {
						quantity += 100;
					} else if("HKS".equals(key)){
						quantity += hksMggs;
					}
					else {
						if (name.contains("现货")) {
							quantity += 10;
						} else {
							quantity++;
						}
					}
					max_num.setText(String.valueOf(quantity));
					max_num.setSelection(max_num.getText().length());
				} else {
					ToastFactory.getToast(this, "请输入数量").show();
				}
				break;
			// Hides the keyboard before leaving so it does not stay over the previous screen.
			case R.id.companyinfo_title_back:
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				finish();
				break;
			default:
				break;
		}

	}

	/**
	 * Accepts a price only when it parses as a float, has no d or f suffix, does not start with
	 * '.' or '-', does not end with '.', has at most afterDotleng decimals and, for SI, spot
	 * silver and HKS non-market orders, is a whole multiple of precisionCount. Every rejection
	 * except the final catch shows a toast first.
	 */
	private boolean priceright(String s) {
		try {
			Float.valueOf(s.toString()).floatValue();
		} catch (Exception e) {
			ToastFactory.getToast(this, "输入价格格式不正确").show();
			return false;
		}

		// Float.valueOf accepts Java type suffixes such as "2.5f" or "2.5d", so they are rejected
		// here.
		if (s.contains("d") || s.contains("f")) {
			ToastFactory.getToast(this, "输入价格格式不正确").show();
			return false;
		}

		if (s.toString().startsWith(".") || s.toString().startsWith("-") || s.toString().endsWith(".")) {
			ToastFactory.getToast(this, "输入价格格式不正确").show();
			return false;
		}

		// Round-tripping through Double drops trailing zeros before counting decimals: "10.500"
		// becomes "10.5", whose ".5" counts as 1 decimal.
		if (s.toString().contains(".")) {
			Double tmp = Double.valueOf(s);
			s = tmp + "";
			String dotString = s.toString().substring(s.toString().indexOf("."));
			if ((dotString.length() - 1) > afterDotleng) {
				ToastFactory.getToast(this, "价格有效小数点保留" + afterDotleng + "位").show();
				return false;
			}
		}
		try {
			// 判断小数是否是步长的整数倍
			if ("SI".equals(key) && !deal_type.equals("市价单") || "现货白银".equals(name) && !deal_type.equals("市价单") || "HKS".equals(key)&& !deal_type.equals("市价单") ) {
				if (s.toString().contains(".")) {
					double tmp = Double.valueOf(s.toString());
					float tmpprecisionCount = precisionCount;
					// Both values are scaled by 10^afterDotleng and compared as integers. For spot
					// silver (4 decimals, step 0.0005), 18.1235 becomes 181235 and the step
					// becomes 5: 181235 % 5 = 0, so it passes. 18.1233 gives remainder 3 and is
					// rejected.
					for (int i = 0; i < afterDotleng; i++) {
						tmp = FloatUtils.mul2(tmp, 10);
						tmpprecisionCount = FloatUtils.mul(tmpprecisionCount, 10);
					}
					// If the scaled step rounds to 0, the % below throws ArithmeticException, and
					// the catch at the end returns false.
					int tmpint = Integer.valueOf(df4.format(tmp));
					int precisionCountint = Integer.valueOf(df4.format(tmpprecisionCount));
					if (tmpint % precisionCountint != 0) {
						LogUtils.e("tmpint :" + tmpint + "precisionCountint :" + precisionCountint);
						if ("现货白银".equals(name)) {
							ToastFactory.getLongToast(this, "价格变动应为0.0005的整数倍").show();
							return false;
						} else if ("SI".equals(key)) {
							ToastFactory.getLongToast(this, "最小价格变动应为0.005的整数倍").show();
							return false;
						} else if("HKS".equals(key)){
							ToastFactory.getLongToast(this, "最小价格变动应为"+precisionCount+"的整数倍").show();
						}
						return false;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true when less than 500 ms have passed since the previous call. time is updated on
	 * both paths, so a burst of taps keeps being rejected until a 500 ms gap occurs. The first
	 * call compares against 0 and returns false.
	 */
	private boolean isFast() {
		long now = System.currentTimeMillis();
		if (now - time < 500) {
			time = now;
			return true;
		}
		time = now;
		return false;
	}

	/**
	 * Maps the direction to B or S and the type to M (market), L (limit) or S (stop). The order
	 * type and the direction are separate fields of the message, so the stop code S does not clash
	 * with the sell code S. It also fills the dialog's labels.
	 */
	private String makeDealInfo() {
		if (deal_fangxiang.equals("买入")) {
			deal_fangxiangCode = "B";
			buySaleDialog.setBuysaledirection("买入");
		} else {
			deal_fangxiangCode = "S";
			buySaleDialog.setBuysaledirection("卖出");
		}
		if (deal_type.equals("市价单")) {
			xianjiaCode = "M";
			buySaleDialog.setBuysaletype("市价单");
			buySaleDialog.setBuysalelimitedprice("");
			buySaleDialog.setbuysalelimitedprice(false);
		} else if (deal_type.equals("限价单")) {
			buySaleDialog.setbuysalelimitedprice(true);
			xianjiaCode = "L";
			buySaleDialog.setBuysaletype("限价单");
			// dingdanPrice is written only for limit and stop orders; a market order sends
			// whatever value the field holds.
			dingdanPrice = Float.valueOf(xianjia_tv.getText().toString().trim());
			buySaleDialog.setBuysalelimitedprice(xianjia_tv.getText().toString().trim());
		} else if (deal_type.equals("止损单")) {
			buySaleDialog.setbuysalelimitedprice(true);
			xianjiaCode = "S";
			buySaleDialog.setBuysaletype("止损单");
			dingdanPrice = Float.valueOf(xianjia_tv.getText().toString().trim());
			buySaleDialog.setBuysalelimitedprice(xianjia_tv.getText().toString().trim());
		}
		// The quantity text already passed the checks in onClick, so it parses as a positive int
		// here.
		dingdanNum = Integer.valueOf(max_num.getText().toString().trim());
		buySaleDialog.setBuysalename(deal_name.getText().toString().trim());
		buySaleDialog.setBuysalecode(num);
		// 下单报文：合约号|价格|数量|方向|订单类型|随机数|
		String dingDanInfo;
		// Example message for contract number N, price 65.5, quantity 2, buy limit:
		// "neworder@N|65.5|2|B|L|" followed by the value of Utils.product6Random() and a final
		// '|'.
		if (key.equals("FEC")) {
			buySaleDialog.setBuysaleNum("" + dingdanNum);
			dingDanInfo = "neworder@" + num + "|" + dingdanPrice + "|" + dingdanNum + "|" + deal_fangxiangCode + "|"
					+ xianjiaCode + "|" + Utils.product6Random() + "|";
		} else {
			buySaleDialog.setBuysaleNum("" + dingdanNum);
			dingDanInfo = "neworder@" + num + "|" + dingdanPrice + "|" + dingdanNum + "|" + deal_fangxiangCode + "|"
					+ xianjiaCode + "|" + Utils.product6Random() + "|";
		}
		return dingDanInfo;
	}

	/**
	 * Order string built when the dialog opens and read by the order thread started in case 4097.
	 */
	private String dingdanInfo = "";

	private float dingdanPrice;

	private int dingdanNum;

	/**
	 * Created while the activity object is constructed, so it runs on the main thread. Every view
	 * update triggered by quotes, order lists and the refresh thread passes through here as a
	 * numbered message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Colours the quote against the prior close: red with a '+' sign above it, gray
				// with '+' when equal, and StockParam.color_42d78d below it with no added sign,
				// since the negative value carries its own '-'. Example: last 105 and prior close
				// 100 give a change of +5 and a rate of 5 × 100 / 100, shown as "+5.00%". A last
				// price of 0 or below shows the placeholders instead.
				case 4096:
					Datas tmpDatas = (Datas) msg.obj;
					String fh = "";
					if (tmpDatas.lastPrice > 0) {
						// Prices formatted to 6 or more characters use 25sp instead of 40sp so
						// they fit.
						if (df.format(tmpDatas.lastPrice).length() >= 6) {
							deal_price.setTextSize(25);
						} else {
							deal_price.setTextSize(40);
						}
						if (tmpDatas.lastPrice > preClosePrice) {
							deal_price.setTextColor(Color.RED);
							deal_changeprice.setTextColor(Color.RED);
							deal_changerate.setTextColor(Color.RED);
							deal_salepanvalue.setTextColor(Color.RED);
							deal_buypanvalue.setTextColor(Color.RED);
							fh = "+";
						} else if (tmpDatas.lastPrice == preClosePrice) {
							deal_price.setTextColor(Color.GRAY);
							deal_changeprice.setTextColor(Color.GRAY);
							deal_changerate.setTextColor(Color.GRAY);
							deal_salepanvalue.setTextColor(Color.GRAY);
							deal_buypanvalue.setTextColor(Color.GRAY);
							fh = "+";
						} else if (tmpDatas.lastPrice < preClosePrice) {
							deal_price.setTextColor(StockParam.color_42d78d);
							deal_changeprice.setTextColor(StockParam.color_42d78d);
							deal_changerate.setTextColor(StockParam.color_42d78d);
							deal_salepanvalue.setTextColor(StockParam.color_42d78d);
							deal_buypanvalue.setTextColor(StockParam.color_42d78d);
						}
						deal_price.setText(df.format(tmpDatas.lastPrice));

						if (preClosePrice > 0) {
							deal_changeprice.setText(fh + df.format(tmpDatas.lastPrice - preClosePrice));
							float rate = (tmpDatas.lastPrice - preClosePrice) * 100 / preClosePrice;
							deal_changerate.setText(fh + df3.format(rate) + "%");
						} else {
							deal_changeprice.setText("--");
							deal_changerate.setText("--");
						}

						// The ask text length picks one font size for both the ask and bid lines,
						// so they always match.
						String tmp = df.format(tmpDatas.askPrice) + " (" + df2.format(tmpDatas.askSize) + ")";
						if (tmp.length() > 12) {
							deal_salepanvalue.setTextSize(12);
							deal_buypanvalue.setTextSize(12);
						} else {
							deal_salepanvalue.setTextSize(16);
							deal_buypanvalue.setTextSize(16);
						}

						// In A-share or HK mode, a size of 10000 or more is shown in 万 units,
						// rounded down by df5; for example, a bid size of 123456 shows as
						// "12.34万". Other markets show the raw whole-number size. A negative price
						// shows "--".
						if (MyApplication.isHKmarket || MyApplication.isAmarket) {
							if (tmpDatas.askPrice >= 0 && tmpDatas.askSize < 10000) {
								deal_salepanvalue.setText(df.format(tmpDatas.askPrice) + " (" + df2.format(tmpDatas.askSize) + ")");
							} else if (tmpDatas.askPrice >= 0 && tmpDatas.askSize >= 10000) {
								deal_salepanvalue.setText(df.format(tmpDatas.askPrice) + " (" + df5.format(tmpDatas.askSize / 10000.0) + "万)");
							} else {
								deal_salepanvalue.setText("--");
							}
	
							if (tmpDatas.bidPrice >= 0 && tmpDatas.bidSize < 10000) {
								deal_buypanvalue.setText(df.format(tmpDatas.bidPrice) + " (" + df2.format(tmpDatas.bidSize) + ")");
							} else if (tmpDatas.bidPrice >= 0 && tmpDatas.bidSize >= 10000) {
								deal_buypanvalue.setText(df.format(tmpDatas.bidPrice) + " (" + df5.format(tmpDatas.bidSize / 10000.0) + "万)");
							} else {
								deal_buypanvalue.setText("--");
							}
	
						} else {
							if (tmpDatas.askPrice >= 0) {
								deal_salepanvalue.setText(df.format(tmpDatas.askPrice) + " (" + df2.format(tmpDatas.askSize) + ")");
							} else {
								deal_salepanvalue.setText("--");
							}

							if (tmpDatas.bidPrice >= 0) {
								deal_buypanvalue.setText(df.format(tmpDatas.bidPrice) + " (" + df2.format(tmpDatas.bidSize) + ")");
							} else {
								deal_buypanvalue.setText("--");
							}
						}

						// While a market order is being confirmed, the dialog's price line follows
						// the live last price.
						if (buySaleDialog != null && buySaleDialog.isShowing() && deal_type.equals("市价单")) {
							buySaleDialog.setBuysalelimitedprice(df.format(tmpDatas.lastPrice));
						}

					} else {
						deal_price.setText("-- --");
						deal_changerate.setText("--");
						deal_changeprice.setText("--");
						deal_salepanvalue.setText("--");
						deal_buypanvalue.setText("--");
					}
					break;
				// Checks the network on the main thread, then sends the order on a new thread,
				// because Android throws NetworkOnMainThreadException for network I/O on the main
				// thread.
				case 4097:
					if (NetworkUtil.isAvailable(context)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								ts = BackService.getTradeService();
								if (ts != null) {
									LogUtils.e("dingDanInfo:" + dingdanInfo);
									ts.newOrder(dingdanInfo);
								}
							}
						}).start();
					} else {
						ToastFactory.getToast(context, "网络不可用").show();
					}
					break;
				case 4098:
					ToastFactory.getToast(context, "订单已发送").show();
					break;
				// Turns each map into a list row: key e becomes fnum, b becomes oid, and p is
				// mapped through getOrderState into listSt, with ps and mg set to "0". Rows are
				// appended at the end, and the adapter is refreshed only if the list is non-empty.
				case 4101:
					List<Map> tmpList = (List<Map>) msg.obj;
					for (int i = 0; i < tmpList.size(); i++) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("fnum", tmpList.get(i).get("e"));
							jsonObject.put("ps", "0");
							jsonObject.put("mg", "0");
							jsonObject.put("listSt", getOrderState((String) tmpList.get(i).get("p")));
							jsonObject.put("oid", tmpList.get(i).get("b"));

							if (order_buysale_list != null) {
								order_buysale_list.add(jsonObject);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (order_buysale_list != null && order_buysale_list.size() > 0) {
						buySaleListviewAdapter.notifyDataSetChanged();
					}
					break;
				// CSM quotes from the poller. An entry with status "03" or a negative price stops
				// the loop for the rest of the array. Every processed entry updates preClosePrice,
				// replaces realTimeDatas with a new Datas and posts case 4096. Empty fields keep
				// the new Datas defaults; a missing key throws JSONException, and the catch skips
				// the rest of the array.
				case 4105:
					try {
						JSONArray DataArray = (JSONArray) msg.obj;
						for(int i = 0; i < DataArray.length(); i++){
							JSONObject jsonObject = DataArray.getJSONObject(i);
							if(jsonObject.getString("status") !=null && jsonObject.getString("status").equals("03")){
								break;
							}else {
								Datas datas = new Datas();
	
								String prepricetmp = jsonObject.getString("pre_close");
								if (prepricetmp != null && !prepricetmp.equals("")) {
									preClosePrice = Float.valueOf(jsonObject.getString("pre_close"));
								} else {
									preClosePrice = 0;
								}
	
								String pricetmp = jsonObject.getString("price");
								if (pricetmp != null && !pricetmp.equals("")) {
									datas.lastPrice = Float.valueOf(pricetmp);
	
									if (datas.lastPrice < 0) {
										break;
									}
	
									if(server!=null){
										// Updating the Server's last price gives the holding
										// refresh (case 4102) a non-zero price, so it shows a
										// profit/loss value instead of "--".
										server.setLastPrice(datas.lastPrice);
									}
								}
	
								String volumetmp = jsonObject.getString("volume");
								if (volumetmp != null && !volumetmp.equals("")) {
									datas.volume = Float.valueOf(volumetmp);
								}
	
								String bidtmp = jsonObject.getString("bid");
								if (bidtmp != null && !bidtmp.equals("")) {
									datas.bidPrice = Float.valueOf(bidtmp);
								}
	
								String asktmp = jsonObject.getString("ask");
								if (asktmp != null && !asktmp.equals("")) {
									datas.askPrice = Float.valueOf(asktmp);
								}
	
								String b1_vtmp = jsonObject.getString("b1_v");
								if (b1_vtmp != null && !b1_vtmp.equals("")) {
									datas.bidSize = Float.valueOf(b1_vtmp);
								}
	
								String a1_vtmp = jsonObject.getString("a1_v");
								if (a1_vtmp != null && !a1_vtmp.equals("")) {
									datas.askSize = Float.valueOf(a1_vtmp);
								}
	
								realTimeDatas = datas;
								if(jsonObject.getString("status") !=null && jsonObject.getString("status").equals("03")){
									deal_price.setText("-- --");
									deal_changerate.setText("--");
									deal_changeprice.setText("--");
									deal_salepanvalue.setText("--");
									deal_buypanvalue.setText("--");
								}
								else {
									mHandler.obtainMessage(4096, datas).sendToTarget();
								}
							}
						}
	
					} catch (JSONException e) {
						e.printStackTrace();
					}
	
					break;
				// HKS quote from the poller. mggs is the lot size: a positive value replaces
				// hksMggs and the quantity button labels and hint, and the first such message also
				// fills the quantity unless this is a closing order. jggd replaces precisionCount
				// and the price step labels. The rest is parsed like case 4105; here a negative
				// price leaves the switch without posting case 4096.
				case 4104:
					try {
						JSONObject jsonObject = (JSONObject) msg.obj;
						if (jsonObject != null) {
							Datas datas = new Datas();
	
							String mggs = jsonObject.getString("mggs");
							String jggd = jsonObject.getString("jggd");
	
							if(mggs != null && !mggs.equals("")){
								datas.mggs = mggs;
								try {
									int lotSize = Integer.valueOf(mggs);
									if (lotSize > 0) {
										hksMggs = lotSize;
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
	
								if(jia1_bt != null && jian1_bt != null){
									jia1_bt.setText("+"+mggs);
									jian1_bt.setText("-"+mggs);
								}
								if(max_num != null){
									max_num.setHint("最低数量为"+mggs);
								}
	
								if(firstsetMaxnum && pingcangCount == 0){
									max_num.setText(mggs);
									firstsetMaxnum = false;
								}
							}
	
							if(jggd != null && !jggd.equals("")){
								datas.jggd = jggd;
								precisionCount = Float.valueOf(jggd);
								if(jia001_bt != null && jian001_bt != null){
									jia001_bt.setText("+"+precisionCount);
									jian001_bt.setText("-"+precisionCount);
								}
							}
	
							String prepricetmp = jsonObject.getString("pre_close");
							if (prepricetmp != null && !prepricetmp.equals("")) {
								preClosePrice = Float.valueOf(jsonObject.getString("pre_close"));
							} else {
								preClosePrice = 0;
							}
	
							String pricetmp = jsonObject.getString("price");
							if (pricetmp != null && !pricetmp.equals("")) {
								datas.lastPrice = Float.valueOf(pricetmp);
	
								if (datas.lastPrice < 0) {
									break;
								}
								if(server!=null){
									server.setLastPrice(datas.lastPrice);
								}
							}
	
							String volumetmp = jsonObject.getString("volume");
							if (volumetmp != null && !volumetmp.equals("")) {
								datas.volume = Float.valueOf(volumetmp);
							}
	
							String bidtmp = jsonObject.getString("bid");
							if (bidtmp != null && !bidtmp.equals("")) {
								datas.bidPrice = Float.valueOf(bidtmp);
							}
	
							String asktmp = jsonObject.getString("ask");
							if (asktmp != null && !asktmp.equals("")) {
								datas.askPrice = Float.valueOf(asktmp);
							}
	
							String b1_vtmp = jsonObject.getString("b1_v");
							if (b1_vtmp != null && !b1_vtmp.equals("")) {
								datas.bidSize = Float.valueOf(b1_vtmp);
							}
	
							String a1_vtmp = jsonObject.getString("a1_v");
							if (a1_vtmp != null && !a1_vtmp.equals("")) {
								datas.askSize = Float.valueOf(a1_vtmp);
							}
	
							realTimeDatas = datas;
							mHandler.obtainMessage(4096, datas).sendToTarget();
	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Fills the limit price once, then clears the flag so later quotes do not
				// overwrite what the user types. It reads realTimeDatas rather than msg.obj.
				case 4100:
					if (isSetXianjian) {
						xianjia_tv.setText(df.format(realTimeDatas.lastPrice));
						isSetXianjian = false;
					}
					break;
				// Posted once per second by RefreshYingKuiThread. The holding count gets a '-'
				// when the Server's direction is "1", except for a count of 0. The three values
				// are coloured by the sign of the profit/loss, and "-0" is shown as "0". The
				// average price is formatted with agreement number + "1" for spot and USD/JPY
				// names and with agreement key + "1" otherwise. The profit/loss shows "--" while
				// the Server's last price is 0.
				case 4102:
					String fuhao = "";
					if(server != null){
						LogUtils.e("XXXXXX server.getHoldCount() :" + server.getHoldCount());
						if("1".equals(server.getDirection())){
							fuhao = "-";
						}
						if(server.getHoldCount() == 0){
							fuhao = "";
						}
						chicang3.setText(fuhao + server.getHoldCount());
	
						if(server.getYingKui() > 0){
							chicang3.setTextColor(StockParam.color_c9033d);
							yingkui3.setTextColor(StockParam.color_c9033d);
							junjia3.setTextColor(StockParam.color_c9033d);
						}else if(server.getYingKui() < 0){
							chicang3.setTextColor(StockParam.color_42d78d);
							yingkui3.setTextColor(StockParam.color_42d78d);
							junjia3.setTextColor(StockParam.color_42d78d);
						}else if(server.getYingKui() == 0){
							chicang3.setTextColor(Color.GRAY);
							yingkui3.setTextColor(Color.GRAY);
							junjia3.setTextColor(Color.GRAY);
						}
						if(StockParam.df.format(server.getYingKui()).equals("-0")){
							yingkui3.setText("0");
						}else{
							yingkui3.setText(StockParam.df.format(server.getYingKui()));
						}
	
						if(server.getAgreementName().contains("现货") || server.getAgreementName().contains("美元兑日元" )){
							junjia3.setText(PriceFormat.format(server.getAgreementNum()+"1", server.getAveragePrice()));
						}else{
							junjia3.setText(PriceFormat.format(server.getAgreementKey()+"1", server.getAveragePrice()));
						}
	
						if(server.getLastPrice() == 0){
							yingkui3.setText("--");
						}
	
					}
					break;
			}
		}
	};

	/**
	 * Latest quote, shared by receiver, the handler and the spinner prefill. receiver updates it
	 * in place, while cases 4104 and 4105 replace it with new objects.
	 */
	private Datas realTimeDatas = null;

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			default:
				break;
		}
	}
	/**
	 * Finishes on the first back press and ignores auto-repeats while the key is held.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registered without a Handler, so it runs on the main thread, like mHandler. It merges an
	 * order notification by oid: a match gets its fnum, listSt, ps and mg copied and is moved to
	 * index 0; a notification that matches nothing after the last row, or arrives while the list
	 * is empty, is inserted at index 0. For example, with [A, B, C], an update for C gives [C, A,
	 * B]. A notification without oid throws JSONException, which is caught and printed.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("Order_Notification_Reset_Alnevik") || action.equals("Order_Notification_Result_Alnevik")) {
				String jsonstring = intent.getStringExtra("jsonstring");
				if (jsonstring != null) {
					LogUtils.e("dealactivity jsonstring:" + jsonstring);
					try {
						JSONObject jsonObject = new JSONObject(jsonstring);
						String tmpoid = jsonObject.getString("oid");
						if (order_buysale_list.size() != 0) {
							for (int i = 0; i < order_buysale_list.size(); i++) {
								if (tmpoid.equals(order_buysale_list.get(i).getString("oid"))) {
									if (jsonObject.has("fnum")) {
										order_buysale_list.get(i).put("fnum", jsonObject.get("fnum"));
									}
									if (jsonObject.has("listSt")) {
										order_buysale_list.get(i).put("listSt", jsonObject.get("listSt"));
									}
									if (jsonObject.has("ps")) {
										order_buysale_list.get(i).put("ps", jsonObject.get("ps"));
									}
									if (jsonObject.has("mg")) {
										order_buysale_list.get(i).put("mg", jsonObject.get("mg"));
									}
									if (i != 0) {
										JSONObject tmp = order_buysale_list.get(i);
										order_buysale_list.remove(i);
										order_buysale_list.add(0, tmp);
									}
									break;
								} else {
									if (i == order_buysale_list.size() - 1) {
										order_buysale_list.add(0, jsonObject);
										break;
									}
								}
							}
						} else {
							order_buysale_list.add(0, jsonObject);
						}
						buySaleListviewAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					LogUtils.e("dealactivity jsonstring is null ");
				}
			}
		}
	};

	/**
	 * True when the next case 4100 may copy the last price into the limit field. It starts true,
	 * is set again in onStop and on choosing a limit order, and is cleared by case 4100.
	 */
	private boolean isSetXianjian = true;

	/**
	 * Posts message 4102 to the given handler about once per second until shutdown() clears
	 * running.
	 */
	public class RefreshYingKuiThread extends BaseThread implements Runnable {
		private boolean running = true;
		private Handler handler;
		private String heyue;

		public RefreshYingKuiThread(Handler handler ,String heyue) {
			setThreadLevel(10);
			this.handler = handler;
			this.heyue = heyue;
		}

		@Override
		public void run() {
			// Any exception, an interrupted sleep included, is printed and the loop goes on, so
			// only shutdown() ends it.
			while (running) {
				try {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 4102;
						handler.sendMessage(msg);
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		private void shutdown() {
			running = false;
		}
	}
	
	/**
	 * A股港股实时行情定时线程
	 */
	private class getAmarketRealTimeDataThread extends Thread{
		/**
		 * run() clears this flag on entry; setClose(true) ends the loop at its next check.
		 */
		private boolean close = true;

		public boolean isClose() {
			return close;
		}

		public void setClose(boolean close) {
			this.close = close;
		}

		@Override
		public void run() {
			super.run();
			try {
				close = false;
				// Polls every 3 seconds. A failure inside an iteration is swallowed, so polling
				// continues; an exception outside it, such as an interrupted sleep, sets close and
				// ends the thread.
				while (!isClose()) {
					try {
						String url = "";
						String params = "";
						String result = "";
						// CSM sends the codes parameter and HKS sends the code parameter, both set
						// to keyNum, with a fresh Utils.makeToken() value on each request; any
						// other key leaves result empty and only sleeps.
						if("CSM".equals(key)){
							url = "http://203.0.113.10/services/sharesTimely";
							params = "codes="+keyNum+"&token="+Utils.makeToken();
							result =new GetPostUtil().sendPost2(url, params);
						}
						else if("HKS".equals(key)){
							url = "http://203.0.113.10/services/stock/hks/stockTimely";
							params = "code="+keyNum+"&token="+Utils.makeToken();
	
							result =new GetPostUtil().sendPost2(url, params);
						}
					
						if(result != null && !result.equals("")){
							JSONObject resultObject = new JSONObject(result);
							// Only a returnCode of 200 is used. CSM's "list" is an array handled
							// by case 4105, and HKS's "list" is a single object handled by case
							// 4104. The field parsing runs later on the main thread.
							if(resultObject != null && Integer.valueOf(resultObject.get("returnCode").toString()).intValue() == 200){
								if("CSM".equals(key)){
									JSONArray jsonArray  = resultObject.getJSONArray("list");
									mHandler.obtainMessage(4105, jsonArray).sendToTarget();
								}
								else{
									JSONObject jsonobj  = resultObject.getJSONObject("list");
									mHandler.obtainMessage(4104, jsonobj).sendToTarget();
								}
							}
						}
					} catch (Exception e) {
						// 本次行情请求失败，3秒后再取
					}
					Thread.sleep(3000);
				}
			} catch (Exception e) {
				close = true;
			}
		
		}
	}

}
