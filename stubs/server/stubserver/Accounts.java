// Stand-in for the broker's account store behind the app's login, trade and query servers (which can't be had):
// accounts from stubs/data/accounts.txt, each with its trading state (cash, positions, orders), priced by Market;
// the opening positions from stubs/data/positions.txt.
//
// API kept stable for the HTTP and socket stand-ins:
//   Accounts.get(); find(name) (null when unknown);
//   login(name, md5pwd) -> the Account with a fresh token, or null (HTTP tradeLogin: password = md5lower(plain));
//   byToken(token) -> the Account or null;
//   checkPassword(name, digest) (socket login: digest = md5lower(name + md5lower(plain)));
//   Account.changePassword(md5old, md5new) (editpwd@); md5(String) lowercase hex.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Accounts {

	/** Fee per contract or share lot, in the account currency. */
	static final double FEE = 2.0;
	/** Initial and maintenance margin as shares of a position's value. */
	static final double INIT_MARGIN = 0.10, MAINT_MARGIN = 0.08;

	private static final AtomicLong ORDER_IDS = new AtomicLong(10_000_000L);
	private static Accounts instance;

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> tokens = new ConcurrentHashMap<>();

	public static synchronized Accounts get() {
		if (instance == null) {
			instance = new Accounts();
		}
		return instance;
	}

	private Accounts() {
		for (String[] f : Market.records(Market.dataFile("accounts.txt"))) {
			accounts.put(f[0], new Account(f));
		}
		for (String[] f : Market.records(Market.dataFile("positions.txt"))) {
			Position p = new Position(Market.get().find(f[1]));
			p.direction = Integer.parseInt(f[2]);
			p.count = Integer.parseInt(f[3]);
			p.avgPrice = Double.parseDouble(f[4]);
			accounts.get(f[0]).positions.put(f[1], p);
		}
	}

	public Account find(String name) {
		return name == null ? null : accounts.get(name);
	}

	/** The socket login's check: digest = md5lower(name + md5lower(password)). */
	public boolean checkPassword(String name, String digest) {
		Account a = find(name);
		return a != null && md5(a.name + a.md5pwd()).equals(digest);
	}

	/** The HTTP login: md5pwd = md5lower(password). Issues a new token; null for a wrong name or password. */
	public Account login(String name, String md5pwd) {
		Account a = find(name);
		if (a == null || !a.md5pwd().equals(md5pwd)) {
			return null;
		}
		a.token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(a.token, a);
		return a;
	}

	public Account byToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final class Position {
		public final Market.Instrument instrument;
		/** 0 long, 1 short. */
		public int direction;
		public int count;
		public double avgPrice;

		Position(Market.Instrument instrument) {
			this.instrument = instrument;
		}

		public double profit(double price) {
			return (price - avgPrice) * count * instrument.unit * (direction == 0 ? 1 : -1);
		}
	}

	public static final class Order {
		public static final String SUBMITTED = "Submitted", FILLED = "Filled", CANCELLED = "Cancelled",
				INACTIVE = "Inactive";
		public final String id = String.valueOf(ORDER_IDS.incrementAndGet());
		public final Market.Instrument instrument;
		public final String code;
		/** 0 buy, 1 sell. */
		public final int direction;
		/** Order price; 0 for a market order. */
		public final double price;
		public final int quantity;
		/** M market, L limit, S stop. */
		public final char type;
		public final long time = System.currentTimeMillis();
		public String status = SUBMITTED, message = "";
		public int filled, closed;
		public double fillPrice, fee, profit;
		/** True when the fill opened or added to a position, false when it closed one. */
		public boolean opening = true;

		Order(String code, Market.Instrument instrument, int direction, double price, int quantity, char type) {
			this.code = code;
			this.instrument = instrument;
			this.direction = direction;
			this.price = price;
			this.quantity = quantity;
			this.type = type;
		}

		public String date() {
			return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
		}

		public String clock() {
			return new SimpleDateFormat("HH:mm:ss").format(new Date(time));
		}

		/** Whether a pending limit or stop order trades at price. */
		boolean triggers(double p) {
			if (type == 'L') {
				return direction == 0 ? p <= price : p >= price;
			}
			return direction == 0 ? p >= price : p <= price;
		}
	}

	public static final class Account {
		public final String name, currency;
		/** The plain password from accounts.txt (the server list names the test account's). */
		public final String password;
		/** Changed by the HTTP update service; the socket login sends the nickname. */
		public volatile String nickname, address;
		/** 1 real trading, 3 and 4 simulated. */
		public final int type;
		public volatile String token = "";
		private String md5pwd;
		private double cash;
		private final Map<String, Position> positions = new LinkedHashMap<>();
		/** Positions closed since the last push (count 0). */
		private final List<Position> closed = new ArrayList<>();
		private final List<Order> orders = new ArrayList<>();

		Account(String[] f) {
			name = f[0];
			password = f[1];
			md5pwd = md5(f[1]);
			type = Integer.parseInt(f[2]);
			nickname = f[3];
			cash = Double.parseDouble(f[4]);
			currency = f[5];
			address = String.join("|", Arrays.copyOfRange(f, 6, f.length));
		}

		public synchronized String md5pwd() {
			return md5pwd;
		}

		/** editpwd@: true and the password changed when md5old is the current one. */
		public synchronized boolean changePassword(String md5old, String md5new) {
			if (!md5pwd.equals(md5old) || md5new == null || md5new.isEmpty()) {
				return false;
			}
			md5pwd = md5new;
			return true;
		}

		/**
		 * neworder@: a market order fills at the current price; a limit or stop order stays Submitted until
		 * the price reaches it (matchPending) or it is cancelled. An unknown code or a bad quantity is Inactive.
		 */
		public synchronized Order place(String code, double price, int quantity, char side, char type) {
			Order o = new Order(code, Market.get().find(code), side == 'S' ? 1 : 0, type == 'M' ? 0 : price,
					quantity, type);
			orders.add(o);
			if (o.instrument == null || quantity <= 0 || (type != 'M' && price <= 0)) {
				o.status = Order.INACTIVE;
				o.message = o.instrument == null ? "unknown contract" : "bad order";
			} else if (type == 'M' || o.triggers(Market.get().price(code))) {
				fill(o, Market.get().price(code));
			} else {
				o.message = "submitted";
			}
			return o;
		}

		/** cancleorder@: the pending order cancelled, or the order unchanged when it is no longer pending. */
		public synchronized Order cancel(String id) {
			for (Order o : orders) {
				if (o.id.equals(id)) {
					if (Order.SUBMITTED.equals(o.status)) {
						o.status = Order.CANCELLED;
						o.message = "cancelled";
					}
					return o;
				}
			}
			return null;
		}

		/** Fills the pending orders the current price reaches; returns them. */
		public synchronized List<Order> matchPending() {
			List<Order> out = new ArrayList<>();
			for (Order o : orders) {
				if (Order.SUBMITTED.equals(o.status) && o.triggers(Market.get().price(o.code))) {
					fill(o, Market.get().price(o.code));
					out.add(o);
				}
			}
			return out;
		}

		private void fill(Order o, double p) {
			Market.Instrument in = o.instrument;
			o.status = Order.FILLED;
			o.message = "filled";
			o.filled = o.quantity;
			o.fillPrice = p;
			o.fee = FEE * o.quantity;
			cash -= o.fee;
			Position pos = positions.get(o.code);
			if (pos == null || pos.count == 0) {
				pos = new Position(in);
				pos.direction = o.direction;
				positions.put(o.code, pos);
			}
			if (pos.direction == o.direction) {
				pos.avgPrice = (pos.avgPrice * pos.count + p * o.quantity) / (pos.count + o.quantity);
				pos.count += o.quantity;
				return;
			}
			// Opposite side: close what is held, open the rest the other way.
			int closing = Math.min(pos.count, o.quantity);
			o.opening = false;
			o.closed = closing;
			o.profit = (p - pos.avgPrice) * closing * in.unit * (pos.direction == 0 ? 1 : -1);
			cash += o.profit;
			pos.count -= closing;
			if (o.quantity > closing) {
				pos.direction = o.direction;
				pos.count = o.quantity - closing;
				pos.avgPrice = p;
			}
			if (pos.count == 0) {
				positions.remove(o.code);
				closed.add(pos);
			}
		}

		/** Orders in one state, newest first. */
		public synchronized List<Order> orders(String status) {
			List<Order> out = new ArrayList<>();
			for (Order o : orders) {
				if (o.status.equals(status)) {
					out.add(0, o);
				}
			}
			return out;
		}

		public synchronized List<Position> positions() {
			return new ArrayList<>(positions.values());
		}

		/** The trade server's push: the positions closed since the last push, once with count 0, then the open ones. */
		public synchronized List<Position> pushedPositions() {
			List<Position> out = new ArrayList<>(closed);
			closed.clear();
			out.addAll(positions.values());
			return out;
		}

		public synchronized double cash() {
			return cash;
		}

		/**
		 * querysummary@: net asset (cash + open profit), initial margin, maintenance margin, available
		 * (net asset - initial margin), working capital (= available), T+0 count (-1 unlimited).
		 */
		public synchronized double[] summary() {
			double net = cash, init = 0, maint = 0;
			for (Position p : positions.values()) {
				double last = Market.get().price(p.instrument.code);
				net += p.profit(last);
				double value = last * p.count * p.instrument.unit;
				init += value * INIT_MARGIN;
				maint += value * MAINT_MARGIN;
			}
			return new double[] {net, init, maint, net - init, net - init, -1};
		}
	}
}
