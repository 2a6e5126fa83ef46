/*
 * Single-method sink that receives data as an untyped Map.
 */
package com.alnevik.phonestock.socketServices.interfaces;

import java.util.Map;

public interface DataReceiver {

    public void receiver(Map data);
}
