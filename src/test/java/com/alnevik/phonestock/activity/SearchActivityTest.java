/*
 * Robolectric tests of the search page. Each test reaches it the way a user does: the quotation
 * fragment is hosted in a bare FragmentActivity, and the intent its search bar starts is used to
 * build SearchActivity. They type into the search box and read the on-screen rows. Then they tap
 * results and "+" buttons, checking the started intents, the history and the favourites.
 * Favourites are checked in two places: in the server-side list read through
 * QuotationsTestSupport, and in the in-memory "zixuan" map in BackData. Each test logs out
 * afterwards.
 */
package com.alnevik.phonestock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.mainfragment.QuotationFragment;
import com.alnevik.phonestock.quotations.QuotationsTestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The search page, opened from the 行情 tab's search bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Set by openSearch, or built directly in the test that skips the quotation tab.
	 */
	private SearchActivity search;

	/** Logs in, opens the 行情 tab (its first load caches the favourites) and taps its search bar. */
	private void openSearch(String name, String password) throws Exception {
		QuotationsTestSupport.login(name, password);
		// Each test starts from an empty favourites list on the server.
		QuotationsTestSupport.saveFavourites(new JSONArray());
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new QuotationFragment())
				.commitNow();
		ViewPager pager = host.findViewById(R.id.quotation_vpager);
		// Waits on QuotationsTestSupport.priced with 2 for the pager's visible list, so the tab's
		// first load is done before the search bar is tapped.
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.priced(QuotationsTestSupport.visibleList(pager), 2));
		host.findViewById(R.id.search_quotation_linear).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		// Building from the started intent gives the search page the same extras the app would
		// pass.
		search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@After
	public void logout() {
		QuotationsTestSupport.logout();
	}

	/** Taps into the search box and types. */
	private void type(String text) throws InterruptedException {
		EditText box = search.findViewById(R.id.etSearch);
		box.requestFocus();
		shadowOf(search).setCurrentFocus(box); // Robolectric's activity reports no focus on its own
		box.setText(text);
		// Lets the text change's filtering run before the rows are read.
		QuotationsTestSupport.waitFor(() -> true);
	}

	/** Code and name of each row on screen; none while the list is hidden. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListView list = search.findViewById(R.id.mListView);
		// A hidden list yields no rows, even if it still holds child views.
		if (search.findViewById(R.id.search_listview_linear).getVisibility() == View.VISIBLE) {
			// Only laid-out children are read, i.e. the rows actually on screen.
			for (int i = 0; i < list.getChildCount(); i++) {
				rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_search_key)).getText() + " "
						+ ((TextView) list.getChildAt(i).findViewById(R.id.tv_search_name)).getText());
			}
		}
		return rows;
	}

	@Test
	public void filtersOpensResultsKeepsHistoryAndTogglesFavourites() throws Exception {
		openSearch("demo", "demo123");
		type("600");
		// "600" matches both codes that begin with it.
		assertEquals(List.of("600000 浦发银行", "600519 贵州茅台"), rows());
		type("平安");
		// A name fragment matches as well as a code.
		assertEquals(List.of("601318 中国平安", "000001 平安银行"), rows());

		// A result opens the stock page with its contract and goes into the history.
		ListView list = search.findViewById(R.id.mListView);
		// Taps the second row, 000001.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(CompanyInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("CSM", intent.getStringExtra("key"));
		assertEquals("000001", intent.getStringExtra("agreeNum"));
		// The contract id is key, code and "_1", as in CSM_000001_1.
		assertEquals("CSM_000001_1", intent.getStringExtra("heyue"));
		assertEquals("sz", intent.getStringExtra("aType"));
		assertEquals("平安银行", intent.getStringExtra("name"));

		type("");
		// An empty box shows the history, which now holds the opened result.
		assertEquals(List.of("000001 平安银行"), rows());
		search.findViewById(R.id.search_tv_delete).performClick();
		QuotationsTestSupport.waitFor(() -> true);
		// Clearing the history leaves no rows and shows search_linear_1 instead.
		assertEquals(List.of(), rows());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_linear_1).getVisibility());

		// "+" saves the favourite on the server; a second tap removes it.
		type("00700");
		assertEquals(List.of("00700 腾讯控股"), rows());
		Thread.sleep(1100); // taps within a second of the last one are ignored
		// The same ListView now shows the row for 00700.
		list.getChildAt(0).findViewById(R.id.search_add).performClick();
		QuotationsTestSupport.waitFor(() -> "已收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray saved = QuotationsTestSupport.favourites();
		assertEquals(1, saved.length());
		assertEquals("00700", saved.getJSONObject(0).getString("code"));
		// The saved entry carries HKS in isKline for this code.
		assertEquals("HKS", saved.getJSONObject(0).getString("isKline"));
		// Besides the server list, the favourite is kept in the in-memory map.
		assertTrue(((Map<?, ?>) BackData.get("zixuan")).containsKey("00700"));

		// Again past the one-second guard, so the second tap counts.
		Thread.sleep(1100);
		list.getChildAt(0).findViewById(R.id.search_add).performClick();
		QuotationsTestSupport.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		// The second tap removes the favourite from the server list.
		assertEquals(0, QuotationsTestSupport.favourites().length());
	}

	/** A type 4 account keeps its favourites on the phone only. */
	@Test
	public void favouritesOfATypeFourAccountStayLocal() throws Exception {
		// sim4 is the type 4 account.
		openSearch("sim4", "sim456");
		type("600000");
		Thread.sleep(1100);
		ListView list = search.findViewById(R.id.mListView);
		list.getChildAt(0).findViewById(R.id.search_add).performClick();
		QuotationsTestSupport.waitFor(() -> "已收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(((Map<?, ?>) BackData.get("zixuan")).containsKey("600000"));
		// The favourite is kept in memory, but nothing is written to the server list.
		assertEquals(0, QuotationsTestSupport.favourites().length());

		Thread.sleep(1100);
		list.getChildAt(0).findViewById(R.id.search_add).performClick();
		QuotationsTestSupport.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(((Map<?, ?>) BackData.get("zixuan")).isEmpty());
	}

	/** Opened from the 行情 tab before it has loaded the favourites: the first "+" starts the list. */
	@Test
	public void aFavouriteAddedBeforeTheListLoadedIsSaved() throws Exception {
		QuotationsTestSupport.login("demo", "demo123");
		QuotationsTestSupport.saveFavourites(new JSONArray());
		// Built without an intent, so the quotation tab never loaded the favourites.
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		type("00700");
		((ListView) search.findViewById(R.id.mListView)).getChildAt(0).findViewById(R.id.search_add).performClick();
		QuotationsTestSupport.waitFor(() -> "已收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server list is started from this first favourite.
		assertEquals("00700", QuotationsTestSupport.favourites().getJSONObject(0).getString("code"));
		assertTrue(((Map<?, ?>) BackData.get("zixuan")).containsKey("00700"));
		// Resets the server list so later tests start with no favourites.
		QuotationsTestSupport.saveFavourites(new JSONArray());
	}

	@Test
	public void searchWithNoMatchShowsNoRows() throws Exception {
		openSearch("demo", "demo123");
		// With no match, the list stays hidden and search_linear_1 is shown.
		type("ZZZ");
		assertEquals(List.of(), rows());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_linear_1).getVisibility());
	}
}
