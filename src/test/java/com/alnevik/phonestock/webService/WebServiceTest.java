/*
 * Runs HistoryHQService and TimeWebService through their SOAP calls against the started stub
 * servers. It checks the daily bars' count, start, type and opening price against the stub Market,
 * and that the reported server time is close to the Shanghai clock.
 */
package com.alnevik.phonestock.webService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnevik.phonestock.webService.interfaces.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import stubserver.Market;
import stubserver.StubServers;

/** The SOAP history and time services against the stand-in, through the app's ksoap2 calls. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");

	@Before
	public void startServers() throws Exception {
		StubServers.start();
	}

	@Test
	public void getHistoryHQReturnsDailyBars() {
		// Three days ago to yesterday, inclusive, gives exactly 3 daily bars.
		LocalDate start = LocalDate.now(CHINA).minusDays(3);
		int sdate = Integer.parseInt(start.format(DateTimeFormatter.BASIC_ISO_DATE));
		int edate = Integer.parseInt(LocalDate.now(CHINA).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
		List<Map<String, Object>> bars = new HistoryHQService().getHistoryHQ(sdate, edate, "CL@NYMEX@201801", WebService.oneDay);
		assertEquals(3, bars.size());
		assertEquals(start + " 00:00", bars.get(0).get("datetime"));
		assertEquals("history", bars.get(0).get("datatype"));
		Market.Instrument oil = Market.get().find("CL1801");
		// Daily bars start at UTC midnight here, unlike the Shanghai midnight of the five-minute
		// bars in UtilsHttpTest.
		long dayStart = start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		assertEquals(oil.format(Market.get().priceAt("CL1801", dayStart)), bars.get(0).get("openingprice"));
	}

	@Test
	public void getServiceTimeReturnsTheServerClock() throws Exception {
		String time = new TimeWebService().getServiceTime();
		LocalDateTime served = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// The difference is taken as an absolute value, so the server clock may be up to 59
		// seconds ahead or behind; the raw string is the failure message.
		assertTrue(time, Duration.between(served, LocalDateTime.now(CHINA)).abs().getSeconds() < 60);
	}
}
