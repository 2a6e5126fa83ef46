/*
 * Immutable pair of a float value and an int length, both fixed by the constructor; only the value
 * can be read back, through getMaxValue.
 */
package com.alnevik.phonestock.utils;

/**
 * 两个数中字符串更长的那个及其长度（用于计算坐标轴文字宽度）
 */
public class CompareResult {

    private float maxValue;
    private int length;

    public CompareResult(float maxValue, int length) {
        this.maxValue = maxValue;
        this.length = length;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
