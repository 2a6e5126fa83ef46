/*
 * Orders quotation records by their percentage change from the previous close. compare formats
 * both records through DataAdapter.getRateChange, strips % and +, turns -- into 0, and compares
 * the results as whole hundredths. For example, +2.50% becomes 250 and -3.00% becomes -300.
 */
package com.alnevik.phonestock.quotations;

import com.alnevik.phonestock.socketServices.Datas;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Comparator;

/**
 * 按涨跌幅排序
 */
public class DatasComparator implements Comparator<Datas> {
	/**
	 * 0 sorts ascending; any other value reverses the comparison.
	 */
	private int sortFlag = 0;// 升序
	DecimalFormat df = new DecimalFormat("#0.00");

	public DatasComparator(int sortFlag) {
		super();
		this.sortFlag = sortFlag;
	}

	@Override
	public int compare(Datas lhs, Datas rhs) {

		String agreementRateChangel = DataAdapter.getRateChange(lhs);
		String agreementRateChanger = DataAdapter.getRateChange(rhs);
		Integer a;
		String a1 = agreementRateChangel.replace("%", "").replace("+", "").replace("--", "0");
		a = getRateChangeInt100(a1);
		Integer b;
		String b1 = agreementRateChanger.replace("%", "").replace("+", "").replace("--", "0");
		b = getRateChangeInt100(b1);

		if (sortFlag == 0) {// 升序
			return a.compareTo(b);
		} else {
			return b.compareTo(a);
		}
	}

	/**
	 * Multiplies by 100 and truncates toward zero with intValue, so 2.50 gives 250. The input must
	 * be a plain decimal string, or the BigDecimal constructor throws.
	 */
	public int getRateChangeInt100(String rateChange) {
		BigDecimal bigDecimal = new BigDecimal(rateChange);
		BigDecimal pow = new BigDecimal("100");
		bigDecimal = bigDecimal.multiply(pow);
		return bigDecimal.intValue();
	}

}
