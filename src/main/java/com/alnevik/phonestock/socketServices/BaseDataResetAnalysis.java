/*
 * Re-parses a login reply after a reconnect, using the same "#@", "#", ":", "&" and "|" layout as
 * the first login, but updates the server this analysis belongs to instead of building new ones. A
 * reply lacking "status:1" is rejected with TradeLoginException before any parsing. Type 3, 4 and
 * 5 servers only clear their reset flag, while any other server has its market service reopened.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.exception.TradeLoginException;
import com.alnevik.phonestock.socketServices.interfaces.AbstrAnalysis;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.HashMap;
import java.util.Map;

/**
 * 重新连接时解析返回的登录信息
 */
public class BaseDataResetAnalysis extends AbstrAnalysis {

	@Override
	public void analysisData(String data) throws TradeLoginException {
		if (data != null) {
			// The reply must contain "status:1" after its first character; otherwise the exception
			// is thrown outside the try and reaches the caller.
			if (data.indexOf("status:1") <= 0) {
				throw new TradeLoginException("重新连接错误");
			}
			// Exceptions thrown in here are swallowed without logging, so a malformed reply simply
			// stops processing at that point.
			try {
				Map<String, String> map = new HashMap<String, String>();
				String[] datas = data.split("#@");
				for (String d : datas) {
					String[] parts = d.split("@");
					if (parts != null && "loginresult".equals(parts[0])) {
						String[] pairs = parts[1].split("#");
						for (String pair : pairs) {
							String[] keyValue = pair.split(":", -1);
							map.put(keyValue[0], keyValue[1]);
						}
					}
				}
				map.put("loginname", this.getService().getMarketLoginServer()
						.getMarketloginName());
				map.put("loginpwd", this.getService().getMarketLoginServer()
						.getMarketPwd());
				String markservers = map.get("markserver");
				map.remove("markserver");// 不能往下传

				String[] servlers = markservers.split("&");
				for (String serverInfo : servlers) {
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

						// Every 11-cell record is added to this same server, so a later record's
						// values replace an earlier one's, and a market server is reopened once
						// per record.
						Server server = this.getServer();
						server.addAttr(serverMap);
						// 类型3、4、5不重新打开行情服务，只复位重连状态
						if (3 == server.getServerType()
								|| 4 == server
										.getServerType()
								|| 5 == server
										.getServerType()) {
							server.setSocketResetState(false);
						} else {
							this.getService().openMarketService(server);
						}

					}
				}
			} catch (Exception e) {
			}
		}

	}

}
