package com.alnevik.phonestock.quotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.SearchActivity;
import com.alnevik.phonestock.mainfragment.QuotationFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The 自选 tab: favourites with live prices, sorting by change, the category popup and the empty placeholder. */
@RunWith(RobolectricTestRunner.class)
public class ZiXuanFragmentTest {

	@After
	public void logout() {
		QuotationsTestSupport.logout();
	}

	static JSONObject favourite(String code, String name, String key, String whichASM) throws Exception {
		return new JSONObject().put("code", code).put("name", name).put("isKline", key).put("historyType", "")
				.put("whichASM", whichASM).put("flag", "false");
	}

	/** Logs in with four favourites and shows the 自选 tab the way MainActivity does (行情 first, then hide/show). */
	static ActivityController<FragmentActivity> showWatchlist(ZiXuanFragment watchlist) throws Exception {
		QuotationsTestSupport.login("demo", "demo123");
		QuotationsTestSupport.saveFavourites(new JSONArray().put(favourite("GC1712", "黄金1712", "GC", "whichASM"))
				.put(favourite("600519", "贵州茅台", "CSM", "sh")).put(favourite("00700", "腾讯控股", "HKS", "hk"))
				.put(favourite("AAPL", "苹果", "ASM", "whichASM")));
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = controller.get();
		QuotationFragment quotes = new QuotationFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, quotes).commitNow();
		ViewPager pager = host.findViewById(R.id.quotation_vpager);
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.priced(QuotationsTestSupport.visibleList(pager), 2));

		ACache.get(host).put("checkedId", "2");
		host.getSupportFragmentManager().beginTransaction().hide(quotes).add(android.R.id.content, watchlist)
				.commitNow();
		return controller;
	}

	static List<String> codes(ListView list) {
		List<String> codes = new ArrayList<>();
		for (String[] row : QuotationsTestSupport.rows(list)) {
			codes.add(row[1]);
		}
		return codes;
	}

	private static List<Float> changes(ListView list) {
		List<Float> changes = new ArrayList<>();
		for (String[] row : QuotationsTestSupport.rows(list)) {
			changes.add(Float.parseFloat(row[3].replace("%", "")));
		}
		return changes;
	}

	@Test
	public void favouritesShowLivePricesSortByChangeAndFilterByCategory() throws Exception {
		ZiXuanFragment watchlist = new ZiXuanFragment();
		FragmentActivity host = showWatchlist(watchlist).get();
		ListView list = watchlist.getView().findViewById(R.id.quotation_listview);
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.priced(list, 4));
		assertEquals(List.of("GC1712", "600519", "00700", "AAPL"), codes(list));

		// Sorting by change cycles ascending, descending, original (taps a second apart). Ticks that land
		// after the sort may move a shown change a little, hence the 0.05 of slack.
		View sort = host.findViewById(R.id.quotation_zixuan_changes);
		sort.performClick();
		QuotationsTestSupport.waitFor(() -> true);
		List<Float> up = changes(list);
		for (int i = 1; i < up.size(); i++) {
			assertTrue(up.toString(), up.get(i - 1) <= up.get(i) + 0.05f);
		}
		Thread.sleep(1100);
		sort.performClick();
		QuotationsTestSupport.waitFor(() -> true);
		List<Float> down = changes(list);
		for (int i = 1; i < down.size(); i++) {
			assertTrue(down.toString(), down.get(i - 1) + 0.05f >= down.get(i));
		}
		Thread.sleep(1100);
		sort.performClick();
		QuotationsTestSupport.waitFor(() -> true);
		assertEquals(List.of("GC1712", "600519", "00700", "AAPL"), codes(list));

		// The category popup counts each market and filters the list to the one picked.
		Thread.sleep(1100);
		host.findViewById(R.id.quotation_zixuan_first).performClick();
		Intent popupIntent = shadowOf(host).getNextStartedActivity();
		ZiXuanPopuWindow popup = Robolectric.buildActivity(ZiXuanPopuWindow.class, popupIntent).setup().get();
		assertEquals("全部(4)", ((TextView) popup.findViewById(R.id.dialog_all)).getText().toString());
		assertEquals("港股(1)", ((TextView) popup.findViewById(R.id.dialog_ganggu)).getText().toString());
		assertEquals("原油(0)", ((TextView) popup.findViewById(R.id.dialog_yuanyou)).getText().toString());
		popup.findViewById(R.id.dialog_ganggu).performClick();
		shadowOf(host).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.priced(list, 1));
		assertEquals(List.of("00700"), codes(list));
		assertEquals("港股", ((TextView) host.findViewById(R.id.quotation_zixuan_first)).getText().toString());

		// An empty category shows the placeholder, which opens the search page.
		Thread.sleep(1100);
		host.findViewById(R.id.quotation_zixuan_first).performClick();
		popupIntent = shadowOf(host).getNextStartedActivity();
		popup = Robolectric.buildActivity(ZiXuanPopuWindow.class, popupIntent).setup().get();
		popup.findViewById(R.id.dialog_yuanyou).performClick();
		shadowOf(host).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		QuotationsTestSupport.waitFor(() -> true);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, host.findViewById(R.id.zixuan_add_nothing_linear).getVisibility());
		host.findViewById(R.id.zixuan_add_nothing_tv).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
