/*
 * Parses a login reply into per-server attribute maps and registers each server according to its
 * type. The key:value pairs of the "loginresult" segment become shared login fields, joined by the
 * stored market login name and password. Its "markserver" value is then cut into server records,
 * and each record is copied over the shared fields into a new ParentMarketServer. Market servers
 * are stored and opened at once, while trade and query servers are only stored in
 * MarketLoginDataSource.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.socketServices.exception.TradeLoginException;
import com.alnevik.phonestock.socketServices.interfaces.AbstrAnalysis;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析网络返回的登录信息
 */
public class BaseDataAnalysis extends AbstrAnalysis {
	@Override
	public void analysisData(String data) throws TradeLoginException {
		if (data != null) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// Segments are separated by "#@", and only those whose text before the first "@"
				// is "loginresult" are read; a later such segment overwrites matching keys.
				String[] datas = data.split("#@");
				for (String d : datas) {
					String[] parts = d.split("@");
					if (parts != null && "loginresult".equals(parts[0])) {
						// Trailing empty fields (a body ending in "#") are dropped. A pair without
						// ":" throws and ends the whole parse.
						String[] pairs = parts[1].split("#");
						for (String pair : pairs) {
							// Limit -1 keeps an empty value for "key:", but any text after a
							// second ":" is dropped.
							String[] keyValue = pair.split(":", -1);
							map.put(keyValue[0], keyValue[1]);
						}
					}
				}
				map.put("loginname", this.getService().getMarketLoginServer()
						.getMarketloginName());
				map.put("loginpwd", this.getService().getMarketLoginServer()
						.getMarketPwd());
				// This value is removed from the shared fields so it is not copied into every
				// server map; if it is absent, the split below throws and the catch skips
				// setOpenMarket.
				String markservers = map.get("markserver");
				map.remove("markserver");// 不能往下传

				String[] servlers = markservers.split("&");
				for (String serverInfo : servlers) {
					// Limit -1 keeps empty trailing cells, so "1|n|k|ip|80|f|1|s|d|m|" counts 11
					// cells; records of any other size are skipped, and the eleventh cell is never
					// read.
					String[] serverCell = serverInfo.split("\\|", -1);
					int cellSiz = serverCell.length;
					if (cellSiz == 11) {
						Map<String, Object> serverMap = new HashMap<String, Object>();
						serverMap.putAll(map);
						serverMap.put("agreementNum", serverCell[0]);
						serverMap.put("agreementName", serverCell[1]);
						serverMap.put("agreementKey", serverCell[2]);
						serverMap.put("ip", serverCell[3]);
						serverMap.put("port", serverCell[4]);
						serverMap.put("flag", serverCell[5]);
						serverMap.put("type", serverCell[6]);
						serverMap.put("serviceName", serverCell[7]);
						serverMap.put("agreementDate", serverCell[8]);
						serverMap.put("markserver", serverCell[9]);

						if (serverMap.get("nikename") != null
								&& !serverMap.get("nikename").equals("")) {
							BackData.put("nikename", serverMap.get("nikename"));
						} else {
							BackData.put("nikename", serverMap.get(""));
						}
						// 类型为1时为行情服务，3、4、5为交易服务

						Server server = new ParentMarketServer();
						server.addAttr(serverMap);
						server.setLoginRange(this.getServer().getLoginRange());
						String type = serverMap.get("type") + "";
						if (type != null) {
							// A non-numeric type throws, which ends processing of all remaining
							// records.
							switch (Integer.parseInt(type)) {
							case 1:
								server.setServerType(1);// 行情服务器
								String agreementKey = serverMap.get(
										"agreementKey").toString();
								// Example: agreementKey "k" and agreementNum "7" give the child
								// key "7_1", so the server is stored under "k7_1" and also under
								// "k" with "7_1".
								String childrenAgreementKey = serverMap.get(
										"agreementNum").toString()
										+ "_1";
								MarketLoginDataSource.put(agreementKey
										+ childrenAgreementKey, server);
								MarketLoginDataSource.put(agreementKey,
										childrenAgreementKey, server);
								this.getService().openMarketService(server);
								break;
							case 3:
								// Only the first type 3 server is kept, whereas a type 5 server
								// below always replaces the stored trade server.
								Server tradeServer = MarketLoginDataSource
										.getTrade("trade", "trade");
								if (tradeServer == null) {
									server.setServerType(3);// 交易服务器
									MarketLoginDataSource.putTrade("trade",
											"trade", server);
								}
								break;
							case 4:
								server.setServerType(4); // 查询服务器
								MarketLoginDataSource.putTrade("query",
										"query", server);
								break;
							case 5:
								server.setServerType(5);// 交易服务器
								MarketLoginDataSource.putTrade("trade", "trade",
										server);
								break;
							default:
								break;
							}

						}

					}
				}
				// Reached only when every record is processed without error; any exception is
				// printed and skips this step.
				this.getService().setOpenMarket(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
