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
import org.robolectric.annotation.Config;

import stubserver.Market;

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
		return showWatchlist(watchlist, new JSONArray().put(favourite("GC1712", "黄金1712", "GC", "whichASM"))
				.put(favourite("600519", "贵州茅台", "CSM", "sh")).put(favourite("00700", "腾讯控股", "HKS", "hk"))
				.put(favourite("AAPL", "苹果", "ASM", "whichASM")));
	}

	static ActivityController<FragmentActivity> showWatchlist(ZiXuanFragment watchlist, JSONArray favourites)
			throws Exception {
		QuotationsTestSupport.login("demo", "demo123");
		QuotationsTestSupport.saveFavourites(favourites);
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = controller.get();
		QuotationFragment quotes = new QuotationFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, quotes).commitNow();
		ViewPager pager = host.findViewById(R.id.quotation_vpager);
		// The gold page lists its contracts once the favourites have come (MarketListTask.load_MarketData).
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.visibleList(pager) != null
				&& QuotationsTestSupport.visibleList(pager).getChildCount() == 2);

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

	/**
	 * A favourite saved by an older client has no whichASM; 五粮液 and 中国移动 are quoted in whole numbers; the
	 * phone writes numbers with a decimal comma, so the A and HK rows' previous closes come only from the
	 * snapshot polls. (JUnit runs this test first, so the lists' number format is made in that locale.)
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void olderFavouritesAndWholePricesShowWithADecimalComma() throws Exception {
		ZiXuanFragment watchlist = new ZiXuanFragment();
		FragmentActivity host = showWatchlist(watchlist, new JSONArray().put(favourite("600519", "贵州茅台", "CSM", "sh"))
				.put(new JSONObject().put("code", "GC1706").put("name", "黄金1706").put("isKline", "GC").put("historyType", ""))
				.put(favourite("000858", "五粮液", "CSM", "sz")).put(favourite("00941", "中国移动", "HKS", "hk"))).get();
		// a sort tap while the list is still loading
		host.findViewById(R.id.quotation_zixuan_changes).performClick();
		ListView list = watchlist.getView().findViewById(R.id.quotation_listview);
		QuotationsTestSupport.waitFor(() -> list.getChildCount() == 4);
		assertEquals(List.of("600519", "GC1706", "000858", "00941"), codes(list));
		// 600519's change (its previous close comes with the A-share snapshot poll)
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.rows(list).get(0)[3].matches("[+-]\\d+\\.\\d\\d%"));

		// Coming back to the tab builds the rows from the polled prices; a later poll moves them on.
		Thread.sleep(1000);
		host.getSupportFragmentManager().beginTransaction().hide(watchlist).commitNow();
		host.getSupportFragmentManager().beginTransaction().show(watchlist).commitNow();
		QuotationsTestSupport.waitFor(() -> list.getChildCount() == 4);
		for (String[] row : QuotationsTestSupport.rows(list).subList(2, 4)) {
			double last = Market.get().quote(row[1]).last;
			assertEquals(row[2], last, Float.parseFloat(row[2].replace(",", ".")), last / 10);
			assertTrue(row[3], Math.abs(Float.parseFloat(row[3].replace("%", ""))) < 10);
		}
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
