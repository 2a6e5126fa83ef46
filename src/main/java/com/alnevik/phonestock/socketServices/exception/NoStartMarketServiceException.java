/*
 * Checked exception that carries only a message.
 */
package com.alnevik.phonestock.socketServices.exception;

public class NoStartMarketServiceException extends Exception {
    public NoStartMarketServiceException(String message) {
        super(message);
    }
}
