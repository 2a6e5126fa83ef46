/*
 * A single callback that receives the drawn bar list; DayKChartView uses it to clamp its
 * crosshair.
 */
package com.alnevik.phonestock.kchartsview;

import com.alnevik.phonestock.socketServices.Datas;

import java.util.ArrayList;

/**
 * K线画完后收到带屏幕坐标的数据，十字线据此定位
 */
public interface KChartCrossListener {
	void setData(ArrayList<Datas> kDatas);
}
