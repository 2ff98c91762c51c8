/*
 * Robolectric tests that drive the app's video-call screens and its handling of FCM pushes against
 * the server object, which queues pushes and watch messages and answers the japi requests. Each
 * test first calls mainScreen, which makes a parent account with one registered watch, launches
 * the app and builds the main tab screen. That call sets the email, sToken and watch fields the
 * other helpers read, so it must come first. The helpers hand data maps to the messaging service,
 * build the activities the app asked to start, and wait on the main looper through idleUntil.
 * opened leaves the main screen and closed brings it back, and closeMainScreen tears mainTabs down
 * after each test.
 */
package com.weldalia.mykijunior.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.android.material.tabs.TabLayout;
import com.weldalia.mykijunior.JobTest;
import com.weldalia.mykijunior.MyKiNotificationManager;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.ContactsActivity;
import com.weldalia.mykijunior.activities.IncomingVideoCallActivity;
import com.weldalia.mykijunior.activities.MainActivity;
import com.weldalia.mykijunior.videocall.VideoCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Issue 11: video calls with the watch and the pushes the app handles (jobs.md §17-20). */
public class CallAndPushJobsTest extends JobTest {

	/**
	 * Address of the parent mainScreen creates; queued reads that parent's pushes from the server
	 * by it.
	 */
	private String email;
	/**
	 * Session token from loggedInAccount, sent with every japi request made as this parent.
	 */
	private String sToken;
	/**
	 * Id of the parent's watch; data() puts it in every built push and watchGets reads its inbox
	 * by it.
	 */
	private String watch;

	@After
	public void closeMainScreen() {
		// BaseTabsTopActivity.started is static: the next test's launch must find the screen gone.
		if (mainTabs != null) {
			// leaveMainScreen runs before stop and destroy, the same order opened() uses when
			// another screen covers the main one.
			leaveMainScreen();
			mainTabs.stop().destroy();
		}
	}

	/** A parent logged in with one watch, and the main screen the launcher opens for them. */
	private BaseTabsTopActivity mainScreen() throws Exception {
		// The password here is the one loggedInAccount gets; only the returned token is kept.
		email = newEmail();
		sToken = loggedInAccount(email, "secret1");
		// "8600" followed by nanoTime mod 10^11, so at most 11 more digits: nanoTime
		// 123456789012345 gives "860056789012345".
		watch = "8600" + System.nanoTime() % 100_000_000_000L;
		// The watch is added with pin 4321, the same pin the registerDevice request below sends to
		// link it to this parent under the name Mia.
		server.addWatch(watch, "4321");
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", watch).put("pin", "4321").put("name", "Mia").put("sToken", sToken));
		// Camera and microphone are granted here, before any call screen asks for them.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		launch();
		// next waits until the launcher has started BaseTabsTopActivity, and setup then builds it
		// with that intent.
		mainTabs = Robolectric.buildActivity(BaseTabsTopActivity.class, next(BaseTabsTopActivity.class)).setup();
		// The load ends with the status. A notification tapped before then finds the load still running, which
		// resets the tabs after the tap's tab switch.
		idleUntil(() -> Utils.getWatchData().has("inSafeZones"));
		return mainTabs.get();
	}

	/** The video-call button of the call dialog the map's call button opened (other dialogs may show after it). */
	private static View callDialogButton() {
		// Shown dialogs include ones already dismissed, so only a showing dialog that holds the
		// video icon counts; the first match wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.iv_video_call) != null)
				return d.findViewById(R.id.iv_video_call);
		throw new AssertionError("no call dialog");
	}

	/** Builds the activity the app started last over the main screen; its controller ends it where Android would. */
	private <T extends Activity> ActivityController<T> opened(Class<T> type) {
		// next consumes started intents up to the first of this type; the clear drops whatever is
		// left, so a later next cannot pick up a stale start.
		Intent next = next(type);
		shadowOf(app).clearNextStartedActivities();
		// The main screen is left before the new screen is set up; closed() reverses this with
		// backToMainScreen.
		leaveMainScreen();
		return Robolectric.buildActivity(type, next).setup();
	}

	/** The screen closed itself: Android destroys it, and the main screen comes back. */
	private void closed(ActivityController<?> screen) {
		// This fails if the path under test left the screen open, since only a screen that called
		// finish counts as closed.
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		backToMainScreen();
	}

	/** Hands the service a push with the data map the server queued, as FCM would. */
	private void push(Map<String, String> data) {
		// A new service instance is set up for each push, so no state carries over between pushes
		// inside the service object.
		MyKiNotificationManager fcm = Robolectric.setupService(MyKiNotificationManager.class);
		// The sender string only fills the builder's destination; the service reads the data map.
		fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
		// Idling runs the work the service posted to the main looper, so callers can assert on it
		// right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last push of this type the server queued for the parent; the others are dropped. */
	private Map<String, String> queued(String notifType) {
		// found keeps the last match, so with two videoCall pushes queued the later one wins.
		// Every map the server hands back here is taken, including those of other types.
		Map<String, String> found = null;
		for (Map<String, String> m : server.takePushes(email))
			if (notifType.equals(m.get("notifType")))
				found = m;
		// The type is the failure message, so a missing push names itself.
		assertNotNull(notifType, found);
		return found;
	}

	/** Hands the service the last push of this type the server queued; returns its data. */
	private Map<String, String> pushed(String notifType) {
		Map<String, String> data = queued(notifType);
		push(data);
		return data;
	}

	/** The user taps the notification: its intent opens MainActivity, which handles it. */
	private void tap(Notification n) throws Exception {
		n.contentIntent.send();
		Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
	}

	/** Waits for the app to start this activity, passing over others (permission requests). */
	private Intent next(Class<?> type) {
		// A one-slot array lets the lambda hand the intent out, since a lambda cannot assign a
		// local.
		Intent[] next = new Intent[1];
		idleUntil(() -> {
			// Intents of other classes are consumed and lost while scanning, which is how
			// permission requests get skipped.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
					return (next[0] = i) != null;
			// Returning false makes idleUntil keep waiting until the app starts the activity.
			return false;
		});
		return next[0];
	}

	/** Waits until the server has forwarded a message of this type to the watch. */
	private void watchGets(String type) {
		// optString gives "" for a message without a type, so such messages never match.
		idleUntil(() -> server.takeWatchInbox(watch).stream().anyMatch(m -> type.equals(m.optString("type"))));
	}

	/** Push data keyed as the stand-in server's pushes are, for messages it has no event to send. */
	private Map<String, String> data(String notifType, String watchNick, String description, String body, int id) {
		// Push data is String to String, so the id goes in as decimal text and posted() parses it
		// back.
		Map<String, String> m = new HashMap<>();
		m.put("notifType", notifType);
		m.put("watchID", watch);
		m.put("watchNick", watchNick);
		m.put("description", description);
		m.put("body", body);
		m.put("notification_id", String.valueOf(id));
		return m;
	}

	private Notification posted(Map<String, String> push) {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The lookup uses the id the push carried, so the app must post under notification_id for
		// this to find it.
		Notification n = shadowOf(nm).getNotification(Integer.parseInt(push.get("notification_id")));
		assertNotNull(push.get("notifType"), n);
		return n;
	}

	private static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text "null", so an absent title fails the
		// equality check instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	private boolean told(String action, String what) {
		// Every broadcast sent so far in the test is searched, so a match from an earlier step
		// also counts.
		return shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()) && what.equals(i.getStringExtra("what")));
	}

	/** Another parent's account; returns its session token. */
	private String otherParent(String other) throws Exception {
		// The other parent's account uses its address as wid and address plus ":secret2" as token,
		// and that token is then traded for a session token.
		japi(new JSONObject().put("type", "registerAccount").put("wid", other).put("newToken", other + ":secret2"));
		return japi(new JSONObject().put("type", "getSecureToken").put("wid", other).put("token", other + ":secret2")).getString("sToken");
	}

	private static String status(Activity a) {
		// contact_status is the line each call screen uses for its state, such as busy or call
		// ended.
		return ((TextView) a.findViewById(R.id.contact_status)).getText().toString();
	}

	@Test
	public void callTheWatchByVideo() throws Exception {
		BaseTabsTopActivity main = mainScreen();

		// With the call state set to busy, the server answers the call as busy.
		server.setCallState(watch, "busy");
		main.findViewById(R.id.rl_call_watch_video).performClick();
		// Idling lets the call dialog show before its button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		callDialogButton().performClick();
		ActivityController<IncomingVideoCallActivity> busy = opened(IncomingVideoCallActivity.class);
		idleUntil(() -> status(busy.get()).equals(app.getString(R.string.label_device_busy)));
		// Advancing the clock 5 s lets the screen finish itself after showing the busy state,
		// which closed() then checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		closed(busy);

		server.setCallState(watch, "unreachable");
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.iv_video_call).performClick();
		ActivityController<IncomingVideoCallActivity> unreachable = opened(IncomingVideoCallActivity.class);
		idleUntil(() -> status(unreachable.get()).equals(app.getString(R.string.error_No_connection_with_watch)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		closed(unreachable);

		// Clearing the state lets the next call go through to the watch.
		server.setCallState(watch, null);
		main.findViewById(R.id.iv_video_call).performClick();
		IncomingVideoCallActivity call = opened(IncomingVideoCallActivity.class).get();
		// The reject button shows once the screen is dialing, before the watch is told.
		idleUntil(() -> call.findViewById(R.id.btn_reject).getVisibility() == View.VISIBLE);
		watchGets("videoCall");

		// The watch's answer makes the server queue a videoCallAccepted push for this parent.
		server.watchAnswersCall(watch);
		push(queued("videoCallAccepted"));
		ShadowActivity.IntentForResult video = shadowOf(call).getNextStartedActivityForResult();
		// 678 is the request code both call directions use to start the video screen.
		assertEquals(678, video.requestCode);
		VideoCall screen = Robolectric.buildActivity(VideoCall.class, new Intent(video.intent)).setup().get();
		idleUntil(() -> screen.findViewById(R.id.connectingText).getVisibility() == View.GONE);
		// The call id is the last path segment of the video screen's data uri; the server keys
		// call signals by it.
		String callId = video.intent.getData().getLastPathSegment();
		// As caller the app sends an OFFER first; the answering side sends ANSWER.
		assertEquals("OFFER", server.callSignals(callId).get(0).getString("type"));

		screen.findViewById(R.id.hup).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(screen.isFinishing());
		// 666 is the result after a hang-up on this side; 668 in the next test marks one by the
		// watch.
		assertEquals(666, shadowOf(screen).getResultCode());
		// The result goes back to the call screen as Android would deliver it, and the screen then
		// shows the call's length in seconds.
		shadowOf(call).receiveResult(video.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(status(call).matches("Call ended \\(\\d+ s\\)"));
		watchGets("hangup");
	}

	@Test
	public void answerOrRejectACallFromTheWatch() throws Exception {
		BaseTabsTopActivity main = mainScreen();

		// watchCalls returns the call id and queues a videoCall push for this parent.
		String callId = server.watchCalls(watch);
		push(queued("videoCall"));
		IncomingVideoCallActivity ringing = opened(IncomingVideoCallActivity.class).get();
		assertEquals(app.getString(R.string.label_is_calling_you), status(ringing));
		ringing.findViewById(R.id.btn_accept).performClick();
		// Waiting covers the time between the tap and the start of the video screen.
		idleUntil(() -> shadowOf(ringing).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult video = shadowOf(ringing).getNextStartedActivityForResult();
		assertEquals(678, video.requestCode);
		watchGets("videoCallAccepted");
		VideoCall screen = Robolectric.buildActivity(VideoCall.class, new Intent(video.intent)).setup().get();
		idleUntil(() -> screen.findViewById(R.id.connectingText).getVisibility() == View.GONE);
		idleUntil(() -> !server.callSignals(callId).isEmpty());
		// Here the app answers the watch's call, so its first signal is ANSWER.
		assertEquals("ANSWER", server.callSignals(callId).get(0).getString("type"));
		server.watchHangsUp(watch);
		idleUntil(screen::isFinishing);
		assertEquals(668, shadowOf(screen).getResultCode());
		shadowOf(ringing).receiveResult(video.intent, 668, shadowOf(screen).getResultIntent());
		assertTrue(status(ringing).matches("Call ended \\(\\d+ s\\)"));

		// A second ring, this time rejected; the watch must then get videoCallRejected.
		server.watchCalls(watch);
		push(queued("videoCall"));
		ActivityController<IncomingVideoCallActivity> second = opened(IncomingVideoCallActivity.class);
		second.get().findViewById(R.id.btn_reject).performClick();
		closed(second);
		watchGets("videoCallRejected");

		// An outgoing call cancelled before the watch answers must send videoCallAbort to the
		// watch.
		main.findViewById(R.id.rl_call_watch_video).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		callDialogButton().performClick();
		ActivityController<IncomingVideoCallActivity> dial = opened(IncomingVideoCallActivity.class);
		idleUntil(() -> dial.get().findViewById(R.id.btn_reject).getVisibility() == View.VISIBLE);
		dial.get().findViewById(R.id.btn_reject).performClick();
		closed(dial);
		watchGets("videoCallAbort");
	}

	@Test
	public void pushesCloseTheRingingScreen() throws Exception {
		BaseTabsTopActivity main = mainScreen();

		server.watchCalls(watch);
		push(queued("videoCall"));
		ActivityController<IncomingVideoCallActivity> withdrawn = opened(IncomingVideoCallActivity.class);
		// The watch hangs up while ringing, which queues videoCallAbort, and the screen shows the
		// cancel label.
		server.watchHangsUp(watch);
		push(queued("videoCallAbort"));
		assertEquals(app.getString(R.string.label_cancelled_the_call), status(withdrawn.get()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		closed(withdrawn);

		main.findViewById(R.id.rl_call_watch_video).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		callDialogButton().performClick();
		ActivityController<IncomingVideoCallActivity> declined = opened(IncomingVideoCallActivity.class);
		watchGets("videoCall");
		// The watch rejects the outgoing call, which queues videoCallRejected for this parent.
		server.watchRejectsCall(watch);
		push(queued("videoCallRejected"));
		assertEquals(app.getString(R.string.label_declined_the_call), status(declined.get()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		closed(declined);

		String other = newEmail();
		String otherToken = otherParent(other);
		// The other parent asks the watch for chat rights with its pin, and this parent grants
		// them with setPrivileges, so the watch's call reaches both.
		japi(new JSONObject().put("type", "requestPrivileges").put("to", watch).put("pin", "4321")
				.put("privileges", new JSONObject().put("chat", true)).put("sToken", otherToken));
		japi(new JSONObject().put("type", "setPrivileges").put("wid", watch).put("toUser", other)
				.put("privileges", new JSONObject().put("chat", true)).put("sToken", sToken));
		server.watchCalls(watch);
		push(queued("videoCall"));
		ActivityController<IncomingVideoCallActivity> elsewhere = opened(IncomingVideoCallActivity.class);
		// The other parent accepts; the videoCallAccepted push then reaches this parent too, whose
		// ringing screen shows it was answered elsewhere.
		japi(new JSONObject().put("type", "videoCallAccept").put("wid", other).put("from", watch).put("sToken", otherToken));
		push(queued("videoCallAccepted"));
		assertEquals(app.getString(R.string.label_Call_was_answered_on_another_device), status(elsewhere.get()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		closed(elsewhere);
	}

	@Test
	public void eachPushTypePostsItsNotification() throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Before mainScreen has made an account and a watch, this push posts nothing.
		push(Map.of("notifType", "safeZoneExit", "description", "Safe zone", "body", "Mia left School", "notification_id", "9001"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		mainScreen();
		server.watchChat(watch, email, "text", "hi");
		Notification n = posted(pushed("chat"));
		assertEquals("chatMessages", n.getChannelId());
		// The title uses the name registerDevice gave the watch.
		assertEquals("Mia sent you a new chat message", text(n, Notification.EXTRA_TITLE));

		server.friendRequest(watch, "friend-1", "Anna");
		n = posted(pushed("make_friend"));
		assertEquals("friendRequests", n.getChannelId());
		assertEquals("New friend request for Mia", text(n, Notification.EXTRA_TITLE));
		assertEquals("Anna wants to be friends with Mia", text(n, Notification.EXTRA_TEXT));
		// A friend request also tells the main screen to reload the device list by broadcast.
		assertTrue(told("baseTabsTopActivity", "getDeviceList"));

		server.reportEvent(watch, new JSONObject().put("type", "sz").put("exit", "7"));
		n = posted(pushed("safeZoneExit"));
		assertEquals("safeZoneExit", n.getChannelId());
		assertEquals("Safe zone", text(n, Notification.EXTRA_TITLE));
		// The text is built from the exit value, so exit "7" reads "Mia left 7".
		assertEquals("Mia left 7", text(n, Notification.EXTRA_TEXT));
		server.reportEvent(watch, new JSONObject().put("type", "sz").put("enter", "7"));
		assertEquals("safeZoneEnter", posted(pushed("safeZoneEnter")).getChannelId());

		// No event of the stand-in server sends these. An empty watchNick is looked up in the watch list.
		Map<String, String> battery = data("batteryCharged", "", "Battery", "Fully charged", 9002);
		push(battery);
		n = posted(battery);
		assertEquals("batteryStatus", n.getChannelId());
		// The empty watchNick is filled from the watch list, which gives "Mia".
		assertEquals("Mia battery status changed", text(n, Notification.EXTRA_TITLE));

		Map<String, String> down = data("goingDown", "Mia", "Service", "Maintenance tonight\nBack at six", 9003);
		push(down);
		n = posted(down);
		assertEquals("general", n.getChannelId());
		// goingDown splits the body at its first newline: the first line is the title, the rest
		// the text, and the whole body the big text.
		assertEquals("Maintenance tonight", text(n, Notification.EXTRA_TITLE));
		assertEquals("Back at six", text(n, Notification.EXTRA_TEXT));
		assertEquals("Maintenance tonight\nBack at six", text(n, Notification.EXTRA_BIG_TEXT));
		int id = 9004;
		// Ids run 9004, 9005 and 9006 for these three, and newFirmware then gets 9007.
		for (String type : new String[] {"wrongImageLockOut", "insufficientBudgetPurchase", "attemptToPurchaseWhileDailyLimitReached"}) {
			Map<String, String> big = data(type, "Mia", "Shop", type + " text", id++);
			push(big);
			n = posted(big);
			assertEquals("general", n.getChannelId());
			assertEquals(type + " text", text(n, Notification.EXTRA_BIG_TEXT));
		}
		Map<String, String> other = data("newFirmware", "Mia", "Update", "A new version is out", id);
		push(other);
		n = posted(other);
		assertEquals("general", n.getChannelId());
		// A type with no special case shows description as title and body as text.
		assertEquals("Update", text(n, Notification.EXTRA_TITLE));
		assertEquals("A new version is out", text(n, Notification.EXTRA_TEXT));
	}

	@Test
	public void pushesForTheShownScreenPostNoNotification() throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		BaseTabsTopActivity main = mainScreen();
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
		shadowOf(Looper.getMainLooper()).idle();
		server.watchChat(watch, email, "text", "hi");
		Map<String, String> chat = pushed("chat");
		assertTrue(told("aChatFragment", "loadChatHistory"));
		assertNull(shadowOf(nm).getNotification(Integer.parseInt(chat.get("notification_id"))));

		String other = newEmail();
		// No request from this address exists on the server yet, so the push must show nothing and
		// broadcast nothing.
		Map<String, String> incomplete = data("privilegesRequest", "Mia", "Access request", "?", 9001);
		incomplete.put("requesterID", other);
		push(incomplete);
		assertFalse(told("baseTabsTopActivity", "showPendingPrivilegeRequests"));
		assertNull(shadowOf(nm).getNotification(9001));
		// Once the request exists on the server, its push shows a dialog over the main screen
		// instead of a notification.
		japi(new JSONObject().put("type", "requestPrivileges").put("to", watch).put("pin", "4321")
				.put("privileges", new JSONObject().put("chat", true)).put("sToken", otherParent(other)));
		Map<String, String> request = pushed("privilegesRequest");
		assertNull(shadowOf(nm).getNotification(Integer.parseInt(request.get("notification_id"))));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(app.getString(R.string.label_New_privilege_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void tappingANotificationOpensItsScreen() throws Exception {
		BaseTabsTopActivity main = mainScreen();
		TabLayout tabLayout = main.findViewById(R.id.tabs);

		server.watchChat(watch, email, "text", "hello");
		tap(posted(pushed("chat")));
		// Tapping a chat notification switches the main screen to tab 3.
		idleUntil(() -> tabLayout.getSelectedTabPosition() == 3);

		server.friendRequest(watch, "friend-1", "Anna");
		tap(posted(pushed("make_friend")));
		next(ContactsActivity.class);

		// With the main screen destroyed, the pushes below post notifications; mainTabs is cleared
		// so closeMainScreen does not destroy it twice.
		mainTabs.pause().stop().destroy();
		mainTabs = null;
		String other = newEmail();
		japi(new JSONObject().put("type", "requestPrivileges").put("to", watch).put("pin", "4321")
				.put("privileges", new JSONObject().put("chat", true)).put("sToken", otherParent(other)));
		Notification request = posted(pushed("privilegesRequest"));
		server.watchChat(watch, email, "text", "are you there?");
		Notification chat = posted(pushed("chat"));
		// With no main screen running, the chat notification's title is "Chat", unlike the one
		// built while the screen was shown.
		assertEquals("Chat", text(chat, Notification.EXTRA_TITLE));
		tap(chat);
		// The tap starts the main screen anew, which must open tab 3 once loaded.
		mainTabs = Robolectric.buildActivity(BaseTabsTopActivity.class, next(BaseTabsTopActivity.class)).setup();
		TabLayout started = mainTabs.get().findViewById(R.id.tabs);
		idleUntil(() -> started != null && started.getSelectedTabPosition() == 3);

		// The pending privilege request shows as a dialog once the new main screen has loaded.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog onLoad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.label_New_privilege_request), shadowOf(onLoad).getTitle().toString());
		onLoad.dismiss();
		tap(request);
		// Tapping the request's notification must open a new dialog, a different object from the
		// dismissed one.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != onLoad && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(app.getString(R.string.label_New_privilege_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void grantedAccessRefreshesTheWatchList() throws Exception {
		mainScreen();
		String owner = newEmail();
		String ownerToken = otherParent(owner);
		// The owner's watch id is this parent's id with "2" appended, so it is distinct within the
		// test.
		String theirs = watch + "2";
		server.addWatch(theirs, "1111");
		japi(new JSONObject().put("type", "registerDevice").put("xid", owner).put("wid", theirs).put("pin", "1111").put("name", "Leo").put("sToken", ownerToken));
		// This parent asks for track rights on the owner's watch, and the owner grants them, which
		// queues privilegesGranted for this parent.
		japi(new JSONObject().put("type", "requestPrivileges").put("to", theirs).put("pin", "1111")
				.put("privileges", new JSONObject().put("track", true)).put("sToken", sToken));
		japi(new JSONObject().put("type", "setPrivileges").put("wid", theirs).put("toUser", email)
				.put("privileges", new JSONObject().put("track", true)).put("sToken", ownerToken));

		Notification n = posted(pushed("privilegesGranted"));
		assertEquals("accessRequests", n.getChannelId());
		assertEquals(app.getString(R.string.label_Access_granted), text(n, Notification.EXTRA_TITLE));
		// The granted rights are saved under "privileges" plus the watch id, and the watch joins
		// the stored serial list.
		idleUntil(() -> Preferences.contains(app, "privileges" + theirs));
		idleUntil(() -> Preferences.getSerials(app).contains(theirs));
	}

	/** Issue 23: a watch added on another device calls; its call starts without a name, and the screens end cleanly. */
	@Test
	public void answerACallFromAWatchTheListLacks() throws Exception {
		mainScreen();
		String added = watch + "3";
		server.addWatch(added, "2222");
		japi(new JSONObject().put("type", "registerDevice").put("xid", email).put("wid", added).put("pin", "2222").put("name", "Leo").put("sToken", sToken));
		// The watch is linked to the account but not in the list the app loaded, so the empty
		// watchNick has no name to resolve from.
		Map<String, String> battery = data("batteryCharged", "", "Battery", "Fully charged", 9102);
		// The push is moved to the new watch by overwriting watchID.
		battery.put("watchID", added);
		push(battery);
		assertEquals("batteryStatus", posted(battery).getChannelId());

		String callId = server.watchCalls(added);
		push(queued("videoCall"));
		ActivityController<IncomingVideoCallActivity> ringing = opened(IncomingVideoCallActivity.class);
		ringing.get().findViewById(R.id.btn_accept).performClick();
		idleUntil(() -> shadowOf(ringing.get()).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult video = shadowOf(ringing.get()).getNextStartedActivityForResult();
		VideoCall screen = Robolectric.buildActivity(VideoCall.class, new Intent(video.intent)).setup().get();
		// The video screen must turn the screen on for an incoming call.
		assertTrue(shadowOf(screen).getTurnScreenOn());
		idleUntil(() -> !server.callSignals(callId).isEmpty());

		screen.findViewById(R.id.hup).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(666, shadowOf(screen).getResultCode());
		shadowOf(ringing.get()).receiveResult(video.intent, 666, shadowOf(screen).getResultIntent());
		assertTrue(status(ringing.get()).matches("Call ended \\(\\d+ s\\)"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		closed(ringing);
		// isRunning is static, so it must be false once the closed screen is destroyed, or the
		// next call would find it set.
		assertFalse(IncomingVideoCallActivity.isRunning);
	}

	/** Issue 23: the call screen builds nothing for a wrong action or a non-wss uri, and leaving it hangs up. */
	@Test
	public void theCallScreenTakesOnlyItsOwnIntentAndHangsUpWhenClosed() throws Exception {
		mainScreen();
		String callId = server.watchCalls(watch);
		push(queued("videoCall"));
		IncomingVideoCallActivity ringing = opened(IncomingVideoCallActivity.class).get();
		ringing.findViewById(R.id.btn_accept).performClick();
		idleUntil(() -> shadowOf(ringing).peekNextStartedActivityForResult() != null);
		Intent call = shadowOf(ringing).getNextStartedActivityForResult().intent;

		VideoCall wrongAction = Robolectric.buildActivity(VideoCall.class, new Intent(call).setAction(Intent.ACTION_VIEW)).setup().get();
		// A different action gives result 665 and no call layout, so no hang-up button exists.
		assertEquals(665, shadowOf(wrongAction).getResultCode());
		assertNull(wrongAction.findViewById(R.id.hup));
		VideoCall plainSocket = Robolectric.buildActivity(VideoCall.class,
				new Intent(call).setData(Uri.parse(call.getDataString().replaceFirst("^wss:", "ws:")))).setup().get();
		assertEquals(664, shadowOf(plainSocket).getResultCode());
		assertNull(plainSocket.findViewById(R.id.hup));

		ActivityController<VideoCall> screen = Robolectric.buildActivity(VideoCall.class, new Intent(call)).setup();
		idleUntil(() -> !server.callSignals(callId).isEmpty());
		// Destroying the screen without pressing hang-up must still send hangup to the watch.
		screen.pause().stop().destroy();
		watchGets("hangup");
	}

	/** Issue 23: a push that replaces a notification under the same id opens its own data when tapped. */
	@Test
	public void aReplacedNotificationOpensItsOwnData() throws Exception {
		mainScreen();
		// Both pushes use id 9101, so the second notification replaces the first.
		push(data("safeZoneExit", "Mia", "Safe zone", "Mia left School", 9101));
		Map<String, String> battery = data("batteryCharged", "Mia", "Battery", "Fully charged", 9101);
		push(battery);
		posted(battery).contentIntent.send();
		// The tap must carry the replacement's own type, not that of the push it replaced.
		assertEquals("batteryCharged", next(MainActivity.class).getStringExtra("type"));
	}
}
