/*
 * Parses depth-of-market text into buy and sell entries per level and queues each entry on the
 * server's MarketDataSource as type 2. Each '@'-separated record must hold exactly five bracketed
 * values, mapped in order to postion, optType, payType, price and volume.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.AbstrAnalysis;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DepthMarketDataAnalysis extends AbstrAnalysis {
    private static String regx = "\\[([^\\[\\]]*)\\]";
    private static String[] payTypeBuy = { "buy_0","buy_1","buy_2","buy_3","buy_4","buy_5"};
    private static String[] payTypeSell = { "sell_0","sell_1","sell_2","sell_3","sell_4","sell_5"};
    private static String[] field = {"postion", "optType", "payType", "price","volume" };
    private static Pattern pattern = Pattern.compile(regx);

    @Override
    public void analysisData(String message) throws Exception,
            InterruptedException {
    	// A reply containing status:-1 after its first character counts as a failed login and ends
    	// parsing with an exception.
    	if(message.indexOf("status:-1")>0){
    		throw new Exception("登录失败！");
    	}
        String[] messages = message.split("@");
        MarketDataSource source = getServer().getMarketDataSource();
        for (String s : messages) {
            Matcher matcher = pattern.matcher(s);
            if (matcher.groupCount() > 0) {
                int i = 0;
                Map<String, String> map = new HashMap<String, String>();
                while (matcher.find()) {
                    String temp = matcher.group(0);
                    map.put(field[i], temp.substring(1,temp.length()-1));
                    i++;
                }
                // Records with other than five values are skipped. For example,
                // [2][x][0][10.5][300] becomes {buy_2: {postion=2, optType=x, payType=0,
                // price=10.5, volume=300}}, because payType 0 picks the buy names; any other
                // payType picks sell_2. postion must be 0 to 5.
                if(!map.isEmpty() && i == 5 ){
                    if(map.get("payType").equals("0")){
                        Map mp = new HashMap();
                        mp.put(payTypeBuy[Integer.parseInt(map.get("postion"))], map);
                        source.put(mp,2);
                    }else{
                        Map mp = new HashMap();
                        mp.put(payTypeSell[Integer.parseInt(map.get("postion"))], map);
                        source.put(mp,2);
                    }
                }
            }
        }

    }

}
