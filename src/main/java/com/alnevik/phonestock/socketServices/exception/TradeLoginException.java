/*
 * Checked exception that carries only a message.
 */
package com.alnevik.phonestock.socketServices.exception;

public class TradeLoginException extends Exception {
    public TradeLoginException(String msg) {
        super(msg);
    }
}
