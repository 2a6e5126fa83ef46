/*
 * Exercises DealDBHelper on one instance: adding three deals, finding them by state, deleting one,
 * updating another's state and clearing all rows. Each step is checked through the find count.
 */
package com.alnevik.phonestock.deals;

import static org.junit.Assert.assertEquals;

import com.alnevik.phonestock.bean.DealInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DealDBHelperTest {

	@Test
	public void addsFindsDeletesAndClearsOnOneHelper() {
		// The same helper instance is used for every step.
		DealDBHelper db = DealDBHelper.getDealDBHelperInstance(RuntimeEnvironment.getApplication());
		db.addItem(deal("101", "已成交"));
		db.addItem(deal("102", "已成交"));
		db.addItem(deal("103", "已提交"));

		// Only the state filter is set; the other three are null.
		List<DealInfo> filled = db.find("已成交", null, null, null);
		assertEquals(2, filled.size());
		assertEquals("101", filled.get(0).getOid());
		// Ps is the sixth constructor argument, "1207.5".
		assertEquals("1207.5", filled.get(0).getPs());

		// A new DealInfo carrying oid 101 is enough to delete the stored row.
		db.delete(deal("101", "已成交"));
		assertEquals(1, db.find("已成交", null, null, null).size());
		// Moving 103 to 已成交 brings the filled count back to 2.
		db.updateItem(deal("103", "已成交"));
		assertEquals(2, db.find("已成交", null, null, null).size());
		db.clearData();
		assertEquals(0, db.find("已成交", null, null, null).size());
	}

	private static DealInfo deal(String oid, String state) {
		return new DealInfo(state, "GC1712", oid, "20171201 10:00:00", "filled", "1207.5", "1", "B");
	}
}
