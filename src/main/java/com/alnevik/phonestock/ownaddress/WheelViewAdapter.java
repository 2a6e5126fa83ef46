package com.alnevik.phonestock.ownaddress;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮视图数据的接口适配器。
 */
public interface WheelViewAdapter {
    /**
     * 以备份获取指定索引处的项视图。
     *
     * @param index 项索引
     * @param convertView 要回收的视图，或为空
     * @param parent 包含项视图的视图组。
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * 项目数量。
     *
     * @return the items count
     */
    int getItemsCount();

    /**
     * 注册一个观察者来侦听特定于任务视图的更改。
     *
     * @param observer The {@link android.database.DataSetObserver}
     *            to register
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * 注销以前注册的观察者，它监听特定数据集的更改。
     *
     * @param observer the {@link android.database.DataSetObserver}
     *            to unregister
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * 获取空项目视图
     *
     * @param convertView 要回收的视图或空
     * @param parent 包含项目视图的视图组
     * @return the empty item view or null
     */
    View getEmptyItem(View convertView, ViewGroup parent);
}
