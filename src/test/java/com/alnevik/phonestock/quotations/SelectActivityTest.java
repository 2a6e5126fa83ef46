/*
 * Drives the watchlist editor end to end under Robolectric. It opens the watchlist through
 * ZiXuanFragmentTest.showWatchlist, taps the title to capture the SelectActivity intent, and
 * builds that activity by hand from the intent. Rows are selected, deleted through a confirmed
 * dialog, pinned and dragged, and each step is checked against the codes read from the drag list
 * and the favourites QuotationsTestSupport reads back. The host's lifecycle is walked by hand: it
 * is paused and stopped when the editor opens, then restarted, started, given the editor's result
 * and resumed when the editor closes.
 */
package com.alnevik.phonestock.quotations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Editing the watchlist (SelectActivity, opened from the 自选 tab's 编辑). */
@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

	/**
	 * Runs after each test so the login made by showWatchlist does not carry into the next test.
	 */
	@After
	public void logout() {
		QuotationsTestSupport.logout();
	}

	/**
	 * Reads the code text of each row the ListView has laid out as a child, top to bottom; rows
	 * scrolled off screen are not children and are not read.
	 */
	private static List<String> codes(ListView list) {
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			codes.add(((TextView) list.getChildAt(i).findViewById(R.id.drag_list_sign)).getText().toString());
		}
		return codes;
	}

	/**
	 * Sends one touch at the centre of row. Row's left and top are relative to its parent, so the
	 * point lands on that row when view is the list holding it. The event is recycled after
	 * dispatch because obtain takes it from a shared pool.
	 */
	private static void touch(View view, int action, View row) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, row.getLeft() + row.getWidth() / 2f,
				row.getTop() + row.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void selectDeletePinDragAndBackSavesTheOrder() throws Exception {
		ZiXuanFragment watchlist = new ZiXuanFragment();
		ActivityController<FragmentActivity> hostController = ZiXuanFragmentTest.showWatchlist(watchlist);
		FragmentActivity host = hostController.get();
		ListView quotes = watchlist.getView().findViewById(R.id.quotation_listview);
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.priced(quotes, 4));

		host.findViewById(R.id.quotation_zixuan_title_tv).performClick();
		Intent editIntent = shadowOf(host).getNextStartedActivity();
		// The host is paused and stopped as it would be under the editor; the later restart,
		// start, result and resume undo this in platform order.
		hostController.pause().stop();
		ActivityController<SelectActivity> editController = Robolectric.buildActivity(SelectActivity.class, editIntent)
				.setup();
		SelectActivity edit = editController.get();
		ListView list = edit.findViewById(R.id.drag_list);
		TextView delete = edit.findViewById(R.id.drag_list_delete);
		// codes reads only laid-out children, so the list is checked after a waitFor pass.
		QuotationsTestSupport.waitFor(() -> true);
		assertEquals(List.of("GC1712", "600519", "00700", "AAPL"), codes(list));

		// Select one row, then all, then none (the rows are redrawn between taps).
		list.performItemClick(list.getChildAt(3), 3, 3);
		QuotationsTestSupport.waitFor(() -> true);
		assertEquals("删除(1)", delete.getText().toString());
		edit.findViewById(R.id.drag_list_delete_all).performClick();
		QuotationsTestSupport.waitFor(() -> true);
		assertEquals("删除(4)", delete.getText().toString());
		edit.findViewById(R.id.drag_list_delete_all).performClick();
		QuotationsTestSupport.waitFor(() -> true);
		assertEquals("删除", delete.getText().toString());

		// Delete the selected row after confirming; the server keeps the rest.
		list.performItemClick(list.getChildAt(3), 3, 3);
		QuotationsTestSupport.waitFor(() -> true);
		// The checkbox on the tapped row shows the same selection that the delete label counts.
		assertEquals(true, ((CheckBox) list.getChildAt(3).findViewById(R.id.drag_list_select)).isChecked());
		delete.performClick();
		// Deletion happens only after the dialog's positive button; the toast then marks the end
		// of the delete round trip.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		QuotationsTestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("GC1712", "600519", "00700"), codes(list));
		assertEquals(3, QuotationsTestSupport.favourites().length());

		// Pin the last row to the top.
		list.getChildAt(2).findViewById(R.id.drag_list_zhiding).performClick();
		QuotationsTestSupport.waitFor(() -> true);
		// Pinning the third row, 00700, moves it above the other two, which keep their order.
		assertEquals(List.of("00700", "GC1712", "600519"), codes(list));

		// Long-press the last row and drag it onto the first.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(2));
		// Advances the main looper clock by a second with the finger still down, past the
		// long-press delay, so the following move drags the row.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
		QuotationsTestSupport.waitFor(() -> true);
		// The dragged 600519 takes the first slot and the other two shift down by one.
		assertEquals(List.of("600519", "00700", "GC1712"), codes(list));

		// Back saves the order and returns to the watchlist, which shows it.
		edit.onBackPressed();
		// Finishing is awaited before reading the server, which is then expected to hold the new
		// order.
		QuotationsTestSupport.waitFor(edit::isFinishing);
		JSONArray saved = QuotationsTestSupport.favourites();
		assertEquals("600519", saved.getJSONObject(0).getString("code"));
		assertEquals("GC1712", saved.getJSONObject(2).getString("code"));
		hostController.restart().start();
		// The editor's result reaches the host between start and resume, the same order the
		// platform uses for onActivityResult.
		shadowOf(host).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		hostController.resume();
		QuotationsTestSupport.waitFor(() -> QuotationsTestSupport.priced(quotes, 3)
				&& ZiXuanFragmentTest.codes(quotes).equals(List.of("600519", "00700", "GC1712")));

		// Deleting every favourite leaves the watchlist with its placeholder.
		Thread.sleep(2100);
		host.findViewById(R.id.quotation_zixuan_title_tv).performClick();
		editIntent = shadowOf(host).getNextStartedActivity();
		hostController.pause().stop();
		edit = Robolectric.buildActivity(SelectActivity.class, editIntent).setup().get();
		QuotationsTestSupport.waitFor(() -> true);
		edit.findViewById(R.id.drag_list_delete_all).performClick();
		edit.findViewById(R.id.drag_list_delete).performClick();
		// The toast count is taken before confirming, so the wait catches any new toast whatever
		// its text.
		int toasts = ShadowToast.shownToastCount();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		QuotationsTestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(0, QuotationsTestSupport.favourites().length());
		edit.onBackPressed();
		SelectActivity closing = edit;
		QuotationsTestSupport.waitFor(closing::isFinishing);
		hostController.restart().start();
		shadowOf(host).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		hostController.resume();
		QuotationsTestSupport.waitFor(() -> true);
		// With no favourites left, the list is hidden and the placeholder is shown.
		assertEquals(View.GONE, quotes.getVisibility());
		assertEquals(View.VISIBLE, host.findViewById(R.id.zixuan_add_nothing_linear).getVisibility());
	}
}
