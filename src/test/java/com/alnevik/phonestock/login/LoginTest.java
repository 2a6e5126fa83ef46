/*
 * Drives each login route end to end against the stub servers: a real account typed into
 * Login_DengLu, a simulated account through Login_MoNi, the try-it button, a saved token reused on
 * restart, the input checks, and the trouble dialog's speed test and simulated-account offers.
 * Each test starts from the launcher or a login screen through AppSteps, then checks what the
 * login left in ACache, in the shared preferences and in MarketLoginDataSource. The sockets,
 * BackData and the market cache are static, so closeSockets must run after every test for the next
 * one to log in from nothing.
 */
package com.alnevik.phonestock.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.AppConfig;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Market;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final ACache cache = ACache.get(RuntimeEnvironment.getApplication());

	@After
	public void closeSockets() {
		// Sockets and BackData go first, then the cached market servers, so wholeNumberPricesKept
		// cannot pass on a server left over from an earlier test.
		AppSteps.logout();
		MarketLoginDataSource.clearAll();
	}

	@Test
	public void realAccountLogsInAndLoadsTheStockLists() throws Exception {
		AppSteps.loginReal("demo", "demo123");
		assertEquals("1", cache.getAsString("type"));
		assertEquals("demo", prefs().getString("accountShiPan", ""));
		assertFalse(prefs().getString("token", "").isEmpty());
		// The A-share and HK lists keep loading after MainActivity opens, so the test polls until
		// both lists and their market entries exist.
		AppSteps.waitFor(() -> BackData.get("aguMapList") != null && BackData.get("hkMapList") != null
				&& MarketLoginDataSource.get("CSMCSM_1") != null && MarketLoginDataSource.get("HKSHKS_1") != null);
		wholeNumberPricesKept();
	}

	@Test
	public void simulatedAccountLogsIn() throws Exception {
		Login_Main main = AppSteps.start();
		main.findViewById(R.id.login_main_moni).performClick();
		Login_MoNi moNi = Robolectric.buildActivity(Login_MoNi.class, AppSteps.started(Login_MoNi.class)).setup().get();
		AppSteps.type(moNi, R.id.login_denglu_shouji_moni, R.id.login_denglu_mima_moni, R.id.login_denglu_bt_moni, "sim3", "sim123");
		AppSteps.started(MainActivity.class);
		assertEquals("3", cache.getAsString("type"));
		assertEquals("sim3", prefs().getString("accountMoni", ""));
		wholeNumberPricesKept();
	}

	@Test
	public void tryItLogsInWithTheTestServersAccount() throws Exception {
		Login_Main main = AppSteps.start();
		main.findViewById(R.id.login_main_tiyan).performClick();
		AppSteps.started(MainActivity.class);
		assertEquals("4", cache.getAsString("type"));
		assertEquals("test", cache.getAsString("account"));
		wholeNumberPricesKept();
	}

	/** The A and HK shares the login lists keep a whole-number price (no decimal part) as it is. */
	private static void wholeNumberPricesKept() {
		// Each key splits on underscores, so for CSM_000858_1 the stub quote is looked up by
		// 000858, and its preClose must equal the app's yesterday close to within 0.001.
		for (String heyue : new String[] {"CSM_000858_1", "HKS_00941_1"}) {
			AppSteps.waitFor(() -> MarketLoginDataSource.get(heyue) != null);
			assertEquals(Market.get().quote(heyue.split("_")[1]).preClose,
					MarketLoginDataSource.get(heyue).getYesterdayClosePrice(), 0.001);
		}
	}

	@Test
	public void theLoginScreensOpenAtOnceOnASlowNetwork() throws Exception {
		AppSteps.servers();
		// With both server lists null, each login screen has to fetch them over HTTP, which the
		// slow network then stalls.
		AppConfig.setServers(null); // no server list fetched yet
		AppConfig.setTestServers(null);
		AppSteps.Network.slow();
		try {
			for (Class<? extends Activity> screen : List.of(Login_DengLu.class, Login_MoNi.class)) {
				long start = System.currentTimeMillis();
				// setup() runs onCreate through onResume, and it must return within 5 s, so the
				// fetch may not wait on the main thread.
				Robolectric.buildActivity(screen).setup();
				// the server list's request waits up to 10 s for an answer
				assertTrue(System.currentTimeMillis() - start < 5000);
			}
		} finally {
			// This is in finally so the proxy comes back even on failure; cutting the held
			// requests fails the pending fetch, which the toast below reports.
			AppSteps.Network.online();
		}
		AppSteps.waitFor(() -> "登录服务器连接超时！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordStayOnTheScreen() throws Exception {
		AppSteps.start();
		Login_DengLu dengLu = Robolectric.buildActivity(Login_DengLu.class).setup().get();
		// The two empty-field toasts show on the click itself, so plain asserts are enough; only
		// the wrong password needs a server round trip and a wait.
		AppSteps.type(dengLu, R.id.login_denglu_shouji, R.id.login_denglu_mima, R.id.login_denglu_bt, "", "demo123");
		assertEquals("账号不能为空!", ShadowToast.getTextOfLatestToast());
		AppSteps.type(dengLu, R.id.login_denglu_shouji, R.id.login_denglu_mima, R.id.login_denglu_bt, "demo", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		AppSteps.type(dengLu, R.id.login_denglu_shouji, R.id.login_denglu_mima, R.id.login_denglu_bt, "demo", "wrong1");
		AppSteps.waitFor(() -> "用户名或密码错误!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dengLu.isFinishing());
		assertNull(cache.getAsString("token"));
	}

	@Test
	public void aSavedTokenLogsInAgainByItself() throws Exception {
		AppSteps.loginReal("demo", "demo123");
		// Only the sockets and ACache are emptied; the token from the first login stays in the
		// shared preferences, so start() must reach MainActivity with no typing and rebuild
		// account and type in ACache.
		AppSteps.logout();
		cache.clear();
		AppSteps.start();
		AppSteps.started(MainActivity.class);
		assertEquals("demo", cache.getAsString("account"));
		assertEquals("1", cache.getAsString("type"));
	}

	@Test
	public void loginTroubleOffersTheSpeedTestAndTheSimulatedAccount() throws Exception {
		AppSteps.start();
		Login_DengLu dengLu = Robolectric.buildActivity(Login_DengLu.class).setup().get();
		dengLu.findViewById(R.id.login_denglu_kunnan).performClick();
		// The speed test is started for a result with request code 1, and that intent is reused to
		// build Login_CeSu and to deliver its result.
		ShadowDialog.getLatestDialog().findViewById(R.id.login_denglukunnan_bt_cesu).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(dengLu).getNextStartedActivityForResult();
		assertEquals(Login_CeSu.class.getName(), forResult.intent.getComponent().getClassName());
		assertEquals(1, forResult.requestCode);

		Login_CeSu ceSu = Robolectric.buildActivity(Login_CeSu.class, forResult.intent).setup().get();
		android.widget.ListView rows = ceSu.findViewById(R.id.cesu_listview);
		// The item listener is set only once the delays are measured and the fastest server
		// ticked, so rows are not tapped before then.
		AppSteps.waitFor(() -> rows.getOnItemClickListener() != null); // once the fastest server is ticked
		List<Server> servers = AppConfig.getServers();
		assertTrue(servers.get(0).getDelay().endsWith("ms"));
		// the tick follows each tap, also when the list redraws
		shadowOf(rows).performItemClick(1);
		// Tapping row 1 and then row 0 must leave only row 0 ticked.
		shadowOf(rows).performItemClick(0);
		// A condition that already holds still idles the main looper once, which runs the redraw
		// the taps posted.
		AppSteps.waitFor(() -> true);
		assertTrue(servers.get(0).isCheckState() && !servers.get(1).isCheckState());
		ceSu.onBackPressed();
		Intent result = shadowOf(ceSu).getResultIntent();
		assertEquals("127.0.0.1", result.getStringExtra("IP"));
		shadowOf(dengLu).receiveResult(forResult.intent, Login_CeSu.RESULT_CODE, result);

		dengLu.findViewById(R.id.login_denglu_kunnan).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The simulated-account button opens Login_MoNi and finishes Login_DengLu.
		dialog.findViewById(R.id.login_denglukunnan_bt_monipan).performClick();
		AppSteps.started(Login_MoNi.class);
		assertTrue(dengLu.isFinishing());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("false", Context.MODE_PRIVATE);
	}
}
