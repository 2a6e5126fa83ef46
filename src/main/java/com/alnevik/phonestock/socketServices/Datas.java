/*
 * Holds one contract's quote for display: prices, sizes, volume, time strings, the contract's
 * agreement identity and parent links, and screen-scale values. Most quote fields are public and
 * read directly; the rest sit behind getters and setters. Two instances are equal when they are
 * the same class and carry the same name, and two null names count as equal.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.Map;

/**
 * 数据信息
 */
public class Datas {
    public String heyue;// 合约简称
    public String name;//合约名称
    public float lowprice; // 最低价
    public float highprice; // 最高价
    public float openingprice; // 开盘价
    public float volume; // 当前最新成交量
    public float askPrice; // 委卖价格
    public float askSize; // 委卖量
    public float lastPrice; // 最新价格
    public float bidPrice; // 委买价格
    public float bidSize; // 委买量
    public float closingprice; //闭盘价
    /**
     * This field is separate from the private yesterdayClosingPrice that the getter and setter
     * below use; writing one does not change the other.
     */
    public float yesterdayClosePrice;
    public String datatype; // 数据类型
    /**
     * dayType, mggs and jggd start as empty strings, while the other String fields start as null.
     */
    public String dayType = "";//日期或分时
    public String dataTime; // 数据时间
    public String mggs = "";
    public String jggd = "";
    public float oldPrice;
    public String rateChange;
    private String aType;//行情类型


    public Map getAllDatas() {
        return allDatas;
    }

    /**
     * Keeps the given map reference as is, so later changes to that map show up in getAllDatas.
     */
    public void setAllDatas(Map allDatas) {
        this.allDatas = allDatas;
    }

    private Map allDatas;

    public float getYesterdayClosingPrice() {
        return yesterdayClosingPrice;
    }

    public void setYesterdayClosingPrice(float yesterdayClosingPrice) {
        this.yesterdayClosingPrice = yesterdayClosingPrice;
    }

    private float yesterdayClosingPrice;//昨日收盘

    private String parentAgreementKey;//父协议key
    private String parentAgreementNum;//父协议编号
    private String agreementType;//协议类型
    private String agreementKey;//协议key
    private String agreementName;//协议名称
    private String agreementNum;//编号
    /**
     * Package-visible like scaleLatestPrice and screenXLocation, so code in the same package can
     * set these without the setters.
     */
    float scaleClosePrice;//刻度的收盘价
    private Server server;// 行情服务

    public String getRateChange() {
        return rateChange;
    }

    public void setRateChange(String rateChange) {
        this.rateChange = rateChange;
    }

    public String getaType() {
        return aType;
    }

    public void setaType(String aType) {
        this.aType = aType;
    }

    public int getPostion() {
        return postion;
    }

    public void setPostion(int postion) {
        this.postion = postion;
    }

    private int postion;

    public String getParentAgreementKey() {
        return parentAgreementKey;
    }

    public void setParentAgreementKey(String parentAgreementKey) {
        this.parentAgreementKey = parentAgreementKey;
    }

    public String getParentAgreementNum() {
        return parentAgreementNum;
    }

    public void setParentAgreementNum(String parentAgreementNum) {
        this.parentAgreementNum = parentAgreementNum;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }


    public String getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(String agreementType) {
        this.agreementType = agreementType;
    }


    public String getAgreementNum() {
        return agreementNum;
    }

    public void setAgreementNum(String agreementNum) {
        this.agreementNum = agreementNum;
    }

    public String getAgreementKey() {
        return agreementKey;
    }

    public void setAgreementKey(String agreementKey) {
        this.agreementKey = agreementKey;
    }

    public String getAgreementName() {
        return agreementName;
    }

    public void setAgreementName(String agreementName) {
        this.agreementName = agreementName;
    }


    float scaleLatestPrice;//刻度的最新价

    public float getScaleLatestPrice() {
        return scaleLatestPrice;
    }

    public void setScaleLatestPrice(float scaleLatestPrice) {
        this.scaleLatestPrice = scaleLatestPrice;
    }

    float screenXLocation = 0;

    public float getScreenXLocation() {
        return screenXLocation;
    }

    /**
     * Writes the value that getScreenXLocation returns.
     */
    public void setKScreenXLocation(float screenXLocation) {
        this.screenXLocation = screenXLocation;
    }

    public float getScaleClosePrice() {
        return scaleClosePrice;
    }

    public void setScaleClosePriceValue(float scaleClosePrice) {
        this.scaleClosePrice = scaleClosePrice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(float lastPrice) {
        this.lastPrice = lastPrice;
    }

    public float getBidSize() {
        return bidSize;
    }

    /**
     * The int is widened to float; whole numbers up to 16,777,216 are kept exactly, and larger
     * ones may round, as also happens in setAskSize and setVolume.
     */
    public void setBidSize(int bidSize) {
        this.bidSize = bidSize;
    }

    public float getAskSize() {
        return askSize;
    }

    public void setAskSize(int askSize) {
        this.askSize = askSize;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public float getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(float bidPrice) {
        this.bidPrice = bidPrice;
    }

    public float getAskPrice() {
        return askPrice;
    }

    public void setAskPrice(float askPrice) {
        this.askPrice = askPrice;
    }

    @Override
    public boolean equals(Object o) {
        // Starts as true so that comparing an object with itself skips the field checks.
        boolean b = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                b = false;
            } else {
                Datas that = (Datas) o;
                // Equality rests on name alone: the names are equal by String.equals, or both are
                // null; every price and key field is ignored.
                b = !(name != null ? !name.equals(that.name) : that.name != null);
            }
        }
        return b;
    }

    /**
     * The boxed value stays null until setIndex runs, and getIndex unboxes it, so setIndex must be
     * called before getIndex or unboxing null throws NullPointerException.
     */
    private Integer index;
    /**
     * Has no setter; only direct field access can change it from 0.
     */
    public int mapInt;

    public int getIndex(){
        return index;
    }
    public void setIndex(int index){
        this.index = index;
    }

    public float getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(float oldPrice) {
        this.oldPrice = oldPrice;
    }

    public int getMapInt(){
        return mapInt;
    }
}
