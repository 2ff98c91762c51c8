/*
 * Stand-in for the maker's terms-and-privacy consent library (com.weldalia.tcpp), written from its
 * callers in the app. The documents and the consent records are on the stand-in server:
 *   GET  <base>/tcpp/<slug>/<lang>/tc and <base>/tcpp/<slug>/<lang>/pp -> HTML document;
 *   GET  <base>/tcpp/<slug>/agreed?user=<username> -> {"agreed":true|false};
 *   POST <base>/tcpp/<slug>/agree with form field user=<username> -> {"ok":true}.
 * <base> is the "serverUrl" default preference, else the app's "server_url" string, without a
 * trailing "/japi". Requests run on a plain thread; results come back on the main looper.
 * The consent dialog shows both documents with Accept (positive button) and Decline (negative).
 */
package com.weldalia.tcpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TCAndPP {
    private static final String TAG = "TCAndPP";

    private static boolean debuggable;
    private static String slug = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean newUserAgreed;

    /** Debuggable builds log each request. */
    public static void setDebuggable(boolean d) {
        debuggable = d;
    }

    /** The slug names the product whose documents are shown. */
    public static void setSlug(Context context, String s) {
        slug = s;
    }

    /** Shows the consent dialog; Accept marks the new user as agreed. */
    public void startTCAndPPOnStartRegister(Activity activity, String lang) {
        String base = base(activity);
        inBackground(() -> fetchDocuments(base, lang),
                docs -> showConsent(activity, docs, () -> newUserAgreed = true));
    }

    public boolean isNewUserAgreed() {
        return newUserAgreed;
    }

    /** Records on the server that the newly registered user agreed. */
    public void onConfirmRegistration(Activity activity, String username) {
        recordAgreement(base(activity), username);
    }

    /** Shows the consent dialog again if the server has no agreement for this user. */
    public void startOnLogin(Activity activity, String username, String lang) {
        String base = base(activity);
        inBackground(() -> {
            JSONObject reply = new JSONObject(fetch(base + "/tcpp/" + Uri.encode(slug)
                    + "/agreed?user=" + Uri.encode(username), null));
            return reply.optBoolean("agreed") ? null : fetchDocuments(base, lang);
        }, docs -> {
            if (docs != null) {
                showConsent(activity, docs, () -> recordAgreement(base, username));
            }
        });
    }

    public void readTC(Activity activity, String username, String lang) {
        showDocument(activity, "Terms and Conditions", lang, "tc");
    }

    public void readPP(Activity activity, String username, String lang) {
        showDocument(activity, "Privacy Policy", lang, "pp");
    }

    private void showDocument(Activity activity, String title, String lang, String doc) {
        String base = base(activity);
        inBackground(() -> fetch(documentUrl(base, lang, doc), null), html -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(Html.fromHtml(html))
                    .setPositiveButton("Close", null)
                    .show();
        });
    }

    private void showConsent(Activity activity, String[] docs, Runnable onAccept) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Terms and Conditions and Privacy Policy")
                .setMessage(Html.fromHtml(docs[0] + "<br><br>" + docs[1]))
                .setCancelable(false)
                .setPositiveButton("Accept", (dialog, which) -> onAccept.run())
                .setNegativeButton("Decline", null)
                .show();
    }

    private void recordAgreement(String base, String username) {
        inBackground(() -> fetch(base + "/tcpp/" + Uri.encode(slug) + "/agree",
                "user=" + Uri.encode(username)),
                reply -> log("agree for " + username + ": " + reply));
    }

    private static String[] fetchDocuments(String base, String lang) throws IOException {
        return new String[] {
                fetch(documentUrl(base, lang, "tc"), null),
                fetch(documentUrl(base, lang, "pp"), null)
        };
    }

    private static String documentUrl(String base, String lang, String doc) {
        return base + "/tcpp/" + Uri.encode(slug) + "/" + Uri.encode(lang) + "/" + doc;
    }

    /** The server root: the app's server URL without "/japi". */
    private static String base(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("serverUrl", null);
        if (url == null) {
            url = context.getString(context.getResources()
                    .getIdentifier("server_url", "string", context.getPackageName()));
        }
        if (url.endsWith("/japi")) {
            url = url.substring(0, url.length() - "/japi".length());
        }
        return url;
    }

    /** GET, or POST of the form when form is not null. Returns the body as UTF-8 text. */
    private static String fetch(String url, String form) throws IOException {
        log((form == null ? "GET " : "POST ") + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private interface Job<T> {
        T run() throws Exception;
    }

    private interface Done<T> {
        void run(T result);
    }

    /** Runs job on its own thread and hands its result to done on the main looper. */
    private <T> void inBackground(Job<T> job, Done<T> done) {
        new Thread(() -> {
            try {
                T result = job.run();
                handler.post(() -> done.run(result));
            } catch (Exception e) {
                Log.e(TAG, "request failed", e);
            }
        }).start();
    }

    private static void log(String msg) {
        if (debuggable) {
            Log.d(TAG, msg);
        }
    }
}
