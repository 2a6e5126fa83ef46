/*
 * Contract for one market connection. It covers its socket and two reconnection flags, login
 * messages, child servers looked up by name, and trade figures such as direction, volume, hold
 * count, average price and profit. It also covers price fields (last price, the previous day's
 * open, high, low and close) and the receivers that get incoming data as maps. Extends BaseServer,
 * so address, port and agreement details come from there as well. MarketDataSource and
 * MarketReceiver link each implementation to the market side.
 */
package com.alnevik.phonestock.socketServices.interfaces;

import com.alnevik.phonestock.socketServices.MarketDataSource;
import com.alnevik.phonestock.socketServices.MarketReceiver;

import java.net.Socket;
import java.util.Map;

public interface Server extends BaseServer{
	public void setSocket(Socket s);
	public Socket getSocket();
	public String getParentAgreementNum();
	public void setParentAgreementNum(String parentAgreementNum);
	public String getParentAgreementKey();
	public void setParentAgreementKey(String parentAgreementKey);
	public int getServerType();
	public boolean getSocketState();//判断是否需要socket重连
	public boolean getSocketResetState();//判断开始
	/**
	 * setSocketState and setSocketResetState write the two flags that the getters above report.
	 */
	public void setSocketState(boolean state);
	public void setSocketResetState(boolean state);
	public void setServerType(int serverType);
	public String getaType();
	public void setaType(String a);
	public void setIndex(int index);
	public int getIndex();
	public String getDirection();
	public void setDirection(String direction);
	public void setVolume(int volume);
	public int getVolume();
	public void setAveragePrice(double avPrice);
	public double getAveragePrice();
	public void setHoldCount(int holdCount);
	public int getHoldCount();
	public float getChg();
	public void setChg(float chg);
	public int getPostion();
	public void setPostion(int postion);
	/**
	 * Children are registered under a name and fetched with that same name; containsServer checks
	 * whether a name is present.
	 */
	public void setChildenServer(String serverName,Server child);
	public Server getChildenServer(String name);
	public String loginMsg();//登入消息
	public String loginMsgRest();//登入消息
	public MarketDataSource getMarketDataSource();
	public void setMarketDataSource(MarketDataSource mds);
	public MarketReceiver getMarketReceiver();
	public void setMarketReceiver(MarketReceiver marketReceiver);
	public String getCurrency();
	public void setCurrency(String currency);
	/**
	 * addData, addDataCSM and addAttr take untyped maps, so callers and implementations must agree
	 * on the keys and value types.
	 */
	public void addData(Map keyValue);
	public void addDataCSM(Map keyValue);//CSM 走势图方式
	public void addAttr(Map keyValue);
	public float getLastPrice();
	public void setLastPrice(float last_price);
	public void setYesterdayClosePrice(float yesterday_close_price);
	public float getYesterdayClosePrice();
	public void setYesterdayHighPrice(float yesterday_high_price);
	public float getYesterdayHighPrice();
	public void setYesterdayLowPrice(float yesterday_low_price);
	public float getYesterdayLowPrice();
	public void setYesterdayOpenPrice(float yesterday_open_price);
	public float getYesterdayOpenPrice();
	public void setYingKui(float yingKui);
	public float getYingKui();
	public void setYingKuiState(boolean yingKuiState);
	public boolean getYingKuiState();
	/**
	 * Values come back as Object, so readers must cast them to the type the writer stored.
	 */
	public Map<String ,Object> getLastDataMap();
	public void setLastDataMap(Map<String ,Object> map);
	public int getDeterminer();
	public void setDeterminer(int deter);


    public String getServiceName();
	/**
	 * Open and close times and the login range are plain strings, so their format is set by each
	 * implementation.
	 */
	public String getStartTime();//开盘时间
	public void setStartTime(String t);
	public String getStopTime();//收盘时间
	public void setStopTime(String t);

    public String getLoginRange();
    public void setLoginRange(String l);
    public String getHistoryLoginMsg();

    /**
     * Two separate receivers: one set through setDataReceiver and one through setListDataReceiver,
     * each handed data as a Map.
     */
    public DataReceiver getDataReceiver();
    public void setDataReceiver(DataReceiver dataReceiver);
    public DataReceiver getListDataReceiver();
    public void setListDataReceiver(DataReceiver dataReceiver);

	public boolean containsServer(String name);

    public boolean restServer();
}
