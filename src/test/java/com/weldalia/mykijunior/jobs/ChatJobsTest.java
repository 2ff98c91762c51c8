/*
 * Drives the chat tab end to end through the app's own screens under Robolectric, starting from a
 * fresh account on the server that owns one online watch. Each test seeds state with the server's
 * JSON API and, where needed, a stored unsent-message queue in Preferences, then launches the app
 * and taps the chat tab. The helpers read the chat list by drawing rows through its adapter, and
 * they act as the user with clicks, touch events, permission answers, and results from the camera
 * chooser and crop screen. The assertions check the screen, the watch's inbox on the server, and
 * what is left in the stored queue. Timing comes from idling the main looper, and from sleeping to
 * the next wall-clock second where message ids must differ.
 */
package com.weldalia.mykijunior.jobs;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.weldalia.mykijunior.GenericFileProvider;
import com.weldalia.mykijunior.JobTest;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.IncomingVideoCallActivity;
import com.weldalia.mykijunior.fragments.ChatFragment;

import org.json.JSONArray;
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
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The chat tab's jobs (shared/jobs.md §7), from the app's start against the stand-in server. */
public class ChatJobsTest extends JobTest {

	/**
	 * Shared by every test in the JVM so that each parentWithWatch call gets a different watch id.
	 * incrementAndGet returns 1 first, so the first watch is the base number plus 1, the next is
	 * plus 2, and so on.
	 */
	private static final AtomicInteger watches = new AtomicInteger();

	/**
	 * Filled by parentWithWatch and read by every server call after it. openChat depends on watch
	 * being set, because it waits for a Preferences key built from it.
	 */
	private String email, token, watch;
	/**
	 * Set by openChat. chat(), view(), list() and row() all read through it, so they work only
	 * after openChat has run.
	 */
	private BaseTabsTopActivity tabs;
	/**
	 * Holds the network info saved by offline(true) so that offline(false) can put the same object
	 * back. Calls must alternate: two offline(true) calls in a row would save null, and
	 * offline(false) would then restore no network.
	 */
	private NetworkInfo network;

	/** A new parent who owns an online watch; the app is not started yet. */
	private void parentWithWatch() throws Exception {
		email = newEmail();
		token = loggedInAccount(email, "secret1");
		// A base number plus the shared counter keeps watch ids distinct across tests in one run.
		// The id is sent as a decimal string.
		watch = String.valueOf(359000000000000L + watches.incrementAndGet());
		// The watch is added with PIN 2468 so that the registerDevice call below can pair it with
		// that same PIN.
		server.addWatch(watch, "2468");
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", watch)
				.put("pin", "2468").put("sToken", token));
		// Starts the watch online. The chat screen's cover (rl_hide_chat) follows this status, so
		// it begins hidden.
		server.reportStatus(watch, new JSONObject().put("online", true));
	}

	/** Starts the app, taps the chat tab and waits for the history to show. */
	private void openChat() {
		launch();
		// launch starts the app's first screen. The test waits until that screen has asked to
		// start another activity, and only then has startNext build it.
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		tabs = startNext(BaseTabsTopActivity.class);
		// The tab tap is held back until the tabs screen has stored a privileges entry for this
		// watch, which shows the watch data has loaded.
		idleUntil(() -> Preferences.contains(app, "privileges" + watch));
		TabLayout tabLayout = tabs.findViewById(R.id.tabs);
		((ViewGroup) tabLayout.getChildAt(0)).getChildAt(BaseTabsTopActivity.TAB_INDEX_CHAT).performClick();
		// Ready once the chat fragment has a view and its list has an adapter; list() and row()
		// can be used from here on.
		idleUntil(() -> chat() != null && list().getAdapter() != null);
	}

	private ChatFragment chat() {
		// Returns the first ChatFragment that has a view, or null while the tab has not built one
		// yet. Fragments in the manager can exist without a view, so the view check is needed.
		for (androidx.fragment.app.Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (f instanceof ChatFragment && f.getView() != null)
				return (ChatFragment) f;
		return null;
	}

	/**
	 * The unchecked cast lets a caller assign the result to any View subtype. A wrong type fails
	 * as a ClassCastException at the caller, and a null chat() fails with a NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) chat().getView().findViewById(id);
	}

	private ListView list() {
		return view(R.id.lv_chat);
	}

	/** Row i of the chat list, as the list draws it. */
	private View row(int i) {
		// Asks the adapter for a new row with no recycled view, so the row shows the data as it is
		// now rather than what is on screen. Each call inflates a fresh row.
		return list().getAdapter().getView(i, null, list());
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.txt_message)).getText().toString();
	}

	/**
	 * Returns the resource id the status icon's drawable was loaded from, read through
	 * Robolectric's shadow. The tests use it to tell sending, received and failed rows apart.
	 */
	private static int iconOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.ic_loading)).getDrawable()).getCreatedFromResId();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int playIcon(View row) {
		// Returns the resource id of the voice row's play button drawable. It switches between the
		// play and pause images as playback starts and stops.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_sound_message)).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View v, int action) {
		// The down time and event time are both now, the point is (10, 10), and there is no meta
		// state. Idling afterwards runs whatever the touch handler posted.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
		idle();
	}

	/** The file the recorder was just given (still empty). */
	private File recording() {
		// Looks for the recorder's output file in the app's music folder: it is the empty file
		// there. If there are several empty files, the first one listed wins. If none is empty,
		// the test fails.
		for (File f : app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles())
			if (f.length() == 0)
				return f;
		throw new AssertionError("no recording started");
	}

	/** Writes a picture where the app's file-provider URI points (its pictures folder). */
	private void jpeg(Uri to, int width, int height) throws Exception {
		// Only the URI's last path segment is used, joined to the app's external pictures folder.
		// The image is all black, since a new BufferedImage starts with every pixel at zero.
		File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), to.getLastPathSegment());
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	private static byte[] fetch(String url) throws Exception {
		// Reads the URL with plain java.net and returns every byte. try-with-resources closes the
		// stream even when the read fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The user waits: the clock moves on and what falls due (the 10 s refresh) runs. */
	private static void wait(int seconds) {
		// Moves the main looper's clock forward by that many seconds, running each task that falls
		// due along the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Message ids are the send time in whole seconds: a person's next message comes in a later second. */
	private static void nextSecond() throws InterruptedException {
		// Sleeps until 10 ms past the next whole second. For example, at 12.340 s it sleeps 1010 -
		// 340 = 670 ms and wakes at 13.010 s. The extra 10 ms keeps the wake-up clear of the
		// boundary itself.
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
	}

	/** The phone loses its network, or gets it back. */
	private void offline(boolean off) {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		if (off)
			network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(off ? null : network);
	}

	/** In the chooser the camera was opened: takes a picture and crops it, as the user does. */
	private void takePhoto() throws Exception {
		ShadowActivity.IntentForResult chooser = shadowOf(tabs).getNextStartedActivityForResult();
		// The camera is offered through a chooser. The first of its initial intents is the camera
		// capture intent, which carries the output URI.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		jpeg(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480); // the camera app takes the picture
		// Answers the chooser with OK and no data. The app then uses the file the camera wrote and
		// asks for a crop, which is the next activity it starts.
		shadowOf(tabs).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(tabs).getNextStartedActivityForResult();
		// The crop request names its own output URI, and the result below returns that same URI
		// under EXTRA_OUTPUT.
		Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(cropped, 512, 512); // the crop screen writes the square it was asked for
		shadowOf(tabs).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
	}

	/**
	 * Builds a queue entry as the tests store it: an outgoing message whose msgid is the send time
	 * in seconds as a string, and whose dlr is its delivery state, such as sending or failed.
	 */
	private static JSONObject message(String id, String from, String to, String type, String content, String dlr) throws Exception {
		return new JSONObject().put("msgid", id).put("xid", from).put("wid", to).put("dlr", dlr).put("direction", "outgoing")
				.put("data", new JSONObject().put("type", type).put("content", content));
	}

	@Test
	public void historyMergesUnsentQueueAndFollowsWatch() throws Exception {
		parentWithWatch();
		// Current time in whole seconds, the same unit as message ids. The server message is
		// placed 120 s back and the queued one 60 s back, and the list shows them in that order.
		long now = System.currentTimeMillis() / 1000;
		japi(new JSONObject().put("type", "chatMsg").put("xid", email).put("wid", watch).put("msgid", String.valueOf(now - 120))
				.put("data", new JSONObject().put("type", "text").put("content", "Back at six")).put("sToken", token));
		server.watchChat(watch, email, "text", "Hi mum");
		// left unsent on the phone by an earlier run
		Preferences.put(app, "chatQueue", new JSONArray().put(message(String.valueOf(now - 60), email, watch, "text", "Bring bread", "sending")).toString());
		openChat();

		// Three rows: the server history for this watch merged with the one queued entry, in time
		// order, with the watch's reply last.
		assertEquals(3, list().getCount());
		assertEquals("Back at six", text(row(0)));
		assertEquals("Bring bread", text(row(1)));
		// A queued entry that is still sending shows the platform sync icon.
		assertEquals(android.R.drawable.ic_popup_sync, iconOf(row(1)));
		assertEquals("Hi mum", text(row(2)));
		// The watch's message is drawn as an incoming bubble, which has no status icon.
		assertEquals(View.GONE, row(2).findViewById(R.id.ic_loading).getVisibility()); // incoming bubble
		// The cover over the chat goes once the watch's online status has been read.
		idleUntil(() -> view(R.id.rl_hide_chat).getVisibility() == View.GONE);

		server.watchChat(watch, email, "text", "Pick me up");
		// the clock runs on until the screen polls again, after its last poll has come back
		MapJobsBase.until(() -> list().getCount() == 4);
		// The new message from the watch arrives through the periodic refresh, with no user
		// action.
		assertEquals("Pick me up", text(row(3)));

		// Taking the watch offline and back online makes the cover show and hide again, each
		// change picked up by a later poll.
		server.reportStatus(watch, new JSONObject().put("online", false));
		MapJobsBase.until(() -> view(R.id.rl_hide_chat).getVisibility() == View.VISIBLE);
		server.reportStatus(watch, new JSONObject().put("online", true));
		MapJobsBase.until(() -> view(R.id.rl_hide_chat).getVisibility() == View.GONE);
		// Reloading the history did not remove the unsent entry from the stored queue.
		assertTrue(Preferences.getString(app, "chatQueue", "").contains("Bring bread"));
	}

	@Test
	public void sendTextReceivedLeavesQueueFailedIsMarked() throws Exception {
		parentWithWatch();
		openChat();
		// Focusing the field brings up the send button. Blank input is tried first to check that
		// it is ignored.
		EditText field = view(R.id.et_send_message);
		field.requestFocus();
		assertEquals(View.VISIBLE, view(R.id.iv_send).getVisibility());
		// Whitespace only: nothing is added to the list and nothing reaches the watch.
		field.setText("   ");
		view(R.id.iv_send).performClick();
		idle();
		assertEquals(0, list().getCount());
		assertTrue(server.takeWatchInbox(watch).isEmpty());

		field.setText("Hello");
		view(R.id.iv_send).performClick();
		// The field is disabled while a send is in flight, so enabled and empty again means the
		// send has finished.
		idleUntil(() -> field.isEnabled() && field.getText().length() == 0);
		JSONObject got = server.takeWatchInbox(watch).get(0);
		assertEquals("chatMsg", got.getString("type"));
		assertEquals("Hello", got.getJSONObject("data").getString("content"));
		assertEquals("Hello", text(row(0)));
		assertEquals(R.drawable.icon_message_received, iconOf(row(0)));
		// A delivered message leaves the queue empty, stored as the JSON text [].
		assertEquals("[]", Preferences.getString(app, "chatQueue", ""));

		// the watch drops off before the cover shows it
		server.reportStatus(watch, new JSONObject().put("online", false));
		nextSecond();
		field.requestFocus();
		field.setText("Are you there?");
		view(R.id.iv_send).performClick();
		// With the watch offline, the message still gets a row, marked failed with a retry hint,
		// and stays in the queue with dlr failed.
		idleUntil(() -> field.isEnabled() && list().getCount() == 2 && text(row(1)).equals("Are you there?")
				&& ((TextView) row(1).findViewById(R.id.txt_message_day)).getText().toString().equals("Error, tap to retry"));
		assertEquals(R.drawable.icon_warning_48, iconOf(row(1)));
		assertTrue(server.takeWatchInbox(watch).isEmpty());
		JSONArray queue = new JSONArray(Preferences.getString(app, "chatQueue", ""));
		assertEquals(1, queue.length());
		assertEquals("failed", queue.getJSONObject(0).getString("dlr"));

		// the parent removes the watch from another phone: the server refuses the next message
		japi(new JSONObject().put("type", "unregisterDevice").put("wid", watch).put("force", true).put("sToken", token));
		nextSecond();
		field.requestFocus();
		field.setText("Still there?");
		view(R.id.iv_send).performClick();
		idleUntil(field::isEnabled);
		// When the server refuses the message, the user gets an error dialog that offers Retry.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error sending the message", shadowOf(error).getMessage().toString());
		assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// the phone's network fails: nothing answers at the server's address
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The server URL is changed for the rest of this test so that the next request cannot
		// connect.
		Utils.setServerUrl("http://127.0.0.1:9");
		nextSecond();
		field.requestFocus();
		field.setText("Hello?");
		view(R.id.iv_send).performClick();
		// Waits for a new dialog object. The dismissed one stays the latest until another is
		// shown.
		idleUntil(() -> field.isEnabled() && ShadowAlertDialog.getLatestAlertDialog() != error);
		assertEquals("Error sending the message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sendEmojiFromGrid() throws Exception {
		parentWithWatch();
		// left unsent on the phone for the parent's other watch
		JSONObject forOther = message(String.valueOf(System.currentTimeMillis() / 1000 - 60), email, "359999999999999", "text", "See you", "failed");
		Preferences.put(app, "chatQueue", new JSONArray().put(forOther).toString());
		openChat();
		nextSecond();
		// Both taps fall within the same second, so the two messages share a seconds-based id. The
		// test checks that both are shown and both arrive.
		for (int cell : new int[] {2, 5}) { // two quick taps, within one second
			view(R.id.iv_emoticons).performClick();
			Dialog emojis = ShadowDialog.getLatestDialog();
			GridView grid = emojis.findViewById(R.id.gv_emoji_list);
			// Clicking a grid cell sends that cell's index as the emoji content and closes the
			// dialog.
			grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
			assertFalse(emojis.isShowing());
		}
		idleUntil(() -> list().getCount() == 2 && iconOf(row(0)) == R.drawable.icon_message_received
				&& iconOf(row(1)) == R.drawable.icon_message_received);
		// Collected into a set because the watch's inbox may hold the two messages in either
		// order.
		HashSet<String> sent = new HashSet<>();
		for (JSONObject got : server.takeWatchInbox(watch)) {
			assertEquals("emoji", got.getJSONObject("data").getString("type"));
			sent.add(got.getJSONObject("data").getString("content"));
		}
		assertEquals(new HashSet<>(Arrays.asList("2", "5")), sent);
		ImageView emo = row(0).findViewById(R.id.iv_emo);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.msg_type_emo).getVisibility());
		assertEquals(R.drawable.emo2, shadowOf(emo.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.emo5, shadowOf(((ImageView) row(1).findViewById(R.id.iv_emo)).getDrawable()).getCreatedFromResId());
		// the other watch's message is still queued
		assertEquals(new JSONArray().put(forOther).toString(), Preferences.getString(app, "chatQueue", ""));
	}

	@Test
	public void sendPhotoFromCamera() throws Exception {
		parentWithWatch();
		openChat();
		// the host runs the app's file provider at start-up, as it runs every provider
		Robolectric.buildContentProvider(GenericFileProvider.class).create();
		view(R.id.iv_camera).performClick();
		idle();
		// Storage and camera are asked for together, in that order.
		ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
		assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, CAMERA), Arrays.asList(asked.requestedPermissions));
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
		// Robolectric does not answer permission requests by itself, so the test calls the result
		// method with both permissions granted.
		tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		takePhoto();

		idleUntil(() -> list().getCount() == 1 && iconOf(row(0)) == R.drawable.icon_message_received);
		JSONObject data = server.takeWatchInbox(watch).get(0).getJSONObject("data");
		assertEquals("pic", data.getString("type"));
		// The content of a pic message is a URL, and reading it returns the uploaded picture's
		// bytes.
		assertTrue(fetch(data.getString("content")).length > 0);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.msg_type_image).getVisibility());

		// the parent removes the watch from another phone: the server refuses the next upload
		japi(new JSONObject().put("type", "unregisterDevice").put("wid", watch).put("force", true).put("sToken", token));
		view(R.id.iv_camera).performClick();
		idle();
		takePhoto();
		idle();
		// Right after the crop result, the app shows its loading dialog while it uploads.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.findViewById(R.id.loadingText) != null);
		// After the refused upload, the dialog closes, the list still has one row, and no chat
		// message reached the watch.
		idleUntil(() -> !loading.isShowing());
		assertEquals(1, list().getCount());
		for (JSONObject got : server.takeWatchInbox(watch))
			assertFalse(got.getString("type").equals("chatMsg"));
	}

	@Test
	public void denyingTheMicrophoneSaysWhatItIsFor() throws Exception {
		parentWithWatch();
		openChat();
		// Opening the chat asks for the microphone and storage straight away.
		ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
		assertEquals(Arrays.asList(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
		tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
		// Denying both shows the dialog that explains what the microphone is for.
		assertEquals(app.getString(R.string.error_Permissions_denial_record_audio_description),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sendVoiceMessageLongerThanTwoSeconds() throws Exception {
		parentWithWatch();
		openChat();
		View mic = view(R.id.iv_mic);
		touch(mic, MotionEvent.ACTION_DOWN);
		// Pressing the mic starts a recording and shows the recorder overlay.
		assertEquals(View.VISIBLE, view(R.id.ivRecorder).getVisibility());
		// These exact bytes are written to the recording, and the uploaded file must match them
		// byte for byte.
		byte[] voice = "....ftypmp42 recorded voice".getBytes(StandardCharsets.US_ASCII);
		Files.write(recording().toPath(), voice); // what the microphone recorder writes
		// The mic is held for 3 s before release. The second try below is held for 1 s and is
		// turned down.
		wait(3);
		touch(mic, MotionEvent.ACTION_UP);
		idleUntil(() -> list().getCount() == 1 && iconOf(row(0)) == R.drawable.icon_message_received);
		JSONObject data = server.takeWatchInbox(watch).get(0).getJSONObject("data");
		assertEquals("audio", data.getString("type"));
		assertArrayEquals(voice, fetch(data.getString("content")));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.msg_type_audio).getVisibility());
		assertEquals(View.GONE, view(R.id.ivRecorder).getVisibility());

		nextSecond();
		touch(mic, MotionEvent.ACTION_DOWN);
		wait(1);
		touch(mic, MotionEvent.ACTION_UP);
		// A 1 s hold shows a hint toast instead of sending anything.
		assertEquals("Hold to record, release to send", ShadowToast.getTextOfLatestToast());
		// When nothing is sent there is no event to wait for, so the loop idles and sleeps 20
		// times, about 400 ms in all, to give any request time to reach the inbox.
		for (int i = 0; i < 20; i++) { // time for a request, were one sent
			idle();
			Thread.sleep(20);
		}
		assertEquals(View.GONE, view(R.id.ivRecorder).getVisibility());
		assertEquals(1, list().getCount());
		assertTrue(server.takeWatchInbox(watch).isEmpty());
	}

	@Test
	public void offlineHistoryLoadAndVoiceUploadCarryOnOnceOnline() throws Exception {
		parentWithWatch();
		openChat();
		offline(true);
		wait(10); // the screen's next poll finds no network
		// Back online, a message from the watch still shows up: a poll that found no network does
		// not stop the polls after it.
		offline(false);
		server.watchChat(watch, email, "text", "Pick me up");
		MapJobsBase.until(() -> list().getCount() == 1);
		assertEquals("Pick me up", text(row(0)));

		nextSecond();
		View mic = view(R.id.iv_mic);
		touch(mic, MotionEvent.ACTION_DOWN);
		byte[] voice = "....ftypmp42 recorded voice".getBytes(StandardCharsets.US_ASCII);
		Files.write(recording().toPath(), voice); // what the microphone recorder writes
		wait(3);
		// The network drops after recording but before release, so the upload meets the
		// no-internet dialog.
		offline(true);
		touch(mic, MotionEvent.ACTION_UP);
		AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_title_no_internet), shadowOf(noNetwork).getTitle().toString());
		offline(false);
		// Pressing the positive button, once the network is back, sends the same recording.
		noNetwork.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> list().getCount() == 2 && iconOf(row(1)) == R.drawable.icon_message_received);
		JSONObject data = server.takeWatchInbox(watch).get(0).getJSONObject("data");
		assertEquals("audio", data.getString("type"));
		assertArrayEquals(voice, fetch(data.getString("content")));
	}

	@Test
	public void resendFailedByTapAndPlayPauseVoice() throws Exception {
		parentWithWatch();
		long now = System.currentTimeMillis() / 1000;
		// Uploads audio through the API and keeps the returned URL, then sends it to the watch as
		// an audio chat message from 120 s ago.
		String url = japi(new JSONObject().put("type", "uploadFile").put("xid", email).put("wid", watch).put("sToken", token)
				.put("filename", "k2Vd8sQa.mp3").put("b64_data", "AAAAGGZ0eXBtcDQy")).getString("url");
		japi(new JSONObject().put("type", "chatMsg").put("xid", email).put("wid", watch).put("msgid", String.valueOf(now - 120))
				.put("data", new JSONObject().put("type", "audio").put("content", url)).put("sToken", token));
		// failed in an earlier run, kept in the queue
		Preferences.put(app, "chatQueue", new JSONArray().put(message(String.valueOf(now - 60), email, watch, "text", "Home soon", "failed")).toString());
		// Empties the watch's inbox so that the setup message is not mistaken for the resend
		// checked below.
		server.takeWatchInbox(watch);
		openChat();
		assertEquals("Error, tap to retry", ((TextView) row(1).findViewById(R.id.txt_message_day)).getText().toString());

		// Tapping a failed row resends it. Once it is received, its icon changes and the queue is
		// emptied.
		list().performItemClick(row(1), 1, 1);
		idleUntil(() -> iconOf(row(1)) == R.drawable.icon_message_received);
		assertEquals("Home soon", server.takeWatchInbox(watch).get(0).getJSONObject("data").getString("content"));
		assertEquals("[]", Preferences.getString(app, "chatQueue", ""));

		// the device's player streams the URL: 4 s of sound, playable after 1.5 s
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(4000, 1500));
		long tapped = SystemClock.uptimeMillis();
		list().performItemClick(row(0), 0, 0);
		// Less than 1500 ms of clock time passed during the tap, so the tap did not block on
		// preparing the player.
		assertTrue(SystemClock.uptimeMillis() - tapped < 1500); // the screen did not wait for the stream
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.pb_playing).getVisibility());
		// Moving the clock by the preparation delay lets the player get ready. The icon switches
		// to pause and the progress bar hides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(R.drawable.button_audio_pause, playIcon(row(0)));
		assertEquals(View.GONE, row(0).findViewById(R.id.pb_playing).getVisibility());
		// A second tap pauses playback and brings the play icon back.
		list().performItemClick(row(0), 0, 0);
		assertEquals(R.drawable.button_audio_play, playIcon(row(0)));
	}

	@Test
	public void videoCallFromChatOpensCallScreen() throws Exception {
		parentWithWatch();
		openChat();
		// Both permissions are granted up front, so the call button goes straight to the call
		// screen.
		shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
		view(R.id.iv_video_call).performClick();
		idle();
		IncomingVideoCallActivity screen = startNext(IncomingVideoCallActivity.class);
		// The call screen is started with the direction extra and this watch's id.
		assertEquals(12, screen.getIntent().getIntExtra("direction", 0));
		assertEquals(watch, screen.getIntent().getStringExtra("watchID"));
		idleUntil(() -> screen.findViewById(R.id.btn_reject).getVisibility() == View.VISIBLE);
		// The watch receives a videoCall request from this account.
		JSONObject asked = server.takeWatchInbox(watch).get(0);
		assertEquals("videoCall", asked.getString("type"));
		assertEquals(email, asked.getString("from"));
	}
}
