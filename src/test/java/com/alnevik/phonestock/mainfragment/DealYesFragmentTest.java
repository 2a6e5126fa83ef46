/*
 * Checks the trading tab (Deal_Yes_Fragment) against the stub account demo: its summary, the
 * positions list with live P/L, each row's actions and the intents they start, and that closing a
 * position removes its row. Each test logs in through TradeSession before it runs and logs out
 * after, so the trade sockets are fresh for each one, and the fragment is hosted in a bare
 * FragmentActivity. The helpers position and cell read only the list's visible children, so a row
 * must be on screen before either can see it.
 */
package com.alnevik.phonestock.mainfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.AccountActivity;
import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.activity.DealActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.deals.DingDan;
import com.alnevik.phonestock.deals.TradeSession;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.StockParam;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Accounts;
import stubserver.Market;

@RunWith(RobolectricTestRunner.class)
public class DealYesFragmentTest {

	private TradeSession session;

	@Before
	public void login() throws Exception {
		// Type 1 is the account kind that gets this tab; waiting for the GC1712 quote makes its
		// P/L cell computable.
		session = TradeSession.login("demo", "demo123", "1");
		TradeSession.quoted("GC_GC1712_1");
	}

	@After
	public void logout() {
		session.logout();
	}

	@Test
	public void showsSummaryAndOpeningPositionsWithLivePnlRowActionsAndClosing() {
		// the 交易 tab as MainActivity adds it for an account of type 1 or 3
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Deal_Yes_Fragment())
				.commitNow();
		ListView list = host.findViewById(R.id.order_listview);
		// demo's opening positions, long and short
		for (Accounts.Position p : Accounts.get().find("demo").positions()) {
			TradeSession.waitFor(() -> position(list, p.instrument.code) >= 0);
			// Direction 0 in the stub account shows as 买, any other direction as 卖.
			assertEquals(p.direction == 0 ? "买" : "卖", cell(list, position(list, p.instrument.code), R.id.order_fangxiang));
		}
		int row = position(list, "GC1712");

		TextView net = host.findViewById(R.id.deal_deal_yes_zichan);
		TradeSession.waitFor(() -> !"--".equals(net.getText().toString()));
		// Commas are stripped before parsing, and the 2000 tolerance lets the live quotes move the
		// net value.
		assertEquals(Accounts.get().find("demo").summary()[0], Double.parseDouble(net.getText().toString().replace(",", "")), 2000);
		assertEquals("不限次数", ((TextView) host.findViewById(R.id.deal_t_0)).getText().toString());
		assertEquals("总资产(美元)", ((TextView) host.findViewById(R.id.zongzican)).getText().toString());

		Accounts.Position held = null;
		for (Accounts.Position p : Accounts.get().find("demo").positions()) {
			if (p.instrument.code.equals("GC1712")) {
				held = p;
			}
		}
		// The count cell holds the amount after a leading space.
		assertEquals(" " + held.count, cell(list, row, R.id.order_num_value));
		// the P/L cell follows the quotes
		Server gc = MarketLoginDataSource.get("GC_GC1712_1");
		// The P/L cell must match the market server's own figure in the shared StockParam format;
		// it is polled because quotes keep arriving.
		TradeSession.waitFor(() -> cell(list, row, R.id.order_cengjiaoprice_value)
				.equals(StockParam.df.format(gc.getYingKui())));

		// a tap opens the row's actions
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		// row is an adapter position, so its child index is row minus the first visible position.
		View actions = list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.deal_yes_dingdan_22);
		assertEquals(View.VISIBLE, actions.getVisibility());
		Application app = RuntimeEnvironment.getApplication();
		actions.findViewById(R.id.deal_relayout_1).performClick();
		Intent quote = shadowOf(app).getNextStartedActivity();
		assertEquals(CompanyInfoActivity.class.getName(), quote.getComponent().getClassName());
		assertEquals("GC_GC1712_1", quote.getStringExtra("heyue"));
		assertEquals("GC1712", quote.getStringExtra("agreeNum"));
		actions.findViewById(R.id.deal_relayout_2).performClick();
		// Actions 2 and 3 open DealActivity with direction 0 and 1; action 4 opens it with
		// direction 0 and the whole held count.
		assertDeal(shadowOf(app).getNextStartedActivity(), "0");
		actions.findViewById(R.id.deal_relayout_3).performClick();
		assertDeal(shadowOf(app).getNextStartedActivity(), "1");
		actions.findViewById(R.id.deal_relayout_4).performClick();
		Intent close = shadowOf(app).getNextStartedActivity();
		assertDeal(close, "0");
		assertEquals(held.count, close.getIntExtra("count", 0));

		host.findViewById(R.id.deal_deal_yes_dingdan_ll).performClick();
		assertEquals(DingDan.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		host.findViewById(R.id.deal_deal_yes_zhanghu_ll).performClick();
		assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a closed position leaves the tab
		BackService.getTradeService().newOrder("neworder@GC1712|0.0|" + held.count + "|S|M|123456|");
		// The wait ends once no visible row shows GC1712 after the S order for the whole held
		// count.
		TradeSession.waitFor(() -> position(list, "GC1712") < 0);
	}

	@Test
	public void aWholePricedShareShowsATrueProfitAndAClosedScreenStopsTheRefresh() throws Exception {
		// The buy goes in before the fragment exists, so the first load lists it next to demo's
		// positions, four rows in all.
		BackService.getTradeService().newOrder("neworder@000858|0.0|100|B|M|123456|");
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		Deal_Yes_Fragment deal = new Deal_Yes_Fragment();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, deal).commitNow();
		ListView list = controller.get().findViewById(R.id.order_listview);
		TradeSession.waitFor(() -> list.getCount() == 4);
		// 五粮液 (below demo's opening positions) is quoted in whole numbers; its price is polled every 2 s.
		Thread.sleep(4000);
		// Row 3 may lie below the visible area; selecting it brings it among the children that
		// position() scans.
		list.setSelection(3);
		TradeSession.waitFor(() -> position(list, "000858") >= 0);
		String pnl = cell(list, position(list, "000858"), R.id.order_cengjiaoprice_value);
		// Only digits, sign and point are kept, and the magnitude must stay below ten times the
		// last price; for example, a last of 150 caps the P/L at 1500.
		assertTrue(pnl, Math.abs(Float.parseFloat(pnl.replaceAll("[^0-9.-]", ""))) < Market.get().quote("000858").last * 10);
		// The S order for the same 100 shares closes the position opened above.
		BackService.getTradeService().newOrder("neworder@000858|0.0|100|S|M|123456|");

		// A closed screen stops the refresh that feeds the tab.
		controller.pause().stop().destroy();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		assertFalse(deal.handler.hasMessages(4096));
	}

	private static void assertDeal(Intent intent, String dealFX) {
		assertEquals(DealActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("GC", intent.getStringExtra("key"));
		assertEquals("GC_GC1712_1", intent.getStringExtra("heyue"));
		assertEquals(dealFX, intent.getStringExtra("dealFX"));
	}

	/**
	 * Returns the adapter position of the visible row whose first text equals code, or -1 when no
	 * visible row shows it.
	 */
	private static int position(ListView list, String code) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (code.equals(((TextView) list.getChildAt(i).findViewById(R.id.deal_quotation_tv_1)).getText().toString())) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/**
	 * row must be visible; otherwise getChildAt yields null.
	 */
	private static String cell(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}
}
