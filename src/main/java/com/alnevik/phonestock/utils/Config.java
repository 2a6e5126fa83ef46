package com.alnevik.phonestock.utils;

/**
 * 图表显示根数
 */
public class Config {

    /** 日K等K线一屏显示的根数，缩放时改变，成交量图跟着它画 */
    public static int K_DISPLAY_SHOW_COUNT = 60;

    // 分时图的根数用 float：图宽除以根数得到每根的宽度，不取整

    /** 期货分时图：交易时段 06:00-次日05:00 的五分钟根数 */
    public static final float MINUTE_DISPLAY_SHOW_COUNT = 276;

    /** 美股分时图：21:30-04:00 的一分钟根数 */
    public static final float ASM_MINUTE_DISPLAY_SHOW_COUNT = 390;

    /** A股分时图：09:30-11:30、13:00-15:00 的一分钟根数 */
    public static final float AMARKET_MINUTE_DISPLAY_SHOW_COUNT = 242;

    /** 港股分时图：09:30-12:00、13:00-15:59 的一分钟根数 */
    public static final float HKMARKET_MINUTE_DISPLAY_SHOW_COUNT = 331;
}
