package com.alnevik.phonestock.socketServices;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * 分析行情数据的工具类
 *
 */
public class SocketTokenizer extends StringTokenizer {
	public SocketTokenizer(final String string) {
		super(string);
	}

	public SocketTokenizer(final String string, final String delimiters) {
		super(string, delimiters, false);
	}

	public SocketTokenizer(final String string, final String delimiters,
			final boolean returnDelimiters) {
		super(string, delimiters, returnDelimiters);
	}

	/**
	 * token 样例[分隔开,每个数据] 用法: SocketTokenizer st = new
	 * SocketTokenizer(data[i],"@"); st.goToToken(2); 如果使用过程中使用st.nextToken()
	 * 那么，你得到的数据将是<aa @ bb @ cc>的bb数据 进行分割token
	 *
	 * @param index
	 * @return
	 */
	public String goToToken(final int index) {
		// The index is 1-based and counts from the current position: goToToken(2) on "aa@bb@cc"
		// gives "bb". An index past the remaining tokens throws; 0 or below returns null.
		if (index > this.countTokens()) {
			throw new NoSuchElementException(); // 没有足够的数据，返回错误
		}
		String token = null;
		for (int i = 0; i < index; i++) {
			token = nextToken(); // 得到对应的数据
		}
		return token;
	}

	/**
	 * 防止返回空出错
	 */
	@Override
	public String nextToken() {
		// An exhausted tokenizer yields "" instead of throwing.
		String s = "";
		try {
			s = super.nextToken();
		} catch (final NoSuchElementException e) {

		}
		return s;
	}

	/**
	 * 样例: [y,m,z],[2,3,viky]==>y=2,m=3,z=viky 数据格式必须一一匹配,value和key的个数必须相同
	 * SocketTokenizer st = new SocketTokenizer(data[i],"@"); st.parseMap(
	 * "ssff,xsx12,dfdf,SG4",","); 有场合需要把文字信息转成Map,通过hashmap来存储,请运行以上的方法
	 *
	 * @param key
	 * @param pattern
	 * @return Map
	 */
	public Map<String, Object> parseMap(final String key, final String pattern) {
		String value = nextToken();
		// Spaces keep empty fields between "|" delimiters, which StringTokenizer would otherwise
		// skip: "a||b" and "a||||b" become "a| |b" and "a| | | |b".
		while (value.indexOf("||") >= 0) {
			value = value.replace("||", "| |");
		}
		// 解析的字面数据存放集合
		final Map<String, Object> pareMap = new HashMap<String, Object>();

		final SocketTokenizer stringTokenizer_data = new SocketTokenizer(
				value, pattern);
		final SocketTokenizer stringTokenizer_key = new SocketTokenizer(key,
				pattern);
		// 把key跟value配合在一起,并放入到map集合当中!
		while (stringTokenizer_key.hasMoreElements()) {
			// One entry per key: missing values become "", extra values are ignored, and a
			// repeated key keeps its last value.
			pareMap.put(stringTokenizer_key.nextToken(),
					stringTokenizer_data.nextToken());
		}
		return pareMap;
	}

}
