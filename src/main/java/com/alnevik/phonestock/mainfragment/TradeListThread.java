/*
 * Runs on a background thread: it fetches the open positions, fills in fields on each row map, and
 * binds each row to a market Server, creating a child Server under its parent when none exists
 * yet. It then copies the position figures into that Server, stores the list under "orderList" and
 * posts it to the handler. Row maps are changed in place, and the "disassemble" marker keeps a map
 * from being split twice. A null list ends the run with nothing stored or sent. Any exception that
 * is not caught inside the loop ends the run after printing its stack trace.
 */
package com.alnevik.phonestock.mainfragment;

import android.os.Handler;
import android.os.Message;

import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.socketServices.ChildrenMarketServer;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.MarketStaticDataSource;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.PriceFormat;

import java.util.List;
import java.util.Map;

public class TradeListThread extends Thread {
		
		/**
		 * May be null; then the list is only stored and no message is sent.
		 */
		Handler handler;
		
		public TradeListThread(Handler handler){
			this.handler=handler;
		}
		
		@Override
		public void run() {
			try {
				List<Map> list = BackService.getTradeQueryServices().queryPosition("queryposition@");
				if(list==null){
					return;
				}
				for(Map map : list){
					// Maps already marked "disassemble" skip the split and reuse the agreementNum,
					// agreementKey and aType stored on them earlier.
					if(map.get("disassemble")==null){
						String agreementName = ""+map.get("agreementName");
						// The name is expected as "num|name|market", e.g. "600000|ABC|SH" gives
						// agreementNum 600000, agreementName ABC, agreementKey CSM and aType sh;
						// rows without exactly three parts are skipped but stay in the list.
						String parts[] = agreementName.split("\\|");
						if(parts.length!=3){
							continue;
						}
						map.put("agreementNum",parts[0]);
						map.put("agreementName",parts[1]);
						if("SH".equals(parts[2])){
							map.put("agreementKey", "CSM");
							map.put("aType", "sh");
						}else if("SZ".equals(parts[2])){
							map.put("agreementKey", "CSM");
							map.put("aType", "sz");
						}else{
							map.put("agreementKey", parts[2]);
							map.put("aType", "a");
						}
						map.put("disassemble","Y");
					}
					
					String agreementNum = ""+map.get("agreementNum");
					String agreementKey = ""+map.get("agreementKey");
					// The child key has the form key_num_1, e.g. "CSM_600000_1".
					Server server = MarketLoginDataSource.get(agreementKey+"_"+agreementNum+"_"+1);
					if(server==null){
						String key = "";
						// The parent key doubles the agreement key for CSM and HKS, e.g.
						// "CSMCSM_1"; other keys are joined with the number, e.g. "ABC100_1". A
						// row with no parent gets no Server update.
						if("CSM".equals(agreementKey) || "HKS".equals(agreementKey)){
							key = agreementKey+agreementKey+"_"+1;
						}else{
							key = agreementKey+agreementNum+"_"+1;
						}
						Server parent = MarketLoginDataSource.get(key);
						if(parent==null){
							continue;
						}
						// The child copies its type data from the parent and is stored under its
						// key_num_1 key, so later runs find it directly.
						ChildrenMarketServer currentServer = new ChildrenMarketServer();
						currentServer.setServerType(parent.getServerType());
						currentServer.setType(parent.getType());
						currentServer.setAgreementKey(parent.getAgreementKey());
						currentServer.setParentAgreementNum(parent.getAgreementNum());
						currentServer.setParentAgreementKey(parent.getAgreementKey());
						currentServer.setAgreementNum(agreementNum);
						currentServer.setAgreementName(""+map.get("agreementName"));
						currentServer.setServiceName(parent.getServiceName());//此时二代的userservicename为设置为一代的userservicename
						currentServer.setaType(""+map.get("aType"));
						parent.setChildenServer(agreementNum, currentServer);
						key = agreementKey+"_"+agreementNum+"_"+1;
						MarketLoginDataSource.put(key, currentServer);
						server = currentServer;
					}
					double price=0;
					try{
						// A missing totalMoney makes toString throw a NullPointerException, which
						// this catch does not handle, so the whole run ends before the list is
						// stored.
						price = Double.parseDouble(map.get("totalMoney").toString());
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					String totalMoneyPrice = "";
					// The format key is the symbol plus "1" for the two metals and agreementKey
					// plus "1" otherwise, e.g. "CSM1"; an unparseable price is formatted as 0.
					if("XAGUSD".equals(map.get("agreementNum"))){
						 totalMoneyPrice = PriceFormat.format("XAGUSD1", price);
					}else if("XAUUSD".equals(map.get("agreementNum"))){
						totalMoneyPrice = PriceFormat.format("XAUUSD1", price);
					}else{
						  totalMoneyPrice = PriceFormat.format(agreementKey+"1", price);
					}
					
					map.put("totalMoney",totalMoneyPrice);
					double averagePrice=0;
					try{
						// The average price comes from parsing the formatted total back, so it
						// carries the rounding of the format; if that text is not numeric it stays
						// 0.
						averagePrice = Double.parseDouble(totalMoneyPrice);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					int count=0;
					try{
						count = Integer.parseInt(""+map.get("count"));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					int determiner=0;
					try{
						// reducedUnit is parsed as a float and truncated, e.g. "100.0" gives 100
						// and "2.5" gives 2.
						determiner = (int) Float.parseFloat(""+map.get("reducedUnit"));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					String currency = ""+map.get("currency");
					String direction = ""+map.get("tradeDirections");
					// These calls overwrite the Server's position figures from any earlier run.
					server.setAveragePrice(averagePrice);
					server.setHoldCount(count);
					server.setDirection(direction);
					server.setDeterminer(determiner);
					server.setCurrency(currency);
				}
				// The stored list and msg.obj are the same list, already carrying the rewritten
				// fields.
				MarketStaticDataSource.putMap("orderList", list);
				if(handler!=null){
					Message msg = handler.obtainMessage();
					// Deal_Yes_Fragment's handler reads what 4096 as the position list; obj is
					// the same list stored under "orderList".
					msg.what=4096;
					msg.obj=list;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
