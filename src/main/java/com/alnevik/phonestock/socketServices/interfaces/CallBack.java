/*
 * Single-method hook that takes an Object and returns an Object.
 */
package com.alnevik.phonestock.socketServices.interfaces;

public interface CallBack {

    public Object execute(Object o);
}
