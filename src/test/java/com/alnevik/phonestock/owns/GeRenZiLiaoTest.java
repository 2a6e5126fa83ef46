/*
 * Walks the profile-editing flow: a login through Login_MoNi as sim3, then the own tab, the
 * profile screen, the nickname screen, and the address editor with its region dialog. It checks
 * both the screens and the shared Accounts record. A screen started for a result is built from its
 * captured Intent by open, and back returns its result to the caller, so the two calls come in
 * pairs. restore logs out and puts sim3's nickname and address back, because the test writes
 * changes through to that shared record.
 */
package com.alnevik.phonestock.owns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.login.Login_Main;
import com.alnevik.phonestock.login.Login_MoNi;
import com.alnevik.phonestock.mainfragment.OwnFragment;
import com.alnevik.phonestock.mydialog.DiZhi_Dialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class GeRenZiLiaoTest {

	/**
	 * The test reads this same object after each save to see the change.
	 */
	private final Accounts.Account sim3 = Accounts.get().find("sim3");
	/**
	 * Captured when the test instance is created, before any edit, so restore can write the
	 * starting values back.
	 */
	private final String nickname = sim3.nickname, address = sim3.address;

	@After
	public void restore() {
		// Logs out first, then resets the fields so the next test sees the original profile.
		AppSteps.logout();
		sim3.nickname = nickname;
		sim3.address = address;
	}

	@Test
	public void theProfileEditsTheNicknameAndTheAddress() throws Exception {
		Login_Main login = AppSteps.start();
		login.findViewById(R.id.login_main_moni).performClick();
		// Built from the Intent that the login screen's button started.
		Login_MoNi moNi = Robolectric.buildActivity(Login_MoNi.class, AppSteps.started(Login_MoNi.class)).setup().get();
		AppSteps.type(moNi, R.id.login_denglu_shouji_moni, R.id.login_denglu_mima_moni, R.id.login_denglu_bt_moni, "sim3", "sim123");
		MainActivity main = AppSteps.main(AppSteps.started(MainActivity.class)).get();
		main.findViewById(R.id.rb_own).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Kept so the nickname can be checked again once the profile screen is closed.
		TextView own = OwnFragment.ownFragment.getView().findViewById(R.id.own_nicheng_own);
		assertEquals(nickname, own.getText().toString());
		OwnFragment.ownFragment.getView().findViewById(R.id.own_linear_touxiang).performClick();
		// Kept because MainActivity's result for this request is delivered by hand at the end.
		Intent request = AppSteps.started(GeRenZiLiao.class);
		GeRenZiLiao profile = Robolectric.buildActivity(GeRenZiLiao.class, request).setup().get();
		assertEquals(nickname, text(profile, R.id.gerenziliao_nicheng_tv));
		// The profile shows the region and the street joined with no separator.
		assertEquals("北京市北京市朝阳区建国路1号", text(profile, R.id.gerenziliao_dizhi_tv));

		profile.findViewById(R.id.gerenziliao_nicheng_ll).performClick();
		GeRenZiLiao_NiCheng name = open(profile, GeRenZiLiao_NiCheng.class);
		((TextView) name.findViewById(R.id.own_gerenziliao_nicheng_et)).setText("新昵称");
		name.findViewById(R.id.picture_loading_iv).performClick();
		back(profile, name);
		// The save has reached the account record by the time the screen finishes.
		assertEquals("新昵称", sim3.nickname);
		assertEquals("新昵称", text(profile, R.id.gerenziliao_nicheng_tv));

		profile.findViewById(R.id.gerenziliao_dizhi_ll).performClick();
		GeRenZiLiao_DiZhi_XinZheng_dizhi editor = open(profile, GeRenZiLiao_DiZhi_XinZheng_dizhi.class);
		// The phone field comes pre-filled from the stored address.
		assertEquals("13812345678", text(editor, R.id.own_gerenziliao_dizhi_ed_2));
		editor.findViewById(R.id.own_dizhi_linera_1).performClick();
		DiZhi_Dialog region = open(editor, DiZhi_Dialog.class);
		View provinces = region.findViewById(R.id.dizhi_sheng);
		// A slow upward drag of two fifths of the wheel's height. The region it lands on is the
		// one expected below.
		drag(provinces, -2 * provinces.getHeight() / 5f);
		region.findViewById(R.id.dizhi_queding).performClick();
		back(editor, region);
		assertEquals("广东省广州市天河区", text(editor, R.id.own_gerenziliao_dizhi_ed_3));

		((TextView) editor.findViewById(R.id.own_gerenziliao_dizhi_ed_2)).setText("1234567");
		editor.findViewById(R.id.picture_loading_iv).performClick();
		// A 7-digit number is rejected with a toast, and the editor stays open for the corrected
		// entry.
		assertEquals("手机号码输入有误！", ShadowToast.getTextOfLatestToast());
		((TextView) editor.findViewById(R.id.own_gerenziliao_dizhi_ed_2)).setText("13912345678");
		editor.findViewById(R.id.picture_loading_iv).performClick();
		back(profile, editor);
		// The stored address joins name, phone, region and street with |.
		assertEquals("张三|13912345678|广东省广州市天河区|建国路1号", sim3.address);
		assertEquals("广东省广州市天河区建国路1号", text(profile, R.id.gerenziliao_dizhi_tv));

		// back on 我的, the new nickname
		profile.findViewById(R.id.picture_title_back).performClick();
		// The nickname on the own tab is checked only after MainActivity receives the result for
		// request.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("新昵称", own.getText().toString());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The screen that the caller started for a result. */
	private static <T extends Activity> T open(Activity caller, Class<T> screen) {
		// Consumes the caller's next started-for-result Intent and fails if it targets another
		// screen.
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, next.intent).setup().get();
		// Lets back answer with the request that started this screen.
		requests.put(opened, next);
		return opened;
	}

	/**
	 * Keyed by the activity instance, so each opened screen maps to the request that started it.
	 */
	private static final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

	/** Waits until the screen closes itself and hands its result to the caller. */
	private static void back(Activity caller, Activity screen) {
		// Waits for finish, then passes the result code and Intent to the caller with the original
		// request Intent. Robolectric uses that Intent to match the requestCode.
		AppSteps.waitFor(screen::isFinishing);
		shadowOf(caller).receiveResult(requests.get(screen).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** A slow finger drag on a wheel (no fling). */
	private static void drag(View wheel, float dy) {
		long t = SystemClock.uptimeMillis();
		float y = wheel.getHeight() / 2f;
		// Pairs of time offset in ms and y: start at mid-height, halfway at 500 ms, full distance
		// at 1000 ms, then a 300 ms hold. The hold brings velocity to zero so the wheel does not
		// fling.
		float[][] steps = {{0, y}, {500, y + dy / 2}, {1000, y + dy}, {1300, y + dy}};
		for (int i = 0; i < steps.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) steps[i][0], action, 10, steps[i][1], 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1310, MotionEvent.ACTION_UP, 10, y + dy, 0));
	}
}
