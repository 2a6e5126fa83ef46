/*
 * Supplies a wheel with its item count, a view for each index or for an empty slot given a cached
 * view, and data-set observer registration.
 */
package com.alnevik.phonestock.selectdateview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    public int getItemsCount();
    public View getItem(int index, View cachedView, ViewGroup parent);
    public View getEmptyItem(View cachedView, ViewGroup parent);
    public void registerDataSetObserver(DataSetObserver observer);
    public void unregisterDataSetObserver(DataSetObserver observer);
}
