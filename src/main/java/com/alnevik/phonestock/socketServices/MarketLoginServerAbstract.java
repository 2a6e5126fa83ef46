/*
 * Supplies a do-nothing version of every Server method it defines, so a concrete subclass
 * overrides only the members it needs. Each getter here returns null, zero or false, and each
 * setter drops its argument. Nothing set through this class is read back: after
 * setSocketState(true), getSocketState() still returns false. Because the class is abstract, it
 * leaves Server methods it does not define, such as the loginMsg that MarketSender sends, to the
 * subclass.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.DataReceiver;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.net.Socket;
import java.util.Map;

/**
 * Holds no fields, so the return values below are fixed. Code that reads them, such as
 * MarketReceiver during its shutdown, sees these defaults unless a subclass overrides the method.
 */
public abstract class MarketLoginServerAbstract implements Server {
  @Override
  public String getServiceName() {
    return null;
  }

  @Override
  public void addDataCSM(Map map) {
  }

  @Override
  public int getPostion() {
    return 0;
  }

  @Override
  public void setPostion(int postion) {
  }

  @Override
  public DataReceiver getListDataReceiver() {
    return null;
  }

  @Override
  public void setListDataReceiver(DataReceiver dataReceiver) {
  }

  @Override
  public void setDataReceiver(DataReceiver dataReceiver) {

  }

  @Override
  public DataReceiver getDataReceiver() {
    return null;
  }

  @Override
  public String getParentAgreementKey() {
    return null;
  }

  @Override
  public void setParentAgreementKey(String parentAgreementKey) {

  }

  @Override
  public String getParentAgreementNum() {
    return null;
  }

  @Override
  public void setParentAgreementNum(String parentKey) {

  }

  @Override
  public void setStartTime(String time) {

  }

  @Override
  public void setStopTime(String time) {

  }

  @Override
  public String getStartTime() {
    return null;
  }

  @Override
  public String getStopTime() {
    return null;
  }

  @Override
  public void addData(Map map) {

  }

  /**
   * Always false, and getChildenServer below always returns null, so these defaults never find a
   * child server; setChildenServer keeps nothing.
   */
  @Override
  public boolean containsServer(String serverKey) {
    return false;
  }

  @Override
  public Server getChildenServer(String serverKey) {
    return null;
  }

  @Override
  public void setChildenServer(String serverKey, Server server) {

  }

  @Override
  public void setServerType(int type) {

  }

  @Override
  public int getServerType() {
    return 0;
  }

  @Override
  public void setSocketResetState(boolean state) {

  }

  @Override
  public boolean getSocketResetState() {
    return false;
  }

  /**
   * loginMsgRest and getHistoryLoginMsg return null, so these defaults supply no login text.
   */
  @Override
  public String loginMsgRest() {
    return null;
  }

  @Override
  public void addAttr(Map map) {

  }

  @Override
  public String getHistoryLoginMsg() {
    return null;
  }

  @Override
  public void setMarketDataSource(MarketDataSource marketDataSource) {

  }

  @Override
  public String getDirection() {
    return null;
  }

  @Override
  public void setDirection(String direction) {

  }

  /**
   * Returns null, so MarketReceiver's cleanup skips clearing the data source for a subclass that
   * keeps this default.
   */
  @Override
  public MarketDataSource getMarketDataSource() {
    return null;
  }

  /**
   * Returns null, so a handler built on a subclass that keeps this default has no socket to read
   * or write.
   */
  @Override
  public Socket getSocket() {
    return null;
  }

  @Override
  public void setSocket(Socket socket) {

  }

  @Override
  public MarketReceiver getMarketReceiver() {
    return null;
  }

  @Override
  public void setMarketReceiver(MarketReceiver marketReceiver) {

  }

  @Override
  public void setIndex(int index) {

  }

  @Override
  public int getIndex() {
    return 0;
  }

  /**
   * Quote values read as 0 and ignore writes; this covers last price, volume, change and the
   * yesterday prices below.
   */
  @Override
  public float getLastPrice() {
    return 0;
  }

  @Override
  public int getVolume() {
    return 0;
  }

  @Override
  public float getChg() {
    return 0;
  }

  @Override
  public void setLastPrice(float lastPrice) {

  }

  @Override
  public void setVolume(int volume) {

  }

  @Override
  public void setChg(float chg) {

  }

  @Override
  public void setLastDataMap(Map<String, Object> lastDataMap) {

  }

  /**
   * Callers get null rather than an empty map, and setLastDataMap keeps nothing.
   */
  @Override
  public Map<String, Object> getLastDataMap() {
    return null;
  }

  @Override
  public String getAgreementKey() {
    return null;
  }

  @Override
  public String getAgreementName() {
    return null;
  }

  @Override
  public String getAgreementNum() {
    return null;
  }

  @Override
  public void setaType(String aType) {

  }

  @Override
  public String getaType() {
    return null;
  }

  @Override
  public String getIp() {
    return null;
  }

  @Override
  public int getPort() {
    return 0;
  }

  @Override
  public String getType() {
    return null;
  }

  @Override
  public boolean restServer() {
    return false;
  }

  @Override
  public void setYesterdayClosePrice(float closePrice) {

  }

  @Override
  public float getYesterdayClosePrice() {
    return 0;
  }

  @Override
  public void setYesterdayOpenPrice(float openPrice) {

  }

  @Override
  public float getYesterdayOpenPrice() {
    return 0;
  }

  @Override
  public void setYesterdayLowPrice(float lowPrice) {

  }

  @Override
  public float getYesterdayLowPrice() {
    return 0;
  }

  @Override
  public void setYesterdayHighPrice(float highPrice) {

  }

  @Override
  public float getYesterdayHighPrice() {
    return 0;
  }

  @Override
  public boolean getYingKuiState() {
    return false;
  }

  @Override
  public void setYingKuiState(boolean yingKuiState) {

  }

  /**
   * Position values read as 0 and ignore writes; this covers average price, hold count and
   * yingKui.
   */
  @Override
  public void setAveragePrice(double averagePrice) {

  }

  @Override
  public double getAveragePrice() {
    return 0;
  }

  @Override
  public void setHoldCount(int holdCount) {

  }

  @Override
  public int getHoldCount() {
    return 0;
  }

  @Override
  public float getYingKui() {
    return 0;
  }

  @Override
  public void setYingKui(float yingKui) {

  }

  @Override
  public int getDeterminer() {
    return 0;
  }

  @Override
  public void setDeterminer(int determiner) {

  }

  @Override
  public String getCurrency() {
    return null;
  }

  @Override
  public void setCurrency(String currency) {

  }

  /**
   * MarketReceiver calls this with false when its read loop ends. Here the state is dropped, and
   * getSocketState returns false either way.
   */
  @Override
  public void setSocketState(boolean state) {

  }

  @Override
  public boolean getSocketState() {
    return false;
  }
}
