/*
 * Wraps ksoap2 calls for the services and parses their line-based quote text. Subclasses build a
 * SoapObject, send it with call, and give the returned string to parseData or parseDataDay, which
 * build one map per accepted line. The classes keep no shared state, and each method makes its own
 * envelope and date formats.
 */
package com.alnevik.phonestock.webService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 封装webService的调用过程
 *
 */

public abstract class WebServiceAbstract {

    /**
     * Sends a SOAP 1.0 envelope to wsdlUrl with method as the SOAP action. It returns the fault
     * string when the server faults, and the text of property 0 when the response has exactly one
     * property. It returns null for no response, for zero or several properties, or for any
     * exception, which is printed. Callers cannot tell fault text from data.
     */
    public String call(SoapObject rpc, String method, String wsdlUrl) {
        /** 设置SOAP请求信息 */
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.bodyOut = rpc;
        envelope.setOutputSoapObject(rpc);
        /** 创建HttpTransportSE对象，传递WebService服务器地址 */
        HttpTransportSE httpTransportSE = new HttpTransportSE(wsdlUrl);
        String result = null;
        try {
            /** 调用WebService */
            httpTransportSE.call(method, envelope);
            if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
                /** bodyIn是SoapFault类型 */
                SoapFault fault = (SoapFault) envelope.bodyIn;
                result = fault.faultstring;
            } else {
                SoapObject response = (SoapObject) envelope.bodyIn;
                if (response != null && response.getPropertyCount() == 1) {
                    /** 获取返回的结果 */
                    result = response.getProperty(0).toString();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the overload above, this one lets transport and parse exceptions propagate. It
     * returns the raw body, and the cast fails with ClassCastException if the body is a SoapFault.
     * Its first argument is used as the transport URL.
     */
    public SoapObject call(String nameSpace, SoapObject rpc, String methodName) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.bodyOut = rpc;
        envelope.setOutputSoapObject(rpc);
        HttpTransportSE httpTransportSE = new HttpTransportSE(nameSpace);
        httpTransportSE.call(methodName, envelope);
        return (SoapObject) envelope.bodyIn;
    }


    /**
     * Returns an empty list for null input.
     */
    public List<Map<String, Object>> parseData(String data) {
        if (data == null) {
            return new ArrayList<>();
        }
        SimpleDateFormat sf1, sf2;
        sf1 = new SimpleDateFormat("yyyyMMdd HH:mm");
        sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<Map<String, Object>> list = new ArrayList<>();
        // Each whitespace character splits a field, so a doubled space yields an empty field and
        // shifts the later indices.
        for (String line : data.split("\\n")) {
            String[] fields = line.split("\\s");
            // A line needs at least eight fields. Field 0 is the date and field 2 is the time,
            // field 1 is skipped, fields 3 to 7 are open, close, high, low and volume, and any
            // extra fields are ignored.
            if (fields.length <= 7) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            try {
                // For example, fields "yyyyMMdd" and "HH:mm" become "yyyy-MM-dd HH:mm". If parsing
                // fails, the row is still added but has no datetime key.
                map.put("datetime", sf2.format(sf1.parse(fields[0] + " " + fields[2])));
            } catch (Exception e) {
                e.printStackTrace();
            }
            map.put("openingprice", fields[3]);
            map.put("closingprice", fields[4]);
            map.put("highprice", fields[5]);
            map.put("lowprice", fields[6]);
            map.put("volume", fields[7]);
            map.put("datatype", "history");
            list.add(map);
        }
        return list;
    }


    /**
     * Day-line variant, with the same null handling as parseData.
     */
    public List<Map<String, Object>> parseDataDay(String data) {
        if (data == null) {
            return new ArrayList<>();
        }
        SimpleDateFormat sf1, sf2;
        sf1 = new SimpleDateFormat("yyyyMMdd HH:mm");
        sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<Map<String, Object>> list = new ArrayList<>();
        for (String line : data.split("\\n")) {
            String[] fields = line.split("\\s");
            // Only lines with exactly six fields are kept: date, open, close, high, low and
            // volume.
            if (fields.length != 6) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            try {
                // The pattern reads only up to the minutes, and parse ignores the trailing ":00",
                // so every day row gets time 00:00.
                map.put("datetime", sf2.format(sf1.parse(fields[0] + " 00:00:00")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            map.put("openingprice", fields[1]);
            map.put("closingprice", fields[2]);
            map.put("highprice", fields[3]);
            map.put("lowprice", fields[4]);
            map.put("volume", fields[5]);
            map.put("datatype", "history");
            list.add(map);
        }
        return list;
    }

}
