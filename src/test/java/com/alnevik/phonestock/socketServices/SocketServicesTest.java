package com.alnevik.phonestock.socketServices;

import static com.alnevik.phonestock.deals.TradeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.deals.TradeSession;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Accounts;
import stubserver.SocketServers;
import stubserver.StubServers;

/** The socket jobs against the stand-in servers, started the way Login_DengLu and BackService start them. */
@RunWith(RobolectricTestRunner.class)
public class SocketServicesTest {

	private SocketServers servers;

	@Before
	public void startServers() throws Exception {
		servers = StubServers.start().sockets;
		MarketLoginDataSource.clearAll();
		// the network watch that Login_DengLu starts through DeviceService: reconnects wait on it
		DeviceService.con = (ConnectivityManager) MyApplication.getAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@After
	public void closeSockets() {
		BackService.closeTradeService();
		BackService.socketService.close();
	}

	/** Login_DengLu's LoginTradeThread: the password MD5'd, the chosen server's ip and port. */
	private String login(String name, String password) throws Exception {
		final String[] result = new String[1];
		BackService.socketService.startMarket(name, new MD5().getMD5Lower(password), "127.0.0.1",
				servers.loginPort(), "IEMERN8ENR6EM", o -> result[0] = (String) o);
		waitFor(() -> result[0] != null);
		return result[0];
	}

	/** The quote maps a contract's DataReceiver gets (copies: the app hands on one map it keeps updating). */
	private static List<Map<String, Object>> quotes(String key) throws InterruptedException {
		waitFor(() -> MarketLoginDataSource.get(key) != null);
		List<Map<String, Object>> quotes = new ArrayList<>();
		MarketLoginDataSource.get(key).setDataReceiver(data -> {
			synchronized (quotes) {
				quotes.add(new java.util.HashMap<String, Object>(data));
			}
		});
		return quotes;
	}

	/** The different last prices among the quotes: a price that moves gives more than one. */
	private static java.util.Set<Object> lastPrices(List<Map<String, Object>> quotes) {
		synchronized (quotes) {
			java.util.Set<Object> prices = new java.util.HashSet<>();
			for (Map<String, Object> q : quotes) {
				prices.add(q.get("lP"));
			}
			return prices;
		}
	}

	private static int size(List<?> list) {
		synchronized (list) {
			return list.size();
		}
	}

	@Test
	public void loginChecksThePasswordAndOpensTheMarkets() throws Exception {
		assertEquals("-1", login("demo", "wrong"));
		assertEquals("用户名或密码错误!", ShadowToast.getTextOfLatestToast());

		assertEquals("1", login("demo", "demo123"));
		waitFor(() -> BackService.socketService.isOpenMarket());
		for (String key : new String[] {"GCGC_1", "CLCL_1", "SISI_1", "CSMCSM_1", "ASMASM_1", "HKSHKS_1", "FECFEC_1"}) {
			Server market = MarketLoginDataSource.get(key);
			assertNotNull(key, market);
			waitFor(market::getSocketState);
		}
		assertNotNull(MarketLoginDataSource.get("CSM_600519_1"));
		assertNotNull(MarketLoginDataSource.getTrade("trade", "trade"));
		assertNotNull(MarketLoginDataSource.getTrade("query", "query"));
	}

	@Test
	public void liveQuotesReachTheContractsReceiver() throws Exception {
		assertEquals("1", login("demo", "demo123"));
		List<Map<String, Object>> quotes = quotes("GC_GC1712_1");
		waitFor(() -> lastPrices(quotes).size() >= 2);
		synchronized (quotes) {
			Map<String, Object> q = quotes.get(quotes.size() - 1);
			float last = Float.parseFloat((String) q.get("lP"));
			assertTrue(Float.parseFloat((String) q.get("aP")) > last);
			assertTrue(Float.parseFloat((String) q.get("bP")) < last);
		}
	}

	@Test
	public void droppedMarketConnectionLogsInAgainAndQuotesResume() throws Exception {
		assertEquals("1", login("demo", "demo123"));
		List<Map<String, Object>> quotes = quotes("GC_GC1712_1");
		waitFor(() -> size(quotes) >= 1);
		Server gc = MarketLoginDataSource.get("GCGC_1");
		Socket before = gc.getSocket();

		servers.dropMarketConnections();
		waitFor(() -> gc.getSocket() != before && gc.getSocketState());
		int seen = size(quotes);
		waitFor(() -> size(quotes) > seen);
	}

	private static Map<String, Object> order(Map<String, Object> reply) {
		assertNotNull(reply);
		return ((List<Map<String, Object>>) reply.get("reslut")).get(0);
	}

	private static int held(String code) {
		for (Map p : BackService.getTradeQueryServices().queryPosition("queryposition@")) {
			if (String.valueOf(p.get("agreementName")).startsWith(code + "|")) {
				return Integer.parseInt((String) p.get("count"));
			}
		}
		return 0;
	}

	private static double margin() {
		return Double.parseDouble((String) BackService.getTradeQueryServices().queryAccount("querysummary@").get("b"));
	}

	@Test
	public void ordersFillChangeThePositionAndCancel() throws Exception {
		// waits for BackService to open the trade and query sockets: a query sent sooner logs in a second time
		TradeSession.login("demo", "demo123", "1");
		TradeServices trade = BackService.getTradeService();
		int heldBefore = held("GC1712");
		double marginBefore = margin();

		Map<String, Object> filled = order(trade.newOrder("neworder@GC1712|0.0|2|B|M|123456|"));
		assertEquals("Filled", filled.get("st"));
		assertEquals("2", filled.get("fnum"));
		assertEquals(heldBefore + 2, held("GC1712"));
		assertTrue(margin() > marginBefore + 10_000);

		Map<String, Object> pending = order(trade.newOrder("neworder@GC1712|100.0|1|B|L|654321|"));
		assertEquals("Submitted", pending.get("st"));
		Map<String, Object> cancelled = order(trade.cancleOrder("cancleorder@" + pending.get("oid")));
		assertEquals("Cancelled", cancelled.get("st"));
		assertEquals(pending.get("oid"), cancelled.get("oid"));
	}

	@Test
	public void queriesAnswerFromTheAccount() throws Exception {
		Accounts.Account account = Accounts.get().find("sim3");
		for (int i = 0; i < 11; i++) {
			account.place("CL1801", 1.0, 1, 'B', 'L');
		}
		account.cancel(account.place("CL1801", 1.0, 1, 'B', 'L').id);
		account.place("600519", 0, 100, 'B', 'M');
		TradeSession.login("sim3", "sim123", "3");
		TradeQueryServices query = BackService.getTradeQueryServices();

		assertEquals(10, query.queryStateOrders("querystateorders@2#1#", 2).size());
		assertEquals(1, query.queryStateOrders("querystateorders@2#2#", 2).size());
		List<Map> done = query.queryStateOrders("querystateorders@1#1#", 1);
		assertEquals("600519|贵州茅台|SH", done.get(0).get("a"));
		assertEquals("F", done.get(0).get("p"));
		assertEquals("C", query.queryStateOrders("querystateorders@3#1#", 3).get(0).get("p"));

		assertEquals(100, held("600519"));
		assertEquals("USD", query.queryAccount("querysummary@").get("g"));

		MD5 md5 = new MD5();
		assertEquals("-2", query.changePassword(md5.getMD5Lower("nope"), md5.getMD5Lower("sim789")));
		assertEquals("1", query.changePassword(md5.getMD5Lower("sim123"), md5.getMD5Lower("sim789")));
		assertEquals("1", query.changePassword(md5.getMD5Lower("sim789"), md5.getMD5Lower("sim123")));
	}
}
