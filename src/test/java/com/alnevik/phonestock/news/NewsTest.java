/*
 * Drives the news tab under Robolectric against the servers that StubServers starts. loggedIn logs
 * in and puts the token into ACache, so it has to run before any fragment is opened. Each list
 * test mounts NewsFragment in a bare FragmentActivity and sends synthetic drags to the list's
 * parent view. It then waits for the background loads to change the adapter's contents. The
 * failure test swaps the cached token so that one page fails. The detail test feeds a file URL,
 * and the broadcast test switches to the live feed to check that items are grouped by day.
 */
package com.alnevik.phonestock.news;

import static com.alnevik.phonestock.deals.TradeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.mainfragment.NewsFragment;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.StubServers;

/** The 资讯 tab (news list, detail page) and the 直播 feed against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * The token from the demo login. The expected detail URLs embed it, and the failure test
	 * writes it back into ACache after swapping it out.
	 */
	private String token;
	/**
	 * Set only by openNewsTab, so it stays null in tests that never open the tab.
	 */
	private FragmentActivity host;

	@Before
	public void loggedIn() throws Exception {
		StubServers.start();
		// login receives the digest from Accounts.md5, not the raw password.
		token = Accounts.get().login("demo", Accounts.md5("demo123")).token;
		Context app = MyApplication.getAppInstance().getBaseContext();
		// What a login leaves behind: the token in the cache and the network watch of DeviceService.
		ACache.get(app).put("token", token);
		DeviceService.con = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** MainActivity's 资讯 button: the NewsFragment in its content area. */
	private void openNewsTab() {
		// setup() takes the bare activity through create, start and resume, so a fragment can be
		// attached to it at once.
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow adds the fragment synchronously, so its views exist when this returns.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NewsFragment()).commitNow();
		// Runs whatever the fragment posted to the main thread before any view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drag over the pull-to-refresh view, from near one edge to near the other. */
	private static void drag(View pull, boolean down) {
		// Keeps 20 px inside each edge so every event lands within the view. For a view 400 px
		// tall, a drag down runs from y=20 to y=380 at mid-width.
		int top = 20, bottom = pull.getHeight() - 20, x = pull.getWidth() / 2;
		int from = down ? top : bottom, to = down ? bottom : top;
		long t = SystemClock.uptimeMillis();
		// All events share the down time t, which ties them into one gesture.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 10 ms apart, each one tenth further on. From 20 to 380 the fourth move is
			// at 20 + 360*4/10 = 164.
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		// The UP lands exactly on the target, 20 ms after the last move.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** Scrolls a list to its end, where a pull up reaches the footer. */
	private static void toEnd(ListView list) {
		// The idle that follows lets the list lay out at the last position before a drag starts.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newsListRefreshesPagesAndOpensTheDetail() throws Exception {
		openNewsTab();
		final ListView list = (ListView) host.findViewById(R.id.mylist);
		// The list sits directly inside the pull-to-refresh view, so drags go to its parent.
		View pull = (View) list.getParent();
		// Page 1: the banner row and the 4 items of a page (stubs/data/news.txt, newsPageSize=4).
		waitFor(() -> list.getCount() == 5);
		View banner = list.getChildAt(0);
		assertEquals("央行开展逆回购操作", ((TextView) banner.findViewById(R.id.news_news_baner_tv)).getText().toString());
		assertEquals("01-25 14:30  证券时报",
				((TextView) list.getChildAt(2).findViewById(R.id.news_yaowen_news_time)).getText().toString());
		// The banner image arrives asynchronously, so the test waits for the drawable instead of
		// asserting it.
		waitFor(() -> ((ImageView) banner.findViewById(R.id.news_news_tv_t)).getDrawable() != null);

		drag(pull, true);
		// Checked with no wait: a pull down empties the list as soon as the drag ends, then page 1
		// returns as 5 rows.
		assertEquals(0, list.getCount());
		waitFor(() -> list.getCount() == 5);

		toEnd(list);
		drag(pull, false);
		// Page 2 adds 4 rows: 5 + 4 = 9.
		waitFor(() -> list.getCount() == 9);
		// a later page's time reads as the first page's
		assertEquals("01-24 20:10  港股通讯", ((TextView) list.getAdapter().getView(5, null, list)
				.findViewById(R.id.news_yaowen_news_time)).getText().toString());
		toEnd(list);
		drag(pull, false);
		// The third pull adds the 2 remaining items, 11 in all.
		waitFor(() -> list.getCount() == 11);
		toEnd(list);
		drag(pull, false);
		// Asserted without waiting, so the toast must already be showing when the fourth drag
		// returns.
		assertEquals("没有更多数据加载", ShadowToast.getTextOfLatestToast());

		// Position 0 is the banner. Each click must start ZiXunActivity with a reqUrl that carries
		// the token and that row's id.
		list.performItemClick(null, 2, 2);
		// getNextStartedActivity consumes the recorded Intent, so the next call sees only the
		// banner click.
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(ZiXunActivity.class.getName(), detail.getComponent().getClassName());
		String url = "http://www.stockdata.example/news/detail?token=" + token + "&id=1009";
		assertEquals(url, detail.getStringExtra("reqUrl"));
		list.performItemClick(null, 0, 0);
		assertEquals("http://www.stockdata.example/news/detail?token=" + token + "&id=1010",
				shadowOf(host).getNextStartedActivity().getStringExtra("reqUrl"));

		// Built from the captured Intent, so its WebView must load that same reqUrl.
		ZiXunActivity page = Robolectric.buildActivity(ZiXunActivity.class, detail).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.news_news_zixuan_2)).getLastLoadedUrl());
		page.findViewById(R.id.news_news_zixun_title_fanhui).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void failedPageStillEndsThePullUp() throws Exception {
		openNewsTab();
		final ListView list = (ListView) host.findViewById(R.id.mylist);
		View pull = (View) list.getParent();
		// The footer inside the pull view shows the load state that the test reads.
		final TextView footer = (TextView) pull.findViewById(R.id.pull_to_load_text);
		waitFor(() -> list.getCount() == 5);
		// The stand-in refuses an unknown token (returnCode 400, no list), so page 2 fails.
		ACache.get(MyApplication.getAppInstance().getBaseContext()).put("token", "expired");
		toEnd(list);
		drag(pull, false);
		// Read right after the drag, while the failing request is still in flight.
		assertEquals("正在加载...", footer.getText().toString());
		waitFor(() -> "上拉加载更多".equals(footer.getText().toString()));
		// The failed page added nothing to the list.
		assertEquals(5, list.getCount());
		ACache.get(MyApplication.getAppInstance().getBaseContext()).put("token", token);
		toEnd(list);
		drag(pull, false);
		// With the real token restored, paging resumes normally: 5 + 4 = 9.
		waitFor(() -> list.getCount() == 9);
	}

	@Test
	public void detailPageLoadsOnlyWebUrls() {
		// A file URL into the app's own prefs directory, which the page must not load.
		Intent intent = new Intent(MyApplication.getAppInstance(), ZiXunActivity.class)
				.putExtra("reqUrl", "file:///data/data/com.alnevik.phonestock/shared_prefs/false.xml");
		ZiXunActivity page = Robolectric.buildActivity(ZiXunActivity.class, intent).setup().get();
		// A null last-loaded URL means loadUrl was never called.
		assertNull(shadowOf((WebView) page.findViewById(R.id.news_news_zixuan_2)).getLastLoadedUrl());
	}

	@Test
	public void broadcastFeedGroupsByDayAndRefreshes() throws Exception {
		openNewsTab();
		host.findViewById(R.id.news_tab_zhibo).performClick();
		final ExpandableListView feed = (ExpandableListView) host.findViewById(R.id.news_zhibo_listview);
		View pull = (View) feed.getParent();
		// The test treats a non-null adapter as a sign that page 1 has arrived.
		waitFor(() -> feed.getExpandableListAdapter() != null);
		ExpandableListAdapter first = feed.getExpandableListAdapter();
		// Page 1 holds 10 items (broadcastPageSize=10) of three days, newest first.
		assertEquals(3, first.getGroupCount());
		assertEquals(4, first.getChildrenCount(0));
		// findViewById on the activity returns the first such header in the view tree, which is
		// the newest day's.
		assertEquals("01-25", ((TextView) host.findViewById(R.id.news_zhibo_item_time_11)).getText().toString());
		// Built straight from the adapter with no convertView, so this works even if the row is
		// off screen.
		View row = first.getChildView(0, 0, false, null, feed);
		assertEquals("16:04", ((TextView) row.findViewById(R.id.news_zhibo_item_time)).getText().toString());
		assertEquals("沪深两市收盘，沪指涨0.5%。",
				((TextView) row.findViewById(R.id.news_zhibo_item_content)).getText().toString());
		assertTrue(feed.isGroupExpanded(2));

		drag(pull, true);
		// A refresh installs a new adapter object, so a change of identity marks the reload.
		waitFor(() -> feed.getExpandableListAdapter() != first);
		assertEquals(3, feed.getExpandableListAdapter().getGroupCount());

		// A pull up adds page 2 (the 11th item, a fourth day) and ends; the next one finds no more pages.
		TextView footer = (TextView) pull.findViewById(R.id.pull_to_load_text);
		toEnd(feed);
		drag(pull, false);
		waitFor(() -> feed.getExpandableListAdapter().getGroupCount() == 4);
		// The fourth group's status name holds its day label.
		assertEquals("01-22", ((OneStatusEntity) feed.getExpandableListAdapter().getGroup(3)).getStatusName());
		assertEquals("上拉加载更多", footer.getText().toString());
		toEnd(feed);
		drag(pull, false);
		// No wait before this check: the toast must already be showing.
		assertEquals("没有更多数据加载", ShadowToast.getTextOfLatestToast());
	}
}
