/*
 * Turns a position query response into a list of maps keyed by the six position field names.
 * Unlike the exec-order parser, it keeps every bracketed record whatever its field count: extra
 * fields are ignored and missing ones are simply absent.
 */
package com.alnevik.phonestock.socketServices;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class TradeQueryPositionAnalysis extends TradeAbsDataAnalysis {

    
    private static String[] fields ={
      "agreementName","tradeDirections","count","totalMoney","reducedUnit","currency"
    };
	@Override
	public Map<String,Object> executeParse(String result) {
		Log.e("tradelog", "TradeQueryPositionAnalysis=>"+result);
		String s = analysisResult(result);
		Map<String,Object> reslutMap = new HashMap<String,Object>();
		List<HashMap> list = new ArrayList<HashMap>();
		// When analysisResult yields null, the returned map is empty and has no "result" key.
		if(s != null){
			SocketTokenizer st = new SocketTokenizer(s,"@");
			
			String tempStr = st.goToToken(2);
			
			
			
			Matcher m = pattern.matcher(tempStr);
			// groupCount reflects the pattern's capturing groups, not the number of matches found.
			if(m.groupCount() > 0){
			  int len = fields.length;
				while (m.find()) {
					String tempStrItem =  m.group(0);
					int lenTemp = tempStrItem.length();
					if(lenTemp>2){
						tempStrItem = tempStrItem.substring(1, lenTemp-1);
						String[] lineItem = tempStrItem.split("#");
						HashMap dataItem = new HashMap();
						// The loop is bounded by both lengths, so a record with four fields yields
						// a map without reducedUnit or currency.
						for(int i =0;i<lineItem.length && i<len;i++){
							dataItem.put(fields[i], lineItem[i]);
						}
						
						
						list.add(dataItem);
					}
				}
			}
			reslutMap.put("result", list);
		}
		return reslutMap;
	}

	@Override
	public int getTradeType() {
		return queryPosition;
	}

}
