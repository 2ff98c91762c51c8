/*
 * Sends the app's JSON commands to its servers over one shared Volley request queue and routes
 * each reply to VolleyResponse callbacks supplied by the caller. The sending methods depend on the
 * Context and queue that getInstance or getInstanceNoNetCheck store in static fields, so one of
 * those must have run first. sendRequest maps a command name to a request object, the reply type
 * it expects and a timeout. It renews the security token through requestNewToken when the token is
 * near expiry or refused. It also follows setUrl replies by storing the new server address and
 * resending. sendChatMessage, setChatMessageStatus and the notification and OTA methods post their
 * own requests and handle their replies separately, each sending its payload as POST form
 * parameters.
 */
package com.weldalia.mykijunior.volley;

import android.app.Activity;
import android.content.Context;

import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.items.ChatMessage;
import com.weldalia.mykijunior.items.RequestChangePassword;
import com.weldalia.mykijunior.items.RequestChatDlr;
import com.weldalia.mykijunior.items.RequestDeleteAccount;
import com.weldalia.mykijunior.items.RequestDeletePhonebookContact;
import com.weldalia.mykijunior.items.RequestDeleteSafeZone;
import com.weldalia.mykijunior.items.RequestDevicePrivileges;
import com.weldalia.mykijunior.items.RequestDisableSafeZone;
import com.weldalia.mykijunior.items.RequestGetCallHistory;
import com.weldalia.mykijunior.items.RequestGetChatHistory;
import com.weldalia.mykijunior.items.RequestGetEventHistory;
import com.weldalia.mykijunior.items.RequestGetLocationHistory;
import com.weldalia.mykijunior.items.RequestGetPhoneBook;
import com.weldalia.mykijunior.items.RequestGetPrivilegedUsers;
import com.weldalia.mykijunior.items.RequestGetPrivileges;
import com.weldalia.mykijunior.items.RequestGetSecureToken;
import com.weldalia.mykijunior.items.RequestGetSettings;
import com.weldalia.mykijunior.items.RequestGetStatus;
import com.weldalia.mykijunior.items.RequestGetUserSettings;
import com.weldalia.mykijunior.items.RequestHello;
import com.weldalia.mykijunior.items.RequestLocate;
import com.weldalia.mykijunior.items.RequestNameMe;
import com.weldalia.mykijunior.items.RequestNameMyDevice;
import com.weldalia.mykijunior.items.RequestOTAUpdate;
import com.weldalia.mykijunior.items.RequestRegisterAccount;
import com.weldalia.mykijunior.items.RequestRegisterDevice;
import com.weldalia.mykijunior.items.RequestRegisterDeviceForFCM;
import com.weldalia.mykijunior.items.RequestRemoveDevice;
import com.weldalia.mykijunior.items.RequestResetPass;
import com.weldalia.mykijunior.items.RequestSendChatMessage;
import com.weldalia.mykijunior.items.RequestSendDeviceCommand;
import com.weldalia.mykijunior.items.RequestSetPhonebook;
import com.weldalia.mykijunior.items.RequestSetPhonebookContact;
import com.weldalia.mykijunior.items.RequestSetPrivileges;
import com.weldalia.mykijunior.items.RequestSetSafeZone;
import com.weldalia.mykijunior.items.RequestSetSettings;
import com.weldalia.mykijunior.items.RequestSetUserLanguage;
import com.weldalia.mykijunior.items.RequestUnregisterDevice;
import com.weldalia.mykijunior.items.RequestUnregisterDeviceForFCM;
import com.weldalia.mykijunior.items.RequestUploadContactImage;
import com.weldalia.mykijunior.items.RequestUploadFile;
import com.weldalia.mykijunior.items.RequestVCallAbort;
import com.weldalia.mykijunior.items.RequestVCallAccept;
import com.weldalia.mykijunior.items.RequestVCallOut;
import com.weldalia.mykijunior.items.RequestVCallReject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleySingleton {
    /**
     * Kept together with mRequestQueue: both factory methods replace instance only while the queue
     * is null, so after the first call every caller shares this object and its queue.
     */
    private static VolleySingleton instance = null;
    /**
     * Shared Volley queue, created by init on the first factory call; getRequestQueue and the
     * timed addToRequestQueue create it again if it is ever null.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Context from the first factory call, used to build the queue and to read and write
     * Preferences in the token and url handling; later factory calls do not replace it.
     */
    private static Context mContext;
    private static final String TAG = "VolleySingleton";

    /**
     * Creates the instance on the first call, and the connectivity check runs only once the queue
     * exists, so the first call never throws. After that, NoConnectionError is raised before any
     * request is built whenever Utils.isNetworkAvailable reports no network.
     */
    public static VolleySingleton getInstance(Context context) throws NoConnectionError {
        if (mRequestQueue == null) {
            instance = new VolleySingleton();
            return instance.init(context);
        } else {
            if (!Utils.isNetworkAvailable(context)) {
                throw new NoConnectionError();
            }
            return instance;
        }
    }

    /**
     * Same as getInstance without the connectivity check, so it never throws NoConnectionError;
     * requests sent while offline reach their error listeners instead.
     */
    public static VolleySingleton getInstanceNoNetCheck(Context context) {
        if (mRequestQueue == null) {
            instance = new VolleySingleton();
            return instance.init(context);
        }
        return instance;
    }

    /**
     * Stores the context and builds the queue from it directly, unlike getRequestQueue, which uses
     * the application context; returning this lets each factory method return the new instance in
     * one step.
     */
    private VolleySingleton init(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext);
        return this;
    }

    /**
     * Lazy fallback used by the untimed addToRequestQueue; it relies on init having set mContext,
     * since getApplicationContext is called on it.
     */
    private static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * A positive timeout gets a DefaultRetryPolicy with that many seconds as the socket timeout,
     * zero retries and a backoff multiplier of 1, so the request is tried once. Example: 10 gives
     * 10000 ms and a single attempt. Zero or a negative value falls through to the untimed
     * overload, which keeps Volley's default retry policy.
     */
    private void addToRequestQueue(StringRequest request, int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            if (mRequestQueue == null) {
                // Same lazy creation as getRequestQueue, but built from mContext itself rather
                // than its application context.
                mRequestQueue = Volley.newRequestQueue(mContext);
            }
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000,
                    0,
                    1f));
            mRequestQueue.add(request);
        } else {
            addToRequestQueue(request);
        }
    }

    private void addToRequestQueue(StringRequest request) {
        getRequestQueue().add(request);
    }

    /**
     * Asks the OTA server whether an update exists for the current watch, and sends nothing when
     * there is no watch id. The URL is the ota_check_url resource followed by the watch id, device
     * code and language code as path segments.
     */
    public void checkLatestOtaUpdate(final Context context, final VolleyResponse okResponse, final VolleyResponse errResponse) {
        if (Utils.getWatchId() == null || Utils.getWatchId().length() == 0) {
            return;
        }
        Utils.Loge(TAG, Utils.getWatchSettings().toString());
        // Falls back to the literal device code when the watch settings carry no deviceCode.
        String deviceCode = Utils.getWatchSettings().optString("deviceCode", "MJUNR");
        String url = context.getResources().getString(R.string.ota_check_url) + "/" + Utils.getWatchId() + "/" + deviceCode + "/" + Utils.getWatchLanguageCode(context);
        Utils.Loge(TAG, "OTA URL: " + url);
        // Uses the untimed overload, so Volley's default retry policy applies; no body parameters
        // are sent because everything is in the URL.
        addToRequestQueue(new StringRequest(Request.Method.POST, url,
                response -> {
                    // The reply is parsed only when okResponse is set; with okResponse null, even
                    // an error reply reaches no callback.
                    if (okResponse != null) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            // Success passes only the data field's string to okResponse, and
                            // failure passes msg to errResponse; a reply without isok counts as
                            // failure.
                            if (resp.optBoolean("isok", false)) {
                                okResponse.setResponse(resp.optString("data"));
                                okResponse.run();
                            } else if (errResponse != null) {
                                errResponse.setResponse(resp.optString("msg"));
                                errResponse.run();
                            }
                        } catch (Exception e) {
                            if (errResponse != null) {
                                errResponse.setResponse("Error parsing JSON response: " + e.getMessage());
                                errResponse.run();
                            }
                        }
                    }
                },
                error -> {
                    // Transport failures such as timeouts pass Volley's message, which may be
                    // null.
                    if (errResponse != null) {
                        errResponse.setResponse(error.getMessage());
                        errResponse.run();
                    }
                }));
    }

    /**
     * Posts the FCM registration payload to the notification server; replies and errors are only
     * logged, so callers learn nothing about the outcome.
     */
    public void registerDeviceForTeraNotifications(final RequestRegisterDeviceForFCM rq) {
        String url = Utils.getNotificationServerUrl();
        addToRequestQueue(new StringRequest(Request.Method.POST, url,
                response ->
                    Utils.Loge(TAG, "VolleySingleton ["
                            + rq.getRequestString()
                            + "] ("
                            + url
                            + ") response: "
                            + response)
                , error -> Utils.Loge(TAG, "VolleySingleton ["
                        + rq.getRequestString()
                        + "] Error: "
                        + error.getMessage())) {
            // Flattens the request JSON into form fields, one per top-level key, with optString
            // turning nested objects or arrays into their JSON text. Unlike the main server calls,
            // there is no jreq wrapper.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Iterator<String> it = rq.getRequest().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    params.put(key, rq.getRequest().optString(key));
                }
                return params;
            }
        });
    }

    /**
     * Removes the device's registration from the notification server and passes the raw reply text
     * to okResponse without checking its content, so any HTTP success counts as success.
     */
    public void unregisterDeviceFromNotifications(String deviceId, final VolleyResponse okResponse, final VolleyResponse errResponse) {
        String url = Utils.getNotificationServerUrl();
        // The unregister payload is built once from deviceId before queuing, and getParams reads
        // this same object later.
        RequestUnregisterDeviceForFCM rq = new RequestUnregisterDeviceForFCM(deviceId);
        addToRequestQueue(new StringRequest(Request.Method.POST, url,
                response -> {
                    if (okResponse != null) {
                        okResponse.setResponse(response);
                        okResponse.run();
                    }
                },
                error -> {
                    if (errResponse != null) {
                        errResponse.setResponse(error.getMessage());
                        errResponse.run();
                    }
                }) {
            // Same flattening as in registerDeviceForTeraNotifications: each key of the unregister
            // request becomes its own form field.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Iterator<String> it = rq.getRequest().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    params.put(key, rq.getRequest().optString(key));
                }
                return params;
            }
        });
    }

    /**
     * Reports a chat message's delivery status to the main server. Both listeners are empty, so
     * the outcome, success or failure, is discarded.
     */
    public void setChatMessageStatus(final ChatMessage chatMessage) {
        String url = Utils.getServerUrl();
        RequestChatDlr cd = new RequestChatDlr();
        cd.setChatMessage(chatMessage);
        // The request JSON is captured now, and getParams reads this same object later when Volley
        // builds the body.
        final JSONObject request = cd.getRequest();
        addToRequestQueue(new StringRequest(Request.Method.POST, url,
                response -> {},
                error -> {}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // An empty request object sends an empty form rather than a jreq field.
                if (request.length() > 0) {
                    params.put("jreq", request.toString());
                }
                return params;
            }
        });
    }

    /**
     * Posts one chat message to the current global server URL, not the per-watch url_ entry used
     * by sendRequest, and without the token-expiry check that sendRequest makes. A chatDlr reply
     * counts as success; setUrl and error replies are handled in the switch below.
     */
    public void sendChatMessage(final ChatMessage chatMessage, final VolleyResponse okResponse, final VolleyResponse errResponse) {
        String url = Utils.getServerUrl();
        RequestSendChatMessage cm = new RequestSendChatMessage();
        cm.setChatMessage(chatMessage);
        final JSONObject request = cm.getRequest();
        // Resends this same message with the same callbacks; used after a setUrl reply so that the
        // retry goes to the new server.
        final Runnable me = () -> sendChatMessage(chatMessage, okResponse, errResponse);
        // Sent with a 20 s timeout and no retries. Network failures reach errResponse.
        addToRequestQueue(new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject resp = new JSONObject(response);
                        String type = resp.optString("type");
                        // On success, okResponse gets the reply serialized again from the parsed
                        // object, not the raw text.
                        if (type.equals("chatDlr")) {
                            if (okResponse != null) {
                                okResponse.setResponse(resp.toString());
                                okResponse.run();
                            }
                        } else Utils.Loge(TAG, "Expected response type chatDlr and got " + type);
                        // Runs after the chatDlr check, so a chatDlr reply matches no case here,
                        // and any other reply type except setUrl or error reaches no callback.
                        switch (type) {
                            case "setUrl":
                                // Only the global URL changes here; unlike sendRequest, no
                                // url_<wid> preference is written.
                                Utils.setServerUrl(resp.optString("url"));
                                Utils.Loge(TAG, "We got a new url: " + Utils.getServerUrl());
                                // okResponse then runs only if the resent message is delivered.
                                me.run();
                                break;
                            case "error":
                                String err = resp.optString("msg");
                                switch (err) {
                                    // A rejected token fetches a new one through sendRequest and
                                    // resends the message from its success callback. The break
                                    // only leaves the inner switch, so errResponse still runs now
                                    // with the message, and okResponse may run later if the resend
                                    // succeeds.
                                    case "Wrong security token":
                                        Utils.Loge(TAG, "Token's screwed. Asking for another one.");
                                        // No errResponse is passed, so a failed token fetch goes
                                        // unreported on this path.
                                        sendRequest("getSecureToken", new VolleyResponse() {
                                            @Override
                                            public void run() {
                                                sendChatMessage(chatMessage, okResponse, errResponse);
                                            }
                                        }, null);
                                        break;
                                }
                                if (errResponse != null) {
                                    errResponse.setResponse(err);
                                    errResponse.run();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (errResponse != null) {
                        // Uses the localized message, unlike the OTA and notification calls, which
                        // use getMessage.
                        errResponse.setResponse(error.getLocalizedMessage());
                        errResponse.run();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (request.length() > 0) {
                    params.put("jreq", request.toString());
                }
                return params;
            }
        }, 20);
    }

    /**
     * Only the part before the first underscore is stored: "en_US" becomes "en" and "de" stays
     * "de". The command is then sent with no callbacks, so its outcome is not reported.
     */
    public void setUserLanguage(String lang) {
        Utils.setUserLanguage(lang.split("_")[0]);
        sendRequest("setUserLanguage", null, null);
    }

    /**
     * Shows the no-network dialog when offline but returns the instance either way, so chained
     * calls still send; the dialog is only a notice.
     */
    public VolleySingleton checkInternet(final Activity activity) {
        if (!Utils.isNetworkAvailable(activity.getApplicationContext())) {
            Utils.showNoNetworkDialog(activity, null);
        }
        return instance;
    }

    /**
     * Always starts with renewed set to false, so a new command may trigger a token renewal,
     * either before sending or on a Permission denied reply.
     */
    public void sendRequest(String cmdName, VolleyResponse okResponse, VolleyResponse errResponse) {
        sendRequest(cmdName, okResponse, errResponse, false);
    }

    /**
     * renewed is true when the command is resent with a token just fetched for it: it is then
     * sent as it is, and a "Permission denied" reply goes to errResponse.
     */
    private void sendRequest(String cmdName, VolleyResponse okResponse, VolleyResponse errResponse, boolean renewed) {
        StringRequest stringRequest;
        JSONObject request;
        String expectedResponse;
        // Default timeout, which the switch raises for some commands: registerDevice and
        // unregisterDevice wait 60 s, sendChatMessage waits 16 s, and the rest wait 10 s.
        int timeoutSeconds = 10;
        // Set only for removeDevice, unregisterDevice and deletePhonebookContact, whose parameter
        // names, replies and errors are then logged.
        boolean writeLog = false;

        // Maps each command name to the reply type that counts as success and to the request
        // object that builds the jreq payload. Many commands share the generic "ok" reply type. An
        // unknown name falls to default and sends a hello request that expects "hello".
        switch (cmdName) {
            case "getSecureToken":
                expectedResponse = "secureToken";
                request = new RequestGetSecureToken().getRequest();
                break;
            case "getUserSettings":
                expectedResponse = "settings";
                request = new RequestGetUserSettings().getRequest();
                break;
            case "getSettings":
                expectedResponse = "settings";
                request = new RequestGetSettings().getRequest();
                break;
            case "getStatus":
                expectedResponse = "status";
                request = new RequestGetStatus().getRequest();
                break;
            case "sendChatMessage":
                expectedResponse = "chatDlr";
                request = new RequestSendChatMessage().getRequest();
                timeoutSeconds = 16;
                break;
            case "getMyChatHistory":
                expectedResponse = "myChatHistory";
                request = new RequestGetChatHistory().getRequest();
                break;
            case "getLocationHistory":
                expectedResponse = "locHistory";
                request = new RequestGetLocationHistory().getRequest();
                break;
            case "uploadFile":
                expectedResponse = "fileUploaded";
                request = new RequestUploadFile().getRequest();
                break;
            case "nameMyDevice":
                expectedResponse = "ok";
                request = new RequestNameMyDevice().getRequest();
                break;
            case "nameMe":
                expectedResponse = "ok";
                request = new RequestNameMe().getRequest();
                break;
            case "getPhoneBook":
                expectedResponse = "phonebook";
                request = new RequestGetPhoneBook().getRequest();
                break;
            case "setPhonebookContact":
                expectedResponse = "ok";
                request = new RequestSetPhonebookContact().getRequest();
                break;
            case "uploadContactImg":
                expectedResponse = "ok";
                request = new RequestUploadContactImage().getRequest();
                break;
            case "setPhonebook":
                expectedResponse = "ok";
                request = new RequestSetPhonebook().getRequest();
                break;
            case "setSettings":
                expectedResponse = "ok";
                request = new RequestSetSettings().getRequest();
                break;
            case "sendDevCmd":
                expectedResponse = "ok";
                request = new RequestSendDeviceCommand().getRequest();
                break;
            case "videoCallAccept":
                expectedResponse = "videoCallAccepted";
                request = new RequestVCallAccept().getRequest();
                break;
            case "videoCallReject":
                expectedResponse = "ok";
                request = new RequestVCallReject().getRequest();
                break;
            case "videoCallAbort":
                expectedResponse = "ok";
                request = new RequestVCallAbort().getRequest();
                break;
            case "videoCall":
                expectedResponse = "ok";
                request = new RequestVCallOut().getRequest();
                break;
            case "removeDevice":
                expectedResponse = "ok";
                request = new RequestRemoveDevice().getRequest();
                timeoutSeconds = 10;
                writeLog = true;
                break;
            case "unregisterDevice":
                expectedResponse = "ok";
                request = new RequestUnregisterDevice().getRequest();
                timeoutSeconds = 60;
                writeLog = true;
                break;
            case "registerDevice":
                expectedResponse = "ok";
                request = new RequestRegisterDevice().getRequest();
                timeoutSeconds = 60;
                break;
            case "requestPrivileges":
                expectedResponse = "ok";
                request = new RequestDevicePrivileges().getRequest();
                break;
            case "locate":
                expectedResponse = "ok";
                request = new RequestLocate().getRequest();
                break;
            case "registerAccount":
                expectedResponse = "accountRegistered";
                request = new RequestRegisterAccount().getRequest();
                break;
            case "getEventHistory":
                expectedResponse = "eventHistory";
                request = new RequestGetEventHistory().getRequest();
                break;
            case "getPrivilegedUsers":
                expectedResponse = "privilegedUsers";
                request = new RequestGetPrivilegedUsers().getRequest();
                break;
            case "setPrivileges":
                expectedResponse = "ok";
                request = new RequestSetPrivileges().getRequest();
                break;
            case "OTAUpdate":
                expectedResponse = "ok";
                request = new RequestOTAUpdate().getRequest();
                break;
            case "setSafeZone":
                expectedResponse = "ok";
                request = new RequestSetSafeZone().getRequest();
                break;
            case "disableSafeZone":
                expectedResponse = "ok";
                request = new RequestDisableSafeZone().getRequest();
                break;
            case "deleteSafeZone":
                expectedResponse = "ok";
                request = new RequestDeleteSafeZone().getRequest();
                break;
            case "deletePhonebookContact":
                // Without the modify permission, nothing is sent and okResponse runs at once
                // without setResponse being called, so callers go on as if the contact were
                // deleted.
                if (!Utils.hasPermission("modify")) {
                    Utils.Loge(TAG, Utils.getUserName() + " has no permission to delete this watch. Not removing phoneBookContact!!!");
                    if (okResponse != null) okResponse.run();
                    return;
                }
                expectedResponse = "ok";
                request = new RequestDeletePhonebookContact().getRequest();
                timeoutSeconds = 10;
                writeLog = true;
                break;
            case "resetPass":
                expectedResponse = "ok";
                request = new RequestResetPass().getRequest();
                break;
            case "deleteAccount":
                expectedResponse = "ok";
                request = new RequestDeleteAccount().getRequest();
                break;
            case "getAllCallHistory":
                expectedResponse = "allCallHistory";
                request = new RequestGetCallHistory().getRequest();
                break;
            case "changePassword":
                expectedResponse = "ok";
                request = new RequestChangePassword().getRequest();
                break;
            case "getPrivileges":
                expectedResponse = "privileges";
                request = new RequestGetPrivileges().getRequest();
                break;
            case "setUserLanguage":
                expectedResponse = "ok";
                request = new RequestSetUserLanguage().getRequest();
                break;
            default:
                expectedResponse = "hello";
                request = new RequestHello().getRequest();
                break;
        }

        // Renew the token first when it has expired or is about to expire
        if (request.has("sToken") && Preferences.contains(mContext, "sTokenExpires")) {
            // The fallback value is not used here, because the presence of the key was checked
            // just above.
            long life = Preferences.getLong(mContext, "sTokenExpires", System.currentTimeMillis());
            life = life - System.currentTimeMillis();
            // Expiry is kept in milliseconds. Fewer than 9000 ms left, or a negative value for a
            // token already expired, sends a token request instead of this command. Example:
            // expiry at now + 5000 gives life 5000 and renews; now + 12000 goes ahead.
            // requestNewToken resends the command, which then skips this check.
            if (life < 9000L && !renewed) {
                // The wording follows the sign of life: 5000 logs "expires in 5000 ms", and -3000
                // logs "expired 3000 ms ago".
                Utils.Loge(TAG, "Token expire"
                        + (life >= 0 ? "s in" : "d")
                        + " " + Math.abs(life)
                        + " ms"
                        + (life < 0 ? " ago" : "")
                        + ". High-jacking request to ask for a new token."
                );
                // The caller's callbacks travel with the token request and run only for the resent
                // command.
                requestNewToken(cmdName, okResponse, errResponse);
                return;
            }
        }

        // Copied into a final local because writeLog is assigned in several branches, and the
        // listeners and getParams need an effectively final value.
        final boolean logRequest = writeLog;
        // Resends through the public overload, so renewed goes back to false and the resent
        // command gets the full token checks again.
        final Runnable me = () -> sendRequest(cmdName, okResponse, errResponse);
        // Each watch may have its own server url, stored under "url_<wid>"
        String url = ( Preferences.contains(mContext,"url_"+request.optString("wid")) ? Preferences.getString(mContext,"url_"+request.optString("wid"),Utils.getServerUrl()) : Utils.getServerUrl());
        stringRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                try {
                    JSONObject resp = new JSONObject(response);
                    String type = resp.optString("type");
                    // Success means the reply type equals the type expected for this command; only
                    // then does okResponse run, and it gets the raw reply text.
                    if (type.equals(expectedResponse)) {
                        // A token fetched through sendRequest is stored the same way as in
                        // requestNewToken: in Utils, in the sToken preference, and with its expiry
                        // saved in milliseconds.
                        if (cmdName.equals("getSecureToken")) {
                            String sToken = resp.optString("sToken");
                            if (sToken.length() > 0) {
                                Utils.setSecurityToken(resp.optString("sToken"));
                                Preferences.put(mContext, "sToken", sToken);
                                // exp is in seconds, and multiplying by 1000 gives the
                                // milliseconds that the expiry check compares with
                                // currentTimeMillis. A reply without exp stores the current
                                // second, so the next command carrying sToken renews the token
                                // first.
                                Preferences.put(mContext, "sTokenExpires", resp.optLong("exp", System.currentTimeMillis() / 1000) * 1000);
                            }
                        }
                        if (okResponse != null) {
                            okResponse.setResponse(response);
                            okResponse.run();
                        }
                    } else {
                        // A mismatched type is only logged here; setUrl and error are acted on in
                        // the switch below, and any other type reaches no callback.
                        Utils.Loge(TAG, "Expected response '" + expectedResponse + "' and got '" + type + "' for request " + cmdName + " from server " + Utils.getServerUrl());
                        if ("error".equals(type)) {
                            Utils.Loge(TAG, "Error is: " + resp.optString("msg"));
                        }
                    }
                    if (logRequest) Utils.Loge(TAG, "Response(" + cmdName + "): " + resp.toString());
                    // Runs for every parsed reply after the success branch. No expected type
                    // equals setUrl or error, so a reply that succeeded matches no case here.
                    switch (type) {
                        case "setUrl":
                            Utils.Loge(TAG, "We got a new url. The old one was " + Utils.getServerUrl());
                            Utils.Loge(TAG, "We got a new url. The new one is  " + resp.optString("url"));
                            // The new URL becomes the global default and is also saved under this
                            // request's wid, so later commands for the same watch go straight
                            // there.
                            Utils.setServerUrl(resp.optString("url"));
                            Utils.Loge(TAG, "Re-sending " + cmdName + " to " + Utils.getServerUrl());
                            Preferences.put(mContext, "url_"+request.optString("wid"), Utils.getServerUrl());
                            Utils.Loge(TAG, "Current URL table:");
                            // Only logs every stored url_ entry; this has no effect on the resend.
                            Map allSettings = Preferences.getAllSettings(mContext);
                            for (String key : (Set<String>) allSettings.keySet()) {
                                if (key.startsWith("url_")) {
                                    Utils.Loge(TAG, "URL!!!!! "+key+": "+allSettings.get(key) );
                                }
                            }
                            // Resends the original command, which now reads the url_<wid> entry
                            // just written.
                            me.run();
                            break;
                        case "error":
                            // An error reply to the token request itself goes straight to
                            // errResponse, with no renewal or logout attempted.
                            if (cmdName.equals("getSecureToken")) {
                                if (errResponse != null) {
                                    errResponse.setResponse(resp.optString("msg"));
                                    errResponse.run();
                                }
                            } else {
                                String err = resp.optString("msg");
                                switch (err) {
                                    // A rejected token ends the session: the stored token and
                                    // password are removed and the loggedOut broadcast is sent.
                                    // errResponse is not called, so the caller gets no reply for
                                    // this command.
                                    case "Wrong security token":
                                        Utils.Loge(TAG, "Token's screwed. Asking for another one.");
                                        Preferences.deleteKey(mContext,"sToken");
                                        Preferences.deleteKey(mContext,"mPassword");
                                        Utils.sendBroadcastCommand(mContext,"baseTabsTopActivity","loggedOut");
                                        break;
                                    case "Permission denied":
                                        // A new token is fetched and the same command resent.
                                        // errResponse is not called here; the resent command
                                        // reports its own outcome. A command sent without a
                                        // token (changePassword) or already resent with a new
                                        // token gets the error as it is.
                                        if (request.has("sToken") && !renewed) {
                                            requestNewToken(cmdName, okResponse, errResponse);
                                            break;
                                        }
                                    default:
                                        if (errResponse != null) {
                                            errResponse.setResponse(err);
                                            errResponse.run();
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only printed; no callback runs and the command
                    // is not resent.
                    e.printStackTrace();
                }
            },
            error -> {
                // Transport failures, including the per-command timeout with its zero retries, go
                // to errResponse with the localized message.
                if (logRequest) Utils.Loge(TAG, "Error(" + cmdName + "): " + error.getMessage());
                if (errResponse != null) {
                    errResponse.setResponse(error.getLocalizedMessage());
                    errResponse.run();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, and the whole command travels as
                // one form field named jreq that holds the JSON text. The log lists only the field
                // names, not the payload.
                Map<String, String> params = new HashMap<>();
                if (request.length() > 0) {
                    params.put("jreq", request.toString());
                }
                if (logRequest) Utils.Loge(TAG, "VolleyRequestParams[" + Utils.getServerUrl() + "]: " + params.keySet());
                return params;
            }
        };
        addToRequestQueue(stringRequest, timeoutSeconds);
    }

    /**
     * Fetches a fresh token from the global server URL and, on success, resends cmdName with
     * renewed set to true, so the resent command skips both renewal paths. Any failure logs the
     * user out instead of calling the caller's callbacks.
     */
    private void requestNewToken(final String cmdName, final VolleyResponse okResponse, final VolleyResponse errResponse) {
        Utils.Loge(TAG, "Requesting a new token");
        StringRequest stringRequest;
        String url = Utils.getServerUrl();
        stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject resp = new JSONObject(response);
                        String type = resp.optString("type");
                        if ("secureToken".equals(type)) {
                            Utils.Loge(TAG+"TokenRequest", "Okay, we got a new token. Resending a " + cmdName + " command.");
                            // An empty command name stores nothing and resends nothing.
                            if (cmdName.length() > 0) {
                                Utils.setSecurityToken(resp.optString("sToken"));
                                Preferences.put(mContext, "sToken", resp.optString("sToken"));
                                // Same seconds-to-milliseconds conversion as in sendRequest, so
                                // the resent command passes the expiry check with the new value.
                                Preferences.put(mContext, "sTokenExpires", resp.optLong("exp", System.currentTimeMillis() / 1000) * 1000);
                                sendRequest(cmdName, okResponse, errResponse, true);
                            }
                        } else {
                            // Any other reply type, including error, is treated as a lost session.
                            Utils.Loge(TAG+"TokenRequest", "Received '" + type + "' instead of 'secureToken'. Logging out...");
                            Preferences.deleteKey(mContext,"sToken");
                            Preferences.deleteKey(mContext,"mPassword");
                            Utils.sendBroadcastCommand(mContext,"baseTabsTopActivity","loggedOut");
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                },
            error -> {
                // A failed or timed-out token request also logs out, and the original command's
                // errResponse never runs.
                Utils.Loge(TAG+"TokenRequest", "Failed getting a new token. Logging out...");
                Utils.Loge(TAG+"TokenRequest", error.getMessage());
                Preferences.deleteKey(mContext,"sToken");
                Preferences.deleteKey(mContext,"mPassword");
                Utils.sendBroadcastCommand(mContext,"baseTabsTopActivity","loggedOut");
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token request is built inside getParams, so it reflects stored state at the
                // moment Volley builds the body rather than when requestNewToken was called.
                JSONObject request = new RequestGetSecureToken().getRequest();
                if (request.length() > 0) {
                    params.put("jreq", request.toString());
                }
                return params;
            }
        };
        // Uses a fixed 10-second timeout with no retries, whatever the original command's timeout
        // was.
        addToRequestQueue(stringRequest, 10);
    }
}
