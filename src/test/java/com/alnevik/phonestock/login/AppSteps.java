package com.alnevik.phonestock.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.activity.WelcomeActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.DeviceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServers;

/**
 * The app's own start for the tests: the launcher activity, the login screens as the user fills them in, and
 * MainActivity with its two services bound as the system binds them. The stand-ins run in this JVM.
 */
public final class AppSteps {

	public static StubServers servers() throws Exception {
		return StubServers.start();
	}

	/** Runs the main looper (and its delayed messages) until the condition holds; the app's threads run for real. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app to start an activity of this class and returns its intent (other starts are skipped). */
	public static Intent started(Class<? extends Activity> activity) {
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
	}

	/** Waits for the app to start an activity whose intent matches (other starts are skipped). */
	public static Intent started(Predicate<Intent> which) {
		Application app = RuntimeEnvironment.getApplication();
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && which.test(next)) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** WelcomeActivity as the launcher starts it; returns Login_Main as Welcome opens it. */
	public static Login_Main start() throws Exception {
		servers();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		return Robolectric.buildActivity(Login_Main.class, started(Login_Main.class)).setup().get();
	}

	/** Types the account and password into the login screen and taps its login button. */
	public static void type(Activity screen, int account, int password, int button, String name, String pwd) {
		((EditText) screen.findViewById(account)).setText(name);
		((EditText) screen.findViewById(password)).setText(pwd);
		screen.findViewById(button).performClick();
	}

	/** A real-account login from the start screen through Login_DengLu; returns the MainActivity it opens. */
	public static MainActivity loginReal(String name, String pwd) throws Exception {
		Login_Main main = start();
		main.findViewById(R.id.login_main_denglu).performClick();
		Login_DengLu dengLu = Robolectric.buildActivity(Login_DengLu.class, started(Login_DengLu.class)).setup().get();
		type(dengLu, R.id.login_denglu_shouji, R.id.login_denglu_mima, R.id.login_denglu_bt, name, pwd);
		return main(started(MainActivity.class)).get();
	}

	/** MainActivity for this intent, with DeviceService and BackService bound as the system binds them. */
	public static ActivityController<MainActivity> main(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<?> service : new Class<?>[] {DeviceService.class, BackService.class}) {
			Intent bind = new Intent(app, service);
			android.app.Service s = service == BackService.class
					? Robolectric.buildService(BackService.class).create().get()
					: Robolectric.buildService(DeviceService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service), s.onBind(bind));
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * The network going bad under the app: the JVM's HTTP proxy (the stand-ins) points at a listener here that
	 * holds each request unanswered (slow) or cuts it at once (down), until online() points the proxy back and
	 * cuts the held ones. The listener stays open: were the proxy to refuse, HttpURLConnection would connect
	 * straight to the hosts the code names.
	 */
	public static final class Network {
		private static ServerSocket listener;
		private static final List<Socket> held = new ArrayList<>();
		private static boolean holding;
		private static String standIns;

		public static synchronized void slow() throws IOException {
			offline(true);
		}

		public static synchronized void down() throws IOException {
			offline(false);
		}

		private static void offline(boolean hold) throws IOException {
			if (listener == null) {
				listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				Thread accept = new Thread(() -> {
					try {
						while (true) {
							take(listener.accept());
						}
					} catch (IOException e) {
						// not closed while the JVM runs
					}
				});
				accept.setDaemon(true);
				accept.start();
			}
			holding = hold;
			standIns = System.getProperty("http.proxyPort");
			System.setProperty("http.proxyPort", String.valueOf(listener.getLocalPort()));
		}

		private static synchronized void take(Socket request) throws IOException {
			if (holding) {
				held.add(request);
			} else {
				request.close();
			}
		}

		public static synchronized void online() throws IOException {
			System.setProperty("http.proxyPort", standIns);
			holding = false;
			for (Socket request : held) {
				request.close();
			}
			held.clear();
		}
	}

	/** Closes what a login opened, so the next test logs in afresh. */
	public static void logout() {
		if (BackService.socketService != null) {
			BackService.socketService.close();
		}
		BackService.closeTradeService();
		BackData.clear();
	}
}
