package com.alnevik.phonestock.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.MD5;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * A trading login for the tests: the socket login as Login_DengLu makes it, the account type in ACache
 * as the HTTP login stores it, and BackService bound as MainActivity binds it (it opens the trade and
 * query sockets).
 */
public final class TradeSession {

	private ServiceController<BackService> backService;

	public static TradeSession login(String name, String password, String type) throws Exception {
		int loginPort = StubServers.start().sockets.loginPort();
		// a fresh start: no order banner up from an earlier test (the banner clears this when it closes)
		MyApplication.isOrderNotificationActivityAlive = false;
		ACache.get(RuntimeEnvironment.getApplication()).put("type", type);
		final String[] result = new String[1];
		new Thread(() -> {
			try {
				BackService.socketService.startMarket(name, new MD5().getMD5Lower(password), "127.0.0.1",
						loginPort, "r1", o -> result[0] = (String) o);
			} catch (InterruptedException e) {
				result[0] = "interrupted";
			}
		}).start();
		waitFor(() -> result[0] != null);
		assertEquals("1", result[0]);
		TradeSession session = new TradeSession();
		session.backService = Robolectric.buildService(BackService.class).create().bind();
		waitFor(() -> BackService.tradeService != null && BackService.tradeQueryServices != null
				&& BackService.tradeService.getServer().getSocketState()
				&& BackService.tradeQueryServices.getServer().getSocketState());
		return session;
	}

	/** The contract's market server once its first quote has arrived. */
	public static Server quoted(String heyue) {
		waitFor(() -> MarketLoginDataSource.get(heyue) != null && MarketLoginDataSource.get(heyue).getLastDataMap() != null);
		return MarketLoginDataSource.get(heyue);
	}

	public void logout() {
		backService.unbind().destroy();
		BackService.socketService.close();
	}

	/** Runs the main looper until the condition holds (the app's own threads run for real). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
