/*
 * Parses an account query reply. After analysisResult, a reply beginning with SummaryResult has
 * its second @-separated field split on # and stored under keys a to g in order.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.TradeDataAnalysis;

import java.util.HashMap;
import java.util.Map;

public class TradeDataAccountAnalysis extends BaseTradeDataAnalysis implements
		TradeDataAnalysis {
	private static String[] fields = new String[] { "a", "b", "c", "d", "e", "f","g" };

	public TradeDataAccountAnalysis() {

	}

	@Override
	public Map<String, Object> executeParse(String result) {
		String s = this.analysisResult(result);
		Map<String, Object> map = new HashMap<String, Object>();
		// SummaryResult@0@-100009#价格不对或指令错误（在非行情时间下单）!，请联系贵司销售或客服
		if (s != null && s.indexOf("SummaryResult") == 0) {
			SocketTokenizer st = new SocketTokenizer(s, "@");
			// goToToken(2) returns the second token. For "SummaryResult@0@-100009#…" that is "0",
			// giving {a="0"}. A reply with only one field throws NoSuchElementException.
			String data = st.goToToken(2);
			st = new SocketTokenizer(data, "#");
			int j = 0;
			// At most seven parts are stored and extras are ignored; a null or non-matching reply
			// yields an empty map.
			while (st.hasMoreTokens() && j + 1 <= fields.length) {
				String field = st.nextToken();
				map.put(fields[j], field);
				j++;
			}
		}
		return map;
	}

	@Override
	public int getTradeType() {
		return queryAccount;
	}

}
