/*
 * Orders Datas items by their position value, highest first.
 */
package com.alnevik.phonestock.quotations;

import com.alnevik.phonestock.socketServices.Datas;

import java.util.Comparator;

public class ListComparator implements Comparator<Datas> {
    @Override
    public int compare(Datas o1, Datas o2) {
        // The position is turned into text and parsed, so it must read as an int or
        // NumberFormatException is thrown; with positions 3 and 7, the item at 7 sorts first.
        Integer integer1 = Integer.parseInt(o1.getPostion() + "");
        Integer integer2 = Integer.parseInt(o2.getPostion() + "");
        return integer2.compareTo(integer1);
    }
}
