// Stand-in for one of the app's market-data servers (one per market key; the real ones can't be had):
// checks the login, sends the status frame and the contract list, then a quote frame for each contract
// whose price moved, every second, all from Market.
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketDataServer extends StubSocketServer {

	final String market;
	private final String secret;

	MarketDataServer(String market, String secret) throws IOException {
		this.market = market;
		this.secret = secret;
	}

	@Override
	void serve(Conn c) throws IOException {
		List<String> requests = c.read();
		if (requests == null || requests.isEmpty() || marketLogin(requests.get(0), secret) == null) {
			c.write(frame("loginresult@status:-1#@"));
			return;
		}
		Market m = Market.get();
		StringBuilder list = new StringBuilder("[contractlist|" + market + "|" + market + "-" + m.serviceName(market) + "]");
		int position = 0;
		for (Market.Instrument in : m.list(market)) {
			list.append('[').append(in.code).append('|').append(in.name).append('|').append(position++)
					.append(in.expiry().isEmpty() ? "" : "|" + in.expiry()).append(']');
		}
		c.write(frame("loginresult@status:1#@") + frame(list + "@"));
		Map<String, Double> sent = new HashMap<>();
		while (!c.socket.isClosed()) {
			StringBuilder frames = new StringBuilder();
			for (Market.Instrument in : m.list(market)) {
				Market.Quote q = m.quote(in.code);
				if (!Double.valueOf(q.last).equals(sent.put(in.code, q.last))) {
					frames.append(frame("[" + in.code + "][lP=" + in.format(q.last) + "][aP=" + in.format(q.ask)
							+ "][aS=" + q.askSize + "][bP=" + in.format(q.bid) + "][bS=" + q.bidSize + "][lS="
							+ Math.min(q.bidSize, q.askSize) + "][volume=" + q.volume + "][closePrice="
							+ in.format(q.preClose) + "][highPrice=" + in.format(q.high) + "][lowPrice="
							+ in.format(q.low) + "][openPrice=" + in.format(q.open) + "]@"));
				}
			}
			if (frames.length() > 0) {
				c.write(frames.toString());
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Closes the open connections, as a dropped network would. */
	public void dropConnections() {
		for (Conn c : connections) {
			c.close();
		}
	}
}
