/*
 * Keeps a running quote snapshot for one instrument and forwards it to the registered receivers.
 * Each update is merged over the previous snapshot, so fields missing from a partial update keep
 * their last values. addData also derives the last price, volume and the close, high, low and open
 * prices from the merged snapshot, while addDataCSM only merges and forwards.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.DataReceiver;
import com.alnevik.phonestock.socketServices.util.PriceFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * 子行情
 */
public class ChildrenMarketServer extends MarketServer {

	private String parentAgreementKey;
	private String parentAgreementNum;
	private DataReceiver dataReceiver;
	/**
	 * Seeded with "-1" for seven quote keys so that they exist before the first update; receivers
	 * get this same map object each time, and later updates change it.
	 */
	private Map<String, Object> oldMap = new HashMap<String, Object>();

	public ChildrenMarketServer() {
		super();
		oldMap.put("aS", "-1");
		oldMap.put("aP", "-1");
		oldMap.put("bS", "-1");
		oldMap.put("bP", "-1");
		oldMap.put("lS", "-1");
		oldMap.put("lP", "-1");
		oldMap.put("volume", "-1");
	}

	@Override
	public String getParentAgreementKey() {
		return parentAgreementKey;
	}

	@Override
	public void setParentAgreementKey(String parentAgreementKey) {
		this.parentAgreementKey = parentAgreementKey;
	}

	@Override
	public String getParentAgreementNum() {
		return parentAgreementNum;
	}

	@Override
	public void setParentAgreementNum(String parentKey) {
		this.parentAgreementNum = parentKey;
	}

	private boolean isNull(String str) {
		return str == null || str.trim().equals("") || str.trim().equalsIgnoreCase("null");
	}


	@Override
	public void addDataCSM(Map map) {
		oldMap.putAll(map);
		if (this.getDataReceiver() != null) {
			this.getDataReceiver().receiver(oldMap);
		}
		if (getListDataReceiver() != null) {
			getListDataReceiver().receiver(oldMap);
		}
	}

	@Override
	public void addData(Map map) {
		try {
			// Receivers are notified before any field is parsed, so a parse failure below still
			// leaves them holding the merged data.
			oldMap.putAll(map);
			if (this.getDataReceiver() != null) {
				this.getDataReceiver().receiver(oldMap);
			}
			if (getListDataReceiver() != null) {
				getListDataReceiver().receiver(oldMap);
			}
			this.setLastDataMap(oldMap);
			//获取最新的价格
			String lastPrice=oldMap.get("lP")+"";
			if(!isNull(lastPrice)){
				setLastPrice(Float.parseFloat(PriceFormat.format(this.getAgreementKey(), Double.parseDouble(lastPrice))));
			}
			//获取交易量
			String volume=oldMap.get("volume")+"";
			if (!isNull(volume)) {
				this.setVolume(Integer.parseInt(volume));
			}
			//获取昨日收盘
			if(oldMap.get("closePrice")!=null && this.getYesterdayClosePrice()<=0){
				float closePrice=Float.parseFloat(oldMap.get("closePrice")+"");				
					if("-Infinity".equals(closePrice+"")){
						closePrice=0;
					}
					this.setYesterdayClosePrice(closePrice);
			}	
			//获取最高
			if(oldMap.get("highPrice")!=null && this.getYesterdayHighPrice()<=0){
				float highPrice=Float.parseFloat(oldMap.get("highPrice")+"");				
				if("-Infinity".equals(highPrice+"")){
					highPrice=0;
				}
				this.setYesterdayHighPrice(highPrice);
			}
			//最低
			if(oldMap.get("lowPrice")!=null && this.getYesterdayLowPrice()<=0){
				float lowPrice=Float.parseFloat(oldMap.get("lowPrice")+"");				
				if("-Infinity".equals(lowPrice+"")){
					lowPrice=0;
				}
				this.setYesterdayLowPrice(lowPrice);
			}
			//开盘
			if(oldMap.get("openPrice")!=null && this.getYesterdayOpenPrice()<=0){
				float openPrice=Float.parseFloat(oldMap.get("openPrice")+"");				
				if("-Infinity".equals(openPrice+"")){
					openPrice=0;
				}
				this.setYesterdayOpenPrice(openPrice);
			}
			
		} catch (Exception e) {
			// An unparsable field is printed and skips every step after it.
			e.printStackTrace();
		}
	}

}
