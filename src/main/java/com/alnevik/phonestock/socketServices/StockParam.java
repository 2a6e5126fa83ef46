/*
 * Shared constants for market and trade code: market type codes 1–5, buy and sell side codes,
 * instrument and exchange symbols, order-mode tags, a per-symbol integer map, a whole-number
 * formatter and colour values. All are static and are set when the class loads.
 */
package com.alnevik.phonestock.socketServices;

import android.graphics.Color;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class StockParam {
	// 行情交易
	// 1.点差行情
	public final static int MARKET_PT = 1;
	// 2. 实时报价[适用很多业务逻辑插入]
	public final static int MARKET_SD = 2;
	// 3. 交易行情
	public final static int MARKET_TRADE = 3;
	// 4.查询操作
	public final static int MAREKT_QUERY = 4;
	// 5.广东报价
	public final static int MARKET_TRADE_GD = 5;

	public static final String U_RANGE_TEST = "AEMREIURYE6E";
	public static final String U_RANGE = "IEMERN8ENR6EM";

	public static final String BUY = "0";
	public static final String SELL = "1";

	public static final String GC = "GC"; // 黄金
	public static final String SI = "SI"; // 白银
	public static final String HKS = "HKS"; // 恒生
	public static final String CL = "CL"; // 原油
	public static final String FEC = "FEC"; // 伦敦外汇

	public static final String SH = "SH"; // 上海
	public static final String SZ = "SZ"; // 深圳

	public static final String ASM = "ASM"; // 自动逼价
	public static final String CSM = "CSM"; // 手动平仓
	public static final String ZX = "ZX"; // 资讯

	// 取值点数的存放
	public static Map<String, Integer> determiner = new HashMap<String, Integer>();
	/**
	 * Formats with no fraction digits using DecimalFormat's default half-even rounding, so 12.6
	 * gives "13" and 12.5 gives "12".
	 */
	public static DecimalFormat df = new DecimalFormat("#0");

	static {
		// Only GC and CL have entries; a lookup for any other symbol returns null, which throws if
		// unboxed into an int.
		determiner.put(GC, 100);
		determiner.put(CL, 1000);
	}

	/**
	 * Color.parseColor turns each hex string into a packed ARGB int once, at class load.
	 */
	public static int color_c9033d = Color.parseColor("#c9033d");
	public static int color_42d78d = Color.parseColor("#42d78d");
	public static int color_9f9e9e = Color.parseColor("#9f9e9e");

	public static int color_buy = Color.parseColor("#FFA500");
	public static int color_sell = Color.parseColor("#00FFFF");
}
