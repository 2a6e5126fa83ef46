/*
 * A mutable holder for a chart axis range, read and written directly through its public fields.
 */
package com.alnevik.phonestock.bean;

/**
 * K线图纵轴的价格（或成交量）区间：最大值、最小值
 */
public class PriceF {
    public float maxValue;
    public float minValue;
}
