/*
 * Builds the quote list for one market on a worker thread and hands it to a callback: either the
 * user's favourites (market type "ZX") or every contract registered under a named market. It first
 * waits for the socket service to report the market open, then resolves each contract to a Server
 * in MarketLoginDataSource. Each server gets a Datas row with a sequential index and a
 * MarketListDataReceiver, which is stored in the shared receiverMap under the server's hash code.
 * Favourites come from an in-memory map, the BackData cache, or an encrypted HTTP response that is
 * decrypted, parsed and cached back under "zixuan". For CSM and HKS contracts, polling runnables
 * on the thread pool fetch quotes over HTTP every three seconds and write them into the servers
 * until stopThread or stopThreadHK becomes false.
 */
package com.alnevik.phonestock.quotations;

import android.content.Context;
import android.os.Handler;

import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.ChildrenMarketServer;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.ParentMarketServer;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载行情列表数据并且启动定时器(全部上市合约)
 * 
 */
public class MarketListTask implements Runnable {
	/**
	 * Passed to every MarketMsgTask created while building the list.
	 */
	private Context context;

	/**
	 * Given to each MarketMsgTask so quote updates can reach the list display.
	 */
	private DataAdapter adapter;

	/**
	 * run() polls it until the market is open; it is also handed to every MarketListDataReceiver.
	 */
	private SocketService socketService;

	/**
	 * Handed unchanged to every MarketListDataReceiver.
	 */
	private Handler marketHandler;

	/**
	 * Owned by the caller and filled here with one receiver per server, keyed by the server's
	 * hashCode. Polling runnables started with a market name read it to collect the codes they
	 * request. Nothing in this class clears it, so entries from earlier loads remain.
	 */
	private LinkedHashMap<Object, MarketListDataReceiver> receiverMap;

	/**
	 * Receives the finished row list through initData; may be null, in which case the list is
	 * dropped.
	 */
	private CallBack callBack;

	/**
	 * Favourites keyed by contract code; each value is a string map with code, name, isKline and
	 * related fields. When it is non-null at load time, the cache and the server are not
	 * consulted.
	 */
	private Map zxDataMap;

	/**
	 * Returns the map itself, so changes made by the caller are seen by the next load.
	 */
	public Map getZxDataMap() {
		return zxDataMap;
	}

	/**
	 * Keeps the same map instance and replaces its contents. Entries are keyed by "code", so for
	 * two entries with the same code the later value wins while the first one's position is kept.
	 */
	public void setZxDataMap(ArrayList<Map<String, String>> zxDataMap) {
		if (this.zxDataMap == null) {
			this.zxDataMap = new LinkedHashMap();
		}
		this.zxDataMap.clear();
		for (Map<String, String> m : zxDataMap) {
			this.zxDataMap.put(m.get("code"), m);
		}
	}

	// 实例馆定时推送线程对象
	public static MarketListTask marketListTaskZx;

	/**
	 * Only stores its arguments; nothing is loaded until run() executes on a thread.
	 */
	public MarketListTask(Context context, DataAdapter adapter, SocketService socketService, Handler marketHandler,
			LinkedHashMap<Object, MarketListDataReceiver> receiverMap, String marketType, CallBack callBack) {
		this.marketType = marketType;
		this.context = context;
		this.adapter = adapter;
		this.socketService = socketService;
		this.marketHandler = marketHandler;
		this.receiverMap = receiverMap;
		this.callBack = callBack;
	}

	// 定义市场名称
	private String marketType;
	/**
	 * Set at the start of run() and read by both loaders for "type" and "token", so the loaders
	 * depend on run() having set it first.
	 */
	private ACache aCache;

	@Override
	public void run() {
		try {
			// 获取市场服务，并且启动定时推送信息
			marketListTaskZx = this;
			// Looked up from the application context rather than the context passed to the
			// constructor.
			aCache = ACache.get(MyApplication.getAppInstance().getApplicationContext());
			if (MarketLoginDataSource.marketServers.isEmpty()) {
			}
			// Blocks this worker in 500 ms steps until the market is open; an interrupt jumps to
			// the catch below and ends run() without loading anything.
			while (!socketService.isOpenMarket()) {
				Thread.sleep(500);
			}

			// "ZX" selects the favourites path; any other value is used as a key into
			// MarketLoginDataSource.marketServers.
			if ("ZX".equals(marketType)) {
				load_selfSelectMarketData();
			} else {
				load_MarketData();
			}
		} catch (Exception e) {
			// Every failure, including interruption, ends the task after printing the stack trace;
			// the callback is not called.
			e.printStackTrace();
		}
	}

	/**
	 * Both start true and are set false by the polling runnables outside the allowed days or
	 * times. They are instance fields, so every poller started from this task shares them, and
	 * nothing here sets them back to true.
	 */
	public boolean stopThread = true;
	public boolean stopThreadHK = true;

	/**
	 * Filled from the BackData entries "agu30" and "hk30" when favourites load.
	 */
	LinkedHashMap agu30Map;
	LinkedHashMap hk30Map;

	// 自选列表，服务端存储合约编号和名称，需要在加载行情列表数据时通过合约编号来匹配行情数据
	private void load_selfSelectMarketData() {
		// Keyed by "<exchange>_<code>_1"; the LinkedHashMap keeps favourites order for the rows,
		// and a repeated key collapses into one row.
		Map<String, Server> listServer = new LinkedHashMap<String, Server>();
		JSONObject json = null;
		// 可以用本地的自选数据，登录后重新加载一次
		// 获取本地数据
		agu30Map = (LinkedHashMap) BackData.get("agu30");
		hk30Map = (LinkedHashMap) BackData.get("hk30");

		// Three sources in order: an existing zxDataMap, the BackData cache for account type "4",
		// or the favourites service for every other type.
		if (zxDataMap == null) {
			if ("4".equals(aCache.getAsString("type"))) {
				zxDataMap = (Map) BackData.get("zixuan");
				Iterator iterator = zxDataMap.keySet().iterator();
				while (iterator.hasNext()) {
					Map js = (Map) zxDataMap.get(iterator.next());
					// Example: isKline "CSM" and code "600000" give "CSM_600000_1". Favourites
					// without a registered server under that key get no row.
					String marketKey = js.get("isKline") + "_" + js.get("code") + "_" + 1;
					if (MarketLoginDataSource.containsKey(marketKey)) {
						listServer.put(marketKey, MarketLoginDataSource.get(marketKey));
					}
				}
			} else {
				String params;
				try {
					// Posts the cached login token as a form field; the response is JSON carrying
					// a returnCode.
					params = GetPostUtil.sendPost("http://www.quotes.example/services/getFavorite",
							"token=" + aCache.getAsString("token"));
					try {
						json = new JSONObject(params);
						int returnCode = json.getInt("returnCode");
						if (returnCode == 200) {// 登录成功，返回自选

							// Replaced before parsing and written to BackData only after every
							// entry parses. An exception partway leaves zxDataMap partly filled
							// and uncached.
							zxDataMap = new LinkedHashMap();
							try {
								String code = "" + json.getString("code");
								// The "code" field is decrypted into JSON array text, and
								// backslashes are stripped before it is parsed.
								AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
								String myData = aesCrypt.decrypt(code);
								myData = myData.replaceAll("\\\\", "");
								JSONArray jsonArray = new JSONArray(myData);
								for (int i = 0; i < jsonArray.length(); i++) {
									Map<String, String> m = new LinkedHashMap<String, String>();
									JSONObject js = jsonArray.getJSONObject(i);
									// 将没有传递智盟服务器的值判断是否在自选列表中不是就添加
									if ("CSM".equals(js.getString("isKline"))) {
										String CSMKey = js.get("isKline") + "_" + js.get("code") + "_1";
										if (!MarketLoginDataSource.containsKey(CSMKey)) {

											Server marketServerCSM = MarketLoginDataSource.get("CSMCSM_1");
											ChildrenMarketServer csmServer = new ChildrenMarketServer();
											csmServer.setPostion(i);
											csmServer.setServerType(1);// 类型
											csmServer.setType("1");
											csmServer.setAgreementNum(js.getString("code"));
											csmServer.setAgreementName(js.getString("name"));
											csmServer.setAgreementKey(js.getString("isKline"));
											csmServer.setParentAgreementNum(js.getString("code"));
											csmServer.setParentAgreementKey(js.getString("isKline"));
											csmServer.setServiceName(js.getString("isKline"));
											csmServer.setVolume(Integer.parseInt("0"));// 总量
											csmServer.setYesterdayClosePrice(Float.parseFloat("0"));// 昨收
											csmServer.setLastPrice(Float.parseFloat("0"));// 收盘
											// Falls back to the literal "whichASM" when the field
											// is absent.
											csmServer.setaType(js.optString("whichASM", "whichASM"));
											marketServerCSM.setChildenServer("" + js.getString("code"), csmServer);

											String marketServerCSMKey = js.getString("isKline") + "_"
													+ csmServer.getAgreementNum() + "_1";
											MarketLoginDataSource.put(marketServerCSMKey, csmServer);
										}

									} else if ("HKS".equals(js.getString("isKline"))) {
										// Same placeholder registration as for CSM, attached to
										// the parent registered as "HKSHKS_1".
										String HKSKey = js.get("isKline") + "_" + js.get("code") + "_1";
										if (!MarketLoginDataSource.containsKey(HKSKey)) {
											Server marketServerHKS = MarketLoginDataSource.get("HKSHKS_1");
											ChildrenMarketServer hksServer = new ChildrenMarketServer();
											hksServer.setPostion(i);
											hksServer.setServerType(1);// 类型
											hksServer.setType("1");
											hksServer.setAgreementNum(js.getString("code"));
											hksServer.setAgreementName(js.getString("name"));
											hksServer.setAgreementKey(js.getString("isKline"));
											hksServer.setParentAgreementNum(js.getString("code"));
											hksServer.setParentAgreementKey(js.getString("isKline"));
											hksServer.setServiceName(js.getString("isKline"));
											hksServer.setVolume(Integer.parseInt("0"));// 总量
											hksServer.setYesterdayClosePrice(Float.parseFloat("0"));// 昨收
											hksServer.setLastPrice(Float.parseFloat("0"));// 收盘
											hksServer.setaType(js.optString("whichASM", "whichASM"));
											marketServerHKS.setChildenServer("" + js.getString("code"), hksServer);

											String marketServerHKSKey = js.getString("isKline") + "_"
													+ hksServer.getAgreementNum() + "_1";
											MarketLoginDataSource.put(marketServerHKSKey, hksServer);
										}

									}

									// Every favourite is recorded whatever its exchange; flag
									// always starts as "false".
									m.put("code", js.getString("code"));
									m.put("name", js.getString("name"));
									m.put("isKline", js.getString("isKline"));
									m.put("historyType", "" + js.getString("historyType"));
									// getString throws JSONException when the key is missing, and
									// the catch stores a default instead of abandoning the entry.
									try {
										m.put("whichASM", "" + js.getString("whichASM"));
									} catch (JSONException e) {
										m.put("whichASM", "whichASM");
									}

									m.put("flag", "false");
									// Keyed by code alone, so the same code on two exchanges keeps
									// only the later entry here, while listServer holds both
									// exchange-qualified keys.
									zxDataMap.put(js.getString("code"), m);
									String marketKey = js.getString("isKline") + "_" + js.getString("code") + "_1";
									// For other exchanges, an unregistered code gets a new
									// ParentMarketServer holding one child. Only the child is
									// registered, and it is read back by the same key at once so
									// the row can be built.
									if (MarketLoginDataSource.containsKey(marketKey)) {
										listServer.put(marketKey, MarketLoginDataSource.get(marketKey));
									} else {
										// 自选中
										ParentMarketServer marketServer = new ParentMarketServer();
										// 添加进入我的自选
										ChildrenMarketServer childServerItem = new ChildrenMarketServer();
										childServerItem.setPostion(i);
										childServerItem.setServerType(1);// 类型
										childServerItem.setType("1");
										childServerItem.setAgreementNum(js.getString("code"));
										childServerItem.setAgreementName(js.getString("name"));
										childServerItem.setAgreementKey(js.getString("isKline"));
										childServerItem.setParentAgreementNum(js.getString("code"));
										childServerItem.setParentAgreementKey(js.getString("isKline"));
										childServerItem.setServiceName(js.getString("isKline"));
										childServerItem.setVolume(Integer.parseInt("0"));// 总量
										childServerItem.setYesterdayClosePrice(Float.parseFloat("0"));// 昨收
										childServerItem.setLastPrice(Float.parseFloat("0"));// 收盘
										childServerItem.setaType(js.optString("whichASM", "whichASM"));
										marketServer.setChildenServer("" + js.getString("code"), childServerItem);

										String marketServerKey = js.getString("isKline") + "_"
												+ childServerItem.getAgreementNum() + "_1";
										MarketLoginDataSource.put(marketServerKey, childServerItem);// 市场list
										listServer.put(marketKey, MarketLoginDataSource.get(marketKey));
									}

								}
								// Cached so load_MarketData and later runs can reuse it without
								// another request.
								BackData.put("zixuan", zxDataMap);
							} catch (Exception e) {

								e.printStackTrace();
							}
						} else if (returnCode == 400) {// token不正确 (刷新时token过期了)
						} else if (returnCode == 300) {
							// With 300 the cache holds an empty map, but zxDataMap stays null.
							BackData.put("zixuan", new LinkedHashMap());

						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (HTTPPostTimeOutException e1) {
					// On timeout zxDataMap stays null and the callback receives an empty list.
					e1.printStackTrace();
				}
			}
		} else {
			// Reuses the favourites already in memory; only codes with a registered server produce
			// rows.
			Iterator iterator = zxDataMap.keySet().iterator();
			while (iterator.hasNext()) {
				Map<String, String> js = (LinkedHashMap) zxDataMap.get(iterator.next());

				String marketKey = js.get("isKline") + "_" + js.get("code") + "_" + 1;
				if (MarketLoginDataSource.containsKey(marketKey)) {
					listServer.put(marketKey, MarketLoginDataSource.get(marketKey));
				}
			}
		}
		// Rows are numbered from 0 in listServer order; list.add(index, ...) always appends
		// because index equals the list size.
		int index = 0;
		Iterator<String> iterator = listServer.keySet().iterator();
		List<Datas> list = new ArrayList<Datas>();

		// Comma-joined codes per exchange, collected while rows are built and used to start the
		// pollers.
		StringBuffer csmCodes = new StringBuffer();// 该线程一直在运行。即使在闭市中
		StringBuffer hksCodes = new StringBuffer();
		while (iterator.hasNext()) {

			Server childrenServer = listServer.get(iterator.next());

			Datas data = new Datas();
			data.setAgreementKey(childrenServer.getAgreementKey());// 交易所类型
			data.setAgreementNum(childrenServer.getAgreementNum());// 合约代码
			data.setAgreementName(childrenServer.getAgreementName());// 合约名称
			data.setAgreementType(childrenServer.getType());// 期权合约类型
			data.setName(childrenServer.getAgreementName());// 名称
			data.setLastPrice(childrenServer.getLastPrice());// 最新价
			data.setVolume(childrenServer.getVolume());// 总量
			data.setParentAgreementKey(childrenServer.getParentAgreementKey());// 主合约交易所类型
			data.setParentAgreementNum(childrenServer.getParentAgreementNum()); // 主合约编号
			data.setYesterdayClosingPrice(childrenServer.getYesterdayClosePrice());// 昨收

			// 调整期权合约条索引，使显示为正序排列
			childrenServer.setIndex(index);
			data.setIndex(index);

			data.setServer(childrenServer);

			list.add(index, data);
			// 这次加载是否有智盟的，如果有就加入到线程列表

			if ("CSM".equals(childrenServer.getAgreementKey())) {
				csmCodes.append(childrenServer.getAgreementNum()).append(",");
				data.setaType(childrenServer.getaType());
			}
			if ("HKS".equals(childrenServer.getAgreementKey())) {
				hksCodes.append(childrenServer.getAgreementNum()).append(",");
				data.setaType(childrenServer.getaType());
			}
			index++;

			// Example: "CSM" and "600000" give the task name "CSM600000".
			String marketName = childrenServer.getAgreementKey() + childrenServer.getAgreementNum();

			MarketMsgTask marketMsgTask = new MarketMsgTask(childrenServer, adapter, context);
			marketMsgTask.setName(marketName);
			MarketListDataReceiver marketListDataReceiver = new MarketListDataReceiver(marketMsgTask, childrenServer,
					socketService, marketHandler);
			childrenServer.setListDataReceiver(marketListDataReceiver);

			// Keyed by the server object's hashCode; a server whose hash matches an existing key
			// replaces that receiver.
			receiverMap.put(childrenServer.hashCode(), marketListDataReceiver);
		}

		// The list is delivered before any poller starts; the pause delays the first quote request
		// by about 500 ms.
		initData(list);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (csmCodes.length() > 0) {
			// Drops the trailing comma, e.g. "600000,000001," becomes "600000,000001".
			String csmCodeList = csmCodes.toString().substring(0, csmCodes.toString().length() - 1);
			// The explicit code list means the poller does not read receiverMap for codes, and
			// because marketOrCodes is not "CSM" its weekday time-window check is skipped; it
			// stops only on weekends.
			ThreadPoolExecutor.execute(new ThreadCSMShow(receiverMap, csmCodeList));
		}
		if (hksCodes.length() > 0) {
			String hksCodeList = hksCodes.toString().substring(0, hksCodes.toString().length() - 1);
			ThreadPoolExecutor.execute(new ThreadCSMShowHK(receiverMap, hksCodeList));
		}

	}

	/**
	 * 根据服务端获得自选合约进入自选业务 (智盟) 定时推送需要判断交易所状态 CSM
	 */
	class ThreadCSMShow implements Runnable {

		/**
		 * Shared with the task; read once at start when the market name "CSM" is given.
		 */
		LinkedHashMap<Object, MarketListDataReceiver> receiverMap;
		/**
		 * Either the market name "CSM" or a comma-separated list of codes.
		 */
		String marketOrCodes = "";

		public ThreadCSMShow(LinkedHashMap<Object, MarketListDataReceiver> receiverMap, String marketOrCodes) {
			this.receiverMap = receiverMap;
			this.marketOrCodes = marketOrCodes;
		}

		@Override
		public void run() {

			try {
				StringBuffer keys = new StringBuffer();
				String codes = "";
				// 时间转换工具
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal = Calendar.getInstance();

				// With the market name, codes come from every receiver in receiverMap at this
				// moment; receivers added later are not polled.
				if ("CSM".equals(marketOrCodes)) {
					Iterator<Object> iterator = receiverMap.keySet().iterator();
					while (iterator.hasNext()) {
						MarketListDataReceiver marketListDataReceiver = receiverMap.get(iterator.next());
						Server childrenServer = marketListDataReceiver.getServer();
						keys.append(childrenServer.getAgreementNum());
						keys.append(",");
					}
					if (keys.length() > 0) {
						codes = keys.toString().substring(0, keys.toString().length() - 1);
					}
				} else {
					codes = marketOrCodes;
				}

				// The token is built once: the JSON {"type":"a"} is encrypted, URL-encoded and
				// reused for every request.
				AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
				Map param = new HashMap();
				param.put("type", "a");
				JSONObject object = new JSONObject(param);
				String token = object.toString();
				token = aesCrypt.encrypt(token);
				String code = URLEncoder.encode(token);

				// Re-checks the shared flag before each request, so clearing it ends the loop
				// after the current pass.
				while (stopThread) {
					try {
						String params = GetPostUtil.sendPost("http://203.0.113.10/services/sharesTimely/",
								"token=" + code + "&codes=" + codes);

						JSONObject json = new JSONObject(params);
						int returnCode = json.getInt("returnCode");
						String time = "";
						String dates = "";
						if (returnCode == 200) {

							String dataList = json.getString("list");
							JSONArray jsonArray = new JSONArray(dataList);
							for (int i = 0; i < jsonArray.length(); i++) {
								Map<String, String> map = new LinkedHashMap<String, String>();
								JSONObject js = jsonArray.getJSONObject(i);
								// Taken from each row in turn, so the last row decides the stop
								// check below.
								time = js.getString("time");
								dates = js.getString("date");

								map.put("code", js.getString("code"));
								map.put("openPrice", "" + js.getString("open"));
								map.put("closePrice", "" + js.getString("pre_close"));// 昨日收盘价
								map.put("lP", "" + js.getString("price"));
								map.put("volume", "" + js.getString("volume"));
								map.put("amount", "" + js.getString("amount"));
								map.put("highPrice", "" + js.getString("high"));
								map.put("lowPrice", "" + js.getString("low"));
								map.put("status", "" + js.getString("status"));// status 03 停牌
								map.put("CSM", "CSM");

								// Looked up after the quote map is filled; rows for codes without
								// a registered server are skipped.
								Server server = MarketLoginDataSource.get("CSM_" + js.getString("code") + "_1");
								if (server == null) {// 未登记的代码，跳过
									continue;
								}
								// 是停牌的合约直接将最新价格赋值成 0
								if ("03".equals("" + js.getString("status"))) {
									server.setLastPrice(Float.parseFloat(0 + ""));// 收盘
								} else {
									// The "0" prefix lets an empty field parse: "" becomes "0"
									// giving 0, and "12.5" becomes "012.5" giving 12.5.
									server.setLastPrice(Float.parseFloat("0" + js.getString("price")));// 收盘
								}
								server.setVolume(Integer.parseInt("0"));// 总量
								server.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));// 昨收

								// The full row map goes to the server; only last price, volume and
								// previous close are also set as fields.
								server.addDataCSM(map);
							}
						}

						// 时间解析判断，如果超过当日闭市时间则不继续启动线程
						if (time.length() > 0 && dates.length() > 0) {
							Date date = formatter.parse(dates);
							cal.setTime(date);
							// Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, so this stops
							// polling on weekends.
							int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);// 星期几
							if (dayOfWeek <= 1 || dayOfWeek >= 7) {// 周六、周日闭市
								stopThread = false;
							} else {// 工作日

								// The minute window applies only when polling by market name; time
								// is read as "HH:mm" from characters 0-1 and 3-4.
								if (marketOrCodes.equals("CSM")) {
									String hourText = time.substring(0, 2);
									String minuteText = time.substring(3, 5);

									int HOUR = Integer.parseInt(hourText);
									int MINUTE = Integer.parseInt(minuteText);
									// 将时间转成分钟数
									int TIME = (HOUR * 60 + MINUTE);
									// Example: "10:15" gives 615, inside 560..703 exclusive, so
									// polling continues; "12:00" gives 720, outside both windows,
									// so it stops.
									if (!(TIME > 560 && TIME < 703) && !(TIME > 778 && TIME < 902)) {
										stopThread = false;
									}
								}
							}
						}

						// Three-second pause between requests on the normal path.
						Thread.sleep(3000);// 线程间隔时间
					} catch (HTTPPostTimeOutException e) {
						e.printStackTrace();
					} catch (JSONException e) {// 一次返回有误不结束轮询
						e.printStackTrace();
						Thread.sleep(3000);
					}

				}

			} catch (Exception e) {
				// Any other exception, such as a date or number parse failure or an interrupt,
				// ends this poller without touching stopThread.
				e.printStackTrace();
			}

		}

	}

	/**
	 * 根据服务端获得自选合约进入自选业务 (智盟) 定时推送需要判断交易所状态 HKS
	 */
	class ThreadCSMShowHK implements Runnable {

		/**
		 * Shared with the task; read once at start when the market name "HKS" is given.
		 */
		LinkedHashMap<Object, MarketListDataReceiver> receiverMap;
		/**
		 * Either the market name "HKS" or a comma-separated list of codes.
		 */
		String marketOrCodes = "";

		public ThreadCSMShowHK(LinkedHashMap<Object, MarketListDataReceiver> receiverMap, String marketOrCodes) {
			this.receiverMap = receiverMap;
			this.marketOrCodes = marketOrCodes;
		}

		@Override
		public void run() {

			try {
				StringBuffer keys = new StringBuffer();
				String codes = "";
				// 时间转换工具
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal = Calendar.getInstance();

				// With the market name, codes come from every receiver present in receiverMap now.
				if ("HKS".equals(marketOrCodes)) {
					Iterator<Object> iterator = receiverMap.keySet().iterator();
					while (iterator.hasNext()) {
						MarketListDataReceiver marketListDataReceiver = receiverMap.get(iterator.next());
						Server childrenServer = marketListDataReceiver.getServer();
						keys.append(childrenServer.getAgreementNum());
						keys.append(",");
					}
					if (keys.length() > 0) {
						codes = keys.toString().substring(0, keys.toString().length() - 1);
					}
				} else {
					codes = marketOrCodes;
				}

				AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
				Map param = new HashMap();
				param.put("type", "a");
				JSONObject object = new JSONObject(param);
				String token = object.toString();
				token = aesCrypt.encrypt(token);
				String code = URLEncoder.encode(token);
				// Controlled by its own flag, so stopping the CSM poller does not stop this one.
				while (stopThreadHK) {
					try {
						String params = GetPostUtil.sendPost("http://203.0.113.10/services/stock/hks/stockListTimely",
								"token=" + code + "&codes=" + codes);

						JSONObject json = new JSONObject(params);

						int returnCode = json.getInt("returnCode");
						String time = "";
						String dates = "";
						String datesHK = "";
						if (returnCode == 200) {

							String dataList = json.getString("list");
							JSONArray jsonArray = new JSONArray(dataList);
							for (int i = 0; i < jsonArray.length(); i++) {
								Map<String, String> map = new LinkedHashMap<String, String>();
								JSONObject js = jsonArray.getJSONObject(i);
								// For "yyyy-MM-dd HH:mm:ss", characters 0-9 give the date and
								// everything from index 11 gives the time.
								if (js.getString("utime") != null && js.getString("utime").length() > 10) {
									dates = "" + js.getString("utime");

									datesHK = dates.substring(0, 10);

									time = dates.substring(11, dates.length());
								}

								map.put("code", js.getString("code"));
								map.put("openPrice", "" + js.getString("open"));
								map.put("closePrice", "" + js.getString("pre_close"));// 昨日收盘价
								map.put("lP", "" + js.getString("price"));
								map.put("volume", "" + js.getString("volume"));
								map.put("amount", "" + js.getString("amount"));
								map.put("highPrice", "" + js.getString("high"));
								map.put("lowPrice", "" + js.getString("low"));
								map.put("status", "" + js.getString("status"));// status 03 停牌
								map.put("HKS", "HKS");

								// Rows for codes without a server registered under "HKS_<code>_1"
								// are skipped.
								Server server = MarketLoginDataSource.get("HKS_" + js.getString("code") + "_1");
								if (server == null) {// 未登记的代码，跳过
									continue;
								}
								// 是停牌的合约直接将最新价格赋值成 0
								if ("03".equals("" + js.getString("status"))) {
									server.setLastPrice(Float.parseFloat(0 + ""));// 收盘
								} else {
									// As in the CSM poller, the "0" prefix turns an empty price
									// into 0.
									server.setLastPrice(Float.parseFloat("0" + js.getString("price")));// 收盘
								}
								server.setVolume(Integer.parseInt("0"));// 总量
								server.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));// 昨收

								server.addDataCSM(map);
							}
						}

						// 时间解析判断，如果超过当日闭市时间则不继续启动线程
						if (dates.length() > 0) {
							Date date = formatter.parse(datesHK);
							cal.setTime(date);
							int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);// 星期几
							if (dayOfWeek <= 1 || dayOfWeek >= 7) {// 周六、周日闭市
								stopThreadHK = false;
							} else {// 工作日

								String hourText = time.substring(0, 2);
								String minuteText = time.substring(3, 5);
								int HOUR = Integer.parseInt(hourText);
								int MINUTE = Integer.parseInt(minuteText);
								// 将时间转成分钟数
								int TIME = (HOUR * 60 + MINUTE);
								// Example: "15:00" gives 900, inside 778..970, so polling
								// continues; "16:10" gives 970, which is not below 970, so it
								// stops.
								if (!(TIME > 560 && TIME < 723) && !(TIME > 778 && TIME < 970)) {
									stopThreadHK = false;
								}
							}
						}

						// Same three-second spacing as the CSM poller.
						Thread.sleep(3000);// 线程间隔时间
					} catch (HTTPPostTimeOutException e) {
						e.printStackTrace();
					} catch (JSONException e) {// 一次返回有误不结束轮询
						e.printStackTrace();
						Thread.sleep(3000);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// 加载非自选市场
	private void load_MarketData() {

		// 自选处理
		Map zxMap = (LinkedHashMap) BackData.get("zixuan");

		if (zxMap == null) {
			// Account type "4" with nothing cached stores an empty map instead of calling the
			// server.
			if ("4".equals(aCache.getAsString("type"))) {
				zxMap = new LinkedHashMap();
				BackData.put("zixuan", zxMap);
			} else {
				String params;
				try {
					params = GetPostUtil.sendPost("http://www.quotes.example/services/getFavorite",
							"token=" + aCache.getAsString("token"));
					JSONObject json;
					try {
						json = new JSONObject(params);
						int returnCode = json.getInt("returnCode");
						if (returnCode == 200) {// 登录成功，返回自选

							zxMap = new LinkedHashMap();
							try {
								String code = "" + json.getString("code");
								AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
								String myData = aesCrypt.decrypt(code);
								myData = myData.replaceAll("\\\\", "");
								JSONArray jsonArray = new JSONArray(myData);
								for (int i = 0; i < jsonArray.length(); i++) {
									Map<String, String> m = new LinkedHashMap<String, String>();
									JSONObject js = jsonArray.getJSONObject(i);
									m.put("code", js.getString("code"));
									m.put("name", js.getString("name"));
									m.put("isKline", js.getString("isKline"));
									m.put("historyType", "" + js.getString("historyType"));
									try {
										m.put("whichASM", "" + js.getString("whichASM"));
									} catch (JSONException e) {
										// A missing whichASM becomes "" here, not "whichASM" as on
										// the favourites path.
										m.put("whichASM", "");
									}

									m.put("flag", "false");
									zxMap.put(js.getString("code"), m);

								}
								BackData.put("zixuan", zxMap);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (returnCode == 400) {// token不正确 (刷新时token过期了)
						} else if (returnCode == 300) {
							BackData.put("zixuan", new LinkedHashMap());

						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (HTTPPostTimeOutException e1) {
					e1.printStackTrace();
				}
			}
		}

		// 获取市场服务，并且启动定时推送信息
		Map<String, Server> marketServerMap = MarketLoginDataSource.marketServers.get(marketType);
		List<Datas> list = new ArrayList<Datas>();
		if (marketServerMap != null) {
			Iterator<String> it = marketServerMap.keySet().iterator();
			int index = 0;
			while (it.hasNext()) {
				String key = it.next();
				// Each entry is read back through MarketLoginDataSource and cast to
				// ParentMarketServer; its children become the rows.
				ParentMarketServer parentServer = (ParentMarketServer) MarketLoginDataSource.get(marketType, key);
				LinkedHashMap<String, Server> listServer = parentServer.getMarketServers();
				Iterator<String> iterator = listServer.keySet().iterator();
				while (iterator.hasNext()) {
					Server childrenServer = listServer.get(iterator.next());

					Datas data = new Datas();
					// Only this path copies the server's position into the row.
					data.setPostion(childrenServer.getPostion());
					data.setAgreementKey(childrenServer.getAgreementKey());// 交易所类型
					data.setAgreementNum(childrenServer.getAgreementNum());// 合约代码
					data.setAgreementName(childrenServer.getAgreementName());// 合约名称
					data.setAgreementType(childrenServer.getType());// 期权合约类型
					data.setName(childrenServer.getAgreementName());// 名称
					data.setLastPrice(childrenServer.getLastPrice());// 最新价
					data.setVolume(childrenServer.getVolume());// 总量
					data.setParentAgreementKey(childrenServer.getParentAgreementKey());// 主合约交易所类型
					data.setParentAgreementNum(childrenServer.getParentAgreementNum()); // 主合约编号
					data.setYesterdayClosingPrice(childrenServer.getYesterdayClosePrice());// 昨收
					// aType is copied only for CSM and HKS rows.
					if ("CSM".equals(marketType) || "HKS".equals(marketType)) {
						data.setaType(childrenServer.getaType());
					}
					// 调整期权合约条索引，使显示为正序排列
					childrenServer.setIndex(index);
					data.setIndex(index);

					data.setServer(childrenServer);

					list.add(index, data);
					index++;

					String marketName = childrenServer.getAgreementKey() + childrenServer.getAgreementNum();

					MarketMsgTask marketMsgTask = new MarketMsgTask(childrenServer, adapter, context);
					marketMsgTask.setName(marketName);
					MarketListDataReceiver marketListDataReceiver = new MarketListDataReceiver(marketMsgTask,
							childrenServer, socketService, marketHandler);
					childrenServer.setListDataReceiver(marketListDataReceiver);

					receiverMap.put(childrenServer.hashCode(), marketListDataReceiver);

					// For CSM and HKS the break leaves only the inner loop once 30 rows exist.
					// Each later parent still adds one row before index > 29 breaks again.
					if ("CSM".equals(marketType) && index > 29) {
						break;
					} else if ("HKS".equals(marketType) && index > 29) {
						break;
					}
				}
			}

			// These pollers are started with the market name, so they request every code in
			// receiverMap. Their rows keep server order, while other markets are sorted first.
			if ("CSM".equals(marketType)) {
				ThreadPoolExecutor.execute(new ThreadCSMShow(receiverMap, "CSM"));
				initData(list);
			} else if ("HKS".equals(marketType)) {
				ThreadPoolExecutor.execute(new ThreadCSMShowHK(receiverMap, "HKS"));
				initData(list);
			} else {
				// 对列表数据排序
				ListComparator listComparator = new ListComparator();
				// Sorting reorders rows away from the indices assigned while building them.
				Collections.sort(list, listComparator);
				// 指定serve的index 防止顺序错乱
				int siz = list.size();

				// Re-numbers server and row after the sort so both match the displayed position.
				for (int i = 0; i < siz; i++) {
					list.get(i).getServer().setIndex(i);
					list.get(i).setIndex(i);
				}
				initData(list);
			}

		}

	}

	/**
	 * Forwards the rows to the callback on the calling thread.
	 */
	public void initData(List list) {
		if (callBack != null) {
			callBack.execute(list);
		}

	}

}
