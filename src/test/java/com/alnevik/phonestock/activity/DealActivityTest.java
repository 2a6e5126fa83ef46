/*
 * Robolectric tests that drive the order-entry screen for a logged-in demo account, checking both
 * what the screen shows and what the stub server records for that account. Each test logs in
 * through TradeSession beforehand and logs out afterwards. The open method builds the activity
 * with the extras a positions row's buy action sends, then blocks until a live quote replaces the
 * placeholder price. Orders are placed by tapping the buy area and confirming the dialog. Because
 * fills arrive asynchronously, the tests then poll the account's "Filled" list until it grows. The
 * offline test instead takes the network down around the activity's creation.
 */
package com.alnevik.phonestock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.deals.TradeSession;
import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class DealActivityTest {

	/**
	 * Login held for one test; logout() closes it.
	 */
	private TradeSession session;
	private DealActivity activity;

	@Before
	public void login() throws Exception {
		// The third argument "1" is passed on as it stands.
		session = TradeSession.login("demo", "demo123", "1");
	}

	/** DealActivity with the extras of the positions row's buy action (Deal_Yes_Fragment). */
	private void open(String key, String code) {
		// setup() takes the activity through create, start and resume, so every view can be found
		// at once.
		activity = Robolectric.buildActivity(DealActivity.class, intent(key, code)).setup().get();
		// "-- --" is the price text shown before any quote arrives; waiting it out keeps later
		// reads from seeing the placeholder.
		TradeSession.waitFor(() -> !"-- --".equals(text(R.id.deal_price)));
	}

	private static Intent intent(String key, String code) {
		// The contract id joins key, code and "_1", so "GC" and "GC1712" give "GC_GC1712_1".
		String heyue = key + "_" + code + "_1";
		// The name and aType extras come from the session's quoted Server for that contract, so
		// they match what the app itself holds; dealFX is "0" in every test.
		Server server = TradeSession.quoted(heyue);
		return new Intent(RuntimeEnvironment.getApplication(), DealActivity.class)
				.putExtra("name", server.getAgreementName()).putExtra("key", key).putExtra("agreeNum", code)
				.putExtra("heyue", heyue).putExtra("dealFX", "0").putExtra("aType", server.getaType());
	}

	@After
	public void logout() {
		session.logout();
	}

	@Test
	public void limitOrderReachesTheServerFillsAndUpdatesScreenAndBanner() {
		open("GC", "GC1712");
		((Spinner) activity.findViewById(R.id.deal_type_spinner)).setSelection(1);
		// Waiting on a condition that is already true only lets pending work run, so the spinner's
		// selection has taken effect before the visibility check.
		TradeSession.waitFor(() -> true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.xianjia_ll).getVisibility());
		float last = Float.parseFloat(text(R.id.xianjia_tv));
		activity.findViewById(R.id.jia001_bt).performClick();
		activity.findViewById(R.id.jia001_bt).performClick();
		activity.findViewById(R.id.jia1_bt).performClick();
		// The three taps together must raise the limit by 0.2, e.g. 1280.0 to 1280.2; the 0.001
		// tolerance absorbs float rounding.
		assertEquals(last + 0.2, Double.parseDouble(text(R.id.xianjia_tv)), 0.001);
		// Default quantity shown for GC1712.
		assertEquals("2", text(R.id.max_num));
		// a limit well above the market, so that it fills at once
		String price = String.format(java.util.Locale.US, "%.1f", last + 10);
		((EditText) activity.findViewById(R.id.xianjia_tv)).setText(price);

		Accounts.Account account = Accounts.get().find("demo");
		// Counted before submitting, so the wait below sees this test's fill even when earlier
		// tests left fills on the account.
		int filled = account.orders("Filled").size();
		// Tapping the buy area opens a confirmation dialog rather than sending the order.
		activity.findViewById(R.id.deal_linearlayout_1).performClick();
		android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("限价单", ((TextView) confirm.findViewById(R.id.buysaletype)).getText().toString());
		assertEquals(price, ((TextView) confirm.findViewById(R.id.buysalelimitedprice)).getText().toString());
		// Only this confirmation sends the order.
		confirm.findViewById(R.id.afterbuysale_sure).performClick();

		TradeSession.waitFor(() -> account.orders("Filled").size() > filled);
		// get(0) is taken as the new fill, which relies on the account listing its newest orders
		// first.
		Accounts.Order order = account.orders("Filled").get(0);
		assertEquals("GC1712", order.code);
		assertEquals('L', order.type);
		// Direction 0 is the side counted as a positive holding in the loop below.
		assertEquals(0, order.direction);
		assertEquals(2, order.quantity);
		assertEquals(Double.parseDouble(price), order.price, 0.001);

		// the order list on the screen follows the pushes
		ListView orders = activity.findViewById(R.id.order_buysale_listview);
		// The list changes only when a push arrives, so the test waits for a row and for the
		// filled state together.
		TradeSession.waitFor(() -> orders.getAdapter().getCount() > 0
				&& "已成交".equals(row(orders, R.id.buysale_orderstate)));
		assertEquals(order.id, row(orders, R.id.buysale_ordernum));
		// the two-lot fill shows its price
		assertEquals(order.fillPrice, Double.parseDouble(row(orders, R.id.buysale_orderps).replace(",", "")), 0.05);
		// the position row follows the account's position
		int held = 0;
		for (Accounts.Position p : account.positions()) {
			if (p.instrument.code.equals("GC1712")) {
				// Net holding: direction 0 counts positive and any other direction negative, so 3
				// lots on the other side give "-3". A later match overwrites an earlier one.
				held = p.direction == 0 ? p.count : -p.count;
			}
		}
		String expected = String.valueOf(held);
		// The position field is polled because it also follows pushes.
		TradeSession.waitFor(() -> expected.equals(text(R.id.deal_deal_chicang_3)));
		// BackService raises the banner for the fill
		Application app = RuntimeEnvironment.getApplication();
		TradeSession.waitFor(() -> {
			// peek leaves the intent queued, so the matching intent is still there for the
			// assertion below.
			Intent started = shadowOf(app).peekNextStartedActivity();
			if (started != null && !OrderNotificationActivity.class.getName().equals(started.getComponent().getClassName())) {
				// Other started activities are consumed, so the next peek reaches later intents.
				shadowOf(app).getNextStartedActivity();
				return false;
			}
			return started != null;
		});
		// The banner's text is built from the order id.
		assertEquals("单号:" + order.id + "已成交！", shadowOf(app).getNextStartedActivity().getStringExtra("content"));
	}

	@Test
	public void orderWithoutQuantityIsRefused() {
		open("GC", "GC1712");
		((EditText) activity.findViewById(R.id.max_num)).setText("");
		activity.findViewById(R.id.deal_linearlayout_1).performClick();
		assertEquals("请输入数量", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void marketOrderOnAnAShareReachesTheServer() {
		open("CSM", "600000");
		// An A-share opens with a default quantity of 100.
		assertEquals("100", text(R.id.max_num));
		Accounts.Account account = Accounts.get().find("demo");
		int filled = account.orders("Filled").size();
		activity.findViewById(R.id.deal_linearlayout_1).performClick();
		android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// With the default order type, the confirmation reads 市价单 and the order is recorded with
		// type 'M'.
		assertEquals("市价单", ((TextView) confirm.findViewById(R.id.buysaletype)).getText().toString());
		confirm.findViewById(R.id.afterbuysale_sure).performClick();
		TradeSession.waitFor(() -> account.orders("Filled").size() > filled);
		assertEquals("600000", account.orders("Filled").get(0).code);
		assertEquals('M', account.orders("Filled").get(0).type);
		assertEquals(100, account.orders("Filled").get(0).quantity);
	}

	@Test
	public void offlineAStopOrderWaitsForAQuoteWhichComesOnceTheNetworkIsBack() throws Exception {
		// Built while still online, because building the intent asks the session for the
		// contract's quote.
		Intent intent = intent("CSM", "600000");
		AppSteps.Network.down();
		// The finally block restores the network even if an assertion fails; otherwise later tests
		// would run offline.
		try {
			activity = Robolectric.buildActivity(DealActivity.class, intent).setup().get();
			((Spinner) activity.findViewById(R.id.deal_type_spinner)).setSelection(2);
			TradeSession.waitFor(() -> true);
			((EditText) activity.findViewById(R.id.xianjia_tv)).setText("12.00");
			activity.findViewById(R.id.deal_linearlayout_1).performClick();
			// Without a quote, the order is refused with a toast and the price keeps its
			// placeholder.
			assertEquals("暂无最新价", ShadowToast.getTextOfLatestToast());
			assertEquals("-- --", text(R.id.deal_price));
			// Without this wait, the quote poll could first run after the network is back, and the
			// recovery path would go untested.
			Thread.sleep(1000); // the first quote poll fails meanwhile
		} finally {
			AppSteps.Network.online();
		}
		// Once online, a later poll must deliver a quote.
		TradeSession.waitFor(() -> !"-- --".equals(text(R.id.deal_price)));
	}

	private String text(int id) {
		// Works for EditText fields too, since they are TextViews.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int id) {
		// Row 0 is built fresh from the adapter with no view to reuse, so it reflects the current
		// data even if the ListView has not laid out its children.
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
