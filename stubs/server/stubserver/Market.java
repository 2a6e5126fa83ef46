// Stand-in for the exchanges' quote feed behind the app's market-data and quote servers (which can't be had):
// instruments from stubs/data/instruments.txt, prices from a seeded random walk, so every snapshot, bar and
// quote frame comes from one price source (deterministic per code and 1 s step).
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Market {

	public static final class Instrument {
		public final String market, code, name, exchange;
		public final double basePrice;
		public final int decimals, unit;

		Instrument(String[] f) {
			market = f[0];
			code = f[1];
			name = f[2];
			basePrice = Double.parseDouble(f[3]);
			decimals = Integer.parseInt(f[4]);
			unit = f.length > 5 ? Integer.parseInt(f[5]) : 1;
			exchange = f.length > 6 ? f[6] : "";
		}

		/** Market as the trade side names it: SH/SZ for A shares, else the market key. */
		public String tradeMarket() {
			return exchange.isEmpty() ? market : exchange;
		}

		/** A futures contract's expiry month yyyyMM from its code (GC1712 -> 201712); "" for the others. */
		public String expiry() {
			String rest = code.substring(Math.min(market.length(), code.length()));
			return code.startsWith(market) && rest.matches("\\d{4}") ? "20" + rest : "";
		}

		public double tick() {
			return Math.pow(10, -decimals);
		}

		public String format(double v) {
			return String.format(Locale.US, "%." + decimals + "f", v);
		}
	}

	public static final class Quote {
		public double last, bid, ask, open, high, low, preClose;
		public int bidSize, askSize;
		public long volume;
	}

	public static final class Bar {
		public long time;
		public double open, close, high, low;
		public long volume;
	}

	private static final long DAY = 86_400_000L;
	/** Seconds of each noise layer and its share of the base price; the 1 s layer makes every tick move. */
	private static final long[] SCALES = {1, 60, 3_600, 86_400, 2_592_000};
	private static final double[] AMPLITUDES = {0.0006, 0.002, 0.006, 0.02, 0.08};

	private static Market instance;

	private final Map<String, String[]> markets = new LinkedHashMap<>();
	private final Map<String, Instrument> instruments = new LinkedHashMap<>();

	public static synchronized Market get() {
		if (instance == null) {
			instance = new Market(dataFile("instruments.txt"));
		}
		return instance;
	}

	/** stubs/data/<name>, found from the working directory (the project root under Maven) or -Dstubs.data. */
	static Path dataFile(String name) {
		String dir = System.getProperty("stubs.data");
		Path p = dir != null ? Paths.get(dir, name) : Paths.get("stubs", "data", name);
		return Files.exists(p) ? p : Paths.get("..", "stubs", "data", name);
	}

	static List<String[]> records(Path file) {
		List<String[]> out = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					out.add(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	Market(Path file) {
		for (String[] f : records(file)) {
			if (f.length == 3) {
				markets.put(f[0], f);
			} else {
				instruments.put(f[1], new Instrument(f));
			}
		}
	}

	/** Market keys in file order (GC, CL, SI, CSM, ASM, HKS, FEC). */
	public List<String> markets() {
		return new ArrayList<>(markets.keySet());
	}

	public String marketName(String market) {
		return markets.get(market)[1];
	}

	/** The service name the market-data server announces in its contract list (e.g. COMEX). */
	public String serviceName(String market) {
		return markets.get(market)[2];
	}

	public List<Instrument> list(String market) {
		List<Instrument> out = new ArrayList<>();
		for (Instrument i : instruments.values()) {
			if (i.market.equals(market)) {
				out.add(i);
			}
		}
		return out;
	}

	public Instrument find(String code) {
		return code == null ? null : instruments.get(code);
	}

	public double price(String code) {
		return priceAt(code, System.currentTimeMillis());
	}

	/** The walk's price at the second holding millis, rounded to the instrument's decimals. */
	public double priceAt(String code, long millis) {
		Instrument in = instruments.get(code);
		long second = Math.floorDiv(millis, 1000L);
		double move = 0;
		for (int k = 0; k < SCALES.length; k++) {
			long step = Math.floorDiv(second, SCALES[k]);
			double frac = (second - step * SCALES[k]) / (double) SCALES[k];
			double a = noise(code, k, step), b = noise(code, k, step + 1);
			move += AMPLITUDES[k] * (a + (b - a) * frac);
		}
		double scale = Math.pow(10, in.decimals);
		return Math.round(in.basePrice * (1 + move) * scale) / scale;
	}

	public Quote quote(String code) {
		Instrument in = instruments.get(code);
		long now = System.currentTimeMillis();
		long dayStart = Math.floorDiv(now, DAY) * DAY;
		Bar day = bar(code, dayStart, now + 1);
		Quote q = new Quote();
		q.last = day.close;
		q.open = day.open;
		q.high = day.high;
		q.low = day.low;
		q.volume = day.volume;
		q.preClose = priceAt(code, dayStart - 1000);
		q.bid = round(in, q.last - in.tick());
		q.ask = round(in, q.last + in.tick());
		long s = Math.floorDiv(now, 1000L);
		q.bidSize = 1 + (int) (Math.abs(hash(code, 7, s)) % 50);
		q.askSize = 1 + (int) (Math.abs(hash(code, 8, s)) % 50);
		return q;
	}

	/** count bars of the given minutes ending with the one holding endMillis, oldest first. */
	public List<Bar> bars(String code, int minutes, int count, long endMillis) {
		List<Bar> out = new ArrayList<>();
		long start = barStart(minutes, endMillis);
		for (int n = 0; n < count; n++) {
			long end = minutes == 43200 ? monthAfter(start) : start + minutes * 60_000L;
			out.add(0, bar(code, start, Math.min(end, endMillis + 1)));
			start = barStart(minutes, start - 1);
		}
		return out;
	}

	private static long barStart(int minutes, long t) {
		if (minutes == 43200) {
			java.time.LocalDate d = java.time.Instant.ofEpochMilli(t).atZone(java.time.ZoneOffset.UTC).toLocalDate();
			return d.withDayOfMonth(1).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
		}
		long len = minutes * 60_000L;
		long offset = minutes == 10080 ? 4 * DAY : 0; // weeks start on Monday (1970-01-05)
		return Math.floorDiv(t - offset, len) * len + offset;
	}

	private static long monthAfter(long start) {
		return java.time.Instant.ofEpochMilli(start).atZone(java.time.ZoneOffset.UTC).plusMonths(1).toInstant()
				.toEpochMilli();
	}

	/** One bar over [start, end): open, close, high and low sampled from the walk (at most ~240 samples). */
	private Bar bar(String code, long start, long end) {
		Bar b = new Bar();
		b.time = start;
		long step = Math.max(1000L, (end - start) / 240 / 1000 * 1000);
		b.open = b.high = b.low = priceAt(code, start);
		for (long t = start; t < end; t += step) {
			double p = priceAt(code, t);
			b.high = Math.max(b.high, p);
			b.low = Math.min(b.low, p);
		}
		b.close = priceAt(code, end - 1);
		b.high = Math.max(b.high, b.close);
		b.low = Math.min(b.low, b.close);
		long seconds = Math.max(1, (end - start) / 1000);
		b.volume = seconds * (1 + Math.abs(hash(code, 9, start / 60_000L)) % 20);
		return b;
	}

	private static double round(Instrument in, double v) {
		double scale = Math.pow(10, in.decimals);
		return Math.round(v * scale) / scale;
	}

	private static double noise(String code, int layer, long step) {
		return (hash(code, layer, step) >>> 11) / (double) (1L << 53) * 2 - 1;
	}

	private static long hash(String code, int layer, long step) {
		long z = code.hashCode() * 0x9E3779B97F4A7C15L + layer * 0xBF58476D1CE4E5B9L + step * 0x94D049BB133111EBL;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
