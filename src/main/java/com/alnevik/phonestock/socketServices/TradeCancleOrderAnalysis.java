/*
 * Cancel-order parser that reports the CancleOrde type; executeParse returns null for every input,
 * so callers receive no map.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.TradeDataAnalysis;

import java.util.Map;

public class TradeCancleOrderAnalysis implements TradeDataAnalysis {
	@Override
	public Map<String, Object> executeParse(String result) {
		return null;
	}

	@Override
	public int getTradeType() {
		return CancleOrde;
	}

	public static void main(String[] args) {
	}
}
