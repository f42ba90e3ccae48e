/*
 * Tags a place by long pressing the map where its ball is drawn, then checks the database, the map
 * drawing, the tags list and the size bar. A long press is a DOWN, one second of main looper time,
 * and an UP at the same pixel; the dialog it opens is the latest AlertDialog. Names are typed into
 * the dialog's view and confirmed with its positive button.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Tags on places, added by a long press on a ball and managed from the tags list. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

	/**
	 * toPixels() with a null target returns a new Point, in screen pixels for the map's current
	 * position and zoom.
	 */
	private static AlertDialog longPressOn(AppHost host, ZoomMapView map, GeoPoint place) {
		Point p = map.getProjection().toPixels(place, null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// One second of looper time passes between DOWN and UP, so the press counts as long and
		// not as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, p.x, p.y, 0));
		host.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void enter(AppHost host, AlertDialog dialog, String text) {
		((EditText) shadowOf(dialog).getView()).setText(text);
		host.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static int tagsInDb(AppHost host) {
		Cursor c = host.service.mDbHelper.getTags();
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void longPressTagsABallThatThenShowsTheNameAndIsListedEditedAndDeleted() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		ZoomMapView map = (ZoomMapView) activity.findViewById(R.id.main_map);
		// GeoPoint takes microdegrees, so this is 45° north, 9° east.
		GeoPoint home = new GeoPoint(45000000, 9000000);
		AlertDialog add = longPressOn(host, map, home);
		assertEquals(activity.getString(R.string.dia_tag_add_title), shadowOf(add).getTitle());
		enter(host, add, "Home");
		assertEquals(1, tagsInDb(host));

		// The label is only visible in the drawing, so the map is drawn onto a RecordingCanvas and
		// its texts are searched.
		assertTrue(RecordingCanvas.drawn(map).texts.contains("Home"));
		// The tag is of this day, so a second long press edits it.
		assertEquals(activity.getString(R.string.dia_tag_edit_title), shadowOf(longPressOn(host, map, home)).getTitle());

		activity.listTags_onClick(null);
		host.settle();
		// The list is the scroll view's first child, and the first tag row is read from its child
		// 1.
		LinearLayout list = (LinearLayout) ((ScrollView) activity.findViewById(R.id.inouts_main)).getChildAt(0);
		View line = list.getChildAt(1);
		assertEquals("Home", ((TextView) line.findViewById(R.id.tag_name)).getText().toString());
		line.findViewById(R.id.button_edit_tag).performClick();
		host.settle();
		enter(host, ShadowAlertDialog.getLatestAlertDialog(), "Office");
		Cursor c = host.service.mDbHelper.getTags();
		c.moveToFirst();
		// The tag's name is expected in column 8 of getTags().
		assertEquals("Office", c.getString(8));
		c.close();

		// The row is fetched again after the edit rather than reusing the earlier view.
		line = list.getChildAt(1);
		line.findViewById(R.id.button_delete_tag).performClick();
		host.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the resource text, a space, and the tag name in double quotes.
		assertEquals(activity.getString(R.string.dia_delete_tag_message) + " \"Office\"", shadowOf(confirm).getMessage());
		host.press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, tagsInDb(host));
	}

	@Test
	public void theBarReturnsToTheDistanceATagWasSetAt() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		ZoomMapView map = (ZoomMapView) activity.findViewById(R.id.main_map);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.size_bar_slider);
		// The bar is set to 30 and drawn before tagging, so the tag is made at that bar position.
		bar.setProgress(30);
		host.drawScreen();
		enter(host, longPressOn(host, map, new GeoPoint(45000000, 9000000)), "Home");

		bar.setProgress(80);
		activity.centerAllPoints_onClick(null);
		host.settle();
		// Centring on all points must bring the bar back to within 1 of 30.
		assertEquals(30, bar.getProgress(), 1);
	}
}
