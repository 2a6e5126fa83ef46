/*
 * Logs in as demo through the full app start, opens the own tab in MainActivity and checks each of
 * its rows: the nickname, the activities and web pages they open, and the support call gated by
 * the CALL_PHONE permission. The permission answers go through answer, which returns them to
 * MainActivity through the request-permissions intent.
 */
package com.alnevik.phonestock.mainfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.AccountActivity;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.owns.AboutActivity;
import com.alnevik.phonestock.owns.SheZhi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnFragmentTest {

	@After
	public void closeSockets() {
		// Closes the sockets and BackData the login opened, so the next test starts logged out.
		AppSteps.logout();
	}

	@Test
	public void theOwnTabShowsTheNicknameAndOpensItsRows() throws Exception {
		MainActivity main = AppSteps.loginReal("demo", "demo123");
		main.findViewById(R.id.rb_own).performClick();
		// The tab switch commits its fragment on the main looper, so the looper is idled before
		// OwnFragment.ownFragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		View own = OwnFragment.ownFragment.getView();
		assertEquals("演示账户", ((TextView) own.findViewById(R.id.own_nicheng_own)).getText().toString());

		own.findViewById(R.id.own_linear_meigu).performClick();
		AppSteps.started(AccountActivity.class);
		own.findViewById(R.id.own_linear_shezhi).performClick();
		AppSteps.started(SheZhi.class);
		own.findViewById(R.id.own_linear_bangzhu).performClick();
		// The help and website rows start ACTION_VIEW intents; the predicate skips any other start
		// in between.
		assertEquals("http://www.stockdata.example/contact.html", AppSteps.started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
		own.findViewById(R.id.own_linear_guanwang).performClick();
		assertEquals("http://www.stockdata.example/index.html", AppSteps.started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
		own.findViewById(R.id.own_linear_guanyu).performClick();
		AppSteps.started(AboutActivity.class);

		// Without the permission the tab asks for it; a denial with "don't ask again" (the rationale flag
		// stays false) is not asked again, and a grant on the next tap shows the dial dialog.
		own.findViewById(R.id.own_linear_kefu).performClick();
		// Kept so that, after the denial, assertSame shows the tab made no new request.
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		answer(main, PackageManager.PERMISSION_DENIED);
		assertEquals("获取权限失败，请重新获取!", ShadowToast.getTextOfLatestToast());
		assertSame(asked, shadowOf(main).getLastRequestedPermission());
		own.findViewById(R.id.own_linear_kefu).performClick();
		// Granted in the shadow application before the answer, so a later check of the permission
		// also passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		answer(main, PackageManager.PERMISSION_GRANTED);
		assertEquals("拨打客服电话: 400-000-0000", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		own.findViewById(R.id.own_linear_kefu).performClick();
		// With the permission held, the tap shows the call dialog at once, and its positive button
		// starts ACTION_DIAL with a tel: URI.
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("tel:400-000-0000", AppSteps.started(i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString());
	}

	/** The system's answer to the activity's last permission request, as it comes back to the activity. */
	private static void answer(MainActivity main, int result) {
		// The results array below has a single entry, so this answer fits a request for one
		// permission.
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		// The request intent is the package manager's request-permissions intent, which lets the
		// shadow match the result to the pending permission request.
		shadowOf(main).receiveResult(main.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}
}
