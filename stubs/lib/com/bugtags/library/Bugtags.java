/*
 * Stand-in for the Bugtags bug-report service library (not served by a registry here).
 * A plain stand-in: its calls do nothing, so the activities that report to it run.
 */
package com.bugtags.library;

import android.app.Activity;
import android.view.MotionEvent;

public class Bugtags {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
	}
}
