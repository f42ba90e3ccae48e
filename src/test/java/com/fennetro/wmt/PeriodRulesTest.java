/*
 * Checks Period.getPeriod() for the day, week and from-to widths, trimming to whole units, and the
 * toString()/valueOf() round trip. It also checks Util's month and duration helpers. None of this
 * needs the app started.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennetro.wmt.locationData.Period;
import com.fennetro.wmt.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Calendar;

/** The bounds of days, weeks, months and from-to periods, and their stored form. */
@RunWith(RobolectricTestRunner.class)
public class PeriodRulesTest {
	/**
	 * Also serves as the tolerance on a week's length, which differs by an hour across a
	 * daylight-saving change.
	 */
	private static final long HOUR = 3600 * 1000L;

	private static Calendar at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// Clearing first keeps minutes, seconds and milliseconds of the current time out of the
		// result. Months are the zero-based Calendar constants.
		c.clear();
		c.set(year, month, day, hour, 0, 0);
		return c;
	}

	@Test
	public void dayWeekAndMonthStartAtMidnightAndOnlyPastOnesEnd() {
		// The last argument counts periods back. 0 is the current day, which has no end yet, so
		// getEnd() is null. 1 is yesterday, which ends at today's midnight.
		Period today = Period.getPeriod(Period.Width.DAY, null, 0);
		assertEquals(AppHost.today(0), today.getStart().getTimeInMillis());
		assertNull(today.getEnd());
		Period yesterday = Period.getPeriod(Period.Width.DAY, null, 1);
		assertEquals(AppHost.today(-24 * 60), yesterday.getStart().getTimeInMillis());
		assertEquals(AppHost.today(0), yesterday.getEnd().getTimeInMillis());

		Period lastWeek = Period.getPeriod(Period.Width.WEEK, null, 1);
		// A week starts on the calendar's first day of the week, which depends on the locale.
		assertEquals(lastWeek.getStart().getFirstDayOfWeek(), lastWeek.getStart().get(Calendar.DAY_OF_WEEK));
		assertEquals(7 * 24 * HOUR, lastWeek.getEnd().getTimeInMillis() - lastWeek.getStart().getTimeInMillis(), HOUR);

		// The first of the month is taken before going back, so 31 March gives 1 February.
		Calendar feb = Util.getDateMidnightOfMonthsBack(1, at(2026, Calendar.MARCH, 31, 15));
		assertEquals(at(2026, Calendar.FEBRUARY, 1, 0).getTimeInMillis(), feb.getTimeInMillis());
	}

	@Test
	public void fromToStepsBackByItsOwnLength() {
		Period fromTo = new Period(at(2026, Calendar.MAY, 10, 10), at(2026, Calendar.MAY, 10, 12));
		// One step back moves both bounds by the period's own length: 10:00–12:00 becomes
		// 08:00–10:00 on the same day.
		Period back = Period.getPeriod(Period.Width.FROM_TO, fromTo, 1);
		assertEquals(at(2026, Calendar.MAY, 10, 8).getTimeInMillis(), back.getStart().getTimeInMillis());
		assertEquals(at(2026, Calendar.MAY, 10, 10).getTimeInMillis(), back.getEnd().getTimeInMillis());
	}

	@Test
	public void trimmingRoundsOutwardsToWholeDays() {
		Period p = new Period(at(2026, Calendar.MAY, 10, 10), at(2026, Calendar.MAY, 12, 10));
		// Rounds outwards: a start on day 10 at 10:00 goes down to that midnight, and an end on
		// day 12 at 10:00 goes up to the midnight that starts day 13.
		p.trimBoundaries(24 * HOUR, false);
		assertEquals(at(2026, Calendar.MAY, 10, 0).getTimeInMillis(), p.getStart().getTimeInMillis());
		assertEquals(at(2026, Calendar.MAY, 13, 0).getTimeInMillis(), p.getEnd().getTimeInMillis());
		assertTrue(p.isOnBoundaries(24 * HOUR));
		// With true, the end is pulled in by one millisecond, so it falls just before that
		// midnight.
		p.trimBoundaries(24 * HOUR, true);
		assertEquals(at(2026, Calendar.MAY, 13, 0).getTimeInMillis() - 1, p.getEnd().getTimeInMillis());
	}

	@Test
	public void theStoredFormReadsBackAsTheSamePeriod() throws Exception {
		Period p = new Period(at(2026, Calendar.MAY, 10, 10), at(2026, Calendar.MAY, 12, 10));
		Period read = Period.valueOf(p.toString());
		assertEquals(p.getStart().getTimeInMillis(), read.getStart().getTimeInMillis());
		assertEquals(p.getEnd().getTimeInMillis(), read.getEnd().getTimeInMillis());
		// Empty text, a single bound and unparsable bounds must each throw ParseException rather
		// than return a period.
		for (String bad : new String[] {"", "[2026-05-10]", "[a,b]"}) {
			try {
				Period.valueOf(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void durationsAreRoundedForDisplay() {
		// Rounds to the nearest second: 3723400 ms is 3723.4 s, which gives 1h02m03s, and 59600 ms
		// rounds up to a full minute.
		assertEquals("1h02m03s", Util.formatTimeHMS(3723400));
		assertEquals("01m00s", Util.formatTimeHMS(59600));
		assertEquals("25:00", Util.formatTimeHM(25 * HOUR));
		// Rounds to the nearest minute, so 89999 ms (just under 1.5 minutes) gives 00:01. Hours do
		// not wrap at 24.
		assertEquals("00:01", Util.formatTimeHM(89999));
		// One hour and 29 minutes rounds down to whole hours.
		assertEquals("01h", Util.formatTimeH(HOUR + 29 * 60 * 1000L));
	}
}
