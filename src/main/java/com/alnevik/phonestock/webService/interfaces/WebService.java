package com.alnevik.phonestock.webService.interfaces;

import java.util.List;
import java.util.Map;

/**
 * getHistoryHQ(int sdate,int edate,String type,String timeType)
 *
 */

public interface WebService {

    /*
     * http://192.168.1.51:10699/server.wsdl
     */
    public static String NAME_SPACE = "http://192.168.1.51:10699/server.wsdl";
    /**
     * HistoryHQService passes NAME_SPACE, not WSDL_URL, as the transport endpoint, so the two
     * values must stay equal.
     */
    public static String WSDL_URL = "http://192.168.1.51:10699/server.wsdl";

    /**
     * These values are sent both as the SOAP operation name and as the method argument of
     * getHistoryHQ. Only oneDay changes how the reply is parsed.
     */
    public static String oneMin = "onemin";//1分钟
    public static String threeMin = "threemin";//3分钟
    public static String fiveMin = "fivemin";//5分钟
    public static String tenMin = "tenmin";//10分钟
    public static String fifteenMin = "fifteenmin";//15分钟
    public static String thirtyMin = "thirtymin";//30分钟
    public static String sixtyMin = "sixtymin";//60分钟

    public static String oneDay = "oneday";//日k
    public static String week = "week";//周k
    public static String mouth = "mouth";//月k

    /**
     * The method argument picks the remote operation and which parser reads its reply.
     */
    public List<Map<String, Object>> getHistoryHQ(int sdate, int edate, String type, String method);

}
