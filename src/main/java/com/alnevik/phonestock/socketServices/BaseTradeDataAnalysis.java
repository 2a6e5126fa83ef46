/*
 * Unpacks "^^length~~body" frames, in which length counts characters below 0x80 as one unit and
 * all others as two, and measures mixed-width text. analysisResult joins the bodies of the
 * complete frames at the head of a buffer, while frameEnd finds where a single frame ends without
 * copying anything.
 */
package com.alnevik.phonestock.socketServices;

import java.io.UnsupportedEncodingException;

public class BaseTradeDataAnalysis {

	public String analysisResult(String data) {
		// 数据格式为 ^^长度~~内容，开始循环切包处理
		StringBuffer sb = new StringBuffer();

		// Example: "^^3~~abc^^2~~de" yields "abc", then the remainder "^^2~~de" yields "de",
		// giving "abcde"; a trailing incomplete frame, or text not starting with "^^", stops the
		// loop and is left out of the result.
		while (data.indexOf("^^") == 0) {
			// 判断截取~~的头尾位置，刚好包容了长度
			int endPostion = data.indexOf("~~");
			if (endPostion < 0) {
				// 长度还没收完
				break;
			}
			// 得出数据长度
			int packageLen = Integer.parseInt(data.substring(2, endPostion));
			// 长度数字所占的位数
			int packageNumLen = length(packageLen + "");
			// 数据总长度
			int dataLen = length(data);
			// The 4 covers "^^" and "~~"; for example, a one-digit length of 3 needs the buffer to
			// measure at least 8 units.
			if ((dataLen - 4 - packageNumLen) < packageLen) {
				// 数据不完整
				break;
			}

			try {
				// 防止出现中文问题，转换字节，获取总长度判断
				byte[] bytes = data.getBytes("GBK");
				// 新建一个当前包长的字节数组
				byte[] bytesNew = new byte[packageLen];
				// 拷贝包内容
				System.arraycopy(bytes, 4 + packageNumLen, bytesNew, 0,
						packageLen);
				// 变成能被看到的字符串
				String res = new String(bytesNew, "GBK");
				sb.append(res);

				// 取得剩余的数据
				int byteSize = dataLen - (packageLen + 4 + packageNumLen);
				if (byteSize > 0) {
					bytesNew = new byte[byteSize];

					System.arraycopy(bytes, packageLen + 4 + packageNumLen,
							bytesNew, 0, byteSize);
					data = new String(bytesNew, "GBK");
				} else {
					break;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();

	}

	/**
	 * The index just past the "^^length~~body" frame that starts at from, or -1 if no frame starts
	 * there or its body has not all arrived yet.
	 */
	public int frameEnd(String data, int from) {
		int endPostion = data.indexOf("~~", from);
		if (!data.startsWith("^^", from) || endPostion < 0) {
			return -1;
		}
		int left = Integer.parseInt(data.substring(from + 2, endPostion));
		int end = endPostion + 2;
		for (; left > 0 && end < data.length(); end++) {
			// Example: "^^3~~abc" from 0 returns 8; a two-unit character may push left below zero,
			// and the frame still counts as complete.
			left -= isLetter(data.charAt(end)) ? 1 : 2;
		}
		return left > 0 ? -1 : end;
	}

	public boolean isLetter(char c) {
		int k = 0x80;
		// True exactly for characters below 0x80, because integer division by 0x80 then gives 0.
		return c / k == 0;
	}

	public boolean isNull(String str) {
		return str == null || str.trim().equals("")
				|| str.trim().equalsIgnoreCase("null");
	}

	/**
	 * 得到字符串的长度，如果有中文的话，每个中文的长度为2
	 * 
	 * @param s
	 *            需要得到长度的字符串
	 * @return i得到的字符串长度
	 */
	public int length(String s) {
		if (s == null)
			return 0;
		char[] c = s.toCharArray();
		int len = 0;
		for (int i = 0; i < c.length; i++) {
			len++;
			if (!isLetter(c[i])) {
				len++;
			}
		}
		return len;
	}

	public double getLength(String s) {
		double valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		// 获取字段值的长度，中文字符长度为1，其他字符长度为0.5
		for (int i = 0; i < s.length(); i++) {
			// 获取一个字符
			String temp = s.substring(i, i + 1);
			// 判断是否为中文字符
			if (temp.matches(chinese)) {
				// 中文字符长度为1
				valueLength += 1;
			} else {
				// 其他字符长度为0.5
				valueLength += 0.5;
			}
		}
		// 进位取整
		return Math.ceil(valueLength);
	}
}
