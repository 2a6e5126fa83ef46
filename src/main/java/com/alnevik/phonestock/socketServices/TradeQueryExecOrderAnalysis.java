/*
 * Turns an executed-order query response into a list of maps with tradeDate, tradeAmount,
 * tradePrice and serviceCharge. The response is reduced by analysisResult, then the token chosen
 * by goToToken(2) is scanned with the inherited pattern. Each bracketed record is split on '#',
 * and only records with exactly four fields are kept.
 */
package com.alnevik.phonestock.socketServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class TradeQueryExecOrderAnalysis extends TradeAbsDataAnalysis{

    private static String[] fields ={
      "tradeDate","tradeAmount","tradePrice","serviceCharge"
    };
    
    
	@Override
	public Map<String, Object> executeParse(String result) {
		String s = analysisResult(result);
		Map<String,Object> reslutMap = new HashMap<String,Object>();
		List<HashMap> list = new ArrayList<HashMap>();
		
		SocketTokenizer st = new SocketTokenizer(s,"@");
		String tempStr = st.goToToken(2);
		Matcher m = pattern.matcher(tempStr);
		int fieldCount = fields.length;
		// groupCount counts capturing groups in the pattern, not matches, so this check gives the
		// same answer for every input.
		if(m.groupCount()>0){
			while(m.find()){
				String tempdata = m.group(0);
				int len = tempdata.length();
				if(len > 2){
					// Strips the first and last characters, which are the brackets of the matched
					// record.
					tempdata = tempdata.substring(1, len-1);
					String[] temp = tempdata.split("#");
					// Records must have exactly four fields. Because split drops trailing empties,
					// "[d#1#2#3#]" still qualifies.
					if(fieldCount == temp.length){
						HashMap dataItem = new HashMap();
						for(int i=0;i<fieldCount;i++){
							dataItem.put(fields[i], temp[i]);
						}
						list.add(dataItem);
					}
				}
				
			}
		}
		
		reslutMap.put("result", list);
		
		return reslutMap;
	}

	@Override
	public int getTradeType() {
		return queryExecOrder;
	}

}
