/*
 * Robolectric tests of the stock page. Most tests start the servers in StubServers and log the
 * market socket in through login. They then open CompanyInfoActivity through open and poll with
 * waitFor, which runs the main looper and sleeps in turn so that background loaders and
 * main-thread posts both make progress. Charts are checked by drawing them onto a bitmap canvas
 * and reading the texts or rectangles the canvas shadow recorded. Gestures are fed in as built
 * MotionEvents. Static state shared between tests, such as the socket, the bar count and the
 * device timestamp, is reset in close.
 */
package com.alnevik.phonestock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.kchartsfragment.DayKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.FiveMinuteKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.FivetheenMiunteKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.MinuteChartsFragment;
import com.alnevik.phonestock.kchartsfragment.SixtyMinuteKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.ThirtyMinuteKChartsFragment;
import com.alnevik.phonestock.kchartsview.ChartTouchLinearLayout;
import com.alnevik.phonestock.kchartsview.DayKChartView;
import com.alnevik.phonestock.kchartsview.KchartsTouchLinearLayout;
import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.MarketServer;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.Config;
import com.alnevik.phonestock.utils.MD5;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.Market;
import stubserver.StubServers;

/** The stock page opened as a quote row opens it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class CompanyInfoActivityTest {

	/**
	 * The wildcard lets this field hold both a CompanyInfoActivity and a CompanyInfoLandActivity
	 * controller. The tap test moves it to the landscape page so that close tears that page down.
	 */
	private ActivityController<? extends CompanyInfoLandActivity> controller;

	@After
	public void close() {
		// The field stays null when a test ends before open.
		if (controller != null) {
			// Ends the page's lifecycle in order before the shared socket below is closed.
			controller.pause().stop().destroy();
		}
		// socketService is static, so it is closed after every test, whether or not it was logged
		// in, and the next test does not reuse it.
		BackService.socketService.close();
		// The pinch test changes this static count to 48. Resetting it to the default of 60 keeps
		// kChart's full-screen assertion right in later tests.
		Config.K_DISPLAY_SHOW_COUNT = 60;
		// Clears the timestamp that some tests pin to a full hour.
		DeviceService.updateTimestamp(null);
	}

	/** What the login leaves: the market socket logged in (Login_DengLu) and the token it caches. */
	private static void login() throws Exception {
		// The market login goes to the port of the login socket among the servers that
		// StubServers.start returns.
		int loginPort = StubServers.start().sockets.loginPort();
		// Stores a token for user demo from Accounts under the key token in BackData.
		BackData.put("token", Accounts.get().login("demo", Accounts.md5("demo123")).token);
		// A one-slot array lets the lambda hand back the callback's value, which waitFor polls
		// below.
		String[] result = new String[1];
		// startMarket runs on its own thread, since it can block (it declares
		// InterruptedException), while the test thread keeps driving the main looper in waitFor.
		new Thread(() -> {
			try {
				BackService.socketService.startMarket("demo", new MD5().getMD5Lower("demo123"), "127.0.0.1", loginPort,
						"IEMERN8ENR6EM", o -> result[0] = (String) o);
			} catch (InterruptedException e) {
				result[0] = "interrupted";
			}
		}).start();
		waitFor(() -> result[0] != null);
		// The test requires the callback value 1. Any other value, including the interrupted
		// marker set above, fails it.
		assertEquals("1", result[0]);
	}

	/** The extras a quote row sends (AbstrQuotationsFrgment). */
	private CompanyInfoLandActivity open(String key, String parentKey, String num, String name) {
		// Resets the static nowKfragment to -1 on each open, so a value left by an earlier test
		// does not carry over.
		MyApplication.nowKfragment = -1;
		// heyue joins parentKey, num and 1 with underscores: GC and GC1712 give GC_GC1712_1, the
		// key the futures tests pass to MarketLoginDataSource.get.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyInfoActivity.class).putExtra("name", name)
				.putExtra("key", key).putExtra("parentKey", parentKey).putExtra("agreeNum", num)
				.putExtra("heyue", parentKey + "_" + num + "_1");
		// Only the CSM key also gets the extra aType SH.
		if ("CSM".equals(key)) {
			intent.putExtra("aType", "SH");
		}
		// setup runs create, start, resume and visible, so the page's views exist when this
		// returns.
		controller = Robolectric.buildActivity(CompanyInfoActivity.class, intent).setup();
		return controller.get();
	}

	private static void waitFor(BooleanSupplier condition) {
		// The limit is thirty seconds of real time; after that, assertTrue fails with the message
		// timed out.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round runs 50 ms of looper time and then sleeps 50 ms of real time, so threads
			// off the main looper can deliver. The condition is checked only between rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle runs whatever the final step posted, so callers see settled views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(CompanyInfoLandActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The texts a view draws. */
	private static List<String> drawnTexts(View view) {
		// A fresh canvas on each call means the shadow's history holds only this draw. The view
		// must be laid out, because a zero width or height makes createBitmap throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		List<String> texts = new ArrayList<>();
		// The canvas shadow records every drawText call, and the texts come back in draw order.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/** How many rectangles a view draws (the volume view draws one per bar). */
	private static int drawnRects(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// Counts the drawRect calls the shadow recorded.
		return shadowOf(canvas).getRectPaintHistoryCount();
	}

	/** Waits until a period tab's K chart has its bars and draws a full screen of them. */
	private static DayKChartView kChart(CompanyInfoLandActivity page) {
		// Runs the pending fragment transaction of the tab switch before looking for the chart
		// view.
		shadowOf(Looper.getMainLooper()).idle(); // the tab's fragment transaction
		// Zeroed so the wait below succeeds only after a draw of the new chart sets it again;
		// otherwise the static would still hold the previous tab's value.
		DayKChartView.currentArrayRightLocation = 0;
		waitFor(() -> {
			KchartsTouchLinearLayout touch = page.findViewById(R.id.k_chart_touch);
			if (touch == null || touch.kChartView == null) {
				return false;
			}
			// Each poll draws the chart, because the test relies on a draw to set
			// currentArrayRightLocation.
			drawnTexts(touch.kChartView);
			return DayKChartView.currentArrayRightLocation > 0;
		});
		// A full screen means that the right index minus the left index equals
		// K_DISPLAY_SHOW_COUNT, which is 60 unless a pinch changed it.
		assertEquals(Config.K_DISPLAY_SHOW_COUNT, DayKChartView.currentArrayRightLocation - DayKChartView.currentArrayLeftLocation);
		return ((KchartsTouchLinearLayout) page.findViewById(R.id.k_chart_touch)).kChartView;
	}

	/** Waits until the intraday chart has its points and draws them (a reload may swap them meanwhile). */
	private static void minuteChart(CompanyInfoLandActivity page, int id) {
		waitFor(() -> {
			ChartTouchLinearLayout chart = page.findViewById(id);
			// minuteDatas is null or empty until the points load.
			if (chart == null || chart.minuteDatas == null || chart.minuteDatas.isEmpty()) {
				return false;
			}
			drawnTexts(chart.getChildAt(0));
			// The test treats a first point with a screen x above zero as a sign that the chart
			// has been drawn with its data.
			return chart.minuteDatas.get(0).getScreenXLocation() > 0;
		});
	}

	/** The live threads that a fragment class started (its loaders are anonymous Thread subclasses). */
	private static long loaders(Class<?> fragment) {
		// Counts live threads whose class name is the fragment's name plus $, such as
		// DayKChartsFragment$1. This leaves out threads of other fragments, whose names differ
		// before the $.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(fragment.getName() + "$")).count();
	}

	/** A long press on the portrait chart, which shows the crosshair there. */
	private static void longPress(View view, float x) {
		// Down and up share the down time, so they form one gesture. One second of looper time
		// between them is longer than the platform's long-press timeout.
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, x);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, down, MotionEvent.ACTION_UP, x);
	}

	private static void touch(View view, long down, int action, float x) {
		// A single pointer at y 100 and the given x. The event is recycled after dispatch, so each
		// call obtains a new one.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 100, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void drag(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, fromX);
		// The move arrives in two steps, halfway and then at the end, before the up.
		touch(view, down, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
		touch(view, down, MotionEvent.ACTION_MOVE, toX);
		touch(view, down, MotionEvent.ACTION_UP, toX);
		// Runs whatever the gesture posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent twoFingers(long down, int action, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The two pointers sit symmetrically around x 150. Spread 10 places them at 140 and
			// 160, and spread 60 at 90 and 210.
			coords[i].x = 150 + (i == 0 ? -spread : spread);
			coords[i].y = 100;
		}
		// The arguments after the coordinates are meta state, button state, x and y precision of
		// 1, device id, edge flags, source and flags.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void futuresPageShowsTheLiveQuoteAndLoadsEveryPeriod() throws Exception {
		login();
		// Waits until the market source holds GC_GC1712_1 with its last data before the page
		// opens.
		waitFor(() -> MarketLoginDataSource.get("GC_GC1712_1") != null
				&& MarketLoginDataSource.get("GC_GC1712_1").getLastDataMap() != null);
		Server gold = MarketLoginDataSource.get("GC_GC1712_1");
		CompanyInfoLandActivity page = open("GC", "GC", "GC1712", "黄金1712");

		// -- is what the price view shows before a quote arrives.
		waitFor(() -> !text(page, R.id.companyinfo_realprice_tv_land).equals("--"));
		assertEquals("黄金1712", text(page, R.id.heyue_name));
		// The expected value is formatted with the shared MyApplication.df, so it must match the
		// page's text exactly.
		assertEquals(MyApplication.df.format(gold.getYesterdayClosePrice()), text(page, R.id.yestodayopen_value));
		for (int id : new int[] {R.id.topprice_value, R.id.todayopen_value, R.id.bottomprice_value, R.id.tradingvolume_value}) {
			// The assertion message is the text itself, so a failure shows what the view held.
			assertFalse(text(page, id), text(page, id).isEmpty() || text(page, id).equals("--"));
		}
		String first = text(page, R.id.companyinfo_realprice_tv_land);
		// A second price that differs from the first shows that the page follows live updates, not
		// just the first snapshot.
		waitFor(() -> !text(page, R.id.companyinfo_realprice_tv_land).equals(first));

		// intraday, then 5, 15, 30 and 60 minutes and day
		minuteChart(page, R.id.chartTouchll);
		// The tab ids do not name their periods: fiveday_k_tv opens the 5-minute chart, day_k_tv
		// 15, week_k_tv 30, month_k_tv 60 and Year_k_tv the day chart, as the fragment order in
		// the period-loader test also shows.
		int[] tabs = {R.id.fiveday_k_tv, R.id.day_k_tv, R.id.week_k_tv, R.id.month_k_tv, R.id.Year_k_tv};
		for (int tab : tabs) {
			page.findViewById(tab).performClick();
			// Each K chart must draw a moving-average label that starts with MA5:.
			assertTrue(drawnTexts(kChart(page)).stream().anyMatch(t -> t.startsWith("MA5:")));
		}

		// a contract that the history service does not know
		((MarketServer) gold).setAgreemenDate("209912");
		page.findViewById(R.id.month_k_tv).performClick();
		// The page reports the empty answer with the toast 无数据.
		waitFor(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSharePageShowsSnapshotFiveLevelsAndDetail() throws Exception {
		login();
		CompanyInfoLandActivity page = open("CSM", "CSM", "600519", "贵州茅台");
		// Expected values are read from Market and formatted with the instrument's own format, so
		// their digits match the page's.
		Market.Instrument maotai = Market.get().find("600519");

		waitFor(() -> !text(page, R.id.companyinfo_realprice_tv_land).equals("--"));
		assertEquals("贵州茅台(600519)", text(page, R.id.heyue_name));
		assertEquals(maotai.format(Market.get().quote("600519").preClose), text(page, R.id.yestodayopen_value));
		assertEquals(maotai.format(Market.get().quote("600519").open), text(page, R.id.todayopen_value));
		// The volume text must end in 手.
		assertTrue(text(page, R.id.tradingvolume_value).endsWith("手"));
		String first = text(page, R.id.companyinfo_realprice_tv_land);
		waitFor(() -> !text(page, R.id.companyinfo_realprice_tv_land).equals(first));

		// A-share and HK pages draw their intraday chart in achartTouchll rather than
		// chartTouchll.
		minuteChart(page, R.id.achartTouchll);
		// Waits for the static JSON in MyApplication and a filled sale1_price. The first ask price
		// is then compared with its a1_p field within 0.001.
		waitFor(() -> MyApplication.tmpJsonobject != null && !text(page, R.id.sale1_price).isEmpty()
				&& !text(page, R.id.sale1_price).equals("--"));
		assertEquals(Float.parseFloat(MyApplication.tmpJsonobject.getString("a1_p")), Float.parseFloat(text(page, R.id.sale1_price)), 0.001);

		// The detail views appear only after the click, so the test waits for
		// detail_preclose_value to exist.
		page.findViewById(R.id.detail_bt).performClick();
		waitFor(() -> page.findViewById(R.id.detail_preclose_value) != null);
		assertEquals(MyApplication.tmpJsonobject.getString("pre_close"), text(page, R.id.detail_preclose_value));

		// This page uses the _us tab ids; kChart checks that each tab draws a full screen of bars.
		for (int tab : new int[] {R.id.day_k_tv_us, R.id.week_k_tv_us, R.id.mouth_k_tv_us}) {
			page.findViewById(tab).performClick();
			kChart(page);
		}
	}

	@Test
	public void aSharePricePollGoesOnAfterAFailure() throws Exception {
		login();
		CompanyInfoLandActivity page;
		// Network.down makes requests fail while the page's first quote poll runs. The finally
		// block brings the network back even if the assertion fails.
		AppSteps.Network.down();
		try {
			page = open("CSM", "CSM", "600000", "浦发银行");
			// The sleep is in real time, because the poll runs off the main looper.
			Thread.sleep(1000); // the first quote poll fails meanwhile
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("--", text(page, R.id.companyinfo_realprice_tv_land));
		} finally {
			AppSteps.Network.online();
		}
		// After the network is back, a later poll must still fill in the price.
		waitFor(() -> !text(page, R.id.companyinfo_realprice_tv_land).equals("--"));
	}

	@Test
	public void hkDayChartScrollsZoomsShowsTheCrosshairAndLoadsOlderBars() throws Exception {
		login();
		CompanyInfoLandActivity page = open("HKS", "HKS", "00700", "腾讯控股");
		waitFor(() -> !text(page, R.id.companyinfo_realprice_tv_land).equals("--"));
		// The HK page hides the rl_fivespeed panel.
		assertEquals(View.GONE, page.findViewById(R.id.rl_fivespeed).getVisibility());
		minuteChart(page, R.id.achartTouchll);

		page.findViewById(R.id.day_k_tv_us).performClick();
		DayKChartView chart = kChart(page);
		View touch = page.findViewById(R.id.k_chart_touch);
		// lineGapWidth is the static width of one bar in pixels; the gestures below are sized in
		// it.
		float gap = DayKChartView.lineGapWidth;
		// The left index before any scrolling.
		int newest = DayKChartView.currentArrayLeftLocation;

		// long press: crosshair with the bar's date, prices and the price box
		long down = SystemClock.uptimeMillis();
		// The finger stays down for a second of looper time with no up yet, so the crosshair is
		// still shown while the chart is drawn.
		touch(touch, down, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> texts = drawnTexts(chart);
		// A label in the form of four digits, two digits and two digits joined by hyphens must be
		// among the drawn texts.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d{4}-\\d{2}-\\d{2}")));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("收:")));
		touch(touch, down, MotionEvent.ACTION_UP, chart.getWidth() / 2f);

		// a drag to the right shows older bars
		drag(touch, 100, 100 + gap * 10.5f);
		assertEquals(newest - 10, DayKChartView.currentArrayLeftLocation);

		// spreading two fingers shows fewer bars
		down = SystemClock.uptimeMillis();
		// The first finger goes down at 140, where twoFingers puts pointer 0 at spread 10, so the
		// second finger joins without pointer 0 moving.
		touch(touch, down, MotionEvent.ACTION_DOWN, 140);
		// POINTER_DOWN carries pointer index 1 shifted into the action. The move then widens the
		// gap between the fingers from 20 to 120 pixels.
		for (MotionEvent e : new MotionEvent[] {twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10),
				twoFingers(down, MotionEvent.ACTION_MOVE, 60)}) {
			touch.dispatchTouchEvent(e);
		}
		touch(touch, down, MotionEvent.ACTION_UP, 140);
		// The zoom must leave 48 bars on screen, down from 60.
		assertEquals(48, Config.K_DISPLAY_SHOW_COUNT);

		// past the oldest bar: older bars load in front, and their dates label the axis
		drag(touch, 10, 10 + gap * (DayKChartView.currentArrayLeftLocation + 2));
		// Once older bars are put in front, the left index rises above 0, and the test takes its
		// value as the number of bars added.
		waitFor(() -> DayKChartView.currentArrayLeftLocation > 0);
		int added = DayKChartView.currentArrayLeftLocation;
		// Dragging added minus 1 widths from there must leave the window at index 1.
		drag(touch, 10, 10 + DayKChartView.lineGapWidth * (added - 1));
		assertEquals(1, DayKChartView.currentArrayLeftLocation);
		assertTrue(drawnTexts(chart).stream().anyMatch(t -> t.matches("\\d{4}-\\d{2}-\\d{2}")));
	}

	@Test
	public void tapOnThePortraitChartOpensTheLandscapePageAndBackReturns() throws Exception {
		CompanyInfoLandActivity page = open("GC", "GC", "GC1712", "黄金1712");
		View chart = page.findViewById(R.id.chartTouchll);
		// Waits for layout so that the touch lands inside the chart.
		waitFor(() -> chart.getWidth() > 0);
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point with no wait between them form a tap, not a long
		// press.
		touch(chart, down, MotionEvent.ACTION_DOWN, 50);
		touch(chart, down, MotionEvent.ACTION_UP, 50);

		// Robolectric records started activities instead of launching them, so the test builds the
		// landscape page itself from the recorded intent.
		Intent land = shadowOf(page).getNextStartedActivity();
		assertEquals(CompanyInfoLandActivity.class.getName(), land.getComponent().getClassName());
		assertEquals("GC_GC1712_1", land.getStringExtra("heyue"));
		assertTrue(page.isFinishing());
		// Kept so the portrait page can be torn down once the field points at the landscape
		// controller, which close then tears down.
		ActivityController<? extends CompanyInfoLandActivity> portraitPage = controller;
		controller = Robolectric.buildActivity(CompanyInfoLandActivity.class, land).setup();
		// The portrait page is destroyed after the landscape page is set up, and
		// isCompanyInfoActivity must then be false.
		portraitPage.pause().stop().destroy();
		assertFalse(MyApplication.isCompanyInfoActivity);
		// Back is sent straight to onKeyDown. The page must start the portrait page again with a
		// heyue extra and then finish.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent portrait = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(CompanyInfoActivity.class.getName(), portrait.getComponent().getClassName());
		assertNotEquals(null, portrait.getStringExtra("heyue"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void periodLoadersWaitingForTheMarketRunOneAtATimeAndEndWithTheirTab() throws Exception {
		// Only the servers and the token are set up, with no market login, so isOpenMarket is
		// false below.
		StubServers.start();
		BackData.put("token", Accounts.get().login("demo", Accounts.md5("demo123")).token);
		CompanyInfoLandActivity page = open("GC", "GC", "GC1712", "黄金1712");
		assertFalse(BackService.socketService.isOpenMarket()); // the market socket is not logged in
		// Rounds the current time down to a whole hour: 7,250,000 ms becomes 7,200,000 ms.
		DeviceService.updateTimestamp(System.currentTimeMillis() / 3600000 * 3600000); // a full hour: every poll reloads
		// fragments lists the charts in the order the tabs visit them. nextTabs[i] moves from
		// fragments[i] to fragments[i+1], and the last tab returns to the minute chart.
		Class<?>[] fragments = {MinuteChartsFragment.class, FiveMinuteKChartsFragment.class, FivetheenMiunteKChartsFragment.class,
				ThirtyMinuteKChartsFragment.class, SixtyMinuteKChartsFragment.class, DayKChartsFragment.class};
		int[] nextTabs = {R.id.fiveday_k_tv, R.id.day_k_tv, R.id.week_k_tv, R.id.month_k_tv, R.id.Year_k_tv, R.id.minute_k_tv};
		for (int i = 0; i < fragments.length; i++) {
			Class<?> fragment = fragments[i];
			// Exactly one loader thread must run for the fragment that is shown.
			waitFor(() -> loaders(fragment) == 1);
			// Four seconds of looper time covers at least one 3 s poll, and the count must still
			// be one afterwards.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the 3 s poll
			assertEquals(fragment.getSimpleName(), 1, loaders(fragment));
			page.findViewById(nextTabs[i]).performClick();
			// Switching tabs must end the old fragment's loader thread.
			waitFor(() -> loaders(fragment) == 0);
		}
	}

	@Test
	public void crosshairBeforeTheFirstPointShowsTheFirstPoint() throws Exception {
		login();
		CompanyInfoLandActivity page = open("GC", "GC", "GC1712", "黄金1712");
		minuteChart(page, R.id.chartTouchll);
		ChartTouchLinearLayout chart = page.findViewById(R.id.chartTouchll);
		Datas middle = chart.minuteDatas.get(chart.minuteDatas.size() / 2);
		// A long press at a point's own x must show that point's dataTime.
		longPress(chart, middle.getScreenXLocation());
		assertTrue(drawnTexts(chart.getChildAt(0)).contains(middle.dataTime));

		// At x 1, left of the first point, the first point's time must be shown.
		longPress(chart, 1);
		assertTrue(drawnTexts(chart.getChildAt(0)).contains(chart.minuteDatas.get(0).dataTime));
	}

	@Test
	public void halfHourReloadWithoutBarsKeepsTheVolumeBarsShown() throws Exception {
		login();
		// Waits only for the server entry, not for its last data.
		waitFor(() -> MarketLoginDataSource.get("GC_GC1712_1") != null);
		CompanyInfoLandActivity page = open("GC", "GC", "GC1712", "黄金1712");
		page.findViewById(R.id.week_k_tv).performClick(); // 30分
		kChart(page);
		// Child 1 of the touch layout is the volume view, which drawnRects counts bar by bar.
		View volume = ((KchartsTouchLinearLayout) page.findViewById(R.id.k_chart_touch)).getChildAt(1);
		// The bar count before the reload.
		int bars = drawnRects(volume);

		// the half-hour reload, for a contract that the history service does not know
		((MarketServer) MarketLoginDataSource.get("GC_GC1712_1")).setAgreemenDate("209912");
		// A full-hour timestamp makes the next poll reload, this time for the unknown contract.
		DeviceService.updateTimestamp(System.currentTimeMillis() / 3600000 * 3600000);
		waitFor(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
		// The failed reload must not remove bars: at least as many rectangles must still be drawn.
		assertTrue(drawnRects(volume) >= bars);
	}
}
