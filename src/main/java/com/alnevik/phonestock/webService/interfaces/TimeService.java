/*
 * Declares the time service endpoint and its single method.
 */
package com.alnevik.phonestock.webService.interfaces;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * getServiceTime();
 *
 */

public interface TimeService {

    /**
     * <p/>
     * http://192.168.1.51:10700/time.wsdl
     */
    public static String NAME_SPACE = "http://192.168.1.51:10700/time.wsdl";
    /**
     * TimeWebService uses NAME_SPACE as the request namespace and WSDL_URL as the transport
     * endpoint.
     */
    public static String WSDL_URL = "http://192.168.1.51:10700/time.wsdl";

    public String getServiceTime() throws IOException, XmlPullParserException;

}
