package com.alnevik.phonestock.socketServices;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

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

	/**
	 * Decodes the bytes read so far, whole GBK characters only: a lead byte (0x80 and up) that
	 * ends them stays in bytes, to be decoded with the byte that the next read brings.
	 */
	public static String decode(ByteArrayOutputStream bytes) throws UnsupportedEncodingException {
		byte[] b = bytes.toByteArray();
		int whole = 0;
		while (whole < b.length && (b[whole] >= 0 || whole + 1 < b.length)) {
			whole += b[whole] >= 0 ? 1 : 2;
		}
		bytes.reset();
		bytes.write(b, whole, b.length - whole);
		return new String(b, 0, whole, ECODE);
	}
}
