package com.alnevik.phonestock.mainfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.quotations.QuotationsTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 行情 tab: seven market pages with live prices, tab taps and swipes, a row opening the stock page. */
@RunWith(RobolectricTestRunner.class)
public class QuotationFragmentTest {

	private static final int[] TABS = {R.id.huangjin_stock_tv, R.id.yuanyou_stock_tv, R.id.baiyin_stock_tv,
			R.id.agu_stock_tv, R.id.meigu_stock_tv, R.id.ganggu_stock_tv, R.id.waihui_stock_tv};
	/** Contracts per page in the stand-in's instruments.txt: GC, CL, SI, CSM, ASM, HKS, FEC. */
	private static final int[] ROWS = {2, 2, 2, 6, 3, 3, 4};

	@After
	public void logout() {
		QuotationsTestSupport.logout();
	}

	@Test
	public void pagesListTheirContractsWithLivePricesAndRowsOpenTheStockPage() throws Exception {
		QuotationsTestSupport.login("demo", "demo123");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		QuotationFragment quotes = new QuotationFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, quotes).commitNow();
		ViewPager pager = host.findViewById(R.id.quotation_vpager);

		// Gold opens first; its prices come from the market socket and keep moving.
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.priced(QuotationsTestSupport.visibleList(pager), ROWS[0]));
		ListView gold = QuotationsTestSupport.visibleList(pager);
		String first = QuotationsTestSupport.rows(gold).get(0)[2];
		QuotationsTestSupport.waitFor(() -> !first.equals(QuotationsTestSupport.rows(gold).get(0)[2]));

		// Coming back to the tab (MainActivity hides and shows it) keeps the first tab highlighted.
		host.getSupportFragmentManager().beginTransaction().hide(quotes).commitNow();
		host.getSupportFragmentManager().beginTransaction().show(quotes).commitNow();
		assertEquals(host.getResources().getColor(R.color.yellow),
				((TextView) host.findViewById(TABS[0])).getCurrentTextColor());

		// A tab tap opens its page: the tab turns yellow and the page lists its contracts with prices
		// (A shares and HK shares from the HTTP snapshot poll).
		for (int page = 1; page < TABS.length; page++) {
			final int p = page;
			host.findViewById(TABS[page]).performClick();
			QuotationsTestSupport.waitFor(() -> pager.getCurrentItem() == p
					&& QuotationsTestSupport.priced(QuotationsTestSupport.visibleList(pager), ROWS[p]));
			assertEquals(String.valueOf(page), ACache.get(host).getAsString("currIndex"));
			assertEquals(host.getResources().getColor(R.color.yellow),
					((TextView) host.findViewById(TABS[page])).getCurrentTextColor());
			assertEquals(host.getResources().getColor(R.color.white),
					((TextView) host.findViewById(TABS[page - 1])).getCurrentTextColor());
		}

		// A swipe to the right goes back a page (forex → HK shares).
		pager.beginFakeDrag();
		pager.fakeDragBy(pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		// Robolectric draws no frames, so the settling scroll is stepped here as each frame's draw would.
		QuotationsTestSupport.waitFor(() -> {
			pager.computeScroll();
			return pager.getCurrentItem() == 5 && QuotationsTestSupport.priced(QuotationsTestSupport.visibleList(pager), ROWS[5]);
		});
		assertEquals("5", ACache.get(host).getAsString("currIndex"));

		// A row opens the stock page with its contract.
		ListView hk = QuotationsTestSupport.visibleList(pager);
		String[] row = QuotationsTestSupport.rows(hk).get(1);
		hk.performItemClick(hk.getChildAt(1), 1, 1);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(CompanyInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("HKS", intent.getStringExtra("key"));
		assertEquals(row[0], intent.getStringExtra("name"));
		assertEquals(row[1], intent.getStringExtra("agreeNum"));
		assertEquals("HKS_" + row[1] + "_1", intent.getStringExtra("heyue"));
		assertNotEquals(null, intent.getStringExtra("time"));
	}
}
