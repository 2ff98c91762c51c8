package com.weldalia.mykijunior;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.IncomingVideoCallActivity;
import com.weldalia.mykijunior.activities.MainActivity;
import com.weldalia.mykijunior.items.CHandler;
import com.weldalia.mykijunior.standin.StandinServer;
import com.weldalia.mykijunior.volley.VolleySingleton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Base of the job tests: the app as its launcher starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	private static final AtomicInteger users = new AtomicInteger();

	protected StandinServer server;
	protected Application app;
	/** The main screen that startNext built last: a screen opened over it pauses it first, as Android does. */
	protected ActivityController<BaseTabsTopActivity> mainTabs;

	@Before
	public void startHost() throws Exception {
		server = AppHost.start();
		app = RuntimeEnvironment.getApplication();
		newProcess();
	}

	/**
	 * Cancels the requests still under way: Volley would hand their answers to the next test's main looper, which
	 * runs them while Robolectric sets that test up, against this test's application.
	 */
	@After
	public void dropRequests() throws Exception {
		Field queue = VolleySingleton.class.getDeclaredField("mRequestQueue");
		queue.setAccessible(true);
		RequestQueue old = (RequestQueue) queue.get(null);
		if (old != null) {
			old.cancelAll(request -> true);
			old.stop();
		}
	}

	/**
	 * Each test is a new start of the app, but Robolectric keeps the app's static fields between tests of one
	 * JVM: drop the last test's request queue and context, FileProvider's folders, the selected watch, what was
	 * loaded for it and the tab to open next, the dialogs and the Snackbar shown, and the "is running" flags of its
	 * screens.
	 */
	private static void newProcess() throws Exception {
		for (Field f : VolleySingleton.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		for (String name : new String[] {"watchSettings", "watchData", "accountSettings", "alertDialog", "loadingDialog", "snackbar"}) {
			Field f = Utils.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		Utils.setWatchId("");
		Utils.setWatchNickname("");
		Utils.setChatMessageQueue(null);
		Utils.setNextTabIndex(0);
		BaseTabsTopActivity.started = false;
		BaseTabsTopActivity.paused = false;
		BaseTabsTopActivity.newWatchAdded = false;
		BaseTabsTopActivity.reloadOnResume = false;
		BaseTabsTopActivity.mTabPosition = 0;
		IncomingVideoCallActivity.isRunning = false;
		IncomingVideoCallActivity.isCalling = false;
	}

	/** Runs the main looper until the condition holds; Volley and the server answer on other threads. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A fresh e-mail address, so tests sharing the server never meet. */
	protected static String newEmail() {
		return "parent" + users.incrementAndGet() + "." + System.nanoTime() + "@example.com";
	}

	/** Sends one main-API request straight to the server (setup, not the job under test). */
	protected JSONObject japi(JSONObject jreq) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + "/japi").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("jreq=" + URLEncoder.encode(jreq.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Posts a form to the server (setup, not the job under test). */
	protected String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Registers an account on the server, which agreed to the terms when registering, and stores its login as the
	 * app does after a login.
	 */
	protected String loggedInAccount(String email, String password) throws Exception {
		japi(new JSONObject().put("type", "registerAccount").put("wid", email).put("newToken", email + ":" + password));
		post("/tcpp/" + app.getString(R.string.privacy_slug) + "/agree", "user=" + URLEncoder.encode(email, "UTF-8"));
		JSONObject token = japi(new JSONObject().put("type", "getSecureToken").put("wid", email).put("token", email + ":" + password));
		Preferences.put(app, "sToken", token.getString("sToken"));
		Preferences.put(app, "sTokenExpires", token.getLong("exp") * 1000);
		Preferences.put(app, "mAutoLogin", true);
		Preferences.put(app, "mUsername", email);
		Preferences.put(app, "mPassword", CHandler.getInstance().encrypt(password));
		Preferences.put(app, "language", "en");
		return token.getString("sToken");
	}

	/** Starts the app the way its launcher icon does. */
	protected MainActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** Builds the activity that the app asked to start last, as Android would, pausing the main screen under it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startNext(Class<T> type) {
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next != null && !type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()))
			next = shadowOf(app).getNextStartedActivity();
		if (next == null)
			throw new AssertionError("the app started no " + type.getSimpleName());
		if (type == BaseTabsTopActivity.class) {
			mainTabs = Robolectric.buildActivity(BaseTabsTopActivity.class, next).setup();
			return (T) mainTabs.get();
		}
		leaveMainScreen();
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Another screen opens over the main screen: Android pauses it, and its tabs stop updating. */
	protected void leaveMainScreen() {
		if (mainTabs != null && !BaseTabsTopActivity.paused)
			mainTabs.pause();
	}

	/** The screen over the main screen closed: Android resumes the main screen. */
	protected void backToMainScreen() {
		mainTabs.resume();
	}
}
