package com.alnevik.phonestock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnevik.phonestock.login.AppSteps;
import com.alnevik.phonestock.login.Login_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/**
 * The start command, not part of the test run (surefire runs only *Test classes): starts the stand-ins, launches
 * the launcher activity under Robolectric as the phone does, follows the screens it opens up to Login_Main and
 * prints what each shows. Run: mvn -q -B test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	@Test
	public void start() throws Exception {
		StubServers.start();
		System.out.println("stand-ins on 127.0.0.1, http.proxyPort=" + System.getProperty("http.proxyPort"));
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
		while (true) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			AppSteps.waitFor(() -> true);
			System.out.println("== " + screen.getSimpleName());
			print(activity.getWindow().getDecorView());
			if (screen == Login_Main.class) {
				break;
			}
			intent = AppSteps.started(i -> i.getComponent() != null);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The text of every shown TextView (buttons included), in layout order. */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
