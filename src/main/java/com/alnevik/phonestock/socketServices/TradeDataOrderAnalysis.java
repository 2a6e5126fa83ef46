/*
 * Parses trade-socket responses and pushes the results into shared app state. The text from
 * analysisResult is split on "#@", and each segment is handled by the first marker it contains.
 * OrderInfo@ records become key/value maps returned under "reslut". PositionResult@ records update
 * or create Server entries in MarketLoginDataSource and keep the shared "orderList" in
 * MarketStaticDataSource in step. SummaryResult@ records copy net asset and T+0 figures into the
 * shared "sumPriceMap". executeParseTest repeats the same parsing with console output but leaves
 * "orderList" unchanged, and main runs it on a sample position response.
 */
package com.alnevik.phonestock.socketServices;

import android.util.Log;

import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.interfaces.TradeDataAnalysis;
import com.alnevik.phonestock.socketServices.util.PriceFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TradeDataOrderAnalysis extends BaseTradeDataAnalysis implements TradeDataAnalysis{

/**
 * Maps a lowercased "st" status code to the display label stored under "listSt"; "submitted" and
 * "presubmitted" share the same label, and an unlisted code yields null.
 */
private static Map<String, String> resultKey = new HashMap<String, String> ();
	
	private static Map<String, String> dataFnum = new HashMap<String, String> ();
	
	/**
	 * Names for the first six '#'-separated fields of a position record, in order; the "agreement"
	 * field itself holds three '|'-separated parts: number, name and market.
	 */
	private static String[] positionKeys = new String[] {
	  "agreement","direction","count","price","unit","currency"
	};
	
	/**
	 * Names for the '#'-separated fields of a summary record by position; only netAsset and T+0
	 * are read afterwards.
	 */
	private static String[] summaryKeys = new String[]{
		"netAsset","initialMargin","maintenanceMargin","availablefunds","workingCapital","T+0"
	};
	
	static {
		resultKey.put("filled", "已成交");
		resultKey.put("submitted", "已提交");
		resultKey.put("pendingsubmit", "准备提交");
		resultKey.put("inactive", "已被系统取消");
		resultKey.put("received", "已接收");
		resultKey.put("cancelled", "已取消");
		resultKey.put("presubmitted", "已提交");
		
	}
	
	// Matches one bracketed record, capturing its content without the brackets
	private static String regx= "\\[([^\\[\\]]*)\\]";
	
	/**
	 * Compiled once and shared; each parse creates its own Matcher, because a Pattern can be
	 * shared across threads but a Matcher cannot.
	 */
	private static Pattern pattern = Pattern.compile(regx);
	
	/**
	 * Synchronized so that concurrent calls cannot interleave their updates to the shared server
	 * registry, "orderList" and "sumPriceMap".
	 */
	@Override
	public synchronized Map<String, Object> executeParse(String result) {
		Map<String,Object> resultMap = new HashMap<String,Object>();
		String s = analysisResult(result);
		if(s != null){
			// A segment holding more than one marker is treated only as OrderInfo, then
			// PositionResult, then SummaryResult, in that order of checks.
			String[] list = s.split("#@");
			
			List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
			for(String res : list){
				Log.e("tradelog", "OrderInfo@=>"+res);
				if(res != null && res.indexOf("OrderInfo@") >= 0){
					// Any text before the first marker also becomes a piece and is parsed like a
					// record; only an empty piece is skipped.
					String[] orderInfos = res.split("OrderInfo@");
					for(String orderinfo:orderInfos){
						orderinfo = orderinfo.replaceAll("\\#@", "");
						if(orderinfo==null || "".equals(orderinfo)){
							continue;
						}
						String[] lineItem = null;
						SocketTokenizer st = new SocketTokenizer(orderinfo, "#");
						Map<String,Object> map = new HashMap<String,Object>();
						while(st.hasMoreTokens())
						{
							String token = st.nextToken();
							// The -1 limit keeps an empty value, so "key:" stores "", and "a:b:c"
							// stores only "b"; a token with no ':' is ignored.
							lineItem = token.split(":", -1);
							if(lineItem.length < 2){
								continue;
							}
							map.put(lineItem[0], lineItem[1]);
							
							// This check runs after every token, so "listSt" is fixed when "st"
							// first appears and is never overwritten. "status" is set only for a
							// filled order.
							if(map.get("st") != null){
								String temp = (map.get("st")+"").toLowerCase();
								if("filled".equals(temp)){
									map.put("status", "已成交");
								}
								
								if(!map.containsKey("listSt")){
								  map.put("listSt", resultKey.get(map.get("st").toString().toLowerCase()));	
								}
								
							}
						}
						
						// The raw record text is kept under "reslut", the same key the result list
						// is returned under.
						map.put("reslut", orderinfo);
						listMap.add(map);
						
					}
					// Each OrderInfo segment replaces the list stored before it, so only the last
					// segment's orders are returned.
					resultMap.put("reslut", listMap);
					
				}else if(res != null && res.indexOf("PositionResult@") >= 0){
					Log.e("tradelog", "PositionResult@=>"+res);
					
					String[] positionInfos = res.split("PositionResult@");
					for(String info:positionInfos){
						info = info.replaceAll("\\#@", "");
						if(info==null || "".equals(info)){
							continue;
						}
						Matcher matcher = pattern.matcher(info);
						// Each match is one "[...]" record, for example
						// "[000100|name|SZ#0#100#3.690385#0.000000#CNH#]". Splitting on '#' drops
						// the trailing empty piece and leaves six values.
						while(matcher.find()){
							// "sh" or "sz" for SH/SZ records; null for other markets.
							String resKey = null;
							String[] values = matcher.group(1).split("#");
							// Skips records with fewer than six fields or an agreement with fewer
							// than three '|' parts, which guarantees that vls[2] exists below.
							if(values.length < positionKeys.length || values[0].split("\\|", -1).length < 3){
								continue;
							}
							
							int siz= positionKeys.length;
							Map map = new HashMap();
							for(int i =0 ;i<siz ;i++){
								
								map.put(positionKeys[i], values[i]);
							}
							
							String agreement  = ""+map.get("agreement");
							String[] vls = agreement.split("\\|", -1);
							// Shanghai and Shenzhen codes are folded into the "CSM" market, and
							// resKey remembers which exchange it was. For example, "000100|…|SZ"
							// gives serverKey "CSM_000100_1" and aType "sz".
							if("SH".equals(vls[2])){
								vls[2] = "CSM";
								resKey = "sh";
							}else if("SZ".equals(vls[2])){
								vls[2] ="CSM";
								resKey = "sz";
							}
							
							String serverKey = vls[2]+"_"+ vls[0]+"_1";
							String keys = vls[2];
							String name = vls[1];
							String keyNum = vls[0];
							Server server = MarketLoginDataSource.get(serverKey);
							
							// With no server registered yet, the parent is looked up as "CSMCSM_1"
							// for CSM, or market plus number otherwise, e.g. "FECXAGUSD_1".
							// Without a parent the record is skipped. The new child is registered
							// under the same "market_num_1" form as serverKey, so the next
							// response finds it directly.
							if(server == null){
								Server parentServer = null;
								if("CSM".equals(keys)){
									parentServer = MarketLoginDataSource.get(keys+keys+"_"+1);
								}else{
									parentServer = MarketLoginDataSource.get(keys+keyNum+"_"+1);
								}
								if(parentServer == null){
									continue;
								}
								ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
								childrenMarketServer.setServerType(parentServer.getServerType());
								childrenMarketServer.setType(parentServer.getType());
								childrenMarketServer.setAgreementKey(parentServer.getAgreementKey());
								childrenMarketServer.setParentAgreementNum(parentServer.getAgreementNum());
								childrenMarketServer.setParentAgreementKey(parentServer.getAgreementKey());
								childrenMarketServer.setAgreementNum(keyNum);
								childrenMarketServer.setAgreementName(name);
								childrenMarketServer.setServiceName(parentServer.getServiceName());
								childrenMarketServer.setaType(resKey);
								
								parentServer.setChildenServer(keyNum, childrenMarketServer);
								MarketLoginDataSource.put(keys+"_"+keyNum+"_"+1, childrenMarketServer);
								server = childrenMarketServer;
							}else{
								Log.e("tradelog", "server is null "+serverKey);
							}
							
							String priceStr = null;
							// Silver and gold use their own format keys; every other instrument is
							// formatted with the server's agreement key plus "1".
							if("XAGUSD".equals(keyNum)){
								priceStr =PriceFormat.format("XAGUSD", Double.parseDouble(""+map.get("price")));
							}else if("XAUUSD".equals(keyNum)){
								priceStr =PriceFormat.format("XAUUSD",Double.parseDouble(""+map.get("price")));
							}else{
							    priceStr = PriceFormat.format(server.getAgreementKey()+"1", Double.parseDouble(""+map.get("price")));
							}
							// If the formatted string is not numeric, the average price stays 0
							// instead of failing the record.
							double price = 0;
							try{
								price = Double.parseDouble(priceStr);
							}catch(NumberFormatException e){
								
							}
							// Unlike price, count and unit are parsed without a catch, so a
							// non-numeric value throws out of executeParse and ends the whole
							// parse.
							int count = Integer.parseInt(""+map.get("count"));
							// The unit is truncated to an int, so "1000.000000" becomes 1000 and
							// "0.000000" becomes 0.
							int determiner =(int) Float.parseFloat(""+map.get("unit"));
							String currency = ""+map.get("currency");
							String direction = ""+map.get("direction");
							
							server.setHoldCount(count);
							Log.e("tradelog", "更新持仓量:"+serverKey+","+count);
							server.setAveragePrice(price);
							server.setDirection(direction);
							server.setDeterminer(determiner);
							server.setCurrency(currency);
							// The profit/loss flag is on only while a position is held; a zero
							// count turns it off.
							if(count==0){
								server.setYingKuiState(false);
							}else{
								server.setYingKuiState(true);
							}
							// Entries match when any of their values equals the agreement number.
							// Matches are updated in place, and an entry whose count drops to 0 is
							// removed through the iterator, which avoids a
							// ConcurrentModificationException during the loop.
							List<Map> orderList = (List)MarketStaticDataSource.getMap("orderList");
							boolean matched = false;
							if(orderList != null){
								for(Iterator<Map> it = orderList.iterator();it.hasNext();){
									Map m = it.next();
									if(m.containsValue(server.getAgreementNum())){
										matched = true;
										m.put("count",count);
										m.put("totalMoney", price);
										// The direction is refreshed only on entries that already
										// carry one.
										if(m.get("tradeDirections") != null)
										  m.put("tradeDirections",direction);
										m.put("yingkui",server.getYingKui());
										if(count==0){
											it.remove();
										}
									}
								}
							}
							
							// A held position missing from the list is appended as a new entry.
							// The list is stored back so that a newly created list becomes the
							// shared one, and "flag" holds the whole raw segment.
							if(!matched){
								if(server.getYingKuiState() ){
									if(orderList == null){
										orderList = new ArrayList<Map>();
									}
								  Map data = new HashMap();
								  data.put("disassemble","Y");
								  data.put("agreementKey", server.getAgreementKey());
								  data.put("agreementNum", server.getAgreementNum());
								  data.put("agreementName", server.getAgreementName());
								  data.put("aType", server.getaType());
								  data.put("reducedUnit", "0.000000");
								  data.put("totalMoney",price);
								  data.put("count",count);
								  data.put("tradeDirections",direction);
								  data.put("flag", res);
								  orderList.add(data);
								  MarketStaticDataSource.putMap("orderList", orderList);
								}
							}
						}
					}
				}else if(res != null && res.indexOf("SummaryResult@") >= 0){
					
					Log.e("tradelog", "SummaryResult@=>"+res);
					String[] positionInfos = res.split("SummaryResult@");
					for(String info:positionInfos){
						info = info.replaceAll("\\#@", "");
						if(info==null || "".equals(info)){
							continue;
						}
						// The -1 limit keeps empty fields, so positions stay aligned with
						// summaryKeys even when values are blank.
						String[] values = info.split("#",-1);
						if(values.length < summaryKeys.length){
							continue;
						}
						
						int siz= summaryKeys.length;
						Map map = new HashMap();
						for(int i =0 ;i<siz ;i++){
							
							map.put(summaryKeys[i], values[i]);
						}
						
						// Updated only when some other code has already created the map. "a" takes
						// the net asset and "f" takes T+0, and blank values leave the old ones in
						// place.
						Map sumPriceMap = (Map)MarketStaticDataSource.getMap("sumPriceMap");
						if(sumPriceMap != null){
							if(map.get("netAsset")  != null && !"".equals(map.get("netAsset"))){
								sumPriceMap.put("a", map.get("netAsset"));
							}
							
							if(map.get("T+0")  != null && !"".equals(map.get("T+0"))){
								sumPriceMap.put("f", map.get("T+0"));
							}
						}
					
					}
				}
				
			}
		}
		
		return resultMap;
	}
	
	
	/**
	 * Uses the same parsing as executeParse, but it is unsynchronized and prints to stdout. Its
	 * position branch stops after updating the server, so "orderList" is only read, never changed.
	 */
	public Map<String, Object> executeParseTest(String result) {
		Map<String,Object> resultMap = new HashMap<String,Object>();
		String s = analysisResult(result);
		if(s != null){
			String[] list = s.split("#@");
			
			List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
			for(String res : list){
				System.out.println("res=>"+res);
				if(res != null && res.indexOf("OrderInfo@") >= 0){
					String[] orderInfos = res.split("OrderInfo@");
					for(String orderinfo:orderInfos){
						orderinfo = orderinfo.replaceAll("\\#@", "");
						if(orderinfo==null || "".equals(orderinfo)){
							continue;
						}
						String[] lineItem = null;
						SocketTokenizer st = new SocketTokenizer(orderinfo, "#");
						Map<String,Object> map = new HashMap<String,Object>();
						while(st.hasMoreTokens())
						{
							String token = st.nextToken();
							lineItem = token.split(":", -1);
							if(lineItem.length < 2){
								continue;
							}
							map.put(lineItem[0], lineItem[1]);
							
							if(map.get("st") != null){
								String temp = (map.get("st")+"").toLowerCase();
								if("filled".equals(temp)){
									map.put("status", "已成交");
								}
								
								if(!map.containsKey("listSt")){
								  map.put("listSt", resultKey.get(map.get("st").toString().toLowerCase()));	
								}
								
							}
						}
						
						map.put("reslut", orderinfo);
						listMap.add(map);
						
					}
					resultMap.put("reslut", listMap);
					
				}else if(res != null && res.indexOf("PositionResult@") >= 0){
					System.out.println("PositionResult=>"+res);
					
					String[] positionInfos = res.split("PositionResult@");
					for(String info:positionInfos){
						info = info.replaceAll("\\#@", "");
						if(info==null || "".equals(info)){
							continue;
						}
						Matcher matcher = pattern.matcher(info);
						while(matcher.find()){
							String resKey= null;
							String[] values = matcher.group(1).split("#");
							if(values.length < positionKeys.length || values[0].split("\\|", -1).length < 3){
								continue;
							}
							
							int siz= positionKeys.length;
							Map map = new HashMap();
							for(int i =0 ;i<siz ;i++){
								
								map.put(positionKeys[i], values[i]);
							}
							
							String agreement  = ""+map.get("agreement");
							String[] vls = agreement.split("\\|", -1);
							if("SH".equals(vls[2])){
								vls[2] = "CSM";
								resKey = "sh";
							}else if("SZ".equals(vls[2])){
								vls[2] ="CSM";
								resKey = "sz";
							}
							
							String serverKey = vls[2]+"_"+ vls[0]+"_1";
							String keys = vls[2];
							String name = vls[1];
							String keyNum = vls[0];
							System.out.println(serverKey);
							Server server = MarketLoginDataSource.get(serverKey);
							
							if(server == null){
								Server parentServer = null;
								if("CSM".equals(keys)){
									parentServer = MarketLoginDataSource.get(keys+keys+"_"+1);
								}else{
									parentServer = MarketLoginDataSource.get(keys+keyNum+"_"+1);
								}
								if(parentServer == null){
									continue;
								}
								ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
								childrenMarketServer.setServerType(parentServer.getServerType());
								childrenMarketServer.setType(parentServer.getType());
								childrenMarketServer.setAgreementKey(parentServer.getAgreementKey());
								childrenMarketServer.setParentAgreementNum(parentServer.getAgreementNum());
								childrenMarketServer.setParentAgreementKey(parentServer.getAgreementKey());
								childrenMarketServer.setAgreementNum(keyNum);
								childrenMarketServer.setAgreementName(name);
								childrenMarketServer.setServiceName(parentServer.getServiceName());
								childrenMarketServer.setaType(resKey);
								
								parentServer.setChildenServer(keyNum, childrenMarketServer);
								MarketLoginDataSource.put(keys+"_"+keyNum+"_"+1, childrenMarketServer);
								server = childrenMarketServer;
							}
							
							String priceStr = null;
							if("XAGUSD".equals(keyNum)){
								priceStr =PriceFormat.format("XAGUSD", Double.parseDouble(""+map.get("price")));
							}else if("XAUUSD".equals(keyNum)){
								priceStr =PriceFormat.format("XAUUSD",Double.parseDouble(""+map.get("price")));
							}else{
							    priceStr = PriceFormat.format(server.getAgreementKey()+"1", Double.parseDouble(""+map.get("price")));
							}
							double price = 0;
							try{
								price = Double.parseDouble(priceStr);
							}catch(NumberFormatException e){
								
							}
							int count = Integer.parseInt(""+map.get("count"));
							int determiner =(int) Float.parseFloat(""+map.get("unit"));
							String currency = ""+map.get("currency");
							String direction = ""+map.get("direction");
							
							server.setHoldCount(count);
							Log.e("tradelog", "更新持仓量:"+serverKey+","+count);
							server.setAveragePrice(price);
							server.setDirection(direction);
							server.setDeterminer(determiner);
							server.setCurrency(currency);
							if(count==0){
								server.setYingKuiState(false);
							}else{
								server.setYingKuiState(true);
							}
							
							List<Map> orderList = (List)MarketStaticDataSource.getMap("orderList");
						}
					}
				}else if(res != null && res.indexOf("SummaryResult@") >= 0){
					System.out.println("SummaryResult=>"+res);
					String[] positionInfos = res.split("SummaryResult@");
					for(String info:positionInfos){
						info = info.replaceAll("\\#@", "");
						if(info==null || "".equals(info)){
							continue;
						}
						String[] values = info.split("#",-1);
						if(values.length < summaryKeys.length){
							continue;
						}
						
						int siz= summaryKeys.length;
						Map map = new HashMap();
						for(int i =0 ;i<siz ;i++){
							
							map.put(summaryKeys[i], values[i]);
						}
						
						Map sumPriceMap = (Map)MarketStaticDataSource.getMap("sumPriceMap");
						if(sumPriceMap != null){
							if(map.get("netAsset")  != null && !"".equals(map.get("netAsset"))){
								sumPriceMap.put("a", map.get("netAsset"));
							}
							
							if(map.get("T+0")  != null && !"".equals(map.get("T+0"))){
								sumPriceMap.put("f", map.get("T+0"));
							}
						}
					
					}
				}
				
			}
			
		}
		
		return resultMap;
	}
	
	
	
	
	/**
	 * Reports the OrderSubmit type for this parser.
	 */
	@Override
	public int getTradeType() {
		return OrderSubmit;
	}
	
	/**
	 * Feeds one PositionResult segment of bracketed records from several markets through
	 * executeParseTest.
	 */
	public static void main(String args[]){
	 String result = 	"^^944~~PositionResult@[XAGUSD|现货白银|FEC#0#60#17.851333#0.000000#USD#][000100|ＴＣＬ集团|SZ#0#100#3.690385#0.000000#CNH#][000031|中粮地产|SZ#0#100#8.400897#0.000000#CNH#][000039|中集集团|SZ#0#100#15.601679#0.000000#CNH#][000009|中国宝安|SZ#0#100#9.691037#0.000000#CNH#][CL1704|原油04|CL#0#185#53.757434#1000.000000#USD#][000850|华茂股份|SZ#0#200#6.020638#0.000000#CNH#][000018|神州长城|SZ#0#300#10.001071#0.000000#CNH#][000012|南玻Ａ|SZ#0#300#11.481232#0.000000#CNH#][000059|华锦股份|SZ#0#400#12.933889#0.000000#CNH#][02600|中国铝业|HKS#0#6000#4.045060#0.000000#HKD#][USDCHF|美元兑瑞郎|FEC#1#10000#0.995500#0.000000#CHF#][00347|鞍钢股份|HKS#0#10000#5.640683#0.000000#HKD#][EURUSD|欧元兑美元|FEC#0#10000#1.068400#0.000000#USD#][GBPUSD|英镑兑美元|FEC#0#10000#1.237300#0.000000#USD#][AUDUSD|澳元兑美元|FEC#1#10000#0.765650#0.000000#USD#][00345|VITASOY INT\"L|HKS#0#12000#15.162372#0.000000#HKD#][USDCNH|美元兑人民币|FEC#1#30000#6.819900#0.000000#CNH#]#@";
	TradeDataOrderAnalysis tdoa = new TradeDataOrderAnalysis();
	 tdoa.executeParseTest(result);
	}

}
