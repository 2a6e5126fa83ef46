/*
 * Runs the socket clients in BackService against local servers from StubServers, and in the later
 * tests against single-connection servers built by serve, checking login, quote delivery,
 * reconnection, orders and queries. MarketLoginDataSource is a static registry shared by every
 * test, so it is cleared before each test, and the socket and trade services are closed after
 * each. Replies and quotes arrive asynchronously, so checks poll through TradeSession.waitFor.
 * Collections written from callbacks are guarded by their own monitor or are concurrent lists. The
 * serve tests cut replies into separate writes at awkward points to check that each reader joins a
 * frame before parsing it.
 */
package com.alnevik.phonestock.socketServices;

import static com.alnevik.phonestock.deals.TradeSession.waitFor;
import static com.alnevik.phonestock.socketServices.MarketAnalysisTest.frame;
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

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.Accounts;
import stubserver.SocketServers;
import stubserver.StubServers;

/** The socket jobs against the stand-in servers, started the way Login_DengLu and BackService start them. */
@RunWith(RobolectricTestRunner.class)
public class SocketServicesTest {

	/**
	 * Ports of the servers StubServers starts, replaced before each test by startServers.
	 */
	private SocketServers servers;

	@Before
	public void startServers() throws Exception {
		servers = StubServers.start().sockets;
		// Cleared so servers or contracts registered by an earlier test cannot satisfy this test's
		// waits.
		MarketLoginDataSource.clearAll();
		// the network watch that Login_DengLu starts through DeviceService: reconnects wait on it
		DeviceService.con = (ConnectivityManager) MyApplication.getAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@After
	public void closeSockets() {
		// Both are closed so the next test's login opens fresh sockets.
		BackService.closeTradeService();
		BackService.socketService.close();
	}

	/** Login_DengLu's LoginTradeThread: the password MD5'd, the chosen server's ip and port. */
	private String login(String name, String password) throws Exception {
		// A one-element array lets the callback lambda store the reply, which a plain local could
		// not because lambdas need effectively final locals.
		final String[] result = new String[1];
		BackService.socketService.startMarket(name, new MD5().getMD5Lower(password), "127.0.0.1",
				servers.loginPort(), "IEMERN8ENR6EM", o -> result[0] = (String) o);
		// Blocks until the callback fires; the tests expect "1" for a good login and "-1" for a
		// bad password.
		waitFor(() -> result[0] != null);
		return result[0];
	}

	/** The quote maps a contract's DataReceiver gets (copies: the app hands on one map it keeps updating). */
	private static List<Map<String, Object>> quotes(String key) throws InterruptedException {
		// The contract's Server exists only once its market's contract list has been parsed, so
		// registering a receiver sooner would find null.
		waitFor(() -> MarketLoginDataSource.get(key) != null);
		List<Map<String, Object>> quotes = new ArrayList<>();
		MarketLoginDataSource.get(key).setDataReceiver(data -> {
			// The receiver and the test's readers lock the same list, since quotes are added while
			// the test reads them.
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
				// A quote without lP adds null, which counts as one more distinct value.
				prices.add(q.get("lP"));
			}
			return prices;
		}
	}

	private static int size(List<?> list) {
		synchronized (list) {
			// Read under the same lock as the receiver's add.
			return list.size();
		}
	}

	@Test
	public void loginChecksThePasswordAndOpensTheMarkets() throws Exception {
		assertEquals("-1", login("demo", "wrong"));
		assertEquals("用户名或密码错误!", ShadowToast.getTextOfLatestToast());

		assertEquals("1", login("demo", "demo123"));
		waitFor(() -> BackService.socketService.isOpenMarket());
		// Each market server must be registered and then reach a connected socket state; the waits
		// run in array order.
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
		// Two different last prices show that the price moves between quotes, not that one quote
		// is repeated.
		waitFor(() -> lastPrices(quotes).size() >= 2);
		synchronized (quotes) {
			// In the newest quote the ask is above the last price and the bid below it.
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
		// The socket object is kept so the wait below can tell a new connection from the old one.
		Socket before = gc.getSocket();

		servers.dropMarketConnections();
		// A different socket shows a new connection was made, and the socket state shows it is up.
		waitFor(() -> gc.getSocket() != before && gc.getSocketState());
		// Counting after the reconnect means the next wait ends only on a quote received after it.
		int seen = size(quotes);
		waitFor(() -> size(quotes) > seen);
	}

	private static Map<String, Object> order(Map<String, Object> reply) {
		assertNotNull(reply);
		// Replies carry their order list under the key reslut; the first entry is the order the
		// request concerns.
		return ((List<Map<String, Object>>) reply.get("reslut")).get(0);
	}

	private static int held(String code) {
		for (Map p : BackService.getTradeQueryServices().queryPosition("queryposition@")) {
			// The code plus '|' is matched as a prefix, so GC1712 matches GC1712|黄金1712|GC but not
			// a longer code that starts with GC1712.
			if (String.valueOf(p.get("agreementName")).startsWith(code + "|")) {
				return Integer.parseInt((String) p.get("count"));
			}
		}
		// No matching position means none is held.
		return 0;
	}

	private static double margin() {
		// The summary's b field is parsed as a double; parseDouble throws if the field is absent.
		return Double.parseDouble((String) BackService.getTradeQueryServices().queryAccount("querysummary@").get("b"));
	}

	@Test
	public void ordersFillChangeThePositionAndCancel() throws Exception {
		// waits for BackService to open the trade and query sockets: a query sent sooner logs in a second time
		TradeSession.login("demo", "demo123", "1");
		TradeServices trade = BackService.getTradeService();
		// Holdings and margin are read first, so the asserts measure the change this order makes,
		// not the account's starting state.
		int heldBefore = held("GC1712");
		double marginBefore = margin();

		// The fields follow place's order (code, price, quantity, side, type); with type M and
		// price 0.0 the 2-lot buy fills at once.
		Map<String, Object> filled = order(trade.newOrder("neworder@GC1712|0.0|2|B|M|123456|"));
		assertEquals("Filled", filled.get("st"));
		assertEquals("2", filled.get("fnum"));
		assertEquals(heldBefore + 2, held("GC1712"));
		assertTrue(margin() > marginBefore + 10_000);

		// A limit buy at 100.0 is not filled and stays Submitted, so it can be cancelled.
		Map<String, Object> pending = order(trade.newOrder("neworder@GC1712|100.0|1|B|L|654321|"));
		assertEquals("Submitted", pending.get("st"));
		// Cancelling by the returned oid gives back the same oid with state Cancelled.
		Map<String, Object> cancelled = order(trade.cancleOrder("cancleorder@" + pending.get("oid")));
		assertEquals("Cancelled", cancelled.get("st"));
		assertEquals(pending.get("oid"), cancelled.get("oid"));
	}

	@Test
	public void queriesAnswerFromTheAccount() throws Exception {
		Accounts.Account account = Accounts.get().find("sim3");
		// Eleven working orders, one cancelled order and one market fill are set up before logging
		// in, so the queries have known counts to return.
		for (int i = 0; i < 11; i++) {
			account.place("CL1801", 1.0, 1, 'B', 'L');
		}
		account.cancel(account.place("CL1801", 1.0, 1, 'B', 'L').id);
		account.place("600519", 0, 100, 'B', 'M');
		TradeSession.login("sim3", "sim123", "3");
		TradeQueryServices query = BackService.getTradeQueryServices();

		// The eleven working orders come back as 10 when the second field is 1 and as the one left
		// over when it is 2.
		assertEquals(10, query.queryStateOrders("querystateorders@2#1#", 2).size());
		assertEquals(1, query.queryStateOrders("querystateorders@2#2#", 2).size());
		List<Map> done = query.queryStateOrders("querystateorders@1#1#", 1);
		// The filled 600519 order reports its agreement as code|name|market and its state as F;
		// state 3 lists the cancelled order as C.
		assertEquals("600519|贵州茅台|SH", done.get(0).get("a"));
		assertEquals("F", done.get(0).get("p"));
		assertEquals("C", query.queryStateOrders("querystateorders@3#1#", 3).get(0).get("p"));

		assertEquals(100, held("600519"));
		assertEquals("USD", query.queryAccount("querysummary@").get("g"));

		MD5 md5 = new MD5();
		// A wrong old password returns -2. The third call undoes the second, so sim3 keeps sim123
		// for any later login.
		assertEquals("-2", query.changePassword(md5.getMD5Lower("nope"), md5.getMD5Lower("sim789")));
		assertEquals("1", query.changePassword(md5.getMD5Lower("sim123"), md5.getMD5Lower("sim789")));
		assertEquals("1", query.changePassword(md5.getMD5Lower("sim789"), md5.getMD5Lower("sim123")));
	}

	/**
	 * A server for one connection that writes each piece (GBK bytes) in a write of its own, 300 ms
	 * apart, after the client's first request; a null piece waits for the client's next request.
	 */
	private static int serve(Object... pieces) throws Exception {
		// Port 0 picks a free port, and a backlog of 1 on loopback serves one local client. The
		// socket is bound before the port is returned, so a client may connect before the thread
		// reaches accept.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (ServerSocket l = listener; Socket s = l.accept()) {
				InputStream in = s.getInputStream();
				// Waits for the client's first request before writing anything; its content is
				// ignored.
				in.read(new byte[4096]);
				for (Object piece : pieces) {
					if (piece == null) {
						in.read(new byte[4096]);
						continue;
					}
					// Strings are sent as GBK bytes and byte arrays as given, so a test can cut a
					// multibyte character in two.
					s.getOutputStream().write(piece instanceof String ? ((String) piece).getBytes("GBK") : (byte[]) piece);
					// The pause makes it likely that each piece arrives in a separate read on the
					// client.
					Thread.sleep(300);
				}
				// read blocks until the client closes; the try-with-resources then closes both
				// sockets.
				in.read(); // open until the client closes
			} catch (Exception e) {
				// the test has ended
			}
		});
		// Daemon, so a server left waiting does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return listener.getLocalPort();
	}

	/** A server record as the login reply gives it (BaseDataAnalysis). */
	private static Server record(int port) {
		ParentMarketServer server = new ParentMarketServer();
		server.setIp("127.0.0.1");
		server.setPort(port);
		server.setLoginName("demo");
		server.setMarkServer("r1");
		server.setAgreementKey("CSM");
		server.setAgreementNum("CSM");
		return server;
	}

	@Test
	public void loginReplyWhoseFirstReadIsOneByteLogsIn() throws Exception {
		// The reply arrives as one byte, then the rest 300 ms later, and it has no frame header,
		// so the reader must wait for the whole reply before deciding the login result.
		int port = serve("l", "oginresult@status:1#mark:M#code:C#loginrange:r1#nikename:n#markserver:#@");
		final String[] result = new String[1];
		BackService.socketService.startMarket("demo", "x", "127.0.0.1", port, "r1", o -> result[0] = (String) o);
		waitFor(() -> result[0] != null);
		assertEquals("1", result[0]);
	}

	@Test
	public void quotePassStartingInsideAContractNameKeepsTheName() throws Exception {
		String list = frame("[contractlist|1|2-SSE][600519|贵州茅台|1]@");
		// The cut falls just before the first character of the name, so the second write begins
		// inside the contract entry.
		int cut = list.indexOf('贵');
		BackService.socketService.openMarketService(record(serve(frame("loginresult@status:1#@") + list.substring(0, cut),
				list.substring(cut))));
		waitFor(() -> MarketLoginDataSource.get("CSM_600519_1") != null);
		assertEquals("贵州茅台", MarketLoginDataSource.get("CSM_600519_1").getAgreementName());
	}

	@Test
	public void tradeRepliesInPiecesAreReadWhole() throws Exception {
		String order = frame("OrderInfo@cid:GC1712#oid:77#st:Filled#mg:ok#ps:1275.3#fnum:1#@");
		// The login reply is split after its header; 22 is the byte length of loginresult@ (12)
		// plus status:1#@ (10). The null waits for the order request. The order frame is then cut
		// 20 characters in, past its six-character header and inside the body.
		int port = serve("^^22~~loginresult@", "status:1#@", null, order.substring(0, 20), order.substring(20));
		TradeServices trade = new TradeServices(MyApplication.getAppInstance(), new SocketToast(), record(port));
		assertEquals("Filled", order(trade.newOrder("neworder@GC1712|0.0|1|B|M|123456|")).get("st"));
	}

	@Test
	public void queryRepliesInPiecesAreReadWhole() throws Exception {
		String position = frame("PositionResult@[GC1712|黄金1712|GC#0#2#1275.3#100#USD#]#@");
		byte[] reply = position.getBytes("GBK");
		// Everything before 黄 is ASCII, so its character index is also its GBK byte index, and
		// adding one cuts between the two bytes of that character.
		int cut = position.indexOf('黄') + 1; // after the first byte of 黄
		int port = serve("^^22~~loginresult@", "status:1#@", null, Arrays.copyOf(reply, cut),
				Arrays.copyOfRange(reply, cut, reply.length));
		TradeQueryServices query = new TradeQueryServices(MyApplication.getAppInstance(), new SocketToast(), record(port));
		// The socket is opened and logged in here, so the query below goes over an open
		// connection.
		assertTrue(query.openTradeSocket());
		List<List<Map>> held = new java.util.concurrent.CopyOnWriteArrayList<>();
		// queryPosition runs on its own daemon thread so the test can poll with waitFor instead of
		// blocking in the call; the copy-on-write list makes the result visible across threads.
		Thread asking = new Thread(() -> held.add(query.queryPosition("queryposition@")));
		asking.setDaemon(true);
		asking.start();
		waitFor(() -> !held.isEmpty());
		assertEquals("GC1712|黄金1712|GC", held.get(0).get(0).get("agreementName"));
	}
}
