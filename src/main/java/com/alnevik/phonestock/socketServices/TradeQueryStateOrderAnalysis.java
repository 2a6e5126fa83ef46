/*
 * Turns a state-order reply into a map whose result entry is a list of records, each a HashMap
 * from single-letter keys to the positional #-separated values of one pattern match.
 */
package com.alnevik.phonestock.socketServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class TradeQueryStateOrderAnalysis extends TradeAbsDataAnalysis 
{
	/**
	 * The i-th value of a record goes under fields[i].
	 */
	private static String[] fields = new String[]{"a", "b", "c", "d", "e", "f",
    	"g", "j", "k", "i","h", "p", "m", "n", "x", "y"};
	@Override
	public Map<String, Object> executeParse(String result) {
		Map<String, Object> reslutMap = null ;
		String data = analysisResult(result);
		reslutMap = new HashMap<String, Object>();
		List<HashMap> list = new ArrayList<HashMap>();
		String content;
		// When analysisResult yields null, the map has no result entry and the query methods
		// return null.
		if (data != null) 
		{
			SocketTokenizer st = new SocketTokenizer(data, "@");
			content = st.goToToken(2);
			Matcher matcher = pattern.matcher(content);
			String[] values = null;
			String str;
			int len;
			HashMap map;
			if (matcher.groupCount() > 0) 
			{
				int fieldCount = fields.length;
				while(matcher.find())
				{
					str = matcher.group(0);
					len = str.length();
					// Matches of two characters or fewer are skipped; others lose their first and
					// last character. The -1 split limit keeps trailing empties, so a#b# gives
					// three values and positions stay aligned.
					if(len > 2)
					{
						str = str.substring(1, len - 1);
						values = str.split("#",-1);
						map = new HashMap();
						try
						{
							for (int i = 0; i < fieldCount && i + 1 <= values.length; i++) {
									map.put(fields[i], values[i]);
							}
							list.add(map);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			reslutMap.put("result",list);
		}
		
		return reslutMap;
	}
	@Override
	public int getTradeType() {
		return queryStateOrder;
	}

}
