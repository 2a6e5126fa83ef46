// Stand-in for the app's socket back end (which can't be had): starts the login server, one market-data
// server per market key in stubs/data/instruments.txt, the trade server and the query server, all on
// 127.0.0.1 with ephemeral ports; the login server's list names them with their real ports.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SocketServers {

	/** agreementNum of the trade and query records (the reset login names them in uContract). */
	public static final String TRADE = "TRADE", QUERY = "QUERY";

	private final LoginServer login;
	private final Map<String, MarketDataServer> markets = new LinkedHashMap<>();
	private final TradeServer trade;
	private final QueryServer query;

	private SocketServers() throws IOException {
		String secret = UUID.randomUUID().toString();
		login = new LoginServer(secret);
		trade = new TradeServer(secret);
		query = new QueryServer(secret);
		Market m = Market.get();
		List<String> records = new ArrayList<>();
		for (String key : m.markets()) {
			MarketDataServer s = new MarketDataServer(key, secret);
			markets.put(key, s);
			records.add(record(key, m.marketName(key), key, s.port(), 1, m.serviceName(key)));
		}
		records.add(record(TRADE, "交易", TRADE, trade.port(), 3, "trade"));
		records.add(record(QUERY, "查询", QUERY, query.port(), 4, "query"));
		login.records = records;
	}

	/** num|name|key|ip|port|flag|type|serviceName|date|range| (11 fields). */
	private static String record(String num, String name, String key, int port, int type, String service) {
		return num + "|" + name + "|" + key + "|127.0.0.1|" + port + "|1|" + type + "|" + service + "|20991231|"
				+ key.toLowerCase() + "01|";
	}

	public static SocketServers start() throws IOException {
		return new SocketServers();
	}

	public int loginPort() {
		return login.port();
	}

	/** Drops every open market-data connection, as a network loss would (the app then logs in again). */
	public void dropMarketConnections() {
		for (MarketDataServer s : markets.values()) {
			s.dropConnections();
		}
	}

	public void stop() {
		login.stop();
		for (MarketDataServer s : markets.values()) {
			s.stop();
		}
		trade.stop();
		query.stop();
	}
}
