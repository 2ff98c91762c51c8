/*
 * Drives the health tab end to end against the test server: each test creates a watch with
 * openWatch, reports pedometer readings, zone events and calls stamped on yesterday, opens tab 2
 * and picks yesterday on its calendar. The chart is then read back through its coloured bar views
 * and resource-drawn icons, and through the detail popup that each bar or icon opens. page() joins
 * the header and both sublabel/value pairs so that a whole page compares as one string. The right
 * and left arrows move through five pages, Total steps, Distance, Active time, Calories and Event
 * history, and the order wraps round both ways.
 */
package com.weldalia.mykijunior.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldalia.mykijunior.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.weldalia.mykijunior.fragments.HealthFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Issue 8, job 7: the health tab. */
public class HealthJobsTest extends MapJobsBase {

	/**
	 * Yesterday, so that every reported reading lies on a full past day that the calendar can
	 * select.
	 */
	private static final LocalDate DAY = LocalDate.now().minusDays(1);

	/** Epoch seconds of hh:mm on DAY, local time. */
	private static long at(int hour, int minute) {
		// Calendar months count from zero, hence the minus one; seconds are set to zero, and the
		// millisecond field left from getInstance is lost in the division by 1000.
		Calendar c = Calendar.getInstance();
		c.set(DAY.getYear(), DAY.getMonthValue() - 1, DAY.getDayOfMonth(), hour, minute, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** The chart's views drawn in the colour, top first. */
	private static List<View> bars(ViewGroup chart, int colour) {
		// Bars are told apart only by background colour: a child counts when its ColorDrawable
		// matches the colour resource resolved through the chart's own Resources, so child order
		// decides which bar comes first.
		List<View> bars = new ArrayList<>();
		for (int i = 0; i < chart.getChildCount(); i++) {
			View v = chart.getChildAt(i);
			if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == chart.getResources().getColor(colour))
				bars.add(v);
		}
		return bars;
	}

	/** The chart's icon drawn from the resource. */
	private static View icon(ViewGroup chart, int drawable) {
		// Matches an ImageView by the resource its drawable was created from, as image() in the
		// base reports it; when nothing matches, the test fails here.
		for (int i = 0; i < chart.getChildCount(); i++)
			if (chart.getChildAt(i) instanceof ImageView && image(chart, chart.getChildAt(i).getId()) == drawable)
				return chart.getChildAt(i);
		throw new AssertionError("no icon");
	}

	/**
	 * A real down/up pair 50 ms apart at (5,5), so the touch listener path is exercised as well as
	 * the click path.
	 */
	private static void touch(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The detail popup's text after tapping v. */
	private static String detail(View v, boolean touch) {
		// touch chooses a dispatched touch over performClick; either way the newest dialog must be
		// showing, and its info text is returned.
		if (touch)
			touch(v);
		else
			v.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		return text(popup.getWindow().getDecorView(), R.id.chart_info_text);
	}

	/**
	 * For example, the steps page reads "Total steps|Steps 3500|Running 1500".
	 */
	private static String page(View health) {
		return text(health, R.id.health_label) + "|" + text(health, R.id.health_left_sublabel) + " " + text(health, R.id.health_left_value)
				+ "|" + text(health, R.id.health_right_sublabel) + " " + text(health, R.id.health_right_value);
	}

	@Test
	public void healthShowsADaysActivityEventsAndCalls() throws Exception {
		// The birth date puts the child at twelve this year, and height and weight feed the
		// calorie figures. The goals are 5000 m and 90 min. Zone 2 is a named place zone; key 4
		// holds a speed limit of 13.9 m/s.
		openWatch(new JSONObject().put("online", true), new JSONObject().put("gender", 0).put("height", 150).put("weight", 45)
				.put("birth", "01.06." + (Calendar.getInstance().get(Calendar.YEAR) - 12)).put("distance_goal", 5000).put("time_goal", 90)
				.put("safeZones", new JSONObject().put("2", new JSONObject().put("name", "School").put("lat", 42.68).put("lon", 23.31).put("on", true))
						.put("4", new JSONObject().put("speed", 13.9).put("on", true))));
		japi(new JSONObject().put("type", "setPhonebookContact").put("xid", email).put("wid", wid).put("sToken", token).put("contactId", "1")
				.put("contact", new JSONObject().put("name", "Granny").put("msisdn", "+359888000111").put("username", "granny@example.com")
						.put("image", new JSONObject().put("url", "").put("mtime", 0)).put("index", 1).put("group", "Family").put("favourite", 1)));
		// Pedometer fields are day totals, not deltas: steps 1000, 3000, 5000 and running 0, 500,
		// 1500. Each bar shows the rise since the previous reading.
		server.reportEvent(wid, new JSONObject().put("type", "pedo").put("time", at(8, 0)).put("steps", 1000).put("run", 0).put("active", 600));
		server.reportEvent(wid, new JSONObject().put("type", "pedo").put("time", at(9, 30)).put("steps", 3000).put("run", 500).put("active", 1800));
		server.reportEvent(wid, new JSONObject().put("type", "pedo").put("time", at(12, 0)).put("steps", 5000).put("run", 1500).put("active", 3600));
		// Enters zone 2 at 10:00 and leaves zone 4, the speed limit, at 15:00; both appear as
		// icons on the event history page.
		server.reportEvent(wid, new JSONObject().put("type", "sz").put("time", at(10, 0)).put("enter", 2));
		server.reportEvent(wid, new JSONObject().put("type", "sz").put("time", at(15, 0)).put("exit", 4));
		// The first call comes from the phonebook contact's username, lasts 65 s, and is expected
		// as an incoming video call under the contact's name. The second comes from a number
		// absent from the phonebook, with duration -1, and is expected as a missed voice call.
		server.reportCall(wid, "granny@example.com", at(11, 0), "voipIn", 65);
		server.reportCall(wid, "+359877712345", at(16, 0), "cellIn", -1);

		tapTab(2);
		View health = fragment(HealthFragment.class).getView();
		ViewGroup chart = health.findViewById(R.id.chart_constraint);
		// Picking the day is what loads its readings; the chart stays empty until then.
		tapDay(health.findViewById(R.id.cvCalendar), DAY);
		idleUntil(() -> !bars(chart, R.color.chartStepsColor).isEmpty()); // events, phonebook, then calls
		// Walking is the total minus running: 5000 − 1500 = 3500.
		assertEquals("Total steps|Steps 3500|Running 1500", page(health));
		List<View> walking = bars(chart, R.color.chartStepsColor);
		// One walking bar per reading; the first shows 1000 − 0 = 1000 steps.
		assertEquals(3, walking.size());
		assertEquals("1000 walking steps", detail(walking.get(0), true));
		// The 8:00 reading has run 0, and the first running bar shows 500 − 0 = 500, so no running
		// bar is expected for that zero rise.
		assertEquals("500 running steps", detail(bars(chart, R.color.chartRunningColor).get(0), false));

		// Goals open from the distance and time pages only.
		Dialog popup = ShadowDialog.getLatestDialog();
		// On the steps page the right sublabel does not open goals: the detail popup just closes,
		// and the newest dialog stays the same object.
		health.findViewById(R.id.health_right_sublabel).performClick();
		idleUntil(() -> !popup.isShowing());
		assertSame(popup, ShadowDialog.getLatestDialog());
		health.findViewById(R.id.health_right_arrow).performClick();
		// The distance page shows the 5000 m goal in km to three decimals.
		assertEquals("Distance|km 2.502|Goal 5.000", page(health));
		health.findViewById(R.id.health_right_value).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != popup);
		Dialog goals = ShadowDialog.getLatestDialog();
		// The goals dialog opened from the distance value shows the distance goal in metres.
		assertEquals("5000", text(goals.getWindow().getDecorView(), R.id.goals_dialog_distance_et));
		goals.dismiss();

		health.findViewById(R.id.health_right_arrow).performClick();
		// Active 3600 s shows as 1:00, and the 90-minute goal as 1:30.
		assertEquals("Active time|Hours 1:00|Goal 1:30", page(health));
		health.findViewById(R.id.health_right_arrow).performClick();
		assertEquals("Calories|Active 250|Inactive 1353", page(health));
		assertEquals("1353 inactive calories", detail(bars(chart, R.color.chartInactiveCaloriesColor).get(0), true));
		health.findViewById(R.id.health_right_arrow).performClick();
		// The last reading's 5000 steps, and calories 250 + 1353 = 1603.
		assertEquals("Event history|Total steps 5000|Calories 1603", page(health));
		assertEquals("In safe zone\nSchool\n10:00:00", detail(icon(chart, R.drawable.zone_in_event), true));
		// The limit is stored in m/s: 13.9 × 3.6 = 50.04, shown as 50 km/h.
		assertEquals("Speed limit passed\n50 km/h\n15:00:00", detail(icon(chart, R.drawable.speed_zone), true));
		String call = detail(icon(chart, R.mipmap.icon_call_video_in), true);
		assertTrue(call, call.startsWith("Incoming video call\nGranny\n"));
		String missed = detail(icon(chart, R.mipmap.icon_call_voice_missed), true);
		assertTrue(missed, missed.contains("+359877712345\n(deleted contact)"));

		// Round the pages, both ways.
		health.findViewById(R.id.health_right_arrow).performClick();
		// Right from the last page wraps to the first; left from there wraps back to the last.
		assertTrue(page(health).startsWith("Total steps|"));
		health.findViewById(R.id.health_left_arrow).performClick();
		assertTrue(page(health).startsWith("Event history|"));
	}

	@Test
	public void runningFromTheFirstReadingIsChartedAndTodayComesBackAfterMidnight() throws Exception {
		// The distance goal is 1000 m, with no weight or birth date.
		openWatch(new JSONObject().put("online", true), new JSONObject().put("gender", 0).put("height", 150).put("distance_goal", 1000));
		server.reportEvent(wid, new JSONObject().put("type", "pedo").put("time", at(8, 0)).put("steps", 1000).put("run", 200).put("active", 600));
		server.reportEvent(wid, new JSONObject().put("type", "pedo").put("time", at(12, 0)).put("steps", 4000).put("run", 1000).put("active", 3600));

		tapTab(2);
		View health = fragment(HealthFragment.class).getView();
		ViewGroup chart = health.findViewById(R.id.chart_constraint);
		MaterialCalendarView calendar = health.findViewById(R.id.cvCalendar);
		tapDay(calendar, DAY);
		idleUntil(() -> !bars(chart, R.color.chartStepsColor).isEmpty());
		// 4000 − 1000 = 3000 walking steps.
		assertEquals("Total steps|Steps 3000|Running 1000", page(health));
		List<View> running = bars(chart, R.color.chartRunningColor);
		// Unlike the first test, the first reading has run 200, so it gets a bar of its own, and
		// the next bar shows 1000 − 200 = 800.
		assertEquals(2, running.size());
		assertEquals("200 running steps", detail(running.get(0), false));
		assertEquals("800 running steps", detail(running.get(1), false));

		// Past the goal, the day's last distance bar spans the chart, no more.
		health.findViewById(R.id.health_right_arrow).performClick();
		List<View> distance = bars(chart, R.color.chartDistanceColor);
		// About 2.5 km was covered against a 1000 m goal, so the last bar is capped at 88% of the
		// screen width in pixels.
		assertEquals((int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.88), distance.get(distance.size() - 1).getLayoutParams().width);

		// The calendar was built yesterday; shown again, it reaches today.
		calendar.state().edit().setMaximumDate(DAY).commit();
		tapTab(1);
		tapTab(2);
		assertEquals(CalendarDay.today(), calendar.getMaximumDate());
	}
}
