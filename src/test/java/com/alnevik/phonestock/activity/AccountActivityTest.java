/*
 * Robolectric tests of AccountActivity. Each test logs an account in through TradeSession before
 * it runs and logs out afterwards. It opens the page without extras and waits until the net-worth
 * view replaces its -- placeholder. It then compares the shown figures with the summary that
 * Accounts holds for that user, or with fixed texts.
 */
package com.alnevik.phonestock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.deals.TradeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	/**
	 * Opened by login and closed by logout. The second test replaces it, so logout always closes
	 * whichever session is current.
	 */
	private TradeSession session;

	@Before
	public void login() throws Exception {
		session = TradeSession.login("sim3", "sim123", "3");
	}

	@After
	public void logout() {
		session.logout();
	}

	@Test
	public void showsTheAccountSummaryAndTheTip() {
		// opened without extras from the trading tab's 账户 row
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		TextView net = activity.findViewById(R.id.only_worth_value);
		// The page fills its figures after loading, and -- is shown until then.
		TradeSession.waitFor(() -> !"--".equals(net.getText().toString()));

		// sim3's opening positions move the figures with the quotes
		double[] s = Accounts.get().find("sim3").summary();
		int[] ids = {R.id.only_worth_value, R.id.cur_init_cash_value, R.id.cur_keep_cash_value, R.id.cur_usful_value,
				R.id.cur_rest_flow_value};
		for (int i = 0; i < ids.length; i++) {
			// Thousands separators are removed before parsing, so 1,234,567.89 parses as
			// 1234567.89. The tolerance of 1000 covers the quote moves.
			assertEquals(s[i], Double.parseDouble(text(activity, ids[i]).replace(",", "")), 1000);
		}
		assertEquals("不限次数", text(activity, R.id.cur_remain_t0_value));
		assertEquals("美元", text(activity, R.id.money_type));

		// The icon on the cur_rest_flow row opens an AlertDialog; its text is read from the
		// dialog_msg view.
		activity.findViewById(R.id.cur_rest_flow_iv).performClick();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("流动性<0时，系统会自动平掉部分仓位，以保证流动性>0",
				((TextView) tip.findViewById(R.id.dialog_msg)).getText().toString());
		// The dialog_sure button must dismiss the dialog.
		tip.findViewById(R.id.dialog_sure).performClick();
		assertFalse(tip.isShowing());
	}

	@Test
	public void amountsInTheMillionsShowToTheCent() throws Exception {
		// Ends the sim3 session first so that only sim5 is logged in. The field then holds sim5
		// for the logout after the test.
		session.logout();
		session = TradeSession.login("sim5", "sim555", "3"); // 1,234,567.89 in cash, no positions
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		TextView net = activity.findViewById(R.id.only_worth_value);
		TradeSession.waitFor(() -> !"--".equals(net.getText().toString()));
		// Both figures must keep their grouping and both decimals exactly, with no tolerance.
		assertEquals("1,234,567.89", net.getText().toString());
		assertEquals("1,234,567.89", text(activity, R.id.cur_usful_value));
	}

	private static String text(AccountActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
