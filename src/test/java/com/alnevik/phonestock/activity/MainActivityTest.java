/*
 * Robolectric tests of the main screen: switching tabs, leaving with two back presses, the flow
 * for a user without a trading account, and a second login logging out the first. AppSteps starts
 * the app, logs in and finds started intents. tab clicks a tab button and idles the main looper,
 * so the fragment transaction completes before shown() looks for the visible fragment. Sockets are
 * closed after each test through AppSteps.logout.
 */
package com.alnevik.phonestock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.deals.Deal_No_Open;
import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.login.Login_DengLu;
import com.alnevik.phonestock.login.Login_Main;
import com.alnevik.phonestock.mainfragment.Deal_No_Fragment;
import com.alnevik.phonestock.mainfragment.Deal_Yes_Fragment;
import com.alnevik.phonestock.mainfragment.NewsFragment;
import com.alnevik.phonestock.mainfragment.OwnFragment;
import com.alnevik.phonestock.mainfragment.QuotationFragment;
import com.alnevik.phonestock.quotations.ZiXuanFragment;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.TradeServices;
import com.alnevik.phonestock.socketServices.SocketToast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void closeSockets() {
		AppSteps.logout();
	}

	@Test
	public void theFiveTabsSwitchAndBackTwiceLeaves() throws Exception {
		// Logging in lands on the 行情 tab, so QuotationFragment is the first fragment shown.
		MainActivity main = AppSteps.loginReal("demo", "demo123");
		assertTrue(shown(main) instanceof QuotationFragment);
		tab(main, R.id.rb_find);
		assertTrue(shown(main) instanceof ZiXuanFragment);
		tab(main, R.id.rb_news);
		assertTrue(shown(main) instanceof NewsFragment);
		tab(main, R.id.rb_deal);
		assertTrue(shown(main) instanceof Deal_Yes_Fragment);
		tab(main, R.id.rb_own);
		assertTrue(shown(main) instanceof OwnFragment);
		tab(main, R.id.rb_quotation);
		assertTrue(shown(main) instanceof QuotationFragment);

		main.onBackPressed();
		// The first back press only shows a toast.
		assertEquals("在点击一次退出", ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		// The second back press leaves by starting the home-screen intent.
		assertTrue(AppSteps.started(i -> i.hasCategory(Intent.CATEGORY_HOME)).getAction().equals(Intent.ACTION_MAIN));
	}

	@Test
	public void withoutATradingAccountTheDealTabOffersToOpenOne() throws Exception {
		Login_Main login = AppSteps.start();
		// The tiyan button reaches MainActivity without a trading account, so the deal tab shows
		// Deal_No_Fragment.
		login.findViewById(R.id.login_main_tiyan).performClick();
		MainActivity main = AppSteps.main(AppSteps.started(MainActivity.class)).get();
		tab(main, R.id.rb_deal);
		assertTrue(shown(main) instanceof Deal_No_Fragment);
		// The open-account button starts a VIEW intent for the account-opening page.
		shown(main).getView().findViewById(R.id.deal_no_kaihu_bt).performClick();
		assertEquals("http://www.stockdata.example/account/open.html",
				AppSteps.started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
		tab(main, R.id.rb_own);
		shown(main).getView().findViewById(R.id.own_linear_meigu).performClick();
		// The own tab's row for this account type must start Deal_No_Open.
		AppSteps.started(Deal_No_Open.class);
	}

	@Test
	public void aSecondLoginElsewhereLogsThisOneOut() throws Exception {
		MainActivity main = AppSteps.loginReal("demo", "demo123");
		// Waits until this session's trade socket is connected; otherwise the second login could
		// come before there is a first session to log out.
		AppSteps.waitFor(() -> BackService.tradeService != null && BackService.tradeService.getServer().getSocketState());
		// A second trade connection opened from the same application, standing apart from
		// BackService.
		TradeServices other = new TradeServices(RuntimeEnvironment.getApplication(), new SocketToast(),
				MarketLoginDataSource.getTrade("trade", "trade"));
		other.openTradeSocket();
		// The first session is sent back to Login_DengLu with a toast, MainActivity finishes, and
		// the stored token is cleared.
		AppSteps.started(Login_DengLu.class);
		AppSteps.waitFor(() -> "该远帆账号已在另一设备上登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.isFinishing());
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("false", Context.MODE_PRIVATE).getString("token", null));
		// Closes the extra connection so it does not outlive the test.
		other.closeTradeService(true);
	}

	private static void tab(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// Idling runs the click's queued fragment transaction before the caller inspects
		// fragments.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment shown(MainActivity main) {
		// Returns the first visible fragment, or null when none is visible.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return f;
			}
		}
		return null;
	}
}
