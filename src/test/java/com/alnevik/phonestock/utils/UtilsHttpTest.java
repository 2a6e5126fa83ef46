/*
 * Starts the stub servers and logs in before each test, leaving the new token in BackData where
 * Utils looks for it. Then it checks the service day and trading hours from getTodayYesterday, and
 * that getHistoryDatas returns today's five-minute bars, priced as the stub Market prices the
 * contract at midnight.
 */
package com.alnevik.phonestock.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.socketServices.ChildrenMarketServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import stubserver.Accounts;
import stubserver.Market;
import stubserver.StubServers;

/** Utils' time and history services against the HTTP stand-in, with the token a login leaves in BackData. */
@RunWith(RobolectricTestRunner.class)
public class UtilsHttpTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The service day is computed in Shanghai time as eight digits yyyyMMdd, so the test agrees
	 * with the server near midnight on any host zone.
	 */
	private final String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.BASIC_ISO_DATE);

	@Before
	public void login() throws Exception {
		StubServers.start();
		// Accounts.login expects the lowercase MD5 of the plain password and gives null on a
		// mismatch, which would make .token throw here.
		BackData.put("token", Accounts.get().login("demo", Accounts.md5("demo123")).token);
	}

	@Test
	public void getTodayYesterdayReturnsTheServiceDay() throws Exception {
		JSONObject time = Utils.getTodayYesterday(context);
		assertEquals(today, time.get("today"));
		assertEquals("09:30", time.get("startTimeCsm"));
		assertEquals("15:00", time.get("endTimeCsm"));
	}

	@Test
	public void getHistoryDatasReturnsTodaysBarsOfTheContract() throws Exception {
		ChildrenMarketServer gold = new ChildrenMarketServer();
		gold.setAgreementKey("GC");
		gold.setServiceName("COMEX");
		gold.setAgreemenDate("201712");
		// The same day is used as both start and end, so only today's bars are asked for.
		int day = Integer.parseInt(today);
		List<Map<String, String>> bars = Utils.getHistoryDatas(context, day, day, gold.getHistoryLoginMsg(), "fivemin", "", 2, 1);
		assertFalse(bars.isEmpty());
		// Bars give dates with dashes, so the eight-digit day is cut 4-2-2.
		String date = today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6);
		assertEquals(date + " 00:00", bars.get(0).get("datetime"));
		// The first bar opens at Shanghai midnight; its opening price must match the stub Market's
		// price at that instant for GC1712, formatted as the instrument formats it.
		long midnight = LocalDate.now(ZoneId.of("Asia/Shanghai")).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
		Market.Instrument contract = Market.get().find("GC1712");
		assertEquals(contract.format(Market.get().priceAt("GC1712", midnight)), bars.get(0).get("openingprice"));
	}
}
