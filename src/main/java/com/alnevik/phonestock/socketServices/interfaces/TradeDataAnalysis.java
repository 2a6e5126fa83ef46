/*
 * Contract for parsing a trade reply: getTradeType gives an int code, and executeParse turns the
 * received string into a String-keyed map.
 */
package com.alnevik.phonestock.socketServices.interfaces;

import java.util.Map;

public interface TradeDataAnalysis {
	public final static int OrderSubmit = 1;//下单
	public final static int CancleOrde = 2;//取消
	public final static int queryExecOrder = 3;//查询已成交订单
	public final static int queryStateOrder = 4;//基于即时状态的查询
	public final static int queryDateOrder = 5;//查询指定日期的报单和成交
	public final static int queryPosition = 6;//查询仓位
	/**
	 * Codes 7 and 8 complete the set 1 to 8 that getTradeType can be matched against.
	 */
	public final static int queryAccount = 7;
	public final static int changePassword = 8;
	public int getTradeType();
	public Map<String ,Object> executeParse(String receiverStr);
	
}
