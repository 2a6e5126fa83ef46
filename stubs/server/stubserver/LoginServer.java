// Stand-in for the app's login server (which can't be had): checks the account and answers with the
// server list (one market-data server per market key, the trade server and the query server); the reset
// login (#uContract:) is answered with that one server's record and a newline.
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LoginServer extends StubSocketServer {

	private final String secret;
	/** Server records "num|name|key|ip|port|flag|type|serviceName|date|range|", set by SocketServers. */
	volatile List<String> records = List.of();

	LoginServer(String secret) throws IOException {
		this.secret = secret;
	}

	@Override
	void serve(Conn c) throws IOException {
		List<String> requests = c.read();
		if (requests == null || requests.isEmpty()) {
			return;
		}
		String request = requests.get(0);
		Map<String, String> f = fields(request);
		boolean reset = f.containsKey("uContract");
		String reply;
		if (!Accounts.get().checkPassword(f.get("uName"), f.get("uPwd"))) {
			reply = "loginresult@status:-1#@";
		} else {
			Accounts.Account a = Accounts.get().find(f.get("uName"));
			StringBuilder servers = new StringBuilder();
			for (String r : records) {
				if (!reset || r.startsWith(f.get("uContract") + "|")) {
					servers.append(servers.length() == 0 ? "" : "&").append(r);
				}
			}
			reply = "loginresult@status:1#mark:" + mark(a.name, secret) + "#code:" + a.type + "#loginrange:"
					+ f.get("uRange") + "#nikename:" + a.nickname + "#markserver:" + servers + "#@";
		}
		// The first login reads until "#@" and must end there; the reset login reads one line.
		c.write(reset ? reply + "\n" : reply);
	}
}
