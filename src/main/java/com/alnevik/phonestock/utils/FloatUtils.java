/*
 * Does decimal arithmetic on doubles: each operand becomes a BigDecimal built from its shortest
 * string form, the result is computed exactly and converted back to double. The float variants
 * then narrow that double. Division rounds half up to 10 decimal places unless a scale is given.
 */
package com.alnevik.phonestock.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的十进制加减乘除（BigDecimal），避免浮点误差
 */
public class FloatUtils {

    private static final int DEF_DIV_SCALE = 10;

    /** 取值的十进制写法；能由 float 精确表示的值按 float 的写法取（0.01f 取 0.01） */
    private static BigDecimal big(double v) {
        // Example: 0.1f widened is 0.10000000149011612, which equals its float, so it becomes 0.1.
        // The double 0.1 is not a float value and goes through Double.toString, also giving 0.1.
        // NaN or infinity make the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal((float) v == v ? Float.toString((float) v) : Double.toString(v));
    }

    public static float add(double v1, double v2) {
        // The exact sum is rounded twice, first to double and then to float.
        return (float) add2(v1, v2);
    }

    public static float sub(double v1, double v2) {
        return (float) sub2(v1, v2);
    }

    public static float mul(double v1, double v2) {
        return (float) mul2(v1, v2);
    }

    public static double add2(double v1, double v2) {
        return big(v1).add(big(v2)).doubleValue();
    }

    public static double sub2(double v1, double v2) {
        return big(v1).subtract(big(v2)).doubleValue();
    }

    public static double mul2(double v1, double v2) {
        return big(v1).multiply(big(v2)).doubleValue();
    }

    public static double div(double v1, double v2) {
        return div(v1, v2, DEF_DIV_SCALE);
    }

    /** 除法，结果保留 scale 位小数，四舍五入 */
    public static double div(double v1, double v2, int scale) {
        // A zero divisor makes BigDecimal.divide throw ArithmeticException. Example: div(1, 3, 2)
        // gives 0.33 and div(2, 3, 2) rounds half up to 0.67.
        return big(v1).divide(big(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
