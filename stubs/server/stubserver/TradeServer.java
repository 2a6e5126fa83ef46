// Stand-in for the app's trade server (which can't be had): checks the login, places and cancels orders
// on the account (Accounts), answers each with one OrderInfo@ frame and pushes fills with the account's
// PositionResult@ and SummaryResult@; a second login of the same account kicks the older one (SameLogin@).
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TradeServer extends StubSocketServer {

	private final String secret;

	TradeServer(String secret) throws IOException {
		this.secret = secret;
		daemon(this::matchPendingOrders);
	}

	@Override
	void serve(Conn c) throws IOException {
		List<String> requests = c.read();
		if (!login(this, c, requests == null || requests.isEmpty() ? null : requests.get(0), secret)) {
			return;
		}
		while ((requests = c.read()) != null) {
			for (String r : requests) {
				String args = r.substring(r.indexOf('@') + 1);
				if (r.startsWith("neworder@")) {
					String[] f = args.split("\\|");
					Accounts.Order o;
					try {
						o = c.account.place(f[0], Double.parseDouble(f[1]), Integer.parseInt(f[2]), f[3].charAt(0),
								f[4].charAt(0));
					} catch (RuntimeException e) {
						// the app waits for an answer to every order: a malformed one is refused, not dropped
						o = c.account.place(f[0], 0, 0, 'B', 'M');
					}
					c.write(frame(orderInfo(o)));
					if (Accounts.Order.FILLED.equals(o.status)) {
						// the push in a read of its own: the app takes all that one read brings as the order's answer,
						// and parses it on two threads
						pause(200);
						c.write(frame(positions(c.account, c.account.pushedPositions())) + frame(summary(c.account)));
					}
				} else if (r.startsWith("cancleorder@")) {
					Accounts.Order o = c.account.cancel(args.trim());
					c.write(frame(o != null ? orderInfo(o)
							: "OrderInfo@cid:#oid:" + args.trim() + "#st:Inactive#mg:no such order#ps:0#fnum:0#@"));
				}
			}
		}
	}

	/** Login for the trade and query servers: status reply alone in one write; kicks an older login. */
	static boolean login(StubSocketServer server, Conn c, String request, String secret) throws IOException {
		Accounts.Account a = request == null ? null : marketLogin(request, secret);
		if (a == null) {
			c.write(frame("loginresult@status:-1#@"));
			return false;
		}
		for (Conn old : server.connections) {
			if (old != c && old.account == a) {
				old.account = null;
				old.write(frame("SameLogin@"));
				old.close();
			}
		}
		c.account = a;
		c.write(frame("loginresult@status:1#@"));
		return true;
	}

	static String orderInfo(Accounts.Order o) {
		// ps: a fill's amount (fill price x filled quantity), which the order list divides by fnum; else the order price
		double price = o.filled > 0 ? o.fillPrice * o.filled : o.price;
		return "OrderInfo@cid:" + o.code + "#oid:" + o.id + "#st:" + o.status + "#mg:" + o.message + "#ps:"
				+ (o.instrument != null ? o.instrument.format(price) : String.valueOf(price)) + "#fnum:" + o.filled
				+ "#@";
	}

	static String positions(Accounts.Account a, List<Accounts.Position> positions) {
		StringBuilder sb = new StringBuilder("PositionResult@");
		for (Accounts.Position p : positions) {
			Market.Instrument in = p.instrument;
			sb.append('[').append(in.code).append('|').append(in.name).append('|').append(in.tradeMarket())
					.append('#').append(p.direction).append('#').append(p.count).append('#')
					.append(String.format(Locale.US, "%.6f", p.avgPrice)).append('#').append(in.unit)
					.append(".00#").append(a.currency).append("#]");
		}
		return sb.append("#@").toString();
	}

	static String summary(Accounts.Account a) {
		double[] s = a.summary();
		StringBuilder sb = new StringBuilder("SummaryResult@");
		for (int i = 0; i < 5; i++) {
			sb.append(String.format(Locale.US, "%.2f", s[i])).append('#');
		}
		return sb.append((int) s[5]).append('#').append(a.currency).append("#@").toString();
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Every second: fills the pending orders the price reached and pushes them to the account's login. */
	private void matchPendingOrders() {
		while (!stopped()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			for (Conn c : connections) {
				Accounts.Account a = c.account;
				if (a == null) {
					continue;
				}
				StringBuilder push = new StringBuilder();
				for (Accounts.Order o : a.matchPending()) {
					push.append(frame(orderInfo(o)));
				}
				try {
					if (push.length() > 0) {
						c.write(push + frame(positions(a, a.pushedPositions())) + frame(summary(a)));
					}
				} catch (IOException e) {
					c.close();
				}
			}
		}
	}
}
