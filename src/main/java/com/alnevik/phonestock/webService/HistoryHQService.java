/*
 * Fetches historical quote rows from the SOAP service by using the method name as both the SOAP
 * operation and the interval, then turns the reply text into maps with string values.
 */
package com.alnevik.phonestock.webService;

import com.alnevik.phonestock.webService.interfaces.WebService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * 获取分时行情
 *
 */

public class HistoryHQService extends WebServiceAbstract implements WebService {


    @Override
    public List<Map<String, Object>> getHistoryHQ(int startTime, int endTime, String type, String method) {
        List<Map<String, Object>> listT = null;
        SoapObject rpc = new SoapObject(NAME_SPACE, method);
        rpc.addProperty("sdate", startTime);
        rpc.addProperty("edate", endTime);
        rpc.addProperty("type", type);
        // The "oneday" reply has six fields per line, while the minute-level replies have eight or
        // more. Each shape has its own parser, so every other constant, including week and mouth,
        // takes the eight-field path.
        if (oneDay.equals(method)) {
            listT = parseDataDay(call(rpc, method, NAME_SPACE));
        } else {
            listT = parseData(call(rpc, method, NAME_SPACE));
        }
        return listT;
    }

    public static void main(String[] args) {

        HistoryHQService service = new HistoryHQService();
        // The demo passes the same eight-digit day as start and end. It prints each row's values
        // in HashMap key order, which is unspecified.
        List<Map<String, Object>> newList = service.getHistoryHQ(20160613, 20160613, "CL@NYMEX@201607", WebService.oneDay);

        for (Map<String, Object> map : newList) {
            for (Iterator<String> itory = map.keySet().iterator(); itory.hasNext(); ) {
                String key = itory.next();
                System.out.println(map.get(key));
            }
        }
    }
}
