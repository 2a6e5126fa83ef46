/*
 * Read-only connection details for a server: IP, port, type and agreement key, name and number.
 */
package com.alnevik.phonestock.socketServices.interfaces;

public interface BaseServer {
    public String getIp();
    public int getPort();
    public String getAgreementKey();
    public String getAgreementName();
    public String getType();
    public String getAgreementNum();
}
