/*
 * Covers the settings screen after a real-account login: the password-change screen and the logout
 * dialog. The change test checks each validation failure by its toast before making a successful
 * change. Both tests reach SheZhi through settings(), which logs in, opens the own tab and builds
 * SheZhi from the Intent the tab started. closeSockets logs out after each test. The change test
 * also checks the new digest in the prefs and in the Accounts record, then sets the password back
 * so the demo account is unchanged afterwards.
 */
package com.alnevik.phonestock.owns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.Login_DengLu;
import com.alnevik.phonestock.mainfragment.OwnFragment;
import com.alnevik.phonestock.utils.MD5;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SheZhiTest {

	/**
	 * Digests passwords the same way as the prefs and the account record compare them.
	 */
	private final MD5 md5 = new MD5();

	@After
	public void closeSockets() {
		AppSteps.logout();
	}

	@Test
	public void changingThePasswordChecksTheNewOneAndTheOldOne() throws Exception {
		SheZhi settings = settings();
		settings.findViewById(R.id.own_settingkey_bt).performClick();
		ActivityController<SettingPasswordActivity> controller = Robolectric.buildActivity(SettingPasswordActivity.class,
				AppSteps.started(SettingPasswordActivity.class)).setup();
		SettingPasswordActivity screen = controller.get();
		// Length is checked first: a 3-character password fails even when the old password is
		// correct.
		change(screen, "demo123", "abc", "abc");
		assertEquals("密码长度不能小于6", ShadowToast.getTextOfLatestToast());
		// The mismatch toast appears without a wait, unlike the old-password check below.
		change(screen, "demo123", "demo456", "demo457");
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		change(screen, "wrong12", "demo456", "demo456");
		// Only this check and the success need a wait, because they finish off the main thread.
		AppSteps.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		change(screen, "demo123", "demo456", "demo456");
		AppSteps.waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
		// Success stores the new digest under "password" in the prefs file.
		assertEquals(md5.getMD5Lower("demo456"), prefs().getString("password", ""));
		assertEquals(md5.getMD5Lower("demo456"), Accounts.get().find("demo").md5pwd());
		// Sets the password back to demo123 through the service so later tests can still log in.
		// The expected reply is "1".
		assertEquals("1", BackService.getTradeQueryServices().changePassword(md5.getMD5Lower("demo456"), md5.getMD5Lower("demo123")));
		// it closes with no field holding the focus, as does the title's back
		controller.pause().stop().destroy();
		settings.findViewById(R.id.own_settingkey_bt).performClick();
		controller = Robolectric.buildActivity(SettingPasswordActivity.class,
				AppSteps.started(SettingPasswordActivity.class)).setup();
		controller.get().findViewById(R.id.companyinfo_title_back).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void loggingOutReturnsToTheLoginScreenWithTheDataCleared() throws Exception {
		SheZhi settings = settings();
		settings.findViewById(R.id.own_own_shezhi_bt).performClick();
		// Confirms the logout through the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppSteps.started(Login_DengLu.class);
		// Logout clears MainActivity's static handle and finishes the settings screen.
		assertTrue(MainActivity.mainActivity == null && settings.isFinishing());
		// The token must be gone from all three places that hold it: ACache, the prefs file and
		// BackData.
		assertNull(ACache.get(RuntimeEnvironment.getApplication()).getAsString("token"));
		assertNull(prefs().getString("token", null));
		assertNull(BackData.get("token"));
	}

	/** SheZhi as the 我的 tab opens it after a real-account login. */
	private SheZhi settings() throws Exception {
		MainActivity main = AppSteps.loginReal("demo", "demo123");
		main.findViewById(R.id.rb_own).performClick();
		// Lets the own tab's fragment attach before its view is used.
		shadowOf(Looper.getMainLooper()).idle();
		OwnFragment.ownFragment.getView().findViewById(R.id.own_linear_shezhi).performClick();
		return Robolectric.buildActivity(SheZhi.class, AppSteps.started(SheZhi.class)).setup().get();
	}

	private static void change(SettingPasswordActivity screen, String old, String password, String again) {
		((TextView) screen.findViewById(R.id.oldpassword_et)).setText(old);
		((TextView) screen.findViewById(R.id.newpassword_et)).setText(password);
		((TextView) screen.findViewById(R.id.againnewpassword)).setText(again);
		screen.findViewById(R.id.password_commit).performClick();
	}

	private static SharedPreferences prefs() {
		// The prefs file is named "false". The password and token checks above read from it.
		return RuntimeEnvironment.getApplication().getSharedPreferences("false", Context.MODE_PRIVATE);
	}
}
