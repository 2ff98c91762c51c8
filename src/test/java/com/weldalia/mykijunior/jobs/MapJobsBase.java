package com.weldalia.mykijunior.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.weldalia.mykijunior.JobTest;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;

import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.robolectric.annotation.Config;
import org.threeten.bp.format.DateTimeFormatter;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Set-up and screen reading shared by the map, history and health job tests. A phone-sized screen: on
 * Robolectric's default 470 dp one the history calendar leaves its map no height.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class MapJobsBase extends JobTest {

	protected String email, token, wid;
	protected BaseTabsTopActivity tabs;

	/** A new account owning a new watch with the given status and settings; the app started up to the main screen. */
	protected void openWatch(JSONObject status, JSONObject settings) throws Exception {
		email = newEmail();
		token = loggedInAccount(email, "secret1");
		wid = "35" + System.nanoTime();
		server.addWatch(wid, "1234");
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", wid).put("pin", "1234").put("sToken", token));
		server.reportStatus(wid, status);
		server.reportSettings(wid, settings);
		launch();
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		tabs = startNext(BaseTabsTopActivity.class);
		idleUntil(() -> wid.equals(Utils.getWatchId()) && Utils.getWatchData().has("inSafeZones")); // settings, then status
	}

	/** The watch's settings as the server holds them. */
	protected JSONObject serverSettings() {
		try {
			return japi(new JSONObject().put("type", "getSettings").put("xid", email).put("wid", wid).put("sToken", token));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected void tapTab(int index) {
		TabLayout tabLayout = tabs.findViewById(R.id.tabs);
		tabLayout.getTabAt(index).view.performClick();
		idleUntil(() -> BaseTabsTopActivity.mTabPosition == index);
	}

	protected <T> T fragment(Class<T> type) {
		for (Object f : tabs.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	protected static GoogleMap mapOf(Fragment f) {
		AtomicReference<GoogleMap> map = new AtomicReference<>();
		((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(map::set);
		idleUntil(() -> map.get() != null);
		return map.get();
	}

	/** Lets the app's clock run on (its polls, animations) in half seconds until the condition holds. */
	protected static void until(BooleanSupplier condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return condition.getAsBoolean();
		});
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static int image(View root, int id) {
		ImageView view = root.findViewById(id);
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Whether a shown TextView under root says text (Snackbars, dialogs). */
	protected static boolean shows(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	protected boolean snackbar(String text) {
		return shows(tabs.getWindow().getDecorView(), text);
	}

	/** Taps a day on the calendar: back through the months with its "‹" cell, then the day's cell. */
	protected static void tapDay(MaterialCalendarView calendar, LocalDate day) {
		String month = day.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()));
		while (!month.equals(((TextView) ((ViewGroup) calendar.getChildAt(0)).getChildAt(1)).getText().toString()))
			((ViewGroup) calendar.getChildAt(0)).getChildAt(0).performClick();
		for (int week = 2; week < calendar.getChildCount(); week++)
			for (int i = 0; i < 7; i++) {
				TextView cell = (TextView) ((ViewGroup) calendar.getChildAt(week)).getChildAt(i);
				if (cell.getText().toString().equals(String.valueOf(day.getDayOfMonth()))) {
					cell.performClick();
					return;
				}
			}
		throw new AssertionError("no cell for " + day);
	}
}
