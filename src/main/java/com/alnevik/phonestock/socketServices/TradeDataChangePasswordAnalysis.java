/*
 * Parses a password-change reply. A reply beginning with EditPwdResult has its second @-separated
 * field split on #, and only the first part is kept under "msg".
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.TradeDataAnalysis;

import java.util.HashMap;
import java.util.Map;

public class TradeDataChangePasswordAnalysis extends BaseTradeDataAnalysis
		implements TradeDataAnalysis {
	private static String[] fields = new String[] { "msg" };

	public TradeDataChangePasswordAnalysis() {

	}

	@Override
	public Map<String, Object> executeParse(String result) {
		String s = this.analysisResult(result);
		Map<String, Object> map = new HashMap<String, Object>();
		// EditPwdResult@0@000@#错误的密码修改指令!已完整输入新密码与确认码，请联系贵司销售或客户服务中心。
		if (s != null && s.indexOf("EditPwdResult") == 0) {
			SocketTokenizer st = new SocketTokenizer(s, "@");
			// For "EditPwdResult@0@000@#…" this is "0", so the map is {msg="0"}. A reply with
			// fewer than two fields throws NoSuchElementException.
			String data = st.goToToken(2);
			st = new SocketTokenizer(data, "#");
			int j = 0;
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
		return changePassword;
	}

}
