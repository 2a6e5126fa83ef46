/*
 * Holds the connection settings, login credentials, contract identity and latest quote and
 * position values for one market-data server, and implements Server for the socket classes.
 * addAttr fills the settings from a configuration map and zeroes the prior-day prices and position
 * values. loginMsg and loginMsgRest build the two login strings from those fields, and
 * getHistoryLoginMsg builds the history request key. getYingKui derives profit or loss from
 * lastPrice, averagePrice, holdCount, determiner and direction, so those should be set before it
 * is read. The child-server and parent methods do nothing here, and restServer hands this object
 * to BackService.socketService to be restarted.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.socketServices.interfaces.DataReceiver;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.FloatUtils;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.MD5;

import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

/**
 * 登录行情服务器
 *
 */
public class MarketServer implements Server {

	// 服务器ip
	private String ip;
	// 服务器端口
	private int port;
	// 用户名
	private String loginName;
	// 用户密码
	private String loginPwd;
	// 合同名
	private String code;
	// 品种
	private String mark;
	// 行情服务
	private String markServer;
	// 登陆区域
	private String loginRange;
	// 登陆区域
	private String loginRanage;
	// 品种代码
	private String agreementNum; // 品种编号
	private String agreementKey; // 服务商代码
	private String agreementName; // 品种名称
	private String serviceName;
	// 服务类型
	private String type;
	//合约到期时间
	private String agreemenDate;
	/**
	 * Connection this server's login and data handlers read from; it is only stored here and is
	 * set through setSocket.
	 */
	private Socket socket;
	private DataReceiver dataReceiver;
	private DataReceiver listDataReceiver;
	private DataReceiver zxListDataReceiver;
	/**
	 * Latest quote values, written through the setters. lastPrice also gates getYingKui: while it
	 * is 0, profit or loss reads as 0.
	 */
	private float lastPrice;
	private int volume;
	private float chg;
	/**
	 * Holds whatever map reference was last passed to setLastDataMap.
	 */
	private Map<String, Object> LastDataMap;
	private MarketReceiver marketReceiver;
	// 商品名称
	private String trademark;
	private MarketDataSource marketDataSource;
	private String startTime;
	private String stopTime;
	private int index;

	private String aType; // 合约类型
	
	private float yesterdayClosePrice;
	private float yesterdayOpenPrice;
	private float yesterdayLowPrice;
	private float yesterdayHighPrice;
	private double averagePrice;
	private int postion;
	private float yingKui;
	/**
	 * Multiplier applied in getYingKui. It stays 0 until setDeterminer is called, and while it is
	 * 0 every computed profit or loss is 0.
	 */
	private int determiner;
	/**
	 * "0" or "1" selects the profit-or-loss formula in getYingKui; any other value, null included,
	 * makes it return the stored yingKui.
	 */
	private String direction;
	
	private boolean yingKuiState=false;
	
	/**
	 * Position size multiplied into getYingKui. addAttr resets it to 0.
	 */
	private   int    holdCount=0;
	private String currency;//币种
	/**
	 * Flags that are only stored and returned here, for the Server interface.
	 */
	private boolean socketState=false;
	private boolean socketResetState=false;
	public String getaType() {
		return aType;
	}

	public void setaType(String aType) {
		this.aType = aType;
	}

	public MarketServer() {
	}

	public MarketServer(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	// 服务类型
	public int serverType = 0;

	public String getLoginRange() {
		return loginRange;
	}

	public void setLoginRange(String loginRange) {
		this.loginRange = loginRange;
	}

	public int getPostion() {
		return postion;
	}

	public void setPostion(int postion) {
		this.postion = postion;
	}

	@Override
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	
	@Override
	public void setSocketState(boolean socketState) {
		this.socketState=socketState;
	}

	@Override
	public boolean getSocketState() {
		return socketState;
	}

	@Override
	public void setSocketResetState(boolean socketResetState) {
		this.socketResetState=socketResetState;
	}

	@Override
	public boolean getSocketResetState() {
		return socketResetState;
	}
	@Override
	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	@Override
	public int getServerType() {
		return serverType;
	}

	@Override
	public Server getChildenServer(String key) {
		return null;
	}

	@Override
	public void setChildenServer(String key, Server server) {

	}

	@Override
	public boolean containsServer(String key) {
		return false;
	}
    
	@Override
	public void addData(Map map) {
		
	}

	@Override
	public void addDataCSM(Map map) {
		
	}

	@Override
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	@Override
	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	@Override
	public String getStartTime() {
		return startTime;
	}

	@Override
	public String getStopTime() {
		return stopTime;
	}

	@Override
	public String getParentAgreementNum() {
		return null;
	}

	@Override
	public void setParentAgreementNum(String parentKey) {

	}

	@Override
	public String getParentAgreementKey() {
		return null;
	}

	@Override
	public void setParentAgreementKey(String parentAgreementKey) {
		
	}

	@Override
	public void setDataReceiver(DataReceiver dataReceiver) {
		this.dataReceiver = dataReceiver;
	}

	public DataReceiver getDataReceiver() {
		return dataReceiver;
	}

	@Override
	public DataReceiver getListDataReceiver() {
		return this.listDataReceiver;
	}
	
	@Override
	public void setListDataReceiver(DataReceiver listDataReceiver) {
		this.listDataReceiver = listDataReceiver;
	}

	@Override
	public int getDeterminer() {
		return determiner;
	}

	@Override
	public void setDeterminer(int determiner) {
		// Maps 0 to 1 so that a missing multiplier does not zero out getYingKui. Negative values
		// are kept as given.
		this.determiner = determiner == 0 ? 1 : determiner;
	}

	/**
	 * For direction "0" it computes (lastPrice - averagePrice) * holdCount * determiner, and for
	 * "1" it computes (averagePrice - lastPrice) * holdCount * determiner. For example, lastPrice
	 * 105, averagePrice 100, holdCount 2 and determiner 10 give 100 for "0" and -100 for "1". When
	 * lastPrice is 0, it returns 0 even if a yingKui value was stored.
	 */
	@Override
	public float getYingKui() {

		float yingkui = 0.0f;

		if (getLastPrice() != 0.0f) {
			if ("0".equals(this.direction)) {
				yingkui = FloatUtils.sub(getLastPrice(), getAveragePrice());
				yingkui = holdCount * yingkui
						* getDeterminer();
			} else if ("1".equals(this.direction)) {
				yingkui = FloatUtils.sub(getAveragePrice(), getLastPrice());
				yingkui = holdCount * yingkui
						* getDeterminer();
			} else {
				yingkui = this.yingKui;
			}
		}

		return yingkui;
	}

	@Override
	public void setYingKui(float yingKui) {
		this.yingKui = yingKui;
	}

	@Override
	public String getDirection() {
		return direction;
	}

	@Override
	public void setDirection(String direction) {
		this.direction = direction;
	}

	@Override
	public float getYesterdayHighPrice() {
		return yesterdayHighPrice;
	}

	@Override
	public boolean getYingKuiState() {
		return yingKuiState;
	}

	@Override
	public void setYingKuiState(boolean yingKuiState) {
		this.yingKuiState=yingKuiState;
	}
	@Override
	public void setAveragePrice(double averagePrice) {
		this.averagePrice=averagePrice;
	}

	@Override
	public double getAveragePrice() {
		return averagePrice;
	}
	@Override
	public void setHoldCount(int holdCount) {
		this.holdCount=holdCount;
	}

	@Override
	public int getHoldCount() {
		return holdCount;
	}
	@Override
	public void setYesterdayHighPrice(float yesterdayHighPrice) {
		this.yesterdayHighPrice = yesterdayHighPrice;
	}

	@Override
	public float getYesterdayLowPrice() {
		return yesterdayLowPrice;
	}

	@Override
	public void setYesterdayLowPrice(float yesterdayLowPrice) {
		this.yesterdayLowPrice = yesterdayLowPrice;
	}

	@Override
	public float getYesterdayOpenPrice() {
		return yesterdayOpenPrice;
	}

	@Override
	public void setYesterdayOpenPrice(float yesterdayOpenPrice) {
		this.yesterdayOpenPrice = yesterdayOpenPrice;
	}

	@Override
	public float getYesterdayClosePrice() {
		return yesterdayClosePrice;
	}

	@Override
	public void setYesterdayClosePrice(float yesterdayClosePrice) {
		this.yesterdayClosePrice = yesterdayClosePrice;
	}
	public String getLoginPwd() {
		return loginPwd;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	@Override
	public String getType() {

		return this.type;
	}

	/**
	 * Templates whose placeholder words are swapped for real values. Fields are separated by '#'
	 * and each message ends with "#@".
	 */
	private static String loginStr = "login@mark:login_mark#" + "name:login_name#" + "loginrange:login_range#@";
	private static String loginStrRest = "login@uName:usrName#" + "uPwd:md5#" + "uContract:conntractName#" + "uRange:uLoginRange#@";

	@Override
	public String loginMsg() {
		MD5 md5 = new MD5();
		String digest = md5.getMD5Lower(this.loginPwd + this.mark + this.markServer);
		String withMark = loginStr.replace("login_mark", digest);
		String withName = withMark.replace("login_name", this.loginName);
		return withName.replace("login_range", this.markServer);
	}

	@Override
	public String loginMsgRest() {
		MD5 md5 = new MD5();
		String msg = loginStrRest.replace("usrName", this.loginName);
		msg = msg.replace("md5", md5.getMD5Lower(this.loginName + this.loginPwd));
		msg = msg.replace("conntractName", this.agreementNum);
		msg = msg.replace("uLoginRange", getLoginRange());

		return msg;
	}

	@Override
	public void addAttr(Map map) {

		this.setIp(map.get("ip").toString());

		this.setPort(Integer.parseInt(map.get("port").toString()));

		this.setType(map.get("type").toString());

		this.setLoginName(map.get("loginname").toString());

		this.setLoginPwd(map.get("loginpwd").toString());

		this.setMark(map.get("mark").toString());

		this.setCode(map.get("code").toString());

		this.setMarkServer(map.get("markserver").toString());
		
		this.setLoginRange(map.get("loginrange").toString());

		this.setAgreementName(map.get("agreementName").toString());

		this.setAgreementKey(map.get("agreementKey").toString());

		this.setAgreementNum(map.get("agreementNum").toString());

		this.setServiceName(map.get("serviceName").toString());

		this.setAgreemenDate(map.get("agreementDate").toString());
		// Zeroes the prior-day prices and the position values, so a server reconfigured through
		// addAttr starts with no profit or loss until new data is set.
		this.yesterdayClosePrice = 0.00f;
		this.yesterdayOpenPrice = 0.00f;
		this.yesterdayLowPrice = 0.00f;
		this.yesterdayHighPrice = 0.00f;
		this.yingKuiState=false;
		
		this.averagePrice = 0.0;

		this.holdCount = 0;

		this.yingKui = 0.0f;

		// Logs every entry in the map, including keys not read above, as key=value| pairs.
		Iterator<Object> it = map.keySet().iterator();

		StringBuffer sb = new StringBuffer();

		while (it.hasNext()) {

			Object key = it.next();

			// 密码不写入日志
			Object value = "loginpwd".equals(key) ? "***" : map.get(key);

			sb.append(key + "=" + value + "|");
		}

		LogUtils.d(sb.toString());

	}

	@Override
	public String getHistoryLoginMsg() {

		String loginMsg = "";

		if ("ASM".equals(this.getAgreementKey())) {

			loginMsg = this.getAgreementNum() + "@" + this.getServiceName() + "@NULL";

		} else if ("FEC".equals(this.getAgreementKey())) {

			loginMsg = this.getAgreementNum() + "@" + this.getServiceName() + "@NULL";

		} else {

			loginMsg = this.getAgreementKey() + "@" + this.getServiceName() + "@" + this.getAgreemenDate();
		}

		return loginMsg;
	}

	@Override
	public void setMarketDataSource(MarketDataSource marketDataSource) {
		this.marketDataSource = marketDataSource;
	}

	@Override
	public MarketDataSource getMarketDataSource() {
		return this.marketDataSource;
	}

	@Override
	public Socket getSocket() {
		return socket;
	}

	@Override
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	@Override
	public MarketReceiver getMarketReceiver() {
		return marketReceiver;
	}

	@Override
	public void setMarketReceiver(MarketReceiver marketReceiver) {
		this.marketReceiver = marketReceiver;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getIndex() {
		return this.index;
	}

	@Override
	public float getLastPrice() {
		return lastPrice;
	}

	@Override
	public int getVolume() {
		return volume;
	}

	@Override
	public float getChg() {
		return chg;
	}

	@Override
	public void setLastPrice(float lastPrice) {
		this.lastPrice = lastPrice;
	}

	@Override
	public void setVolume(int volume) {
		this.volume = volume;
	}

	@Override
	public void setChg(float chg) {
		this.chg = chg;
	}

	@Override
	public void setLastDataMap(Map<String, Object> lastDataMap) {
	
		this.LastDataMap=lastDataMap;
	}
	
	@Override
	public Map<String, Object> getLastDataMap() {
		return this.LastDataMap;
	}
	
	@Override
	public boolean restServer() {
		if(BackService.socketService!=null){
			BackService.socketService.restartMarket(this);
		}
		return true;
	}
	@Override
	public String getServiceName() {

		return serviceName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}


	public void setLoginRanage(String loginRanage) {
		this.loginRanage = loginRanage;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getAgreementKey() {
		return agreementKey;
	}

	public void setAgreementKey(String agreementKey) {
		this.agreementKey = agreementKey;
	}

	@Override
	public String getAgreementName() {
		return agreementName;
	}

	public void setAgreementName(String agreementName) {
		this.agreementName = agreementName;
	}

	@Override
	public String getAgreementNum() {
		return agreementNum;
	}

	public void setAgreementNum(String agreementNum) {
		this.agreementNum = agreementNum;
	}

	@Override
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}



	public String getAgreemenDate() {
		return agreemenDate;
	}

	public void setAgreemenDate(String agreemenDate) {
		this.agreemenDate = agreemenDate;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMarkServer(String markServer) {
		this.markServer = markServer;
	}

	public void setTrademark(String trademark) {
		this.trademark = trademark;
	}

}
