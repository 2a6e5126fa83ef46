package com.alnevik.phonestock.socketServices;

public class SocketHelper {
	/**
	 * 以下是socket测试的常量
	 */
	public static String IP = "192.168.1.89";// 行情服务器地址

	/**
	 * Test defaults held in mutable statics, so any caller may overwrite them.
	 */
	public static int PORT = 5200;// 行情服务器

	public static String ECODE = "GBK";// 编码集
}
