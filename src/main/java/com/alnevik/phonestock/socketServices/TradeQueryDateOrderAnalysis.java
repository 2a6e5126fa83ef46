/*
 * Reuses the state-order query parsing unchanged and only reports the queryDateOrder type.
 */
package com.alnevik.phonestock.socketServices;

public class TradeQueryDateOrderAnalysis extends TradeQueryStateOrderAnalysis{

	@Override
	public int getTradeType() {
		return queryDateOrder;
	}

}
