/*
 * Checked exception that carries only a message.
 */
package com.alnevik.phonestock.socketServices.exception;

public class HTTPPostTimeOutException extends Exception {
    public HTTPPostTimeOutException(String msg){
        super(msg);
    }
}
