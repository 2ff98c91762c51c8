/*
 * Exercises the device settings tab and the screens it opens, driving the app from its launcher
 * against a server holding one watch owned by a fresh account. Setup registers the watch, seeds
 * its reported settings and status, and waits on the tabs screen until the watch's name and status
 * have loaded before it switches to the settings tab. The tests work the UI through helpers that
 * find list rows by title, set number pickers, tap dialog views and send touch events, then read
 * the server back with getSettings or getPhonebook to check what the app saved. Saves travel
 * asynchronously, so checks that query the server run inside until, which tries again while the
 * answer is missing or throws. Network loss is simulated by clearing the ConnectivityManager's
 * active network and ended by putting the saved info back.
 */
package com.weldalia.mykijunior.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.weldalia.mykijunior.JobTest;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.AboutDeviceActivity;
import com.weldalia.mykijunior.activities.AccountInfoActivity;
import com.weldalia.mykijunior.activities.AlarmsActivity;
import com.weldalia.mykijunior.activities.AudioSettingsActivity;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.ContactsActivity;
import com.weldalia.mykijunior.activities.DisplaySettingsActivity;
import com.weldalia.mykijunior.activities.GameTimeActivity;
import com.weldalia.mykijunior.activities.PaymentsActivity;
import com.weldalia.mykijunior.items.ContactItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 10: the device settings tab and the screens it opens, from the launcher, on a watch the account owns. */
public class DeviceSettingsJobsTest extends JobTest {

	/**
	 * Filled by ownWatch. Every server call below uses them, so ownWatch must run first.
	 */
	private String wid, email, token;
	/**
	 * Set by openSettingsTab. list(), row() and the tab helpers all read through it.
	 */
	private BaseTabsTopActivity tabs;
	/**
	 * Keeps command types across commandsSent calls. Each call takes what is in the inbox, so
	 * without this record, types seen by earlier calls would be lost.
	 */
	private final StringBuilder sent = new StringBuilder();

	/** A new account owning the watch "Mia", which reported these settings and status. */
	private void ownWatch(JSONObject settings, JSONObject status) throws Exception {
		email = newEmail();
		token = loggedInAccount(email, "secret1");
		// The 35 prefix plus nanoTime gives each test its own watch id.
		wid = "35" + System.nanoTime();
		server.addWatch(wid, "1234");
		// Registered with the same PIN the watch was added with and named Mia, which
		// openSettingsTab waits to see.
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", wid).put("pin", "1234")
				.put("name", "Mia").put("sToken", token));
		// A fixed fwVersion is added to whatever settings are passed in. The system menu test
		// expects to find this value on screen.
		server.reportSettings(wid, settings.put("fwVersion", "1600000000"));
		// online is always set to true, overriding anything passed in. put changes the caller's
		// JSON objects in place.
		server.reportStatus(wid, status.put("online", true));
	}

	/** The app started from its launcher and on the settings tab. */
	private void openSettingsTab() {
		launch();
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		tabs = startNext(BaseTabsTopActivity.class);
		TextView nickname = tabs.findViewById(R.id.txt_nickname);
		// Waits until the nickname shows Mia and the cached watch data has an online field, so
		// both the watch and its status have loaded before the tab is opened.
		idleUntil(() -> "Mia".equals(nickname.getText().toString()) && Utils.getWatchData().has("online"));
		clickTab(BaseTabsTopActivity.TAB_INDEX_SETTINGS);
		// Waits until the settings list exists and has at least one row.
		idleUntil(() -> list() != null && list().getCount() > 0);
	}

	private void openSettingsTab(JSONObject settings, JSONObject status) throws Exception {
		// Same as calling ownWatch and then openSettingsTab, for tests that need nothing in
		// between.
		ownWatch(settings, status);
		openSettingsTab();
	}

	/** The settings tab's list as shown now (the tab makes a new one each time it is shown again). */
	private ListView list() {
		return tabs.findViewById(R.id.lv_settings);
	}

	private void clickTab(int index) {
		TabLayout tabLayout = tabs.findViewById(R.id.tabs);
		((LinearLayout) tabLayout.getChildAt(0)).getChildAt(index).performClick();
		idle();
	}

	/** The position of the settings row titled so, or -1. */
	private int position(String title) {
		// Compares the label of each freshly drawn row. Titles must match exactly, and the first
		// match is returned.
		for (int i = 0; i < list().getCount(); i++)
			if (((TextView) row(i).findViewById(R.id.sett_label)).getText().toString().equals(title))
				return i;
		return -1;
	}

	/** The settings row at position, drawn as the list draws it. */
	private View row(int position) {
		// Draws a new row with no recycled view, so it shows the data as it is now.
		return list().getAdapter().getView(position, null, list());
	}

	private void clickRow(String title) {
		// The title must be present, since position returns -1 when it is not found.
		int i = position(title);
		list().performItemClick(row(i), i, 0);
		idle();
	}

	private void clickRow(int title) {
		// Turns a string resource id into its text and clicks the row with that title.
		clickRow(app.getString(title));
	}

	/** Whether the row's on/off toggle shows on. */
	private boolean rowOn(int title) {
		ImageView toggle = row(position(app.getString(title))).findViewById(R.id.iv_toggle);
		// On means the toggle's drawable came from toggle_red; any other drawable counts as off.
		return shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.toggle_red;
	}

	/**
	 * Unlike a plain boolean condition, ok() may throw any Exception, as the JSON and server reads
	 * in these checks do.
	 */
	private interface Check {
		boolean ok() throws Exception;
	}

	/** idleUntil for a check that may throw while what it reads is not there yet. */
	private static void until(Check check) {
		// Any exception, such as a missing JSON key or a failed request, counts as not ready yet,
		// and the wait goes on within the limits of idleUntil.
		idleUntil(() -> {
			try {
				return check.ok();
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static void idle() {
		// Runs every task already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock run a little, for layout passes and delayed hand-overs. */
	private static void layout() {
		// 50 ms of clock time is enough to run work posted with a short delay, such as layout
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void press(AlertDialog dialog, int button) {
		// Clicks the dialog's button of that kind and then runs whatever the click posted.
		dialog.getButton(button).performClick();
		idle();
	}

	private static AlertDialog alert(int message) {
		// Takes the latest alert and checks that its message equals the given string resource,
		// read through the dialog's own context. The alert is returned so the caller can press its
		// buttons.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alert.getContext().getString(message), shadowOf(alert).getMessage().toString());
		return alert;
	}

	/** What the server answers the account's next getSettings for the watch. */
	private JSONObject serverSettings() throws Exception {
		return japi(new JSONObject().put("type", "getSettings").put("xid", email).put("wid", wid).put("sToken", token));
	}

	/** Sets the dialog's pickers 1, 2, ... as a user does by hand: types into each picker's field and moves on. */
	private static void pick(Dialog dialog, int... values) {
		// The pickers are filled in order, so values[0] goes to numberPicker1. At most four values
		// fit.
		int[] ids = {R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4};
		for (int p = 0; p < values.length; p++) {
			NumberPicker picker = dialog.findViewById(ids[p]);
			// A NumberPicker's text field is one of its children. Setting the text alone does not
			// change the value, so the focus-lost listener is called by hand, which makes the
			// picker take the typed number.
			for (int i = 0; i < picker.getChildCount(); i++)
				if (picker.getChildAt(i) instanceof EditText) {
					EditText input = (EditText) picker.getChildAt(i);
					input.setText(String.valueOf(values[p]));
					input.getOnFocusChangeListener().onFocusChange(input, false);
				}
			// Fails if the picker did not take the number.
			assertEquals(values[p], picker.getValue());
		}
	}

	/** Taps the dialog's views in turn. */
	private static void click(Dialog dialog, int... ids) {
		// Each tap is followed by idle, so what one tap posts runs before the next tap.
		for (int id : ids) {
			dialog.findViewById(id).performClick();
			idle();
		}
	}

	private static void touch(View v, int action, float x, float y) {
		// The down time and event time are the same instant. This helper does not idle, so a
		// sequence of touches goes in before anything they post runs.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The list's row at position, laid out on screen (scrolled to when needed). */
	private static View rowView(ListView list, int position) {
		// Selecting the position scrolls its row into view, and the 50 ms of clock lets layout
		// place it. A ListView keeps children only for rows on screen, so the child index is the
		// position minus the first visible position.
		list.setSelection(position);
		layout();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String textIn(View v) {
		// Joins the text of the view and all its descendants, depth first, each followed by a
		// space; a view that is not a TextView adds nothing of its own. For a row whose two labels
		// read A and B, the result is "A B ".
		StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + " " : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(textIn(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/** The text of the Snackbar shown in the activity, or null. */
	private static String snackbar(Activity activity) {
		// Idles first so that a Snackbar posted by the last action is on screen. It is then looked
		// up in the whole window by Material's snackbar_text id.
		idle();
		TextView t = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return t == null ? null : t.getText().toString();
	}

	/** Whether the app's loading overlay is on screen. */
	private static boolean loadingShown() {
		// Goes through every dialog Robolectric recorded as shown, and counts only those still
		// showing that contain the loading text view.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.loadingText) != null)
				return true;
		return false;
	}

	@Test
	public void settingsListAndFirmwareUpdate() throws Exception {
		// Publishes firmware for this device code. The tab is expected to offer it in the top row.
		server.publishFirmware("MJX1", 1700000000L, "http://127.0.0.1:8765/files/fw.bin", "Fixes", 1234);
		// Battery at 10 and not charging, which makes the first update attempt below fail.
		openSettingsTab(new JSONObject().put("deviceCode", "MJX1"), new JSONObject().put("bat", 10).put("charging", 0));
		// The update row only appears once the firmware check has come back, so the wait is for it
		// to reach position 0.
		idleUntil(() -> position(app.getString(R.string.label_Update_sotware)) == 0);
		// Twelve rows including the update row. There is no Payments row, since this build is not
		// marked debuggable.
		assertEquals(12, list().getCount());
		assertEquals(-1, position("Payments"));

		// Battery at 10 % and not charging: the code's error, nothing sent.
		clickRow(R.string.label_Update_sotware);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The update offer names the published version.
		assertTrue(shadowOf(offer).getMessage().toString().contains("1700000000"));
		press(offer, AlertDialog.BUTTON_POSITIVE);
		alert(R.string.error_Battery_level_too_low_for_update);
		assertTrue(server.takeWatchInbox(wid).isEmpty());

		// The watch goes on charge; the map tab reads its status again.
		server.reportStatus(wid, new JSONObject().put("charging", 1));
		clickTab(BaseTabsTopActivity.TAB_INDEX_MAP);
		// Switching to the map tab makes it read the watch status again. The wait ends when the
		// cached watch data shows it charging.
		idleUntil(() -> Utils.getWatchData().optInt("charging") == 1);
		// Returning to the settings tab rebuilds its view and its list.
		clickTab(BaseTabsTopActivity.TAB_INDEX_SETTINGS);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("aDeviceSettingsFragment")).size()); // its view made again, it listens once
		clickRow(R.string.label_Update_sotware);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Now that the watch is charging, the offer leads to a final confirmation instead of the
		// battery error.
		AlertDialog confirm = alert(R.string.label_Software_update_final_message);
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		// The confirm dialog stays the latest until the next one opens, so this wait lasts until
		// the send has been handled.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		AlertDialog updating = alert(R.string.label_Your_device_is_updating);
		JSONObject ota = server.takeWatchInbox(wid).get(0);
		// The watch gets an otaUpdate carrying the published URL. Both fields are joined so that
		// one assertion checks them together.
		assertEquals("otaUpdate http://127.0.0.1:8765/files/fw.bin", ota.getString("type") + " " + ota.getString("url"));

		// The row now says so, and another tap within 10 minutes is ignored.
		clickRow(R.string.label_Your_device_is_updating);
		// The latest dialog is still the same object, so the tap opened nothing new.
		assertEquals(updating, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dndAutoPowerOffBatterySaveAndLanguage() throws Exception {
		openSettingsTab(new JSONObject(), new JSONObject());

		clickRow(R.string.label_DND_Mode);
		Dialog dnd = ShadowDialog.getLatestDialog();
		click(dnd, R.id.btn_enable); // no day chosen: the button does nothing
		assertTrue(dnd.isShowing());
		// From 21:30 to 07:05, given as from hour, from minute, to hour and to minute.
		pick(dnd, 21, 30, 7, 5);
		// Chooses Monday and Friday, turns on reject calls, and enables.
		click(dnd, R.id.tb_mo, R.id.tb_fr, R.id.tvRejectCalls, R.id.btn_enable);
		idleUntil(() -> !dnd.isShowing());
		// Days are saved as seven flags starting with Monday, so Monday and Friday give 1000100.
		assertEquals("{\"from\":\"21:30\",\"to\":\"07:05\",\"dow\":\"1000100\",\"enabled\":true,\"silentRing\":false,\"rejectCalls\":true}",
				serverSettings().getJSONObject("dndTime").toString());

		clickRow(R.string.label_Auto_Power_OFF);
		Dialog apo = ShadowDialog.getLatestDialog();
		// Off at 22:00 and on at 09:45. No days are chosen, and both parts are saved for every day
		// as 1111111.
		pick(apo, 22, 0, 9, 45);
		click(apo, R.id.btn_enable);
		idleUntil(() -> !apo.isShowing());
		assertEquals("{\"off\":{\"enabled\":true,\"time\":\"22:00\",\"dow\":\"1111111\"},\"on\":{\"enabled\":true,\"time\":\"09:45\",\"dow\":\"1111111\"}}",
				serverSettings().getJSONObject("autoPowerOff").toString());

		clickRow(R.string.label_Battery_save_mode_title);
		click(ShadowDialog.getLatestDialog(), R.id.btn_enable);
		// The save may not have reached the server yet, so this check repeats until the server
		// reports it enabled.
		until(() -> serverSettings().getJSONObject("batterySaveMode").getBoolean("enabled"));

		clickRow(R.string.label_Watch_Language);
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the second language in the list, which is saved as lang 1.
		shadowOf(languages).clickOnItem(1);
		press(languages, AlertDialog.BUTTON_POSITIVE);
		until(() -> serverSettings().getInt("lang") == 1);

		// The next getSettings (the tab shown again) brings them back.
		JSONObject cached = Utils.getWatchSettings();
		clickTab(BaseTabsTopActivity.TAB_INDEX_SETTINGS);
		idleUntil(() -> Utils.getWatchSettings() != cached);
		assertEquals(1, Utils.getWatchSettings().getInt("lang"));
		// Rows rebuilt from the fresh settings show DND, auto power off and battery save as on.
		assertTrue(rowOn(R.string.label_DND_Mode) && rowOn(R.string.label_Auto_Power_OFF) && rowOn(R.string.label_Battery_save_mode_title));
	}

	@Test
	public void contactsListAddAndEdit() throws Exception {
		ContactsActivity contacts = openContacts();
		// Two header rows frame the sections: the pending request from Tom, then the contacts Me
		// and Grandma.
		assertEquals("Friend requests, Tom, Contacts, Me, Grandma, ", names(contacts));

		// Add Dad: SOS needs a number, and Grandma holds SOS already; Friends group, favourite slot 2 (slot 1 is mine).
		contacts.findViewById(R.id.tv_add_contact).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, add.findViewById(R.id.btn_delete).getVisibility());
		((EditText) add.findViewById(R.id.contact_name)).setText("Dad");
		click(add, R.id.ivSOS);
		// Tapping SOS with no number asks for one first.
		press(alert(R.string.label_Enter_contact_number), AlertDialog.BUTTON_POSITIVE);
		((EditText) add.findViewById(R.id.contact_number)).setText("+222");
		click(add, R.id.ivSOS);
		// With a number filled in, SOS is refused because Grandma already holds it.
		press(alert(R.string.label_SOS_Contact_already_assigned), AlertDialog.BUTTON_POSITIVE);
		// The first favourite slot is hidden because Me holds favourite 1.
		assertEquals(View.GONE, add.findViewById(R.id.iv_fav_1).getVisibility());
		// One group tap gives Friends, the second favourite slot gives favourite 2, then save.
		click(add, R.id.iv_group, R.id.iv_fav_2, R.id.btn_save);
		idleUntil(() -> names(contacts).endsWith("Grandma, Dad, "));
		assertEquals(app.getString(R.string.label_Contacts_updated), snackbar(contacts));
		JSONObject book = phonebook().getJSONObject("contacts");
		// Dad's id comes from the list item at position 5, after the two headers, Tom, Me and
		// Grandma.
		JSONObject dad = book.getJSONObject(((ContactItem) contacts.getListView().getItemAtPosition(5)).getContactID());
		// index 3 follows Grandma's 2. username and image are empty for a contact added by number.
		assertEquals("{\"name\":\"Dad\",\"msisdn\":\"+222\",\"username\":\"\",\"image\":{\"url\":\"\",\"mtime\":0},\"index\":3,\"group\":\"Friends\",\"favourite\":2}",
				dad.toString());

		// Edit Grandma (both star slots are taken now): to Friends, SOS off, a new photo.
		Dialog edit = tap(contacts, "Grandma");
		// Slot 2 now belongs to Dad, so Grandma's editor hides it as well.
		assertEquals(View.GONE, edit.findViewById(R.id.iv_fav_2).getVisibility());
		// Moves the group to Friends, turns SOS off, then taps the photo, which asks for
		// permissions first.
		click(edit, R.id.iv_group, R.id.ivSOS, R.id.contact_icon);
		// A new user grants storage and camera when asked; the chooser then opens.
		assertEquals(100, shadowOf(contacts).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		contacts.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		Intent chooser = shadowOf(contacts).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File picked = new File(app.getCacheDir(), "picked.jpg");
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		// The chooser returns the gallery pick as a file URI, and the app goes on to start its
		// crop screen.
		shadowOf(contacts).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The crop screen writes its square to the app's file; the host serves it (Robolectric hands out no file descriptors on Java 17).
		Intent crop = shadowOf(contacts).getNextStartedActivityForResult().intent;
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File square = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), cropped.getLastPathSegment());
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", square);
		// The content resolver is told to serve the square's bytes when the app opens the cropped
		// URI.
		shadowOf(app.getContentResolver()).registerInputStream(cropped, new FileInputStream(square));
		shadowOf(contacts).receiveResult(crop, Activity.RESULT_OK, new Intent());
		ImageView icon = edit.findViewById(R.id.contact_icon);
		idleUntil(() -> { // Picasso hands its results over in delayed batches
			layout();
			return icon.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
		});
		click(edit, R.id.btn_save);
		// The uploaded photo's URL on Grandma's entry, id 2, ends with contact.jpg.
		until(() -> phonebook().getJSONObject("contacts").getJSONObject("2").getJSONObject("image").getString("url").endsWith("contact.jpg"));
		// Turning SOS off for Grandma clears the watch's sos setting.
		until(() -> serverSettings().getString("sos").isEmpty());
		assertEquals("Friends", phonebook().getJSONObject("contacts").getJSONObject("2").getString("group"));
	}

	@Test
	public void contactsAcceptDeleteAndReorder() throws Exception {
		ContactsActivity contacts = openContacts();

		// Tapping the request opens it with Tom's email filled in, and saving accepts him.
		Dialog tom = tap(contacts, "Tom");
		assertEquals("tom@example.com", ((EditText) tom.findViewById(R.id.contact_email)).getText().toString());
		click(tom, R.id.btn_save);
		// The headers go once no requests are left, and Tom is listed after the existing contacts.
		idleUntil(() -> names(contacts).equals("Me, Grandma, Tom, "));
		JSONObject book = phonebook();
		// After the accept, approveList is empty and Tom is stored with his email as his id.
		assertEquals(0, book.getJSONObject("approveList").length());
		assertEquals("Tom", book.getJSONObject("contacts").getJSONObject("tom@example.com").getString("name"));

		// My own entry can't be deleted; Grandma can, after a confirmation, and she was the SOS number.
		assertEquals(View.GONE, tap(contacts, "Me").findViewById(R.id.btn_delete).getVisibility());
		// Dismissed so that it does not stay open under the next dialog.
		ShadowDialog.getLatestDialog().dismiss();
		click(tap(contacts, "Grandma"), R.id.btn_delete);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> names(contacts).equals("Me, Tom, "));
		assertEquals("Grandma was deleted", snackbar(contacts));
		// Deleting the SOS contact clears the watch's sos setting as well.
		until(() -> serverSettings().getString("sos").isEmpty());
		assertFalse(phonebook().getJSONObject("contacts").has("2"));

		// Long-press Tom, drag him over my row, let go.
		int serial = phonebook().getInt("serial");
		ListView rows = contacts.getListView();
		// rowView scrolls row 1 into place and lays the list out, so row 0's view, taken right
		// after, is laid out too.
		View from = rowView(rows, 1), to = rows.getChildAt(0);
		// Touches go to the ListView at x 10, 5 px into the row. Holding for the long-press
		// timeout plus 200 ms starts the drag.
		touch(rows, MotionEvent.ACTION_DOWN, 10, from.getTop() + 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		touch(rows, MotionEvent.ACTION_MOVE, 10, to.getTop() + 5);
		touch(rows, MotionEvent.ACTION_UP, 10, to.getTop() + 5);
		until(() -> phonebook().getInt("serial") == serial + 1);
		idleUntil(() -> names(contacts).equals("Tom, Me, "));
		book = phonebook();
		// Tom gets index 1 and Me index 2, and the serial is one higher than before.
		assertEquals((serial + 1) + " 1 2", book.getInt("serial") + " " + book.getJSONObject("contacts").getJSONObject("tom@example.com")
				.getInt("index") + " " + book.getJSONObject("contacts").getJSONObject("1").getInt("index"));
	}

	@Test
	public void contactPhotoAskedAgainAfterDenialAndChooserCancelled() throws Exception {
		ContactsActivity contacts = openContacts();
		Dialog edit = tap(contacts, "Grandma");
		String[] photo = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
		click(edit, R.id.contact_icon);
		ShadowActivity.PermissionsRequest first = shadowOf(contacts).getLastRequestedPermission();
		contacts.onRequestPermissionsResult(100, photo, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		// Denied once, a rationale now applies to both; the next tap asks again.
		for (String p : photo)
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		click(edit, R.id.contact_icon);
		// A new permission request object means the second tap asked again.
		assertNotSame(first, shadowOf(contacts).getLastRequestedPermission());
		shadowOf(app).grantPermissions(photo);
		contacts.onRequestPermissionsResult(100, photo, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		// The chooser is cancelled; saving keeps Grandma without a photo.
		Intent chooser = shadowOf(contacts).getNextStartedActivityForResult().intent;
		shadowOf(contacts).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		click(edit, R.id.iv_group, R.id.btn_save);
		idleUntil(() -> !edit.isShowing());
		// The group change still saves after the cancelled chooser, checked on Grandma's entry, id
		// 2.
		until(() -> phonebook().getJSONObject("contacts").getJSONObject("2").getString("group").equals("Friends"));
		assertEquals("", phonebook().getJSONObject("contacts").getJSONObject("2").getJSONObject("image").getString("url"));
	}

	/** The watch's phonebook holds me and Grandma (the SOS number), and Tom asks to be a friend; opened from the settings tab. */
	private ContactsActivity openContacts() throws Exception {
		// sos is Grandma's number, which makes her the SOS contact.
		ownWatch(new JSONObject().put("sos", "tel:+111"), new JSONObject());
		// Me is tied to this account through username and holds favourite slot 1.
		japi(contact("1", new JSONObject().put("name", "Me").put("msisdn", "+100").put("username", email).put("index", 1).put("favourite", 1)));
		japi(contact("2", new JSONObject().put("name", "Grandma").put("msisdn", "+111").put("username", "").put("index", 2).put("favourite", 0)));
		server.friendRequest(wid, "tom@example.com", "Tom");
		openSettingsTab();
		// The Contacts row's balloon counts the one pending request.
		assertEquals("1", ((TextView) row(position(app.getString(R.string.label_Contacts))).findViewById(R.id.frBalloon)).getText().toString());
		clickRow(R.string.label_Contacts);
		ContactsActivity contacts = startNext(ContactsActivity.class);
		// The list adapter is set once the contacts have loaded.
		idleUntil(() -> contacts.getListAdapter() != null);
		return contacts;
	}

	private JSONObject contact(String id, JSONObject c) throws Exception {
		// Adds an empty image and the Family group to the given contact, changing it in place,
		// then wraps it in a setPhonebookContact call under that contact id.
		c.put("image", new JSONObject().put("url", "").put("mtime", 0)).put("group", "Family");
		return new JSONObject().put("type", "setPhonebookContact").put("xid", email).put("wid", wid).put("sToken", token)
				.put("contactId", id).put("contact", c);
	}

	private JSONObject phonebook() throws Exception {
		return japi(new JSONObject().put("type", "getPhonebook").put("xid", email).put("wid", wid).put("sToken", token));
	}

	private static String names(ContactsActivity contacts) {
		// Lists every adapter item, headers included, as its name followed by a comma and a space.
		// The tests compare the whole string to check the order.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < contacts.getListAdapter().getCount(); i++)
			s.append(((ContactItem) contacts.getListAdapter().getItem(i)).getName()).append(", ");
		return s.toString();
	}

	/** Taps the contact row with that name; returns the dialog it opens. */
	private static Dialog tap(ContactsActivity contacts, String name) {
		ListView rows = contacts.getListView();
		// Finds the first item with exactly that name and scrolls to it, so that a laid-out view
		// is passed to the click. Returns the latest dialog, and fails if no item has the name.
		for (int i = 0; i < rows.getCount(); i++)
			if (((ContactItem) rows.getItemAtPosition(i)).getName().equals(name)) {
				rows.performItemClick(rowView(rows, i), i, 0);
				return ShadowDialog.getLatestDialog();
			}
		throw new AssertionError("no contact " + name);
	}

	@Test
	public void audioProfileTonesVibrationAndVolumes() throws Exception {
		// Starts with profile 0 and alarm tone 2.
		openSettingsTab(new JSONObject().put("audioProfile", 0).put("audioAlarmTone", 2), new JSONObject());
		List<DataSource> played = new ArrayList<>();
		// Asset file descriptors are turned into strings holding their offsets, so each tone
		// played can be matched to an asset by offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Records every source the player is given, and reports each as 1 s long and ready at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});

		// An unsaved edit, then Back: "No" leaves without sending anything.
		AudioSettingsActivity audio = openAudio();
		// A Silence tap followed by Back brings up the unsaved-changes alert.
		rowView(audio.getListView(), 0).findViewById(R.id.iSilence).performClick();
		audio.findViewById(R.id.iv_back).performClick();
		press(alert(R.string.label_Unsaved_settings_ex), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(audio.isFinishing());
		// The server still has profile 0.
		assertEquals(0, serverSettings().getInt("audioProfile"));

		backToMainScreen();
		audio = openAudio();
		ListView rows = audio.getListView();
		// Picks the vibrate profile, which is saved as audioProfile 1.
		rowView(rows, 0).findViewById(R.id.iVibrate).performClick();
		rowView(rows, 2).findViewById(R.id.ring_tone_name).performClick();
		AlertDialog tones = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(tones).clickOnItem(1);
		assertEquals(DataSource.toDataSource("asset@" + app.getAssets().openFd("sounds/notification_2.wav").getStartOffset()),
				played.get(played.size() - 1));
		press(tones, AlertDialog.BUTTON_POSITIVE);
		// The alarm's tones, OK without a tap: the alarm keeps its tone.
		rowView(rows, 3).findViewById(R.id.ring_tone_name).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Turns alarm vibration on.
		rowView(rows, 3).findViewById(R.id.rb_vibration).performClick();
		View bar = rowView(rows, 1).findViewById(R.id.seekBar);
		// Drags the seek bar from the left edge of its track to 80 % of the track's width, along
		// its vertical middle.
		float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y);
		touch(bar, MotionEvent.ACTION_MOVE, x, y);
		touch(bar, MotionEvent.ACTION_UP, x, y);
		idle();
		audio.findViewById(R.id.btn_save).performClick();
		idleUntil(audio::isFinishing);
		assertEquals(app.getString(R.string.label_Settings_saved_successfully), ShadowToast.getTextOfLatestToast());
		JSONObject saved = serverSettings();
		// Vibrate profile 1, notification tone 1, alarm tone still 2, alarm vibration 1, and ring
		// volume 8 after the drag.
		assertEquals("1 1 2 1 8", saved.getInt("audioProfile") + " " + saved.getInt("audioNotificationTone") + " " + saved.getInt("audioAlarmTone")
				+ " " + saved.getInt("audioAlarmVibrate") + " " + saved.getInt("audioRingVolume"));

		// The closed screen, no preview playing, lets its player go.
		new Instrumentation().callActivityOnDestroy(audio);
		// The player field is private, so it is read by reflection. The END state on its shadow
		// means the player was released.
		Field player = AudioSettingsActivity.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(audio)).getState());
	}

	private AudioSettingsActivity openAudio() {
		clickRow(R.string.label_Audio_and_Ringer);
		AudioSettingsActivity audio = startNext(AudioSettingsActivity.class);
		// Four rows, in the order the test uses them: profile, volume bar, notification tone and
		// alarm tone.
		idleUntil(() -> audio.getListView().getCount() == 4);
		return audio;
	}

	@Test
	public void displaySettings() throws Exception {
		openSettingsTab(new JSONObject().put("hour24", 1).put("brightness", 2), new JSONObject());
		clickRow(R.string.label_Watch_face_and_Display);
		DisplaySettingsActivity display = startNext(DisplaySettingsActivity.class);
		RecyclerView rows = display.findViewById(R.id.recyclerView);
		// Row 0 down turns hour24 off. Rows 1 to 4 go up, with row 2 stepped twice.
		step(rows, 0, R.id.iv_decrease);
		step(rows, 1, R.id.iv_increase);
		step(rows, 2, R.id.iv_increase);
		step(rows, 2, R.id.iv_increase);
		step(rows, 3, R.id.iv_increase);
		step(rows, 4, R.id.iv_increase);
		display.findViewById(R.id.btn_save).performClick();
		// The save footer hides once nothing is left unsaved.
		idleUntil(() -> display.findViewById(R.id.rl_footer).getVisibility() == View.GONE);
		assertEquals(app.getString(R.string.label_Settings_saved_successfully), ShadowToast.getTextOfLatestToast());
		JSONObject saved = serverSettings();
		// hour24 0, watch face 1, theme 2, brightness 3 (up from 2) and timeout index 1.
		assertEquals("0 1 2 3 1", saved.getInt("hour24") + " " + saved.getInt("watchFace") + " " + saved.getInt("theme") + " "
				+ saved.getInt("brightness") + " " + saved.getInt("screenTimeoutIndex"));

		// Saved with no network: the no-network dialog, with no loading left behind it; back online, Retry saves.
		step(rows, 4, R.id.iv_decrease);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		display.findViewById(R.id.btn_save).performClick();
		idle();
		AlertDialog offline = alert(R.string.label_No_internet_description);
		// No loading overlay is left behind the no-network dialog.
		assertFalse(loadingShown());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		press(offline, AlertDialog.BUTTON_POSITIVE);
		// Retry, back online, saves timeout index 0, and the footer hides.
		until(() -> serverSettings().getInt("screenTimeoutIndex") == 0 && display.findViewById(R.id.rl_footer).getVisibility() == View.GONE);

		// An unsaved edit, then Back: Cancel stays, No leaves without sending.
		step(rows, 3, R.id.iv_decrease);
		display.onBackPressed();
		// The neutral button is Cancel, and the screen stays open.
		press(alert(R.string.label_Unsaved_settings_ex), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(display.isFinishing());
		display.onBackPressed();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(display.isFinishing());
		// Brightness is still 3 after leaving without saving.
		assertEquals(3, serverSettings().getInt("brightness"));
	}

	/** Taps an arrow of the display setting at position. */
	private static void step(RecyclerView rows, int position, int arrow) {
		// Scrolls and lays out so that the row's view holder exists;
		// findViewHolderForAdapterPosition returns null for rows that are not laid out.
		rows.scrollToPosition(position);
		layout();
		rows.findViewHolderForAdapterPosition(position).itemView.findViewById(arrow).performClick();
		idle();
	}

	@Test
	public void alarmsAddEditToggleDelete() throws Exception {
		openSettingsTab(new JSONObject(), new JSONObject());
		clickRow(R.string.label_Alarms);
		AlarmsActivity alarms = startNext(AlarmsActivity.class);
		// The empty-state view shows while there are no alarms.
		idleUntil(() -> alarms.findViewById(R.id.noAlarms).getVisibility() == View.VISIBLE);

		alarms.findViewById(R.id.btn_add).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		pick(editor, 7, 15);
		click(editor, R.id.tb_mo, R.id.tb_tu, R.id.btn_save);
		until(() -> serverSettings().getJSONArray("alarms").length() == 1);
		JSONObject alarm = serverSettings().getJSONArray("alarms").getJSONObject(0);
		// Monday and Tuesday give 1100000.
		assertEquals("07:15 1100000 true", alarm.getString("time") + " " + alarm.getString("dow") + " " + alarm.getBoolean("enabled"));
		idleUntil(() -> app.getString(R.string.label_Settings_saved_successfully).equals(snackbar(alarms)));

		ListView rows = alarms.getListView();
		rows.performItemClick(rowView(rows, 0), 0, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		// The editor reopens with the saved days ticked.
		assertTrue(((ToggleButton) edit.findViewById(R.id.tb_tu)).isChecked());
		// Only the hour picker changes, to 8, and the minutes stay at 15.
		pick(edit, 8);
		click(edit, R.id.btn_save);
		until(() -> serverSettings().getJSONArray("alarms").getJSONObject(0).getString("time").equals("08:15"));

		rowView(rows, 0).findViewById(R.id.enabled).performClick();
		until(() -> !serverSettings().getJSONArray("alarms").getJSONObject(0).getBoolean("enabled"));
		// Toggling the alarm off keeps its id.
		assertEquals(alarm.getLong("id"), serverSettings().getJSONArray("alarms").getJSONObject(0).getLong("id"));

		rows.performItemClick(rowView(rows, 0), 0, 0);
		click(ShadowDialog.getLatestDialog(), R.id.btn_delete);
		until(() -> serverSettings().getJSONArray("alarms").length() == 0);
		idleUntil(() -> alarms.findViewById(R.id.noAlarms).getVisibility() == View.VISIBLE);
	}

	/** Whether the loading overlay is on screen. */
	private static boolean loading() {
		// Same check as loadingShown: the alarm tests use it to make sure nothing is loading
		// behind the no-network dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.loadingText) != null)
				return true;
		return false;
	}

	@Test
	public void alarmsOfflineAndLatestHour() throws Exception {
		openSettingsTab(new JSONObject(), new JSONObject());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();

		// Offline, the screen says so with nothing loading behind it; Retry, online again, loads the alarms.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		clickRow(R.string.label_Alarms);
		AlarmsActivity alarms = startNext(AlarmsActivity.class);
		AlertDialog offline = alert(R.string.label_No_internet_description);
		assertFalse(loading());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		press(offline, AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> alarms.findViewById(R.id.noAlarms).getVisibility() == View.VISIBLE);

		// The hour picker ends at 23. A save made offline waits for Retry, with nothing loading meanwhile.
		alarms.findViewById(R.id.btn_add).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		// Uses the hour picker's own maximum. The save below must come out as 23:00.
		pick(editor, ((NumberPicker) editor.findViewById(R.id.numberPicker1)).getMaxValue(), 0);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(editor, R.id.tb_mo, R.id.btn_save);
		offline = alert(R.string.label_No_internet_description);
		assertFalse(loading());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		press(offline, AlertDialog.BUTTON_POSITIVE);
		until(() -> serverSettings().getJSONArray("alarms").getJSONObject(0).getString("time").equals("23:00"));
	}

	@Test
	public void gamePlayTimesAddEditDelete() throws Exception {
		openSettingsTab(new JSONObject(), new JSONObject());
		clickRow(R.string.label_Games_Play_Time);
		GameTimeActivity games = startNext(GameTimeActivity.class);
		idleUntil(() -> games.findViewById(R.id.noGameTimes).getVisibility() == View.VISIBLE);

		games.findViewById(R.id.btn_add).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		// From 16:00 to 00:00.
		pick(editor, 16, 0, 0, 0);
		click(editor, R.id.btn_save); // no day chosen
		press(alert(R.string.error_Choose_days_for_game_time), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(editor.isShowing());
		assertFalse(serverSettings().has("gameTimes"));
		// Saturday and Sunday give 0000011.
		click(editor, R.id.tb_sa, R.id.tb_su, R.id.btn_save);
		// An end of 00:00 is kept as 23:59.
		until(() -> serverSettings().getJSONArray("gameTimes").getJSONObject(0).toString()
				.equals("{\"from\":\"16:00\",\"to\":\"23:59\",\"days\":\"0000011\"}"));

		ListView rows = games.getListView();
		rows.performItemClick(rowView(rows, 0), 0, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		// The end time changes to 18:30 and the start stays at 16:00.
		pick(edit, 16, 0, 18, 30);
		click(edit, R.id.btn_save);
		until(() -> serverSettings().getJSONArray("gameTimes").getJSONObject(0).getString("to").equals("18:30"));

		rows.performItemClick(rowView(rows, 0), 0, 0);
		click(ShadowDialog.getLatestDialog(), R.id.btn_delete);
		until(() -> serverSettings().getJSONArray("gameTimes").length() == 0);
	}

	@Test
	public void systemMenuInfoCommandsLockAndReset() throws Exception {
		// Values the info list must show: serial number, watch id, IMSI, firmware version, parent
		// PIN and mode.
		openSettingsTab(new JSONObject().put("serialNumber", "SN-77").put("simImsi", "284011234567890").put("parentPin", "9876"),
				new JSONObject().put("mode", "4G"));
		clickRow(R.string.label_System_Menu);
		AboutDeviceActivity about = startNext(AboutDeviceActivity.class);
		ListView info = about.findViewById(R.id.lvLabels);
		StringBuilder shown = new StringBuilder();
		// Joins the text of all rows, then checks that each value appears somewhere in it.
		for (int i = 0; i < info.getCount(); i++)
			shown.append(textIn(info.getAdapter().getView(i, null, info)));
		for (String value : new String[] {"SN-77", wid, "284011234567890", "1600000000", "9876", "4G"})
			assertTrue(shown.toString().contains(value));

		command(about, R.string.label_Play_Sound);
		// commandsSent returns every command type so far in the order sent, so endsWith checks the
		// newest one.
		until(() -> commandsSent().equals("plaYsound "));
		command(about, R.string.label_Restart);
		until(() -> commandsSent().endsWith("rebOot "));
		command(about, R.string.label_Shut_Down);
		press(alert(R.string.label_Confirm_shut_down), AlertDialog.BUTTON_POSITIVE);
		until(() -> commandsSent().endsWith("shuTdown "));
		idleUntil(() -> app.getString(R.string.label_Command_sent).equals(snackbar(about)));

		// Behind the typed code: an empty entry does nothing, a wrong one closes the dialog and sends nothing.
		command(about, R.string.label_Lock);
		Dialog lock = ShadowDialog.getLatestDialog();
		// btnDelete confirms the code. With the entry empty, the dialog stays open.
		click(lock, R.id.btnDelete);
		assertTrue(lock.isShowing());
		typeCode(lock, false);
		// A wrong code sends nothing, and the cached settings get no locked key.
		assertFalse(Utils.getWatchSettings().has("locked"));
		command(about, R.string.label_Lock);
		typeCode(ShadowDialog.getLatestDialog(), true);
		until(() -> serverSettings().getBoolean("locked"));
		command(about, R.string.label_Lock);
		// Once the watch is locked, the same command offers to unlock it.
		assertEquals(app.getString(R.string.label_Watch_unlock_description),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirmTextTwo)).getText().toString());
		typeCode(ShadowDialog.getLatestDialog(), true);
		until(() -> !serverSettings().getBoolean("locked"));

		command(about, R.string.label_Factory_Reset);
		typeCode(ShadowDialog.getLatestDialog(), false);
		command(about, R.string.label_Factory_Reset);
		typeCode(ShadowDialog.getLatestDialog(), true);
		until(() -> app.getString(R.string.label_Watch_is_resetting_, "Mia").equals(snackbar(about)));
		// The wrong reset code sent nothing, so these four commands are the complete list.
		assertEquals("plaYsound rebOot shuTdown factorYreset ", commandsSent());
	}

	/** The types of the device commands the watch got so far. */
	private String commandsSent() throws Exception {
		// Takes the new inbox messages and appends each one's data type and a space to the running
		// record.
		for (JSONObject m : server.takeWatchInbox(wid))
			sent.append(m.getJSONObject("data").getString("type")).append(' ');
		return sent.toString();
	}

	private void command(AboutDeviceActivity about, int title) {
		ListView commands = about.findViewById(R.id.lvCommands);
		// Draws each command row fresh and clicks the first one whose text contains the title,
		// then idles. Fails if no row has it.
		for (int i = 0; i < commands.getCount(); i++) {
			View row = commands.getAdapter().getView(i, null, commands);
			if (textIn(row).contains(app.getString(title))) {
				commands.performItemClick(row, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no command " + app.getString(title));
	}

	/** Types the code the dialog asks for (or a wrong one) and confirms. */
	private static void typeCode(Dialog dialog, boolean right) {
		EditText code = dialog.findViewById(R.id.etVerification);
		// The code to type is the number shown as the hint, and the wrong one is that number plus
		// 1; a hint of 4821 gives 4822.
		int asked = Integer.parseInt(code.getHint().toString());
		code.setText(String.valueOf(right ? asked : asked + 1));
		// btnDelete confirms the code. Right or wrong, the dialog must close.
		click(dialog, R.id.btnDelete);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void paymentsOnlyInDebuggableBuild() throws Exception {
		// Setting the debuggable flag on the app info adds the Payments row.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		openSettingsTab(new JSONObject().put("height", 120).put("weight", 25), new JSONObject());
		clickRow("Payments");
		PaymentsActivity payments = startNext(PaymentsActivity.class);
		// The child info is sent as JSON, with height and weight as strings, URL-encoded in the
		// query.
		JSONObject child = new JSONObject().put("name", "Mia").put("height", "120").put("weight", "25").put("image", "");
		assertEquals("https://api-test.example/MykiParentApp/?childInfo=" + Uri.encode(child.toString()) + "&wid=" + wid
						+ "&xid=" + Uri.encode(email) + "&token=" + token,
				shadowOf((WebView) payments.findViewById(R.id.pmWebView)).getLastLoadedUrl());

		// The page's load ends: the log leaves out the token and user name its address carries.
		WebView page = payments.findViewById(R.id.pmWebView);
		// The end of the page load is triggered by hand through the WebViewClient.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		List<String> logged = new ArrayList<>();
		for (org.robolectric.shadows.ShadowLog.LogItem log : org.robolectric.shadows.ShadowLog.getLogs())
			if (log.msg.contains("finished loading"))
				logged.add(log.msg);
		assertEquals(1, logged.size());
		// Exactly one log line for the finished load, and it holds neither the token nor the
		// encoded email.
		assertFalse(logged.get(0).contains(token) || logged.get(0).contains(Uri.encode(email)));
	}

	/** Nothing in the app starts it: built from an explicit intent, as Android would. */
	@Test
	public void accountInfoOpensWithItsLayout() {
		// setup() takes the activity through create, start and resume, and the text in its window
		// is just Account.
		AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class,
				new Intent(app, AccountInfoActivity.class)).setup().get();
		assertEquals("Account", textIn(info.getWindow().getDecorView()).trim());
	}
}
