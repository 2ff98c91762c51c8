/*
 * Drives the app's main screen end to end under Robolectric against a server that the test reaches
 * through japi. Each test builds accounts and watches with JSON requests, launches the app, taps
 * its views, and then checks both the screen and what the server stored. Setup helpers fill the
 * fields email, sToken, carl and carlToken, and later helpers read them, so parent must run before
 * asParent, watchSettings, phonebook or chatOnlyWatch. Screen helpers use Robolectric shadows to
 * consume started intents, answer permission and camera requests, and run the main looper. After
 * each test, closeMainScreen tears down whatever main-screen controller is held in mainTabs.
 */
package com.weldalia.mykijunior.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.weldalia.mykijunior.JobTest;
import com.weldalia.mykijunior.MyKiNotificationManager;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.AddWatchActivity;
import com.weldalia.mykijunior.activities.BarcodeScanActivity;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.SettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Issue 7: the watch jobs of the main screen (jobs.md §3, §10), from the launcher, against the stand-in server. */
public class WatchJobsTest extends JobTest {

	/**
	 * The parent's account and its secure token, set by parent; asParent attaches this token to
	 * every request it sends.
	 */
	private String email;
	private String sToken;
	/**
	 * The second account that owns the shared watch, and its token; set by chatOnlyWatch or
	 * directly in a test, and null otherwise.
	 */
	private String carl;
	private String carlToken;

	@After
	public void closeMainScreen() {
		// mainTabs stays null when a test never reached the main screen, so there is nothing to
		// tear down; otherwise leaveMainScreen runs before the controller is stopped and
		// destroyed.
		if (mainTabs != null) {
			leaveMainScreen();
			mainTabs.stop().destroy();
		}
	}

	/** A logged-in parent with a name and phone on the server, who accepted the terms when registering. */
	private void parent(String name, String phone) throws Exception {
		// loggedInAccount creates and logs in the account with password secret1; its returned
		// token then authorizes the nameMe request that stores the name and phone.
		email = newEmail();
		sToken = loggedInAccount(email, "secret1");
		japi(new JSONObject().put("type", "nameMe").put("wid", email).put("name", name).put("phone", phone).put("sToken", sToken));
	}

	/** Another account, logged in on the server only; returns its token. */
	private String otherUser(String user, String name) throws Exception {
		// Registration and the token exchange on the next line send the same user + ":pw1234"
		// credential, so the exchange only succeeds after this registration.
		japi(new JSONObject().put("type", "registerAccount").put("wid", user).put("newToken", user + ":pw1234"));
		String t = japi(new JSONObject().put("type", "getSecureToken").put("wid", user).put("token", user + ":pw1234")).getString("sToken");
		// Every account made here gets phone 0700000001, which is the msisdn
		// approveOrDenyAccessRequest expects on Bob's contact.
		japi(new JSONObject().put("type", "nameMe").put("wid", user).put("name", name).put("phone", "0700000001").put("sToken", t));
		return t;
	}

	/** A new watch known to the server, registered to the account of the token under a name. */
	private String watchOf(String token, String user, String name) throws Exception {
		// The nanoTime suffix keeps the ids of successive calls apart, so tests never reuse a
		// watch.
		String id = "35" + System.nanoTime();
		// The server knows the watch with PIN 1234, the same PIN that registerDevice and
		// asksForAccess send.
		server.addWatch(id, "1234");
		japi(new JSONObject().put("type", "registerDevice").put("xid", user).put("wid", id).put("pin", "1234")
				.put("name", name).put("newSToken", token));
		return id;
	}

	private JSONObject asParent(JSONObject jreq) throws Exception {
		// Overwrites any sToken already in the request with the parent's, so parent must have run
		// first.
		return japi(jreq.put("sToken", sToken));
	}

	/** Carl's watch "Ben", which Carl lets the parent chat with, after the parent asked for all. */
	private String chatOnlyWatch() throws Exception {
		// Sets carl and carlToken as a side effect; removeWatchFromAccount reads them later to
		// check that Carl keeps Ben.
		carl = newEmail();
		carlToken = otherUser(carl, "Carl");
		String ben = watchOf(carlToken, carl, "Ben");
		asksForAccess(email, sToken, ben);
		// Of the three privileges asked for, only chat is granted, which is why
		// switchBetweenWatches expects the tab pattern 00010.
		japi(new JSONObject().put("type", "setPrivileges").put("xid", carl).put("wid", ben).put("toUser", email)
				.put("privileges", new JSONObject().put("chat", true)).put("sToken", carlToken));
		return ben;
	}

	/** The user asks for all of the watch's privileges, as after scanning its ADP code. */
	private void asksForAccess(String user, String token, String watch) throws Exception {
		japi(new JSONObject().put("type", "requestPrivileges").put("wid", user).put("to", watch).put("pin", "1234")
				.put("privileges", new JSONObject().put("track", true).put("chat", true).put("modify", true)).put("sToken", token));
	}

	private JSONObject hello(String user, String token) throws Exception {
		// Returns the devices object of the hello reply; tests check a user's access to a watch
		// with has(watchId) on it.
		return japi(new JSONObject().put("type", "hello").put("wid", user).put("sToken", token)).getJSONObject("devices");
	}

	private JSONObject watchSettings(String watch) throws Exception {
		return asParent(new JSONObject().put("type", "getSettings").put("xid", email).put("wid", watch));
	}

	private JSONObject phonebook(String watch) throws Exception {
		return asParent(new JSONObject().put("type", "getPhonebook").put("xid", email).put("wid", watch)).getJSONObject("contacts");
	}

	/**
	 * Lets server reads that throw checked exceptions be written as lambdas.
	 */
	private interface ServerCheck {
		boolean holds() throws Exception;
	}

	/**
	 * Turns any exception from the check into an AssertionError, so the check can run inside
	 * BooleanSupplier waits such as idleUntil.
	 */
	private static boolean onServer(ServerCheck check) {
		try {
			return check.holds();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from its launcher and builds the main screen it opens. */
	private BaseTabsTopActivity mainScreen() {
		// Drops queued start intents so started() only sees intents produced by this launch, not
		// ones left from an earlier screen.
		shadowOf(app).clearNextStartedActivities();
		launch();
		// launch only queues the start; the wait ends once the next queued intent targets
		// BaseTabsTopActivity, and startNext then builds that activity.
		idleUntil(() -> started(BaseTabsTopActivity.class));
		return startNext(BaseTabsTopActivity.class);
	}

	private boolean started(Class<? extends Activity> type) {
		// Peeks without consuming, so a later startNext or getNextStartedActivity still finds the
		// intent.
		Intent next = shadowOf(app).peekNextStartedActivity();
		// Intents with no component, such as ACTION_CALL or a chooser, never match.
		return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Which of the 5 tabs can be tapped, as a string of 0/1 (map, history, health, chat, settings). */
	private static String tabsEnabled(BaseTabsTopActivity a) {
		// The tab views live in the first child of the TabLayout. For example, an account with
		// only chat rights yields "00010".
		ViewGroup strip = (ViewGroup) ((TabLayout) a.findViewById(R.id.tabs)).getChildAt(0);
		StringBuilder s = new StringBuilder();
		// While fewer than five tabs exist the result is "", so waits that compare it with "11111"
		// keep polling instead of throwing.
		if (strip.getChildCount() < 5)
			return "";
		for (int i = 0; i < 5; i++)
			s.append(strip.getChildAt(i).isClickable() ? '1' : '0');
		return s.toString();
	}

	private static int selectedTab(BaseTabsTopActivity a) {
		return ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition();
	}

	/** Taps scan, and the scanner's camera reads the code. */
	private void scan(AddWatchActivity add, String code) throws Exception {
		// Assumes camera permission was already granted, so the tap goes straight to starting the
		// scanner.
		add.findViewById(R.id.btn_scan).performClick();
		scanned(add, code);
	}

	/** The scanner the add-watch screen started reads the code with its camera: the result goes back. */
	private void scanned(AddWatchActivity add, String code) throws Exception {
		// The add-watch screen must already have started the scanner for a result with request
		// code 679; the scanner is built from that same intent.
		IntentForResult scanner = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(679, scanner.requestCode);
		ActivityController<BarcodeScanActivity> c = Robolectric.buildActivity(BarcodeScanActivity.class, scanner.intent).setup();
		BarcodeView camera = ((DecoratedBarcodeView) c.get().findViewById(R.id.dbv)).getBarcodeView();
		// The decode result is posted to BarcodeView's private resultHandler, which is reached by
		// reflection, so the scanner handles it as if the camera had read the code.
		Field handler = BarcodeView.class.getDeclaredField("resultHandler");
		handler.setAccessible(true);
		((Handler) handler.get(camera)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
				new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
		// Runs the posted message, after which the scanner must have finished, even for codes the
		// add-watch screen later ignores.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		// Hands the scanner's result code and intent back to the add-watch screen as the framework
		// would, then tears the scanner down.
		shadowOf(add).receiveResult(scanner.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		c.pause().stop().destroy();
	}

	/** The add-watch screen the main screen opens for an account with no watch, the camera allowed and started. */
	private AddWatchActivity firstWatchAdder() {
		// Depends on the account having no watch, so that the main screen starts the add-watch
		// screen. The first scan tap asks for the camera and is granted, so callers can call
		// scanned without tapping again.
		mainScreen();
		idleUntil(() -> started(AddWatchActivity.class));
		AddWatchActivity add = startNext(AddWatchActivity.class);
		add.findViewById(R.id.btn_scan).performClick();
		answerPermission(add, PackageManager.PERMISSION_GRANTED);
		return add;
	}

	/** Waits, with the app's main looper standing still, until the server holds what the check asks. */
	private static void serverHolds(ServerCheck check) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds. Because the test thread sleeps instead of
		// running the looper, app work queued between two requests stays pending, and a test can
		// change the server in that gap.
		long end = System.currentTimeMillis() + 10_000;
		while (!onServer(check)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the server");
			Thread.sleep(20);
		}
	}

	/** The latest dialog on screen that holds the view. */
	private static Dialog dialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first and skips dismissed dialogs. It returns null when nothing matches,
		// which tests use to assert that a loading dialog has closed.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
				return shown.get(i);
		return null;
	}

	private static AlertDialog alertSaying(String msg) {
		// Only the newest alert counts: an older alert with the same message is not found once a
		// newer one exists.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).equals(msg));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens Settings from the main screen's icon. */
	private ActivityController<SettingsActivity> settings(BaseTabsTopActivity main) {
		// Clears start intents so that the one taken below is the intent the settings icon
		// started.
		shadowOf(app).clearNextStartedActivities();
		main.findViewById(R.id.iv_settings).performClick();
		leaveMainScreen();
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Runs the work Settings queued while it was set up, before the caller reads its list.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void clickRow(ListView list, int row) {
		// Builds the row's view through the adapter and passes it along with the position, so a
		// listener that reads either the view or the position gets a real value.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
	}

	private AlertDialog accessRequestDialog(String requester) {
		// Matches on the requester's address appearing in the dialog's tvTitle, so two pending
		// requests from different users can be told apart.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvTitle) != null
				&& text(ShadowAlertDialog.getLatestAlertDialog(), R.id.tvTitle).contains(requester));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Settings' "Remove watch" row: picks the watch and answers the confirmation with Yes; returns its text. */
	private String removeWatch(SettingsActivity settings, String watch) {
		// Settings rows are addressed by position: 6 here, and 5 to add a watch in
		// addWatchByScanning. Reordering the list breaks both.
		clickRow(settings.getListView(), 6);
		// The chooser is assumed to list watches in the order Utils.getWatchIndexById reports.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Utils.getWatchIndexById(watch));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation text is read before Yes dismisses the dialog, so the owner and
		// non-owner wordings can be compared.
		String question = String.valueOf(shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Returns only after the app has dropped the watch from its list, so the caller can query
		// the server at once.
		idleUntil(() -> !Utils.watchIsInList(watch));
		return question;
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		// Encodes an all-black RGB image of the given size: 800x600 stands for the gallery pick
		// and 512x512 for the crop output.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Like idleUntil, but lets delayed messages (Picasso's) come due too. */
	private static void waitFor(BooleanSupplier condition) {
		// Each poll advances the main looper's clock by 100 ms, so messages posted with a delay
		// also run, whereas a plain idle only runs messages already due.
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The main screen with the parent's own watch open; the parent allows the start-up location request. */
	private BaseTabsTopActivity ownWatchOpen(String watch) {
		BaseTabsTopActivity main = mainScreen();
		// The three conditions together mean the watch id, all five tabs and the loaded name are
		// in place before the permission is answered.
		idleUntil(() -> watch.equals(Utils.getWatchId()) && "11111".equals(tabsEnabled(main)) && Utils.getWatchSettings().has("name"));
		answerPermission(main, PackageManager.PERMISSION_GRANTED);
		return main;
	}

	/** Sets a picker as the user's scrolling does: the value, then the change listener. */
	private static void pick(NumberPicker picker, int value) {
		// setValue does not call the change listener, so the listener is called by hand with the
		// old and new values.
		int old = picker.getValue();
		picker.setValue(value);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	/** The map's call button, then one of the call dialog's choices. */
	private static void callChoice(BaseTabsTopActivity main, int choice) {
		// choice is a view id: it finds the dialog that holds the view and is then clicked within
		// it.
		main.findViewById(R.id.rl_call_watch_video).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialogWith(choice).findViewById(choice).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's answer to the activity's permission request, delivered as Android delivers it. */
	private static void answerPermission(Activity a, int result) {
		// The permission request shows up as a started-for-result intent with the
		// REQUEST_PERMISSIONS action.
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
		String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		// Every permission asked for gets the same answer; when granted, the permissions are also
		// granted on the application shadow, so later permission checks pass.
		Arrays.fill(results, result);
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(a.getApplication()).grantPermissions(names);
		// The reply carries the names and results under the framework's extra keys, and the looper
		// then runs the activity's response.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadWatchesAndOpenSelected() throws Exception {
		// With no watch on the account, the add-watch screen opens.
		parent("Ann", "0888123456");
		// With no watch on the account, the first screen is torn down right after AddWatchActivity
		// starts, so the next launch loads the account anew.
		mainScreen();
		idleUntil(() -> started(AddWatchActivity.class));
		mainTabs.pause().stop().destroy();

		// The next start opens the account's watch: privileges, settings, then status.
		String watch = watchOf(sToken, email, "Anna");
		// Status and settings are reported before the launch; the wait targets the battery level
		// of 77 because status is loaded last.
		server.reportStatus(watch, new JSONObject().put("online", true).put("bat", 77));
		server.reportSettings(watch, new JSONObject().put("height", 120));
		BaseTabsTopActivity main = mainScreen();
		idleUntil(() -> Utils.getWatchData().optInt("bat") == 77);
		assertEquals(watch, Utils.getWatchId());
		assertEquals("Anna", text(main, R.id.txt_nickname));
		assertEquals(120, Utils.getWatchSettings().optInt("height"));
		// Privileges are stored per watch under "privileges" plus the watch id; the account that
		// registered the watch is its owner.
		assertTrue(new JSONObject(Preferences.getString(app, "privileges" + watch, "{}")).getBoolean("owner"));
		assertEquals("11111", tabsEnabled(main));
		// An owner's watch opens on the map tab.
		assertEquals(BaseTabsTopActivity.TAB_INDEX_MAP, selectedTab(main));
	}

	@Test
	public void switchBetweenWatches() throws Exception {
		parent("Ann", "0888123456");
		String own = watchOf(sToken, email, "Anna");
		String shared = chatOnlyWatch();
		BaseTabsTopActivity main = ownWatchOpen(own);

		main.findViewById(R.id.iv_all_watches).performClick();
		Dialog chooser = dialogWith(R.id.lv_all_watches);
		ListView list = chooser.findViewById(R.id.lv_all_watches);
		// The two rows are the parent's own watch and Carl's shared watch.
		assertEquals(2, list.getCount());
		clickRow(list, Utils.getWatchIndexById(shared));
		assertFalse(chooser.isShowing());
		idleUntil(() -> "Ben".equals(text(main, R.id.txt_nickname)));
		assertEquals(shared, Utils.getWatchId());
		// The choice is stored per account under the email plus "SELECTED_WATCH";
		// grantChatWhileTheContactCannotBeSent writes this key to preselect a watch.
		assertEquals(shared, Preferences.getString(app, email + "SELECTED_WATCH", ""));
		// With chat as the only right, only the chat tab can be tapped, and it is selected.
		assertEquals("00010", tabsEnabled(main));
		assertEquals(BaseTabsTopActivity.TAB_INDEX_CHAT, selectedTab(main));
	}

	@Test
	public void addWatchByScanning() throws Exception {
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		carl = newEmail();
		carlToken = otherUser(carl, "Carl");
		String ben = watchOf(carlToken, carl, "Ben");
		// A watch that belongs to no account, with PIN 4321, registered only by the last scan.
		String fresh = "35" + System.nanoTime();
		server.addWatch(fresh, "4321");
		BaseTabsTopActivity main = ownWatchOpen(anna);
		ActivityController<SettingsActivity> settings = settings(main);
		clickRow(settings.get().getListView(), 5);
		IntentForResult adder = shadowOf(settings.get()).getNextStartedActivityForResult();
		// Settings starts the add-watch screen for a result with request code 680.
		assertEquals(680, adder.requestCode);
		AddWatchActivity add = Robolectric.buildActivity(AddWatchActivity.class, adder.intent).setup().get();

		// The camera needs permission: refused first, then allowed. Codes of other kinds are ignored.
		add.findViewById(R.id.btn_scan).performClick();
		answerPermission(add, PackageManager.PERMISSION_DENIED);
		alertSaying(add.getString(R.string.error_Permissions_denial_title_storage_and_camera_description))
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.btn_scan).performClick();
		answerPermission(add, PackageManager.PERMISSION_GRANTED);
		// The alert shown before these scans is kept to prove that a URL and an NDP code without a
		// PIN raise no new alert.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		scanned(add, "https://example.com/watch");
		scan(add, "NDP:" + fresh);
		assertFalse(add.isFinishing());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// Anna's watch is already on the account; the next scan sends a wrong PIN, 9999, and the
		// server's "Wrong PIN" text is formatted into the message.
		scan(add, "NDP:" + anna + ":1234");
		alertSaying(add.getString(R.string.error_Watch_already_in_your_account)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		scan(add, "NDP:" + fresh + ":9999");
		alertSaying(add.getString(R.string.error_Registering_device_s, "Wrong PIN")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Someone else's watch: its owner is asked, and the pending dialog shows the watch.
		scan(add, "ADP:" + ben + ":1234");
		// An ADP code asks the owner for access instead of registering the watch; the pending
		// request then appears in Carl's settings with the parent as rWid.
		idleUntil(() -> dialogWith(R.id.btn_okay) != null);
		Dialog pending = dialogWith(R.id.btn_okay);
		assertEquals("Ben", text(pending, R.id.device_name));
		pending.findViewById(R.id.btn_okay).performClick();
		JSONObject request = japi(new JSONObject().put("type", "getSettings").put("wid", carl).put("sToken", carlToken))
				.getJSONArray("privRequests").getJSONObject(0);
		assertEquals(email, request.getString("rWid"));

		// A new watch: registered as the owner's, the parent its first contact, SOS and language set.
		scan(add, "NDP:" + fresh + ":4321");
		// The correct PIN registers the watch; the contact is built from the parent's name and
		// phone, the sos entry is "tel:" plus that phone, and the language is en.
		idleUntil(add::isFinishing);
		assertEquals(662, shadowOf(add).getResultCode());
		JSONObject contacts = phonebook(fresh);
		assertEquals(1, contacts.length());
		JSONObject contact = contacts.getJSONObject(contacts.keys().next());
		assertEquals("Ann", contact.getString("name"));
		assertEquals("0888123456", contact.getString("msisdn"));
		assertEquals(email, contact.getString("username"));
		assertEquals("tel:0888123456", watchSettings(fresh).getString("sos"));
		assertEquals("en", watchSettings(fresh).getString("lang"));

		// Settings closes, and the main screen opens the new watch and asks for its details.
		shadowOf(settings.get()).receiveResult(adder.intent, 662, null);
		// Forwarding result code 662 to Settings closes it, and the main screen then opens the new
		// watch's profile dialog with an empty name.
		assertTrue(settings.get().isFinishing());
		backToMainScreen();
		idleUntil(() -> fresh.equals(Utils.getWatchId()) && dialogWith(R.id.tvSetDailyGoals) != null);
		assertEquals("", text(dialogWith(R.id.tvSetDailyGoals), R.id.device_name));
	}

	@Test
	public void addWatchForAccountWithoutPhone() throws Exception {
		// No phone: no SOS number to set, but the watch is added and the screen closes all the same.
		parent("Ann", "");
		// The parent was named with an empty phone, so the sos setting must stay absent.
		String fresh = "35" + System.nanoTime();
		server.addWatch(fresh, "4321");
		AddWatchActivity add = firstWatchAdder();
		scanned(add, "NDP:" + fresh + ":4321");
		idleUntil(add::isFinishing);
		assertEquals(662, shadowOf(add).getResultCode());
		// No loading dialog is left open, and the main screen is flagged to reload when it
		// resumes.
		assertNull(dialogWith(R.id.loadingText));
		assertTrue(BaseTabsTopActivity.reloadOnResume);
		assertEquals("Ann", phonebook(fresh).getJSONObject(phonebook(fresh).keys().next()).getString("name"));
		assertFalse(watchSettings(fresh).has("sos"));
	}

	@Test
	public void addWatchWhenFirstContactOrSettingsFail() throws Exception {
		parent("Ann", "0888123456");
		String fresh = "35" + System.nanoTime();
		server.addWatch(fresh, "4321");
		AddWatchActivity add = firstWatchAdder();
		// The same removeDevice request is sent twice, each time to make the app's next request
		// fail.
		JSONObject removal = new JSONObject().put("type", "removeDevice").put("wid", email).put("devId", fresh);

		// The watch leaves the account elsewhere while it registers: saving the first contact fails.
		scanned(add, "NDP:" + fresh + ":4321");
		// Waits until registration has reached the server before the removal, so that the contact
		// save is the request that meets a watch no longer on the account.
		serverHolds(() -> hello(email, sToken).has(fresh));
		asParent(removal);
		AlertDialog failed = alertSaying(add.getString(R.string.error_Saving_contact_info_s, "Access denied"));
		assertNull(dialogWith(R.id.loadingText));

		// Registered again, Retry saves the contact (the server answers once the app sent it); the watch
		// leaves again before its SOS and language are set: that fails, and OK closes the screen.
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", fresh).put("pin", "4321")
				.put("sToken", sToken));
		// The click and the idle both happen inside the block, so the app's contact request is
		// already on its way when the server's monitor is released.
		synchronized (server) {
			failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The watch is removed again once the contact is saved, so the following SOS and language
		// request is answered with "Access denied".
		serverHolds(() -> phonebook(fresh).length() == 1);
		asParent(removal);
		AlertDialog settingsFailed = alertSaying(add.getString(R.string.error_Saving_settings_s, "Access denied"));
		assertNull(dialogWith(R.id.loadingText));
		// The negative button of the failure alert is the OK that closes the screen.
		settingsFailed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(add::isFinishing);
		assertEquals(662, shadowOf(add).getResultCode());
	}

	@Test
	public void approveOrDenyAccessRequest() throws Exception {
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		String bob = newEmail();
		String bobToken = otherUser(bob, "Bob");
		asksForAccess(bob, bobToken, anna);
		// Bob's request is pending before launch, so it appears when the watches load.
		BaseTabsTopActivity main = mainScreen();

		// Bob's request shows when the watches are loaded: Ann lets him track and chat, not modify.
		AlertDialog grant = accessRequestDialog(bob);
		assertEquals(main.getString(R.string.label_New_privilege_request_description, "Bob", bob, "Anna"), text(grant, R.id.tvTitle));
		// The request dialog cannot be dismissed without choosing.
		assertFalse(shadowOf(grant).isCancelable());
		ListView rows = grant.findViewById(R.id.lvList);
		// Tapping row 2 turns one privilege off; the checks below show that modify ended false
		// while track and chat stayed true.
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.engName).performClick();
		grant.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The grant adds Bob to the watch's phonebook with his name, address and phone.
		idleUntil(() -> onServer(() -> phonebook(anna).length() > 0));
		JSONObject contacts = phonebook(anna);
		JSONObject contact = contacts.getJSONObject(contacts.keys().next());
		assertEquals(bob, contact.getString("username"));
		assertEquals("Bob", contact.getString("name"));
		assertEquals("0700000001", contact.getString("msisdn"));
		JSONObject bobs = japi(new JSONObject().put("type", "getPrivileges").put("xid", bob).put("wid", anna).put("sToken", bobToken))
				.getJSONObject("privileges");
		assertTrue(bobs.getBoolean("track") && bobs.getBoolean("chat"));
		assertFalse(bobs.getBoolean("modify"));

		// Dan's request comes as a push while the app runs: Ann denies it all.
		String dan = newEmail();
		String danToken = otherUser(dan, "Dan");
		asksForAccess(dan, danToken, anna);
		// The last push queued for the parent is delivered as an FCM message, as the device would
		// receive it.
		List<Map<String, String>> pushes = server.takePushes(email);
		Robolectric.setupService(MyKiNotificationManager.class).onMessageReceived(
				new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(pushes.get(pushes.size() - 1)).build());
		accessRequestDialog(dan).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Denying clears the parent's pending requests, gives Dan no access, and leaves Bob as the
		// only contact.
		idleUntil(() -> onServer(() -> asParent(new JSONObject().put("type", "getSettings").put("wid", email))
				.getJSONArray("privRequests").length() == 0));
		assertFalse(hello(dan, danToken).has(anna));
		assertEquals(1, phonebook(anna).length());
	}

	/** Chat granted on one watch while another is open, and the contact can't be sent: the open watch stays. */
	@Test
	public void grantChatWhileTheContactCannotBeSent() throws Exception {
		// Eve is preselected, so Anna's grant happens while another watch is open.
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		String eve = watchOf(sToken, email, "Eve");
		Preferences.put(app, email + "SELECTED_WATCH", eve);
		String bob = newEmail();
		asksForAccess(bob, otherUser(bob, "Bob"), anna);
		BaseTabsTopActivity main = mainScreen();
		AlertDialog grant = accessRequestDialog(bob);
		idleUntil(() -> eve.equals(Utils.getWatchId()) && "11111".equals(tabsEnabled(main)));

		// The grant is sent (the button's task alone); the network goes before its answer comes.
		JSONObject before = Utils.getPermissionsToSet();
		// Runs single main-thread tasks only until Utils.getPermissionsToSet returns a new object,
		// so the network is removed before the reply is handled.
		grant.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (Utils.getPermissionsToSet() == before)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// With no active network the app shows the no-internet alert, yet the snackbar still
		// confirms the privileges and Eve stays open.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		idleUntil(() -> {
			TextView saved = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
			return saved != null && saved.getText().toString().equals(main.getString(R.string.label_Privileges_saved));
		});
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
				&& main.getString(R.string.label_No_internet_description).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		assertEquals(eve, Utils.getWatchId());
	}

	@Test
	public void removeWatchFromAccount() throws Exception {
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		String ben = chatOnlyWatch();
		BaseTabsTopActivity main = ownWatchOpen(anna);
		SettingsActivity settings = settings(main).get();

		// Ben's watch is Carl's: Ann only leaves it.
		assertEquals(settings.getString(R.string.label_Confirm_remove_watch, "Ben"), removeWatch(settings, ben));
		// Leaving Ben's watch removes it from Ann's account only: Carl keeps it, and no message
		// goes to the watch.
		assertFalse(hello(email, sToken).has(ben));
		assertTrue(hello(carl, carlToken).has(ben));
		assertTrue(server.takeWatchInbox(ben).isEmpty());

		// Ann owns Anna's watch: it is unregistered with a factory reset, then removed.
		assertEquals(settings.getString(R.string.label_Confirm_remove_watch_owner, "Anna"), removeWatch(settings, anna));
		// The owner's removal empties the account and sends the watch an unregisterDevice message
		// with factoryReset set.
		assertEquals(0, hello(email, sToken).length());
		JSONObject reset = server.takeWatchInbox(anna).get(0);
		assertEquals("unregisterDevice", reset.getString("type"));
		assertTrue(reset.getBoolean("factoryReset"));

		// Back on the main screen, with no watch left, the add-watch screen opens.
		settings.findViewById(R.id.iv_back).performClick();
		// Start intents are cleared so that the wait below only sees the add-watch start caused by
		// returning to the main screen.
		shadowOf(app).clearNextStartedActivities();
		backToMainScreen();
		idleUntil(() -> started(AddWatchActivity.class));
	}

	@Test
	public void editChildProfileAndPhoto() throws Exception {
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		BaseTabsTopActivity main = ownWatchOpen(anna);
		main.findViewById(R.id.iv_camera).performClick();
		Dialog profile = dialogWith(R.id.tvSetDailyGoals);
		assertEquals("Anna", text(profile, R.id.device_name));

		// A blank name is refused.
		((TextView) profile.findViewById(R.id.device_name)).setText("   ");
		// A name of only spaces counts as blank: the alert appears and the profile dialog stays
		// open.
		profile.findViewById(R.id.btn_save).performClick();
		alertSaying(main.getString(R.string.label_Enter_watch_name)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(profile.isShowing());

		((TextView) profile.findViewById(R.id.device_name)).setText("Anna Lee");
		profile.findViewById(R.id.et_gender).performClick();
		// Item 1 of the Genders array is saved as gender 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(main.getResources().getStringArray(R.array.Genders)[1], text(profile, R.id.et_gender));
		profile.findViewById(R.id.et_dob).performClick();
		DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so (2015, 2, 5) is 5 March 2015, shown as "05.03.2015".
		calendar.updateDate(2015, 2, 5);
		calendar.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("05.03.2015", text(profile, R.id.et_dob));
		((TextView) profile.findViewById(R.id.et_height)).setText("120");
		((TextView) profile.findViewById(R.id.et_weight)).setText("450");
		((TextView) profile.findViewById(R.id.et_msisdn)).setText("0899111222");

		// The photo: picked in the gallery, then cropped.
		ImageView photo = profile.findViewById(R.id.device_icon);
		// The photo tap first asks the main screen for permission, and only then starts the
		// chooser.
		photo.performClick();
		answerPermission(main, PackageManager.PERMISSION_GRANTED);
		IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		// The picked Uri serves an 800x600 JPEG, which the app then sends to cropping with request
		// code 603.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(800, 600)));
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(603, crop.requestCode);
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] square = jpeg(512, 512);
		// A supplier gives a fresh stream on each read of the crop output, so the file can be
		// opened more than once.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(square));
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));
		// The photo view holds a PicassoDrawable once Picasso has loaded the cropped file.
		waitFor(() -> photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

		profile.findViewById(R.id.btn_save).performClick();
		waitFor(() -> !profile.isShowing() && "Anna Lee".equals(text(main, R.id.txt_nickname)));
		JSONObject saved = watchSettings(anna);
		assertEquals("Anna Lee", saved.getString("name"));
		assertEquals(1, saved.getInt("gender"));
		assertEquals("05.03.2015", saved.getString("birth"));
		assertEquals(120, saved.getInt("height"));
		assertEquals(300, saved.getInt("weight"));
		assertEquals("0899111222", saved.getString("msisdn"));
		// The saved image URL must serve a non-empty body.
		try (InputStream in = new URL(saved.getString("image")).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void setDailyGoals() throws Exception {
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		// A time goal of 45 minutes shows as 0 hours and 45 minutes; the distance shows as text.
		server.reportSettings(anna, new JSONObject().put("time_goal", 45).put("distance_goal", 2000));
		BaseTabsTopActivity main = ownWatchOpen(anna);
		main.findViewById(R.id.iv_camera).performClick();
		dialogWith(R.id.tvSetDailyGoals).findViewById(R.id.tvSetDailyGoals).performClick();
		Dialog goals = dialogWith(R.id.goals_dialog_distance_et);
		NumberPicker hours = goals.findViewById(R.id.numberPicker1);
		NumberPicker minutes = goals.findViewById(R.id.numberPicker2);
		assertEquals(0, hours.getValue());
		assertEquals(45, minutes.getValue());
		assertEquals("2000", text(goals, R.id.goals_dialog_distance_et));

		// 1 hour and 30 minutes is saved as time_goal 90, that is 1 × 60 + 30.
		pick(hours, 1);
		pick(minutes, 30);
		((TextView) goals.findViewById(R.id.goals_dialog_distance_et)).setText("5000");
		goals.findViewById(R.id.btn_save).performClick();
		idleUntil(() -> !goals.isShowing());
		assertEquals(90, watchSettings(anna).getInt("time_goal"));
		assertEquals(5000, watchSettings(anna).getInt("distance_goal"));

		// An empty distance is saved as 0.
		dialogWith(R.id.tvSetDailyGoals).findViewById(R.id.tvSetDailyGoals).performClick();
		// Reopening shows the saved 90 minutes split back into hours and minutes.
		Dialog again = dialogWith(R.id.goals_dialog_distance_et);
		assertEquals(90, ((NumberPicker) again.findViewById(R.id.numberPicker1)).getValue() * 60
				+ ((NumberPicker) again.findViewById(R.id.numberPicker2)).getValue());
		((TextView) again.findViewById(R.id.goals_dialog_distance_et)).setText("");
		again.findViewById(R.id.btn_save).performClick();
		idleUntil(() -> !again.isShowing());
		// The empty distance is saved as 0, and the time goal stays 90.
		assertEquals(0, watchSettings(anna).getInt("distance_goal"));
		assertEquals(90, watchSettings(anna).getInt("time_goal"));
	}

	@Test
	public void callOptions() throws Exception {
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		server.reportSettings(anna, new JSONObject().put("msisdn", "0899000111"));
		BaseTabsTopActivity main = ownWatchOpen(anna);

		// The watch is asked to call the account's phone; an edited number is not used.
		callChoice(main, R.id.iv_myki_call_me);
		// The dialog is prefilled with the account's phone; the command sent to the watch carries
		// that phone, not the edited number.
		Dialog callMe = dialogWith(R.id.etMsisdn);
		assertEquals("0888123456", text(callMe, R.id.etMsisdn));
		((TextView) callMe.findViewById(R.id.etMsisdn)).setText("0777000000");
		callMe.findViewById(R.id.btn_save).performClick();
		AlertDialog calling = alertSaying(main.getString(R.string.label_Watch_is_calling_you, "Anna"));
		JSONObject cmd = server.takeWatchInbox(anna).get(0);
		assertEquals("devCmd", cmd.getString("type"));
		assertEquals("calLme", cmd.getJSONObject("data").getString("type"));
		assertEquals("0888123456", cmd.getJSONObject("data").getString("msisdn"));
		// After three seconds of looper time the "calling you" alert has closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(calling.isShowing());

		// Phoning the watch's SIM needs the phone permission: refused, then allowed.
		callChoice(main, R.id.iv_call_myki);
		// Calling the watch's SIM first asks for the phone permission; refusing shows an alert,
		// and asking again then gets it granted.
		answerPermission(main, PackageManager.PERMISSION_DENIED);
		alertSaying(main.getString(R.string.error_Permission_denial_call_description)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		callChoice(main, R.id.iv_call_myki);
		answerPermission(main, PackageManager.PERMISSION_GRANTED);
		Dialog number = dialogWith(R.id.etMsisdn);
		// The dialog shows the watch's msisdn; the edited number is both dialled with ACTION_CALL
		// and saved as the watch's new msisdn.
		assertEquals("0899000111", text(number, R.id.etMsisdn));
		((TextView) number.findViewById(R.id.etMsisdn)).setText("0899000222");
		shadowOf(app).clearNextStartedActivities();
		number.findViewById(R.id.btn_save).performClick();
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:0899000222", dial.getDataString());
		assertEquals("0899000222", watchSettings(anna).getString("msisdn"));
	}

	@Test
	public void openLiveSupport() throws Exception {
		parent("Ann", "0888123456");
		String anna = watchOf(sToken, email, "Anna");
		BaseTabsTopActivity main = ownWatchOpen(anna);
		main.findViewById(R.id.iv_support).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog support = dialogWith(R.id.wv_support);
		String url = shadowOf((WebView) support.findViewById(R.id.wv_support)).getLastLoadedUrl();
		// The URL is the lhc_live_url string, then the stored uuid, the watch and user JSON
		// objects with braces percent-encoded, language en, and app.
		assertTrue(url.startsWith(main.getString(R.string.lhc_live_url) + "?UUID=" + Preferences.getString(app, "uuid", "") + "&watch="));
		assertTrue(url.contains("&watch=%7B\"ID\":\"" + anna + "\",\"nickname\":\"Anna\",\"api\":\"junior\"%7D&user="));
		assertTrue(url.contains("&user=%7B\"username\":\"Ann\",\"phone\":\"0888123456\",\"email\":\"" + email + "\"%7D&language=en&app="));

		// The stand-in's page shows what the query carried, as a browser sends it.
		try (InputStream in = new URL(url.replace(" ", "%20").replace("\"", "%22")).openStream()) {
			// java.net.URL rejects the raw spaces and quotes left in the loaded URL, so they are
			// percent-encoded first; the page echoes the watch JSON with HTML-escaped quotes.
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("{&quot;ID&quot;:&quot;" + anna + "&quot;,&quot;nickname&quot;:&quot;Anna&quot;"));
		}
		// The close icon dismisses the support dialog.
		support.findViewById(R.id.iv_close).performClick();
		assertFalse(support.isShowing());
	}
}
