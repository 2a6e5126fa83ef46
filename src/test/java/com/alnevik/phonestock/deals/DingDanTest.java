/*
 * Robolectric tests of the orders screen's three pages: pending, filled and cancelled. Before the
 * first test, setup places 11 pending and 11 cancelled GC1712 orders, plus a market sell that
 * fills. That is more than a 10-row page of each, and the static ordersPlaced flag is set once
 * they are placed. Each test logs in, builds DingDan without extras, and reads rows straight from
 * the adapters. pullDown refreshes a page and pullUp loads its next page, both through synthetic
 * touch drags. A row tap starts OrderInfoActivity with the order's details.
 */
package com.alnevik.phonestock.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.OrderInfoActivity;
import com.alnevik.phonestock.application.BackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import stubserver.Accounts;
import stubserver.Market;

@RunWith(RobolectricTestRunner.class)
public class DingDanTest {

	/**
	 * Static, so it is shared by every test instance of the class.
	 */
	private static boolean ordersPlaced;
	private TradeSession session;
	private DingDan activity;
	/**
	 * Looked up once per test instance; its order lists are read live at each call.
	 */
	private final Accounts.Account account = Accounts.get().find("demo");

	@Before
	public void login() throws Exception {
		session = TradeSession.login("demo", "demo123", "1");
		if (!ordersPlaced) {
			// more than a page (10) of pending and of cancelled orders, and a filled one that closes one of demo's 3 GC1712
			for (int i = 0; i < 11; i++) {
				pending();
				// Each pass leaves one order pending and cancels a second one.
				BackService.getTradeService().cancleOrder("cancleorder@" + pending());
			}
			// Market sell of one GC1712 lot, which fills.
			BackService.getTradeService().newOrder("neworder@GC1712|0.0|1|S|M|123456|");
			ordersPlaced = true;
		}
		// opened from the trading tab's 订单 row, without extras
		activity = Robolectric.buildActivity(DingDan.class).setup().get();
	}

	@After
	public void logout() {
		session.logout();
	}

	@Test
	public void pendingOrdersListPullDetailAndCancel() {
		ListView list = activity.findViewById(R.id.deal_deal_dingdan_list_1);
		// The first page holds 10 rows.
		TradeSession.waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals(newest("Submitted"), rowText(list, 0, R.id.order_no));

		String added = pending();
		pullDown(activity.findViewById(R.id.danchengjiao_pullToRefreshHeaderView));
		// An order placed after loading appears at the top only after a pull-down refresh.
		TradeSession.waitFor(() -> added.equals(rowText(list, 0, R.id.order_no)));
		pullUp(activity.findViewById(R.id.danchengjiao_pullToRefreshHeaderView), list);
		TradeSession.waitFor(() -> list.getAdapter().getCount() > 10);
		// The second page appends up to 10 more, so 12 pending orders show 12 rows and 25 show 20.
		assertEquals(Math.min(20, account.orders("Submitted").size()), list.getAdapter().getCount());

		Intent detail = openRow(list);
		// A pending order's detail is opened with cancelling allowed.
		assertTrue(detail.getBooleanExtra("is_has_cancel", false));
		assertEquals(added, detail.getStringExtra("order_info_code_value"));
		OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, detail).setup().get();
		View cancel = info.findViewById(R.id.deal_cancel_bt);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		// Cancelling from the detail refreshes the list, so row 0 no longer shows that order, and
		// the account marks it CANCELLED.
		TradeSession.waitFor(() -> !added.equals(rowText(list, 0, R.id.order_no)));
		assertEquals(Accounts.Order.CANCELLED, status(added));
	}

	@Test
	public void filledOrdersList() {
		// The second tab switches the pager to filled orders.
		activity.findViewById(R.id.deal_deal_dingdan_tv_2).performClick();
		ListView list = activity.findViewById(R.id.deal_deal_dingdan_list_2);
		TradeSession.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(newest("Filled"), rowText(list, 0, R.id.order_no));
		assertEquals("已成交", rowText(list, 0, R.id.order_state));
		OrderInfoActivity info = assertDetailWithoutCancel(openRow(list), newest("Filled"));
		// 盈亏: what the close gained the account
		assertEquals(String.valueOf(Math.round(account.orders("Filled").get(0).profit)),
				((TextView) info.findViewById(R.id.order_info_yingkui_value)).getText().toString());
	}

	@Test
	public void cancelledOrdersListPullAndDetail() {
		activity.findViewById(R.id.deal_deal_dingdan_tv_3).performClick();
		ListView list = activity.findViewById(R.id.deal_deal_dingdan_list_3);
		TradeSession.waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals(newest("Cancelled"), rowText(list, 0, R.id.order_no));

		String added = pending();
		// The new order is cancelled at once, so it becomes the newest cancelled order.
		BackService.getTradeService().cancleOrder("cancleorder@" + added);
		pullDown(activity.findViewById(R.id.yichexiao_pullToRefreshHeaderView));
		TradeSession.waitFor(() -> added.equals(rowText(list, 0, R.id.order_no)));
		pullUp(activity.findViewById(R.id.yichexiao_pullToRefreshHeaderView), list);
		TradeSession.waitFor(() -> list.getAdapter().getCount() > 10);

		assertDetailWithoutCancel(openRow(list), added);
	}

	@Test
	public void pageLeftForItsNeighbourDropsItsRows() {
		ListView pending = activity.findViewById(R.id.deal_deal_dingdan_list_1);
		TradeSession.waitFor(() -> pending.getAdapter().getCount() == 10);
		activity.findViewById(R.id.deal_deal_dingdan_tv_2).performClick();
		// Moving to the filled page must empty the pending list.
		dragEmptied(pending);
		activity.findViewById(R.id.deal_deal_dingdan_tv_3).performClick();
		ListView cancelled = activity.findViewById(R.id.deal_deal_dingdan_list_3);
		TradeSession.waitFor(() -> cancelled.getAdapter().getCount() == 10);
		activity.findViewById(R.id.deal_deal_dingdan_tv_2).performClick();
		// Moving back from the cancelled page to the filled page must empty the cancelled list.
		dragEmptied(cancelled);
	}

	/** A drag on the list, which the pager, moving to the page beside it, still shows: no stale rows. */
	private static void dragEmptied(ListView list) {
		// Touches down at y 300, then moves to 250 and ends at 50.
		drag(list, 300, 250, 50);
		assertEquals(0, list.getChildCount()); // the page was emptied when it went out of sight
	}

	private static OrderInfoActivity assertDetailWithoutCancel(Intent detail, String id) {
		// The default is true, so a missing extra also fails the check.
		assertFalse(detail.getBooleanExtra("is_has_cancel", true));
		OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, detail).setup().get();
		assertEquals(id, ((TextView) info.findViewById(R.id.order_info_code_value)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.deal_cancel_bt).getVisibility());
		return info;
	}

	/** A buy limit far under the market, which stays pending; its id. */
	private static String pending() {
		// 100 below the current market price, so the buy limit does not fill.
		double price = Market.get().price("GC1712") - 100;
		// Locale.US keeps '.' as the decimal point, so 1207.5 gives "1107.5".
		BackService.getTradeService().newOrder(String.format(Locale.US, "neworder@GC1712|%.1f|1|B|L|123456|", price));
		// Taken as the new order's id, which relies on the newest order being listed first.
		return Accounts.get().find("demo").orders("Submitted").get(0).id;
	}

	private String newest(String state) {
		return account.orders(state).get(0).id;
	}

	private String status(String id) {
		// Searches all three lists; returns null if the id is in none.
		for (String state : new String[] {"Submitted", "Cancelled", "Filled"}) {
			for (Accounts.Order o : account.orders(state)) {
				if (o.id.equals(id)) {
					return o.status;
				}
			}
		}
		return null;
	}

	private Intent openRow(ListView list) {
		// Taps row 0 and returns the intent it started, after checking that it targets
		// OrderInfoActivity.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(OrderInfoActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String rowText(ListView list, int position, int id) {
		// Returns "" for a missing row, so waits can poll before the adapter has filled.
		if (list.getAdapter().getCount() <= position) {
			return "";
		}
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static void pullDown(View pull) {
		// Downward drag: touches down at y 20, then moves to 60 and ends at 700.
		drag(pull, 20, 60, 700);
	}

	private static void pullUp(View pull, ListView list) {
		// Scrolls to the last row and lets it settle, so the upward drag happens at the end of the
		// list.
		list.setSelection(list.getAdapter().getCount() - 1);
		TradeSession.waitFor(() -> true);
		// Upward drag from 350 through 310, ending at -350.
		drag(pull, 350, 310, -350);
	}

	private static void drag(View view, float from, float start, float to) {
		long t = SystemClock.uptimeMillis();
		// Down at from, a move to start, then a move and the up event at to, all at x 50 and 10 ms
		// apart.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, start, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, to, 0));
	}
}
