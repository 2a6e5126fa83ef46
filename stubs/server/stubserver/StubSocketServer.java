// Stand-in plumbing shared by the socket servers the app talks to (login, market data, trade, query), which
// can't be had: a listener on 127.0.0.1 with an ephemeral port, one thread per connection, the app's
// "^^<GBK length>~~<body>" framing and its "key:value#" fields.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class StubSocketServer {

	static final Charset GBK = Charset.forName("GBK");
	/** Requests carry no terminator; a read may hold several, each starting with one of these verbs. */
	private static final String REQUESTS =
			"(?=(login|neworder|cancleorder|querystateorders|queryposition|querysummary|editpwd)@)";

	private final ServerSocket listener;
	final Set<Conn> connections = ConcurrentHashMap.newKeySet();

	StubSocketServer() throws IOException {
		listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!listener.isClosed()) {
				try {
					Conn c = new Conn(listener.accept());
					connections.add(c);
					daemon(() -> {
						try {
							serve(c);
						} catch (IOException | RuntimeException e) {
							// the client went away or sent what this server doesn't take: drop it
						} finally {
							connections.remove(c);
							c.close();
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Runs on the connection's own thread; the connection is closed when it returns. */
	abstract void serve(Conn c) throws IOException;

	public int port() {
		return listener.getLocalPort();
	}

	boolean stopped() {
		return listener.isClosed();
	}

	public void stop() {
		try {
			listener.close();
		} catch (IOException ignored) {
		}
		for (Conn c : connections) {
			c.close();
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "stub-socket");
		t.setDaemon(true);
		t.start();
	}

	static String frame(String body) {
		return "^^" + body.getBytes(GBK).length + "~~" + body;
	}

	/** "verb@k:v#k:v#@" -> {k=v}; pairs without ':' are left out. */
	static Map<String, String> fields(String request) {
		Map<String, String> map = new HashMap<>();
		String body = request.substring(request.indexOf('@') + 1);
		for (String pair : body.split("#")) {
			int colon = pair.indexOf(':');
			if (colon > 0) {
				map.put(pair.substring(0, colon), pair.substring(colon + 1));
			}
		}
		return map;
	}

	/** The name and mark-check the market, trade and query servers take: md5(md5pwd + mark + range). */
	static Accounts.Account marketLogin(String request, String secret) {
		Map<String, String> f = fields(request);
		Accounts.Account a = Accounts.get().find(f.get("name"));
		if (a == null || f.get("mark") == null || f.get("loginrange") == null) {
			return null;
		}
		String expected = Accounts.md5(a.md5pwd() + mark(a.name, secret) + f.get("loginrange"));
		return expected.equals(f.get("mark")) ? a : null;
	}

	/** The session mark the login server hands out for an account. */
	static String mark(String name, String secret) {
		return Accounts.md5(name + secret).substring(0, 16);
	}

	static final class Conn {
		final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		volatile Accounts.Account account;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		/** The requests in the next read (the app writes each one with a single flush); null at EOF. */
		List<String> read() throws IOException {
			byte[] buf = new byte[8192];
			int n = in.read(buf);
			if (n < 0) {
				return null;
			}
			List<String> out = new ArrayList<>();
			for (String r : new String(buf, 0, n, StandardCharsets.UTF_8).split(REQUESTS)) {
				if (!r.isEmpty()) {
					out.add(r);
				}
			}
			return out;
		}

		/** One write holding the given text, GBK as the app decodes it. */
		synchronized void write(String text) throws IOException {
			out.write(text.getBytes(GBK));
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
