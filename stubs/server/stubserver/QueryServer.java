// Stand-in for the app's query server (which can't be had): checks the login and answers
// querystateorders@, queryposition@, querysummary@ and editpwd@ from the account's state (Accounts),
// one frame per request in one write; a second login of the same account kicks the older one.
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class QueryServer extends StubSocketServer {

	static final int PAGE_SIZE = 10;
	private static final String[] STATES = {"Filled", "Submitted", "Cancelled"};

	private final String secret;

	QueryServer(String secret) throws IOException {
		this.secret = secret;
	}

	@Override
	void serve(Conn c) throws IOException {
		List<String> requests = c.read();
		if (!TradeServer.login(this, c, requests == null || requests.isEmpty() ? null : requests.get(0), secret)) {
			return;
		}
		while ((requests = c.read()) != null) {
			for (String r : requests) {
				Accounts.Account a = c.account;
				String[] args = r.substring(r.indexOf('@') + 1).split("#");
				if (a == null) {
					return;
				} else if (r.startsWith("querystateorders@")) {
					int type = Integer.parseInt(args[0].trim());
					int page = args.length > 1 ? Integer.parseInt(args[1].trim()) : 1;
					c.write(frame(orders(a, STATES[type - 1], page)));
				} else if (r.startsWith("queryposition@")) {
					c.write(frame(TradeServer.positions(a, a.positions())));
				} else if (r.startsWith("querysummary@")) {
					c.write(frame(TradeServer.summary(a)));
				} else if (r.startsWith("editpwd@")) {
					boolean wellFormed = args.length == 2 && args[1].matches("[0-9a-f]{32}");
					String result = !wellFormed ? "-1#bad new password"
							: a.changePassword(args[0], args[1]) ? "1#password changed" : "-2#wrong old password";
					c.write(frame("EditPwdResult@" + result + "#@"));
				}
			}
		}
	}

	/** One page (1-based, newest first) of the orders in one state, as DingDan_daichengjiao reads them. */
	static String orders(Accounts.Account a, String state, int page) {
		StringBuilder sb = new StringBuilder("SubmittedOrdersResult" + state + "@");
		List<Accounts.Order> all = a.orders(state);
		for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(all.size(), page * PAGE_SIZE); i++) {
			Accounts.Order o = all.get(i);
			Market.Instrument in = o.instrument;
			sb.append('[').append(o.code).append('|').append(in.name).append('|').append(in.tradeMarket())
					.append('#').append(o.id).append('#').append(o.direction).append('#').append(num(o.price))
					.append('#').append(o.quantity).append('#').append(o.date()).append("# ").append(o.clock())
					.append('#').append(num(o.fillPrice * o.filled)).append('#').append(num(o.fee)).append('#')
					.append(o.type == 'M' ? 0 : o.type == 'L' ? 1 : 2).append('#').append(o.filled).append('#')
					.append(o.status.charAt(0)).append('#').append(num(profitPerUnit(o))).append('#')
					.append(o.closed == 0 ? "" : String.valueOf(o.closed)).append('#')
					.append(o.opening ? "O,P" : "C,P").append("#]");
		}
		return sb.append("#@").toString();
	}

	/** A futures fill's profit per contract unit: OrderInfoActivity multiplies it by GC's, SI's and CL's unit. */
	private static double profitPerUnit(Accounts.Order o) {
		return o.instrument.expiry().isEmpty() ? o.profit : o.profit / o.instrument.unit;
	}

	private static String num(double v) {
		return String.format(Locale.US, "%.6f", v);
	}
}
