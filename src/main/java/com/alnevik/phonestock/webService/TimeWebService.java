/*
 * Asks the time service for its current time and returns the reply text.
 */
package com.alnevik.phonestock.webService;

import com.alnevik.phonestock.webService.interfaces.TimeService;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取服务器当前时间
 *
 */

public class TimeWebService extends WebServiceAbstract implements TimeService {

    @Override
    public String getServiceTime() throws IOException, XmlPullParserException {
        String method = "current";
        SoapObject rpc = new SoapObject(NAME_SPACE, method);
        // This call overload catches every exception itself. A failed request therefore comes back
        // as null, or as the fault string, rather than as the declared IOException or
        // XmlPullParserException.
        return call(rpc, method, WSDL_URL);
    }

    public static void main(String[] args) {
        TimeWebService service = new TimeWebService();
        try {
            // Prints "null" when the call fails or the reply does not have exactly one property.
            System.out.println(service.getServiceTime());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

}
