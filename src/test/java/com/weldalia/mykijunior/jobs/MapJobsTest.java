/*
 * Covers the map and history tabs against the test server: status, position and settings are
 * reported for a watch that openWatch creates, and the app's clock is run with until or idleUntil
 * until the views, the GoogleMap markers and circles, or the dialogs reflect them. Results are
 * checked in three places: on screen, in Utils' cached watch data, and in the server's stored
 * settings read back through japi. Several tests hold the server's lock to keep an answer pending
 * while the app changes screens, and so pin down the order of events. Safe zones use fixed
 * settings keys: 1 for the WiFi zone, 2 and 3 for place zones, and 4 for the speed limit.
 */
package com.weldalia.mykijunior.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.fragments.HistoryFragment;
import com.weldalia.mykijunior.fragments.MapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 8, jobs 1-6: the map tab (1-4) and the history tab (5, 6). */
public class MapJobsTest extends MapJobsBase {

	/**
	 * The newest AlertDialog; tests compare it with an earlier one to tell that a new dialog
	 * opened.
	 */
	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void mapShowsWatchStatusAndRefreshesIt() throws Exception {
		// An offline watch at 20% battery with no position: the hour reads "No data", the GPS icon
		// shows none, and no marker or DND badge is drawn.
		openWatch(new JSONObject().put("online", false).put("bat", 20), new JSONObject());
		View map = fragment(MapFragment.class).getView();
		GoogleMap gMap = mapOf(fragment(MapFragment.class));
		idleUntil(() -> snackbar("No connection with the watch"));
		assertEquals("No data", text(map, R.id.txt_hour));
		assertEquals("20%", text(map, R.id.txt_battery));
		assertEquals(R.drawable.info_gps_none, image(map, R.id.iv_gps));
		assertTrue(gMap.getMarkers().isEmpty());
		assertEquals(View.GONE, map.findViewById(R.id.rl_dnd_mode).getVisibility());

		// The watch comes online with a GPS fix; the next poll shows it.
		server.reportStatus(wid, new JSONObject().put("online", true).put("bat", 80).put("sigPerc", 60).put("speed", 5)
				.put("sats", 7).put("mode", "4G").put("isInDND", true).put("batterySaveMode", true)
				.put("audioProfileSetting", 1).put("wifis", new JSONArray().put("Home")));
		server.reportPosition(wid, 42.69, 23.32, 20, "gps");
		// until runs the clock in half-second steps, so the app's poll fetches the new status; the
		// second wait lets the camera animation settle at the initial zoom.
		until(() -> !gMap.getMarkers().isEmpty());
		until(() -> gMap.getCameraPosition().zoom == MapFragment.INITIAL_ZOOM_LEVEL);
		assertEquals(new LatLng(42.69, 23.32), gMap.getCameraPosition().target);
		assertEquals(new LatLng(42.69, 23.32), gMap.getMarkers().get(0).getPosition());
		Circle accuracy = gMap.getCircles().get(0);
		assertEquals(new LatLng(42.69, 23.32), accuracy.getCenter());
		// A GPS fix's circle takes its reported accuracy, 20 m.
		assertEquals(20, accuracy.getRadius(), 0);
		assertEquals("80%", text(map, R.id.txt_battery));
		assertEquals(R.drawable.info_battery_full, image(map, R.id.iv_battery));
		assertEquals("60%", text(map, R.id.txt_gprs));
		assertEquals(R.drawable.info_connection_75, image(map, R.id.iv_gprs));
		assertEquals("4G", text(map, R.id.txt_gprs_text));
		// The speed is reported in m/s: 5 × 3.6 = 18 km/h, which shows the bicycle icon.
		assertEquals("18 km/h", text(map, R.id.txt_speed));
		assertEquals(R.drawable.info_bicycle, image(map, R.id.iv_speed));
		assertEquals(R.drawable.info_gps_satellite, image(map, R.id.iv_gps));
		assertEquals("GPS (7 satellites)", text(map, R.id.txt_gps));
		// The fix time is stamped by the server, so the expected clock text is built from the
		// server's own loc.time, in epoch seconds times 1000, formatted as local HH:mm:ss.
		long fix = serverStatus().getJSONObject("loc").getLong("time");
		assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(fix * 1000)), text(map, R.id.txt_hour));
		assertEquals(R.drawable.ap_vibrate, image(map, R.id.iv_audio_profile));
		assertEquals(R.drawable.wifi_zone, image(map, R.id.iv_wifi_zone));
		assertEquals(View.VISIBLE, map.findViewById(R.id.rl_battery_saving_mode).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.rl_dnd_mode).getVisibility());

		// A WiFi fix is drawn with the hotspot's 35 m circle, whatever accuracy it reports.
		server.reportPosition(wid, 42.70, 23.33, 300, "wifi");
		// The WiFi fix reports 300 m, but the circle is redrawn at 35 m.
		until(() -> gMap.getCircles().get(0).getRadius() == 35);
		assertEquals(new LatLng(42.70, 23.33), gMap.getMarkers().get(0).getPosition());
		assertEquals(R.drawable.info_wifi, image(map, R.id.iv_gps));

		// Another screen opens over the main screen while the poll's status is on its way: the status comes
		// in but is not shown behind it; back on the main screen, it shows.
		server.reportStatus(wid, new JSONObject().put("online", true).put("bat", 30));
		// The ten seconds of clock start a poll, and the main screen is left while the server's
		// lock is still held, so the status answer can only arrive after the app is off the main
		// screen.
		synchronized (server) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			leaveMainScreen();
		}
		// The status reaches the cached watch data, but the hidden map keeps showing the older
		// 80%; it updates only after the return.
		idleUntil(() -> Utils.getWatchData().optInt("bat") == 30);
		assertEquals("80%", text(map, R.id.txt_battery));
		backToMainScreen();
		idleUntil(() -> "30%".equals(text(map, R.id.txt_battery)));
	}

	@Test
	public void allowingLocationAtTheFirstStartAsksForTheOverlay() throws Exception {
		openWatch(new JSONObject().put("online", true), new JSONObject());
		// At the first start the main screen asks for fine location. Granting it must open a
		// further dialog titled with the label_Video_Call string.
		ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(overlay.isShowing());
		assertEquals(app.getString(R.string.label_Video_Call), shadowOf(overlay).getTitle().toString());
	}

	@Test
	public void locateNowAsksTheWatchThenShowsItsNewFix() throws Exception {
		openWatch(new JSONObject().put("online", true).put("bat", 50), new JSONObject());
		server.reportPosition(wid, 42.69, 23.32, 20, "gps");
		View map = fragment(MapFragment.class).getView();
		GoogleMap gMap = mapOf(fragment(MapFragment.class));
		until(() -> !gMap.getMarkers().isEmpty());

		JSONObject statusBefore = Utils.getWatchData();
		map.findViewById(R.id.rl_center_marker).performClick();
		// Tapping the centre-marker button shows "LOCATING…" at once. The following idleUntil
		// waits for the status fetched after the locate request to replace the cached data object.
		assertEquals("LOCATING…", text(map, R.id.txt_hour));
		idleUntil(() -> Utils.getWatchData() != statusBefore);
		assertEquals("LOCATING…", text(map, R.id.txt_hour)); // kept through the status that follows locate
		// The locate request is delivered to the watch's inbox, sent from the account's email.
		List<JSONObject> inbox = server.takeWatchInbox(wid);
		assertEquals("locate", inbox.get(0).getString("type"));
		assertEquals(email, inbox.get(0).getString("from"));

		server.reportPosition(wid, 42.71, 23.35, 10, "gps");
		until(() -> gMap.getMarkers().get(0).getPosition().equals(new LatLng(42.71, 23.35)));
		// Once a new fix arrives, the placeholder gives way to the fix time.
		assertTrue(text(map, R.id.txt_hour).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void wifiSafeZoneIsSetFromTheWatchListAndCleared() throws Exception {
		// An empty wifis list gives the mono icon, and a tap only offers a dialog saying no
		// network is in range.
		openWatch(new JSONObject().put("online", true).put("wifis", new JSONArray()), new JSONObject());
		server.reportPosition(wid, 42.69, 23.32, 20, "gps");
		View map = fragment(MapFragment.class).getView();
		until(() -> Utils.getWatchData().has("loc"));
		assertEquals(R.drawable.wifi_zone_mono, image(map, R.id.iv_wifi_zone));
		map.findViewById(R.id.iv_wifi_zone).performClick();
		idleUntil(() -> shows(latestAlert().getWindow().getDecorView(), "No WiFi network in range"));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		server.reportStatus(wid, new JSONObject().put("wifis", new JSONArray().put("Home").put("Cafe")));
		// Once networks are reported, the icon switches to its coloured form, and a tap lists them
		// in the order reported, so index 1 is the second one.
		until(() -> image(map, R.id.iv_wifi_zone) == R.drawable.wifi_zone);
		map.findViewById(R.id.iv_wifi_zone).performClick();
		AlertDialog list = latestAlert();
		ListView ssids = list.findViewById(R.id.lvList);
		idleUntil(() -> ssids.getChildCount() == 2);
		assertEquals("Cafe", text(ssids.getChildAt(1), R.id.tvValue));
		ssids.getChildAt(1).performClick();
		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle pass is enough for the chosen name to be stored locally, before the server
		// round trip confirms it with the snackbar.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cafe", Utils.getWiFiSafeZoneName()); // kept with the watch's settings at once
		idleUntil(() -> snackbar("Cafe will be the WiFi safe zone"));
		// The WiFi zone is saved under key 1 with the SSID, a fixed name, on, and the volatile
		// flag.
		JSONObject zone = serverSettings().getJSONObject("safeZones").getJSONObject("1");
		assertEquals("Cafe", zone.getString("ssid"));
		assertEquals("WiFi", zone.getString("name"));
		assertTrue(zone.getBoolean("on"));
		assertTrue(zone.getBoolean("volatile"));

		// In the zone now: the icon offers to clear it, by its name.
		idleUntil(() -> Utils.getWatchData().optJSONArray("inSafeZones").length() == 1);
		// With the watch now in one zone, the icon offers to clear the zone by name; the negative
		// button removes key 1 from the server's settings.
		map.findViewById(R.id.iv_wifi_zone).performClick();
		idleUntil(() -> latestAlert() != list && shows(latestAlert().getWindow().getDecorView(), "The WiFi safe zone is Cafe"));
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> !serverSettings().optJSONObject("safeZones").has("1"));
	}

	@Test
	public void wifiZoneTappedBeforeTheFirstStatusOffersTheNetworks() throws Exception {
		// Repeats openWatch by hand, but without reporting status or settings, so the first status
		// has not arrived when the icon is tapped.
		Utils.setDevicePrivileges(null); // a new start knows no rights yet
		email = newEmail();
		token = loggedInAccount(email, "secret1");
		wid = "35" + System.nanoTime();
		server.addWatch(wid, "1234");
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", wid).put("pin", "1234").put("sToken", token));
		launch();
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		synchronized (server) { // no answer while the main screen is set up, as setting it up runs the app's tasks
			tabs = startNext(BaseTabsTopActivity.class);
		}
		// the app's tasks one by one, up to the watch's rights; its settings and status are still on their way
		long end = System.currentTimeMillis() + 10_000;
		// Runs the main looper one task at a time, sleeping when it is idle so that background
		// answers can land. The loop stops once the watch's privileges are stored, or after ten
		// seconds of real time.
		while (!Preferences.contains(app, "privileges" + wid) && System.currentTimeMillis() < end)
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		// No status yet means no inSafeZones entry; the tap must still produce the no-network
		// dialog rather than fail.
		assertFalse(Utils.getWatchData().has("inSafeZones"));
		fragment(MapFragment.class).getView().findViewById(R.id.iv_wifi_zone).performClick();
		assertTrue(shows(latestAlert().getWindow().getDecorView(), "No WiFi network in range"));
	}

	@Test
	public void batterySaveAndDndAreTurnedOffFromTheirBadges() throws Exception {
		JSONObject dnd = new JSONObject().put("from", "21:00").put("to", "07:00").put("dow", "1111111").put("enabled", true)
				.put("silentRing", true).put("rejectCalls", false);
		// Both modes are on, in the status (which shows the badges) and in the settings (which the
		// badges' dialogs turn off).
		openWatch(new JSONObject().put("online", true).put("batterySaveMode", true).put("isInDND", true),
				new JSONObject().put("batterySaveMode", new JSONObject().put("enabled", true)).put("dndTime", dnd));
		View map = fragment(MapFragment.class).getView();
		until(() -> map.findViewById(R.id.rl_dnd_mode).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, map.findViewById(R.id.rl_battery_saving_mode).getVisibility());

		map.findViewById(R.id.rl_battery_saving_mode).performClick();
		// The negative button turns battery save off. The saved settings show that only
		// batterySaveMode changed, while dndTime stays enabled.
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> snackbar("Settings saved successfully"));
		JSONObject saved = serverSettings();
		assertFalse(saved.getJSONObject("batterySaveMode").getBoolean("enabled"));
		assertTrue(saved.getJSONObject("dndTime").getBoolean("enabled"));
		// The badge follows the watch's status, not the settings, so it hides only once a status
		// reports the mode off.
		server.reportStatus(wid, new JSONObject().put("batterySaveMode", false));
		until(() -> map.findViewById(R.id.rl_battery_saving_mode).getVisibility() == View.GONE);

		AlertDialog batteryDialog = latestAlert();
		map.findViewById(R.id.rl_dnd_mode).performClick();
		assertTrue(latestAlert() != batteryDialog);
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Turning DND off keeps its schedule: only enabled changes, and "from" is still 21:00.
		idleUntil(() -> !serverSettings().optJSONObject("dndTime").optBoolean("enabled"));
		assertEquals("21:00", serverSettings().getJSONObject("dndTime").getString("from"));
		server.reportStatus(wid, new JSONObject().put("isInDND", false));
		until(() -> map.findViewById(R.id.rl_dnd_mode).getVisibility() == View.GONE);
	}

	@Test
	public void historyShowsAPickedDaysFixesWithMagnetAndReplay() throws Exception {
		// Zone 3 is switched off, so only zone 2's circle is expected.
		openWatch(new JSONObject().put("online", true), new JSONObject().put("safeZones", new JSONObject()
				.put("2", new JSONObject().put("name", "School").put("lat", 42.68).put("lon", 23.31).put("radius", 200).put("on", true))
				.put("3", new JSONObject().put("name", "Park").put("lat", 42.67).put("lon", 23.30).put("radius", 300).put("on", false))));
		server.reportPosition(wid, 42.6900, 23.3200, 10, "gps");
		server.reportPosition(wid, 42.6902, 23.3201, 10, "gps"); // within 0.0005 degrees: thinned by the magnet
		server.reportPosition(wid, 42.7000, 23.3300, 700, "gps"); // too inaccurate: always dropped
		// Three markers remain: the second fix is 0.0002° from the first, and the 700 m fix is
		// dropped. That leaves the first, fourth and fifth fixes.
		server.reportPosition(wid, 42.6950, 23.3250, 15, "gps");
		server.reportPosition(wid, 42.7100, 23.3400, 20, "wifi");
		tapTab(1);
		HistoryFragment history = fragment(HistoryFragment.class);
		GoogleMap gMap = mapOf(history);
		until(() -> gMap.getMarkers().size() == 3);
		List<Marker> markers = gMap.getMarkers();
		assertEquals(new LatLng(42.6900, 23.3200), markers.get(0).getPosition());
		assertEquals(new LatLng(42.6950, 23.3250), markers.get(1).getPosition());
		assertEquals(new LatLng(42.7100, 23.3400), markers.get(2).getPosition());
		// The newest fix opens its info window, titled with its time.
		assertTrue(markers.get(2).isInfoWindowShown());
		assertTrue(markers.get(2).getTitle().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(1, gMap.getCircles().size()); // the enabled zone only
		assertEquals(new LatLng(42.68, 23.31), gMap.getCircles().get(0).getCenter());
		// The camera must fit the day's whole track, first fix to last.
		until(() -> gMap.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(42.6900, 23.3200))
				&& gMap.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(42.7100, 23.3400)));

		// Another day has no fixes; today again has them.
		MaterialCalendarView calendar = history.getView().findViewById(R.id.cvCalendar);
		// Yesterday has no fixes, so the markers go, but the enabled zone's circle stays.
		tapDay(calendar, LocalDate.now().minusDays(1));
		until(() -> gMap.getMarkers().isEmpty());
		assertEquals(1, gMap.getCircles().size());
		tapDay(calendar, LocalDate.now());
		until(() -> gMap.getMarkers().size() == 3);

		// The magnet off keeps every accurate fix.
		View screen = history.getView();
		screen.findViewById(R.id.rl_magnet_button).performClick();
		assertEquals(R.drawable.magnet_off, image(screen, R.id.iv_magnet));
		// Without the magnet, the near-duplicate fix returns, giving 4 markers; the inaccurate one
		// still stays out.
		until(() -> gMap.getMarkers().size() == 4);

		// Replay: one fix a second, faster on each tap, then back to the start icon.
		screen.findViewById(R.id.rl_replay_button).performClick();
		// Replay restarts from one marker; the icon now offers the next speed.
		assertEquals(1, gMap.getMarkers().size());
		assertEquals(R.drawable.icon_movie_2x, image(screen, R.id.iv_replay));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, gMap.getMarkers().size());
		// The second tap shows the 3x icon. The step already due still comes after a full second;
		// later steps come every 500 ms until all four fixes are drawn, and one more step returns
		// the icon to start.
		screen.findViewById(R.id.rl_replay_button).performClick();
		assertEquals(R.drawable.icon_movie_3x, image(screen, R.id.iv_replay));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the step already due
		assertEquals(3, gMap.getMarkers().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4, gMap.getMarkers().size());
		assertEquals(new LatLng(42.7100, 23.3400), gMap.getMarkers().get(3).getPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.drawable.icon_movie_start, image(screen, R.id.iv_replay));

		// A replay left running ends with the tab's view (the watch picked again builds the tabs anew): the new view's
		// replay button starts a new one.
		screen.findViewById(R.id.rl_replay_button).performClick();
		// Picking the first watch in the all-watches list rebuilds the tabs, which gives
		// HistoryFragment a new view.
		tabs.findViewById(R.id.iv_all_watches).performClick();
		ListView watches = ShadowDialog.getLatestDialog().findViewById(R.id.lv_all_watches);
		watches.performItemClick(watches.getAdapter().getView(0, null, watches), 0, 0);
		idleUntil(() -> history.getView() != null && history.getView() != screen);
		tapTab(1);
		GoogleMap again = mapOf(history);
		// The rebuilt map first shows all four fixes; the new button then starts a fresh replay at
		// 2x with one marker, rather than acting on the old one.
		idleUntil(() -> again.getMarkers().size() == 4);
		history.getView().findViewById(R.id.rl_replay_button).performClick();
		assertEquals(R.drawable.icon_movie_2x, image(history.getView(), R.id.iv_replay));
		assertEquals(1, again.getMarkers().size());
	}

	@Test
	public void mapDrawsEnabledSafeZonesInEveryHemisphere() throws Exception {
		openWatch(new JSONObject().put("online", true), new JSONObject().put("safeZones", new JSONObject()
				.put("2", new JSONObject().put("name", "School").put("lat", -33.87).put("lon", 151.21).put("radius", 200).put("on", true))
				.put("3", new JSONObject().put("name", "Park").put("lat", 40.71).put("lon", -74.01).put("radius", 300).put("on", true))));
		// The zones lie south-east and north-west of the origin, so both signs of latitude and
		// longitude must be drawn; the assertion messages print the centres found.
		server.reportPosition(wid, -33.86, 151.20, 20, "gps");
		GoogleMap gMap = mapOf(fragment(MapFragment.class));
		until(() -> !gMap.getMarkers().isEmpty());
		List<LatLng> centres = new ArrayList<>();
		for (Circle circle : gMap.getCircles())
			centres.add(circle.getCenter());
		assertTrue(centres.toString(), centres.contains(new LatLng(-33.87, 151.21)));
		assertTrue(centres.toString(), centres.contains(new LatLng(40.71, -74.01)));
		tapTab(1); // the history tab draws them too
		GoogleMap history = mapOf(fragment(HistoryFragment.class));
		// The history tab's map draws the same two circles.
		until(() -> history.getCircles().size() == 2);
	}

	@Test
	public void safeZonesAndSpeedLimitAreSetAndSwitched() throws Exception {
		openWatch(new JSONObject().put("online", true), new JSONObject());
		server.reportPosition(wid, 42.69, 23.32, 20, "gps");
		GoogleMap liveMap = mapOf(fragment(MapFragment.class));
		until(() -> !liveMap.getMarkers().isEmpty()); // the last position the zone editor starts from
		tapTab(1);
		View screen = fragment(HistoryFragment.class).getView();
		GoogleMap gMap = mapOf(fragment(HistoryFragment.class));

		// Switching on a zone never drawn opens its editor instead.
		screen.findViewById(R.id.tb_safe_zone_2).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		assertTrue(editor.isShowing());
		editor.findViewById(R.id.btn_cancel).performClick();
		assertFalse(editor.isShowing());

		// The editor starts at the live map's last fix with a 100 m circle.
		screen.findViewById(R.id.rl_safe_zone_1).performClick();
		Dialog zoneEditor = ShadowDialog.getLatestDialog();
		AtomicReference<GoogleMap> zoneMap = new AtomicReference<>();
		((MapView) zoneEditor.findViewById(R.id.safe_zone_map)).getMapAsync(zoneMap::set);
		idleUntil(() -> zoneMap.get() != null && !zoneMap.get().getCircles().isEmpty());
		Circle circle = zoneMap.get().getCircles().get(0);
		assertEquals(new LatLng(42.69, 23.32), circle.getCenter());
		assertEquals(100, circle.getRadius(), 0);
		for (int i = 0; i < 6; i++)
			zoneEditor.findViewById(R.id.btn_zoom_out).performClick();
		// Six zoom-outs stop at the 50 m floor. Two zoom-ins from there give 70 m, so each step is
		// 10 m.
		assertEquals(50, zoneMap.get().getCircles().get(0).getRadius(), 0); // not under 50 m
		zoneEditor.findViewById(R.id.btn_zoom_in).performClick();
		zoneEditor.findViewById(R.id.btn_zoom_in).performClick();
		assertEquals(70, zoneMap.get().getCircles().get(0).getRadius(), 0);
		zoneEditor.findViewById(R.id.btn_next).performClick();
		EditText name = zoneEditor.findViewById(R.id.et_name);
		assertEquals("Safe zone 1", name.getText().toString());
		name.setText("School");
		zoneEditor.findViewById(R.id.rb_silent).performClick();
		zoneEditor.findViewById(R.id.btn_activate).performClick();
		idleUntil(() -> !zoneEditor.isShowing());
		// The first zone row in the UI is stored under settings key 2.
		JSONObject zone = serverSettings().getJSONObject("safeZones").getJSONObject("2");
		assertEquals("School", zone.getString("name"));
		assertEquals(42.69, zone.getDouble("lat"), 1e-9);
		assertEquals(23.32, zone.getDouble("lon"), 1e-9);
		assertEquals(70, zone.getInt("radius"));
		// The silent radio button is saved as soundProfile 2 and shows the silent icon on the
		// zone's row.
		assertEquals(2, zone.getInt("soundProfile"));
		assertTrue(zone.getBoolean("on"));
		assertEquals("School", text(screen, R.id.tv_safe_zone_1));
		assertEquals(R.drawable.ap_silent, image(screen, R.id.iv_safe_zone_1));
		assertTrue(((ToggleButton) screen.findViewById(R.id.tb_safe_zone_1)).isChecked());
		assertEquals(new LatLng(42.69, 23.32), gMap.getCircles().get(0).getCenter());
		assertEquals(70, gMap.getCircles().get(0).getRadius(), 0);

		// Toggling the zone off removes its circle and saves on = false, while the zone entry
		// itself is kept.
		screen.findViewById(R.id.tb_safe_zone_1).performClick();
		idleUntil(() -> gMap.getCircles().isEmpty());
		assertFalse(serverSettings().getJSONObject("safeZones").getJSONObject("2").getBoolean("on"));

		// The speed limit, from the list, then switched off.
		screen.findViewById(R.id.rl_speed_limit).performClick();
		AlertDialog limits = latestAlert();
		// The third list item is 70 km/h. It is saved as m/s under key 4: 70 / 3.6 ≈ 19.44.
		shadowOf(limits.getListView()).performItemClick(2);
		limits.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> text(screen, R.id.tv_speed_limit).equals("70 km/h"));
		JSONObject limit = serverSettings().getJSONObject("safeZones").getJSONObject("4");
		assertEquals(70 / 3.6, limit.getDouble("speed"), 0.01);
		assertTrue(limit.getBoolean("on"));
		assertTrue(((ToggleButton) screen.findViewById(R.id.tb_speed_limit)).isChecked());
		screen.findViewById(R.id.tb_speed_limit).performClick();
		idleUntil(() -> !serverSettings().optJSONObject("safeZones").optJSONObject("4").optBoolean("on"));
		// Setting zones 1 and the speed limit never creates key 3.
		assertFalse(serverSettings().getJSONObject("safeZones").has("3"));
	}

	/**
	 * The server's stored status for the watch, read through the same API call shape as the
	 * settings.
	 */
	private JSONObject serverStatus() throws Exception {
		return japi(new JSONObject().put("type", "getStatus").put("xid", email).put("wid", wid).put("sToken", token));
	}
}
