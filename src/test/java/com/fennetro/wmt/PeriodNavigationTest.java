/*
 * Drives the previous and next period controls of the main activity on an AppHost whose only data
 * are two visits a chosen number of days back and two places today. After each action,
 * host.settle() or runFor() lets pending work run before the calendar text or
 * CurrentPeriod.getPeriod() is read. CurrentPeriod.getPeriod() is a static that all assertions
 * read directly. The tests expect three things: stepping back stops on the day of the oldest data,
 * a long press repeats until that day, and a non-pro user gets one week back but no month back,
 * with the buy dialog shown for each refusal.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennetro.wmt.locationData.CurrentPeriod;
import com.fennetro.wmt.locationData.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;

/** Moving between periods, within the non-pro limits and the recorded data. */
@RunWith(RobolectricTestRunner.class)
public class PeriodNavigationTest {
	/**
	 * A day in the minute units that AppHost.today() takes. today(0) is today's midnight, so
	 * today(-DAY) is yesterday's midnight.
	 */
	private static final int DAY = 24 * 60;

	/**
	 * Full date style has no time part, so any instant within a day gives the same text as the
	 * calendar_info view.
	 */
	private static String dayText(long time) {
		return DateFormat.getDateInstance(DateFormat.FULL).format(time);
	}

	/**
	 * Puts two visits at one spot on the day that lies days back, so that day is the oldest data.
	 * For example, days = 3 gives today(-3 * DAY + 600) and today(-3 * DAY + 630), which are 10:00
	 * and 10:30 three days before today.
	 */
	private AppHost startWithDataDaysBack(int days) throws Exception {
		AppHost host = new AppHost();
		host.licenceAccepted();
		host.createService();
		host.visit(45.0, 9.0, AppHost.today(-days * DAY + 600));
		host.visit(45.0, 9.0, AppHost.today(-days * DAY + 630));
		host.recordTwoPlacesToday();
		host.startApp();
		host.drawScreen();
		return host;
	}

	@Test
	public void dayStepsBackToTheFirstDataAndNoFurther() throws Exception {
		AppHost host = startWithDataDaysBack(1);
		Fennetro activity = host.activity;
		TextView calendar = (TextView) activity.findViewById(R.id.calendar_info);
		assertEquals(dayText(AppHost.today(0)), calendar.getText().toString());

		activity.prevPeriod_onClick(null);
		host.settle();
		assertEquals(dayText(AppHost.today(-DAY)), calendar.getText().toString());
		// Data reach back only one day, so this second step is refused and the calendar stays on
		// yesterday.
		activity.prevPeriod_onClick(null);
		host.settle();
		assertEquals(dayText(AppHost.today(-DAY)), calendar.getText().toString());

		activity.nextPeriod_onClick(null);
		host.settle();
		assertEquals(dayText(AppHost.today(0)), calendar.getText().toString());
	}

	@Test
	public void longPressOnPreviousRepeatsUntilTheFirstData() throws Exception {
		AppHost host = startWithDataDaysBack(3);
		View prev = host.activity.findViewById(R.id.prev_period_button);
		// The press is held for 1200 ms of looper time, and the period is then expected to start
		// exactly three days back, on the oldest data day, not further back.
		prev.performLongClick();
		host.runFor(1200);
		long t = SystemClock.uptimeMillis();
		prev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		// The extra 300 ms after ACTION_UP lets any step already posted finish before the period
		// is read.
		host.runFor(300);
		assertEquals(AppHost.today(-3 * DAY), CurrentPeriod.getPeriod().getStart().getTimeInMillis());
	}

	@Test
	public void aCancelledLongPressStopsRepeatingAndTheNextOneIsTaken() throws Exception {
		AppHost host = startWithDataDaysBack(21);
		View prev = host.activity.findViewById(R.id.prev_period_button);
		prev.performLongClick();
		long t = SystemClock.uptimeMillis();
		// The press is cancelled before any looper time passes. Even with 21 days of data, the
		// period must then start no earlier than yesterday after 1200 ms.
		prev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		host.runFor(1200);
		assertTrue(CurrentPeriod.getPeriod().getStart().getTimeInMillis() >= AppHost.today(-DAY));
		// True here shows that a new long press is still taken after the cancelled one.
		assertTrue(prev.performLongClick());
		prev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		host.runFor(300);
	}

	@Test
	public void nonProGoesOneWeekBackAndNoMonthBackWithTheBuyDialog() throws Exception {
		AppHost host = startWithDataDaysBack(21);
		Fennetro activity = host.activity;
		// Sets the week width directly on the overlay's data, without any UI control.
		activity.mMapLocationOverlay.mLocData.setPeriodWidthAndLoadData(Period.Width.WEEK);
		host.settle();
		long thisWeek = CurrentPeriod.getPeriod().getStart().getTimeInMillis();
		activity.prevPeriod_onClick(null);
		host.settle();
		// One week back is allowed without a dialog: the shown period now ends where the current
		// week starts.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(thisWeek, CurrentPeriod.getPeriod().getEnd().getTimeInMillis());
		// A second step back is refused: the period stays on last week and the buy dialog appears.
		activity.prevPeriod_onClick(null);
		host.settle();
		assertEquals(thisWeek, CurrentPeriod.getPeriod().getEnd().getTimeInMillis());
		assertEquals(activity.getString(R.string.dia_buy_pro_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		activity.mMapLocationOverlay.mLocData.setPeriodWidthAndLoadData(Period.Width.MONTH);
		host.settle();
		// Clears the recorded dialogs so the assertion below can only see a dialog from the month
		// step.
		ShadowAlertDialog.reset();
		activity.prevPeriod_onClick(null);
		host.settle();
		// A null end means the current, still-open month is shown, so even one month back is
		// refused.
		assertNull(CurrentPeriod.getPeriod().getEnd());
		assertEquals(activity.getString(R.string.dia_buy_pro_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
