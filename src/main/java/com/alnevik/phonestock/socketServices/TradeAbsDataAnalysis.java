/*
 * Abstract trade parser base sharing one compiled pattern that captures the text inside each
 * non-nested bracket pair.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.TradeDataAnalysis;

import java.util.regex.Pattern;

public abstract class TradeAbsDataAnalysis extends BaseTradeDataAnalysis
		implements TradeDataAnalysis {
	public static String regx = "\\[([^\\[\\]]*)\\]";
	public static Pattern pattern = Pattern.compile(regx);

}
