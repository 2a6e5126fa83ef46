/*
 * Robolectric tests of the launcher. Starting the app must fetch the server list into AppConfig
 * and reach the login screen without an update dialog. When the installed version is set older,
 * the app must show a download dialog that can't be dismissed and must refuse login until the
 * update is taken.
 */
package com.alnevik.phonestock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.login.Login_Main;
import com.alnevik.phonestock.update.DownloadAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void theLauncherFetchesTheServerListAndOpensTheLoginScreen() throws Exception {
		Login_Main main = AppSteps.start();
		// The first server's ip and the first test server's account come from the fetched list.
		assertEquals("127.0.0.1", AppConfig.getServers().get(0).getIp());
		assertEquals("test", AppConfig.getTestServers().get(0).getTestAccount());
		assertTrue(main.findViewById(R.id.login_main_denglu).isShown());
		assertFalse(ShadowDialog.getLatestDialog() instanceof DownloadAlertDialog);
	}

	@Test
	public void anOlderVersionMustUpdate() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		// Reports external storage as mounted before the app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Login_Main main = AppSteps.start();
		AppSteps.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadAlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.download_negative).getVisibility());
		// The dialog has no negative button and ignores back, so it stays open.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());

		main.findViewById(R.id.login_main_denglu).performClick();
		// Login is refused with a toast while the update is pending.
		AppSteps.waitFor(() -> "请重新进入软件 然后选择升级".equals(ShadowToast.getTextOfLatestToast()));

		dialog.findViewById(R.id.download_positive).performClick();
		Intent view = AppSteps.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		// Taking the update opens the APK download link in a VIEW intent.
		assertEquals("http://www.stockdata.example/apk/phonestock.apk", view.getDataString());
	}
}
