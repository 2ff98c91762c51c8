/*
 * Drives the account flows through the real screens under Robolectric, against the server and japi
 * calls that JobTest provides. It covers the first-run language choice, login and start with a
 * stored login, registration with consent and photo, password reset, and the settings rows for
 * language, map type, profile, password, push notification types, legal texts, log out and account
 * deletion. Helpers type into fields, tap rows, fake the host's chooser, crop and network, and
 * spin the main looper until a dialog, a started activity or a server state appears. Tests that
 * switch a request type to failing with server.fail switch it back in a finally block.
 */
package com.weldalia.mykijunior.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.weldalia.mykijunior.JobTest;
import com.weldalia.mykijunior.MyKiNotificationManager;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.MainActivity;
import com.weldalia.mykijunior.activities.RegisterAccountActivity;
import com.weldalia.mykijunior.activities.SettingsActivity;
import com.weldalia.mykijunior.items.CHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Issue 6: the account jobs, from the launcher, against the stand-in server. */
public class AccountJobsTest extends JobTest {

	/**
	 * Each test starts the app as a fresh process would: no main screen running, no request of an
	 * earlier test still to be answered, and FileProvider's roots in this test's own directories.
	 */
	/** A text field of a screen or a dialog. */
	private static TextView field(Object screen, int id) {
		// Accepts a View, an Activity or a Dialog, since each has its own findViewById; any other
		// object fails the Dialog cast.
		if (screen instanceof View)
			return ((View) screen).findViewById(id);
		return screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
	}

	private static void type(Object screen, int id, String text) {
		field(screen, id).setText(text);
	}

	private static String text(Object screen, int id) {
		return field(screen, id).getText().toString();
	}

	private static void clickItem(AdapterView<?> list, int position) {
		// Rows on screen are children counted from the first visible position, so position 5 with
		// position 2 first visible is child 3. A row not laid out yet is built from the adapter so
		// that performItemClick still gets a view.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, 0);
	}

	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		// String.valueOf turns an alert without a message into the text null instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Waits for an alert dialog that shows the message. The map tab behind a screen hides the
	 * error dialog whenever a watch status arrives, so the dialog may be gone again already.
	 */
	private static AlertDialog alertSaying(String msg) {
		// The one-element array lets the lambda hand its find back. Each pass keeps the last
		// matching dialog in the shown list, and a dialog hidden again still counts because only
		// getShownDialogs is consulted.
		AlertDialog[] found = new AlertDialog[1];
		idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && message((AlertDialog) d).contains(msg))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Like idleUntil, but lets the app's delayed messages (Picasso, hand-offs) come due too. */
	private static void waitFor(BooleanSupplier condition) {
		idleUntil(() -> {
			// Each check first moves the main looper's clock on by 100 ms, so messages posted with
			// a delay run before the condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Waits for the app's error dialog, the last one shown (the map tab behind may have hidden it). */
	private static AlertDialog errorAlert(Activity screen) {
		// Matches on the localised Error title rather than the message, so any error text is
		// found.
		String title = screen.getString(R.string.label_Error);
		AlertDialog[] found = new AlertDialog[1];
		idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Whether the app's loading overlay is up. */
	private static boolean loading() {
		// The overlay is recognised by its loadingText view; isShowing leaves out one that was
		// shown earlier and is gone.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.loadingText) != null)
				return true;
		return false;
	}

	/** Takes the network away (null) or gives it back, for the app and the screen. */
	private void network(Activity screen, NetworkInfo info) {
		// Both the application's and the screen's ConnectivityManager are set; null means no
		// active network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	/** Taps the photo and cancels the chooser: nothing is picked. */
	private void cancelPhoto(Activity screen, ImageView photo) {
		// Storage and camera permissions are granted before the tap, and the tap is expected to
		// start the chooser for a result at once.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		photo.performClick();
		IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		// A cancelled result with no data must not leave the loading overlay up.
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertFalse(loading());
	}

	private boolean started(Class<? extends Activity> type) {
		Intent next = shadowOf(app).peekNextStartedActivity();
		return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
	}

	private JSONObject token(String email, String password) throws Exception {
		// The token field is email:password, the same form used when accounts are registered here.
		// A wrong pair answers with type error, which several tests use to tell which password the
		// server accepts.
		return japi(new JSONObject().put("type", "getSecureToken").put("wid", email).put("token", email + ":" + password));
	}

	/** The account's settings (name, phone, lang, image) as the server keeps them. */
	private JSONObject accountOnServer(String email, String password) throws Exception {
		// Logs in afresh with the password before reading the settings, so the result is what the
		// server holds, not what the app has cached.
		String sToken = token(email, password).getString("sToken");
		return japi(new JSONObject().put("type", "getSettings").put("wid", email).put("sToken", sToken));
	}

	private String get(String path) throws Exception {
		// Reads a path over plain HTTP from the server's port and decodes it as UTF-8.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getHttpPort() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new RGB image is all black, so the bytes are a valid JPEG of that size with no
		// content.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Taps the photo, picks a gallery picture in the chooser and ends the crop, as the host's
	 * gallery and crop screens would (the crop's square picture is served at its output URI);
	 * then waits for the cropped picture in the view.
	 */
	private void pickPhoto(Activity screen, ImageView photo) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		photo.performClick();
		IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// nanoTime keeps each picked URI distinct between calls.
		Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		// The shadow content resolver serves an 800x600 JPEG at this URI, as a gallery would.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(800, 600)));
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		// The crop is started with the chooser's request code plus 100, so the two results arrive
		// under different codes.
		assertEquals(chooser.requestCode + 100, crop.requestCode);
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] square = jpeg(512, 512);
		// A supplier gives a fresh stream each time the URI is opened, where a single stream would
		// be empty after its first read.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(square));
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));
		// The wait ends once Picasso has put its own drawable into the view; that drawable must
		// also be a BitmapDrawable.
		waitFor(() -> photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
	}

	/** A logged-in account with one watch; optionally the push token the host handed in. */
	private String loggedInWithWatch(String email, String pushToken) throws Exception {
		String sToken = loggedInAccount(email, "secret1");
		// The watch id is 35 followed by nanoTime digits, unique per call. It is added on the
		// server with PIN 1234, and the account is paired with it through registerDevice using its
		// token.
		String watch = "35" + System.nanoTime();
		server.addWatch(watch, "1234");
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", watch).put("pin", "1234")
				.put("newSToken", sToken));
		if (pushToken != null)
			Robolectric.setupService(MyKiNotificationManager.class).onNewToken(pushToken);
		return watch;
	}

	/** Launches the app, waits for the main screen and the account's watch on it, loaded up to its status. */
	private BaseTabsTopActivity mainScreen(String watch) {
		launch();
		// The login screen starts the main screen itself; the test builds it only once that start
		// intent appears.
		idleUntil(() -> started(BaseTabsTopActivity.class));
		BaseTabsTopActivity tabs = startNext(BaseTabsTopActivity.class);
		// Waits until the app has picked this watch and its data holds inSafeZones, so the status
		// has arrived.
		idleUntil(() -> watch.equals(Utils.getWatchId()) && Utils.getWatchData().has("inSafeZones"));
		return tabs;
	}

	/** A logged-in account with a watch: the main screen, then its settings icon. */
	private ActivityController<SettingsActivity> settings(String email, String pushToken) throws Exception {
		BaseTabsTopActivity tabs = mainScreen(loggedInWithWatch(email, pushToken));
		// Clears earlier start intents before the tap, so stale intents from the login are not
		// left behind.
		shadowOf(app).clearNextStartedActivities();
		tabs.findViewById(R.id.iv_settings).performClick();
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		leaveMainScreen();
		// Settings is built from the intent the main screen sent, after the main screen has been
		// left.
		return Robolectric.buildActivity(SettingsActivity.class, next).setup();
	}

	private static void clickRow(SettingsActivity settings, int row) {
		// Idles first so the list has laid out its rows before a child is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		clickItem(settings.getListView(), row);
	}

	private JSONObject registration() {
		// The server keeps push registrations keyed by the uuid the app stored in preferences;
		// null means none is registered.
		return server.notifRegistrations().get(Preferences.getString(app, "uuid", ""));
	}

	@Test
	public void firstRunLanguagePick() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		MainActivity first = controller.get();
		Dialog flags = ShadowDialog.getLatestDialog();
		AdapterView<?> grid = flags.findViewById(R.id.gv_flags);

		clickItem(grid, 5); // Russian: offered, not enabled
		// OK with a flag that is not enabled does nothing: the dialog stays up and no language
		// preference is written.
		flags.findViewById(R.id.btnOK).performClick();
		assertTrue(flags.isShowing());
		assertFalse(Preferences.contains(app, "language"));

		clickItem(grid, 1); // Deutsch
		flags.findViewById(R.id.btnOK).performClick();
		idleUntil(() -> !flags.isShowing());
		assertEquals("de", Preferences.getString(app, "language", ""));
		// After the choice, controller.get returns a new activity instance whose locale is German,
		// showing that the screen was recreated.
		MainActivity recreated = controller.get();
		assertNotSame(first, recreated);
		assertEquals("de", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertTrue(recreated.findViewById(R.id.btn_enter_profile).isShown());
		assertEquals("Anmelden", text(recreated, R.id.btn_enter_profile)); // values-de
	}

	@Test
	public void loginWithEmailAndPassword() throws Exception {
		String email = newEmail();
		// The account is registered and named Ann straight through japi, so only the login itself
		// runs through the screens.
		japi(new JSONObject().put("type", "registerAccount").put("wid", email).put("newToken", email + ":secret1"));
		japi(new JSONObject().put("type", "nameMe").put("wid", email).put("name", "Ann").put("phone", "0123456789")
				.put("sToken", token(email, "secret1").getString("sToken")));
		Preferences.put(app, "language", "en");
		MainActivity main = launch();

		// An address without an at sign is refused on the device with a toast, and the email field
		// is cleared.
		type(main, R.id.et_email, "ann.example.com");
		type(main, R.id.et_password, "secret1");
		main.findViewById(R.id.btn_enter_profile).performClick();
		assertEquals(main.getString(R.string.error_Wrong_username), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(main, R.id.et_email));

		type(main, R.id.et_email, email);
		// A three-character password is refused before any request, and only the password field is
		// cleared.
		type(main, R.id.et_password, "ab1");
		main.findViewById(R.id.btn_enter_profile).performClick();
		assertEquals(main.getString(R.string.error_Wrong_password), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(main, R.id.et_password));

		type(main, R.id.et_password, "wrong1");
		main.findViewById(R.id.btn_enter_profile).performClick();
		// A wrong password reaches the server and comes back as an alert; closing it leaves no
		// token stored.
		alertSaying(main.getString(R.string.error_Wrong_username_or_password)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(Preferences.contains(app, "sToken"));

		type(main, R.id.et_password, "secret1");
		main.findViewById(R.id.btn_enter_profile).performClick();
		idleUntil(() -> started(BaseTabsTopActivity.class));
		String sToken = Preferences.getString(app, "sToken", "");
		// The token the app stored is used directly against the server, which must answer the
		// hello request with type hello.
		assertEquals("hello", japi(new JSONObject().put("type", "hello").put("wid", email).put("sToken", sToken)).getString("type"));
		assertEquals(email, Preferences.getString(app, "mUsername", ""));
		// The password is stored encrypted, and decrypting it gives back what was typed.
		assertEquals("secret1", CHandler.getInstance().decrypt(Preferences.getString(app, "mPassword", "")));
		assertEquals("Ann", Utils.getAccountName());
		BaseTabsTopActivity tabs = startNext(BaseTabsTopActivity.class);
		assertTrue(tabs.findViewById(R.id.iv_settings).isShown());
	}

	@Test
	public void autoLoginWithStoredLogin() throws Exception {
		String email = newEmail();
		loggedInAccount(email, "secret1");
		// An older version kept the password in plain text, and this start has no token.
		Preferences.put(app, "mPassword", "secret1");
		Preferences.deleteKey(app, "sToken");
		Preferences.deleteKey(app, "sTokenExpires");
		MainActivity first = launch();
		// Starting the app replaces the plain stored password with its encrypted form, which still
		// decrypts to the same text.
		String stored = Preferences.getString(app, "mPassword", "");
		assertNotEquals("secret1", stored);
		assertEquals("secret1", CHandler.getInstance().decrypt(stored));
		idleUntil(() -> started(BaseTabsTopActivity.class));
		String sToken = Preferences.getString(app, "sToken", "");
		// Clears this run's start intent, so the next wait sees only the later launch's.
		shadowOf(app).clearNextStartedActivities();
		first.finish();

		// A later start with the stored token goes straight on: no form, no new token.
		japi(new JSONObject().put("type", "nameMe").put("wid", email).put("name", "Bob").put("phone", "0123456789")
				.put("sToken", sToken));
		MainActivity later = launch();
		// No login form is inflated, because the stored token is used as it is.
		assertNull(later.findViewById(R.id.et_email));
		idleUntil(() -> started(BaseTabsTopActivity.class));
		// The name was changed on the server between the two starts, so Bob shows that the second
		// start read the account again while keeping the same token.
		assertEquals("Bob", Utils.getAccountName());
		assertEquals(sToken, Preferences.getString(app, "sToken", ""));
	}

	@Test
	public void registerNewAccount() throws Exception {
		String email = newEmail();
		Preferences.put(app, "language", "en");
		MainActivity main = launch();
		main.findViewById(R.id.btn_create_profile).performClick();
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		RegisterAccountActivity reg = Robolectric.buildActivity(RegisterAccountActivity.class, next.intent).setup().get();
		// The consent form opens at once; declining it leaves the new user not agreed.
		idleUntil(() -> latestAlert() != null && latestAlert().isShowing());
		// The consent form's positive button reads Accept, since the test fixed the language to
		// English.
		assertEquals("Accept", latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Each row breaks one rule, in field order, and row m must raise toasts[m]: an incomplete
		// email, a confirmation that differs, a five-letter password, passwords that differ, a
		// one-letter name and a seven-digit number.
		String[][] mistakes = {
				{"ann@example", email, "secret1", "secret1", "Ann", "0123456789"},
				{email, "x" + email, "secret1", "secret1", "Ann", "0123456789"},
				{email, email, "short", "short", "Ann", "0123456789"},
				{email, email, "secret1", "secret2", "Ann", "0123456789"},
				{email, email, "secret1", "secret1", "A", "0123456789"},
				{email, email, "secret1", "secret1", "Ann", "0123456"}};
		int[] toasts = {R.string.error_Wrong_username, R.string.error_Emails_mismatch, R.string.error_Wrong_password,
				R.string.error_Passwords_mismatch, R.string.error_Enter_your_name, R.string.error_Enter_your_number};
		int[] fields = {R.id.et_email_one, R.id.et_email_two, R.id.et_password_one, R.id.et_password_two,
				R.id.et_your_name, R.id.et_your_number};
		// Every row rewrites all six fields, so text left over from the previous row cannot add a
		// second mistake.
		for (int m = 0; m < mistakes.length; m++) {
			for (int f = 0; f < fields.length; f++)
				type(reg, fields[f], mistakes[m][f]);
			reg.findViewById(R.id.btn_do_create_profile).performClick();
			assertEquals(reg.getString(toasts[m]), ShadowToast.getTextOfLatestToast());
		}
		// With the number fixed, the form is valid.
		type(reg, R.id.et_your_number, "0123456789");
		pickPhoto(reg, reg.findViewById(R.id.iv_your_image));

		// Without consent nothing is sent and the form comes back.
		AlertDialog declined = latestAlert();
		reg.findViewById(R.id.btn_do_create_profile).performClick();
		// Waits for an alert other than the declined consent form to be showing.
		idleUntil(() -> latestAlert() != declined && latestAlert().isShowing());
		// Nothing was sent, so the server has no such account and a token request for it answers
		// error.
		assertEquals("error", token(email, "secret1").getString("type"));
		// Pressing the positive button of the alert now showing, then idling, lets the next submit
		// go through.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		reg.findViewById(R.id.btn_do_create_profile).performClick();
		idleUntil(reg::isFinishing);
		// The registration screen finishes with result code 666, which is then handed to the login
		// screen.
		assertEquals(666, shadowOf(reg).getResultCode());
		JSONObject account = accountOnServer(email, "secret1");
		assertEquals("Ann", account.getString("name"));
		assertEquals("0123456789", account.getString("phone"));
		// The photo picked earlier was uploaded: the image URL on the server serves a non-empty
		// body.
		assertTrue(new URL(account.getJSONObject("image").getString("url")).openStream().readAllBytes().length > 0);
		// The agreed endpoint is polled until it says true. Exceptions are rethrown as
		// AssertionError because the lambda cannot throw checked ones.
		idleUntil(() -> {
			try {
				return new JSONObject(get("/tcpp/mykijunior/agreed?user=" + Uri.encode(email))).getBoolean("agreed");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// Back on the login screen, the new account logs in.
		shadowOf(main).receiveResult(next.intent, 666, null);
		waitFor(() -> started(BaseTabsTopActivity.class));
		assertEquals(email, Utils.getUserName());
	}

	@Test
	public void registerAfterFailedTokenWithoutPhoto() throws Exception {
		Preferences.put(app, "language", "en");
		MainActivity main = launch();
		main.findViewById(R.id.btn_create_profile).performClick();
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		RegisterAccountActivity reg = Robolectric.buildActivity(RegisterAccountActivity.class, next.intent).setup().get();
		idleUntil(() -> latestAlert() != null && latestAlert().isShowing());
		// Accepts the consent form at once, so the later submits are sent.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String first = newEmail();
		String[] form = {first, first, "secret1", "secret1", "Ann", "0123456789"};
		int[] fields = {R.id.et_email_one, R.id.et_email_two, R.id.et_password_one, R.id.et_password_two,
				R.id.et_your_name, R.id.et_your_number};
		for (int f = 0; f < fields.length; f++)
			type(reg, fields[f], form[f]);
		// Cancelling the chooser leaves no photo picked.
		cancelPhoto(reg, reg.findViewById(R.id.iv_your_image));

		// The account is registered but its token request fails: the loading ends on the error.
		server.fail("getSecureToken", true);
		// The finally block switches the failure off even when an assertion throws, so later
		// requests see a working server.
		try {
			reg.findViewById(R.id.btn_do_create_profile).performClick();
			assertEquals("Service unavailable", message(errorAlert(reg)));
			assertFalse(loading());
		} finally {
			server.fail("getSecureToken", false);
		}
		// The registration itself went through: the first address and password now get a token.
		assertEquals("secureToken", token(first, "secret1").getString("type"));

		// Another address from the same form registers, and with no photo picked none is uploaded.
		String second = newEmail();
		// Only the two emails change; the name, number, password and the cancelled photo stay from
		// the earlier attempt.
		type(reg, R.id.et_email_one, second);
		type(reg, R.id.et_email_two, second);
		reg.findViewById(R.id.btn_do_create_profile).performClick();
		idleUntil(reg::isFinishing);
		JSONObject account = accountOnServer(second, "secret1");
		assertEquals("Ann", account.getString("name"));
		assertFalse(account.has("image"));
	}

	@Test
	public void resetForgottenPassword() throws Exception {
		String email = newEmail();
		japi(new JSONObject().put("type", "registerAccount").put("wid", email).put("newToken", email + ":secret1"));
		Preferences.put(app, "language", "en");
		MainActivity main = launch();
		main.findViewById(R.id.btn_forgotten_password).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		// The form opens empty, and Continue with no address neither closes it nor sends a reset
		// request.
		assertEquals("", text(form, R.id.etEmail));
		int before = server.resetRequests().size();
		form.findViewById(R.id.btnContinue).performClick();
		assertTrue(form.isShowing());
		assertEquals(before, server.resetRequests().size());

		type(form, R.id.etEmail, email);
		form.findViewById(R.id.btnContinue).performClick();
		// Once the reset is sent, the app stores the address as the username and puts it in the
		// login field.
		idleUntil(() -> email.equals(Preferences.getString(app, "mUsername", "")));
		assertTrue(server.resetRequests().contains(email));
		assertEquals(email, text(main, R.id.et_email));
	}

	@Test
	public void settingsChangeLanguage() throws Exception {
		String email = newEmail();
		ActivityController<SettingsActivity> controller = settings(email, null);
		SettingsActivity settings = controller.get();
		// Row 0 opens the same flag grid as the first run.
		clickRow(settings, 0);
		Dialog flags = ShadowDialog.getLatestDialog();
		AdapterView<?> grid = flags.findViewById(R.id.gv_flags);
		clickItem(grid, 5); // not enabled
		flags.findViewById(R.id.btnOK).performClick();
		assertTrue(flags.isShowing());

		// Position 2 stores fr at once; the server's lang follows later, so it is polled.
		clickItem(grid, 2);
		flags.findViewById(R.id.btnOK).performClick();
		assertEquals("fr", Preferences.getString(app, "language", ""));
		idleUntil(() -> {
			try {
				return "fr".equals(accountOnServer(email, "secret1").optString("lang"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The settings activity is recreated with a French locale.
		assertNotSame(settings, controller.get());
		assertEquals("fr", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void settingsSwitchMapType() throws Exception {
		SettingsActivity settings = settings(newEmail(), null).get();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 flips the satellite view on each tap. The defaults passed to getBoolean are the
		// opposite of the expected value, so a missing key fails the check.
		View mapRow = settings.getListView().getChildAt(1);
		mapRow.performClick();
		assertTrue(Preferences.getBoolean(app, "mapSatView", false));
		mapRow.performClick();
		assertFalse(Preferences.getBoolean(app, "mapSatView", true));
	}

	@Test
	public void settingsEditProfile() throws Exception {
		String email = newEmail();
		SettingsActivity settings = settings(email, null).get();
		clickRow(settings, 2);
		Dialog profile = ShadowDialog.getLatestDialog();
		type(profile, R.id.account_name, "Carol");
		type(profile, R.id.account_phone, "0987654321");
		// The photo is picked from the profile dialog's icon, but the chooser and crop results go
		// to the settings activity that owns the dialog.
		pickPhoto(settings, profile.findViewById(R.id.device_icon));
		profile.findViewById(R.id.btn_save).performClick();
		alertSaying(settings.getString(R.string.label_Account_settings_updated_description));
		JSONObject account = accountOnServer(email, "secret1");
		assertEquals("Carol", account.getString("name"));
		assertEquals("0987654321", account.getString("phone"));
		// The app's cached account photo is the URL the server now holds.
		assertEquals(account.getJSONObject("image").getString("url"), Utils.getAccountPhoto(false));
		shadowOf(Looper.getMainLooper()).idle();
		// Row 2's label shows the name followed by the email in parentheses.
		assertEquals("Carol (" + email + ")", text(settings.getListView().getChildAt(2), R.id.sett_label));

		// Opened again, the photo's chooser cancelled: saving keeps the photo.
		clickRow(settings, 2);
		Dialog again = ShadowDialog.getLatestDialog();
		cancelPhoto(settings, again.findViewById(R.id.device_icon));
		type(again, R.id.account_name, "Carla");
		again.findViewById(R.id.btn_save).performClick();
		idleUntil(() -> !again.isShowing());
		JSONObject after = accountOnServer(email, "secret1");
		assertEquals("Carla", after.getString("name"));
		// The image object is unchanged, compared as JSON text.
		assertEquals(account.getJSONObject("image").toString(), after.getJSONObject("image").toString());
	}

	@Test
	public void settingsChangePassword() throws Exception {
		String email = newEmail();
		SettingsActivity settings = settings(email, null).get();
		clickRow(settings, 3);
		Dialog form = ShadowDialog.getLatestDialog();
		// Each row breaks one rule, matched to errors[m]: an empty current password, an empty new
		// one, a confirmation that differs, a four-character new password with a <, and a wrong
		// current one.
		String[][] mistakes = {{"", "secret2", "secret2"}, {"secret1", "", ""}, {"secret1", "secret2", "secret3"},
				{"secret1", "se<2", "se<2"}, {"wrong1", "secret2", "secret2"}};
		int[] errors = {R.string.error_Enter_your_current_password, R.string.error_Enter_new_password,
				R.string.error_Passwords_mismatch, R.string.error_Wrong_password, R.string.error_Incorrect_current_password};
		for (int m = 0; m < mistakes.length; m++) {
			type(form, R.id.etOldPassword, mistakes[m][0]);
			type(form, R.id.etNewPassword, mistakes[m][1]);
			type(form, R.id.etConfirmPassword, mistakes[m][2]);
			form.findViewById(R.id.btn_save).performClick();
			alertSaying(settings.getString(errors[m])).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		// After all the mistakes, the old password still works on the server.
		assertEquals("secureToken", token(email, "secret1").getString("type"));

		type(form, R.id.etOldPassword, "secret1");
		type(form, R.id.etNewPassword, "secret2");
		type(form, R.id.etConfirmPassword, "secret2");
		form.findViewById(R.id.btn_save).performClick();
		alertSaying(settings.getString(R.string.label_Your_password_has_been_reset)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> !form.isShowing());
		// After the change, the new password gets a token and the old one gets an error.
		assertEquals("secureToken", token(email, "secret2").getString("type"));
		assertEquals("error", token(email, "secret1").getString("type"));
	}

	@Test
	public void settingsPushNotificationTypes() throws Exception {
		String email = newEmail();
		SettingsActivity settings = settings(email, "push-token-1").get();
		String watch = Utils.getWatchId();
		// The push token handed in during setup leads to a registration with all nine types on.
		idleUntil(() -> registration() != null);
		assertEquals("111111111", registration().getString("permissions"));
		clickRow(settings, 4);
		Dialog types = ShadowDialog.getLatestDialog();
		ListView list = types.findViewById(R.id.ntList);
		shadowOf(Looper.getMainLooper()).idle();
		// Unticking row 0 clears the first character, so 111111111 becomes 011111111, both in
		// preferences and on the server.
		clickItem(list, 0); // chat messages off
		types.findViewById(R.id.btn_save).performClick();
		assertFalse(types.isShowing());
		assertEquals("011111111", Preferences.getString(app, "notifications", ""));
		idleUntil(() -> "011111111".equals(registration().optString("permissions")));
		// user_data is JSON held as a string inside the registration; its watch_id array lists
		// only this watch.
		JSONObject userData = new JSONObject(registration().getString("user_data"));
		assertEquals(new JSONArray().put(watch).toString(), userData.getJSONArray("watch_id").toString());
		assertEquals("push-token-1", registration().getString("register_id"));

		// Saved with no network: Retry, once it is back, sends the change.
		clickRow(settings, 4);
		Dialog offline = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		clickItem(offline.findViewById(R.id.ntList), 1);
		// The current network is kept so it can be restored after the offline save.
		NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With no network the save raises an alert. The network comes back before that alert's
		// positive button, Retry, is pressed.
		network(settings, null);
		offline.findViewById(R.id.btn_save).performClick();
		network(settings, online);
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Row 1 is now off too, giving 001111111.
		idleUntil(() -> "001111111".equals(registration().optString("permissions")));
		assertFalse(offline.isShowing());
		assertEquals("001111111", Preferences.getString(app, "notifications", ""));
	}

	@Test
	public void settingsReadTermsAndPrivacy() throws Exception {
		SettingsActivity settings = settings(newEmail(), null).get();
		// Rows 9 and 10 show the privacy policy and the terms in an alert, each naming the app's
		// language, en here.
		clickRow(settings, 9);
		alertSaying("Privacy Policy of mykijunior (language en)");
		latestAlert().dismiss();
		clickRow(settings, 10);
		alertSaying("Terms and Conditions of mykijunior (language en)");
	}

	@Test
	public void settingsLogOut() throws Exception {
		String email = newEmail();
		SettingsActivity settings = settings(email, "push-token-2").get();
		idleUntil(() -> registration() != null);
		// The notification server fails: the loading ends on the error.
		server.fail("notif", true);
		try {
			// Row 8 asks for confirmation; its positive button starts the log out.
			clickRow(settings, 8);
			latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			errorAlert(settings);
			assertFalse(loading());
		} finally {
			server.fail("notif", false);
		}
		// The failed attempt left the push registration in place.
		assertNotNull(registration());
		clickRow(settings, 8);
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(settings::isFinishing);
		// A successful log out drops the token, the stored password and the push registration. The
		// username stays, so the login form shows the email again.
		assertFalse(Preferences.contains(app, "sToken"));
		assertFalse(Preferences.contains(app, "mPassword"));
		assertNull(registration());
		waitFor(() -> started(MainActivity.class));
		MainActivity login = startNext(MainActivity.class);
		assertEquals(email, text(login, R.id.et_email));
		assertTrue(login.findViewById(R.id.btn_enter_profile).isShown());
	}

	@Test
	public void settingsDeleteAccount() throws Exception {
		String email = newEmail();
		SettingsActivity settings = settings(email, "push-token-3").get();
		idleUntil(() -> registration() != null);
		clickRow(settings, 7);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The code to type is shown as the field's hint; Delete with the field empty keeps the
		// dialog open.
		String code = field(confirm, R.id.etVerification).getHint().toString();
		confirm.findViewById(R.id.btnDelete).performClick();
		assertTrue(confirm.isShowing());
		// A wrong code, the hint plus one, closes the dialog, but the account and its push
		// registration remain.
		type(confirm, R.id.etVerification, String.valueOf(Integer.parseInt(code) + 1));
		confirm.findViewById(R.id.btnDelete).performClick();
		assertFalse(confirm.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("secureToken", token(email, "secret1").getString("type"));
		assertNotNull(registration());

		// The notification server fails: the loading ends on the error, and Retry asks for the code again.
		server.fail("notif", true);
		try {
			clickRow(settings, 7);
			Dialog failing = ShadowDialog.getLatestDialog();
			type(failing, R.id.etVerification, field(failing, R.id.etVerification).getHint().toString());
			failing.findViewById(R.id.btnDelete).performClick();
			AlertDialog error = errorAlert(settings);
			assertFalse(loading());
			error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.fail("notif", false);
		}
		Dialog retried = ShadowDialog.getLatestDialog();
		assertTrue(retried.isShowing());
		assertNotNull(retried.findViewById(R.id.etVerification));
		// Cancel on the reopened dialog leaves the account in place.
		retried.findViewById(R.id.btnCancel).performClick();
		assertEquals("secureToken", token(email, "secret1").getString("type"));

		clickRow(settings, 7);
		Dialog again = ShadowDialog.getLatestDialog();
		type(again, R.id.etVerification, field(again, R.id.etVerification).getHint().toString());
		again.findViewById(R.id.btnDelete).performClick();
		idleUntil(settings::isFinishing);
		// After a confirmed delete, the server refuses a token for the old password, and the
		// stored token and username are gone.
		assertEquals("error", token(email, "secret1").getString("type"));
		assertNull(registration());
		assertFalse(Preferences.contains(app, "sToken"));
		assertFalse(Preferences.contains(app, "mUsername"));
		waitFor(() -> started(MainActivity.class));
	}

	@Test
	public void pushRegistrationOnNewToken() throws Exception {
		String email = newEmail();
		String watch = loggedInWithWatch(email, null);
		mainScreen(watch);
		shadowOf(Looper.getMainLooper()).idle();
		// With no push token yet, being logged in sends no registration.
		assertNull(registration());

		// A token arriving after login registers the account with every type on, its username and
		// its one watch.
		Robolectric.setupService(MyKiNotificationManager.class).onNewToken("push-token-4");
		idleUntil(() -> registration() != null);
		assertEquals("push-token-4", registration().getString("register_id"));
		assertEquals("111111111", registration().getString("permissions"));
		JSONObject userData = new JSONObject(registration().getString("user_data"));
		assertEquals(email, userData.getString("username"));
		assertEquals(new JSONArray().put(watch).toString(), userData.getJSONArray("watch_id").toString());
	}
}
