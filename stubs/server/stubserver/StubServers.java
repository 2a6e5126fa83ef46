// Starts the stand-ins for the app's servers (which can't be had) on 127.0.0.1: the socket servers (SocketServers)
// and the HTTP/HTTPS/SOAP services (HttpStub), and points the JVM's proxy settings at them so every HTTP URL that
// the app names reaches the stand-in. Tests call start(); stubs/run-servers.sh runs main.
package stubserver;

public final class StubServers {

	private static StubServers running;

	public final SocketServers sockets;
	public final HttpStub http;

	private StubServers() throws Exception {
		sockets = SocketServers.start();
		http = HttpStub.start(sockets.loginPort());
	}

	/** Starts everything once (a second call returns the running instance) and sets the proxy and trust settings. */
	public static synchronized StubServers start() throws Exception {
		if (running == null) {
			running = new StubServers();
			String port = String.valueOf(running.http.port());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(running.http.tunnelPort()));
			System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
			System.setProperty("javax.net.ssl.trustStore", Market.dataFile("tls.p12").toAbsolutePath().toString());
			System.setProperty("javax.net.ssl.trustStorePassword", HttpStub.KEYSTORE_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		StubServers s = start();
		System.out.println("login server 127.0.0.1:" + s.sockets.loginPort());
		System.out.println("HTTP (http.proxyPort) 127.0.0.1:" + s.http.port());
		System.out.println("HTTPS CONNECT (https.proxyPort) 127.0.0.1:" + s.http.tunnelPort());
		System.out.println("App JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.http.port()
				+ " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.http.tunnelPort()
				+ " -Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore")
				+ " -Djavax.net.ssl.trustStorePassword=" + HttpStub.KEYSTORE_PASSWORD);
		Thread.currentThread().join();
	}
}
