/*
 * Shows a full-screen call screen for a video call with a watch: it either rings for an incoming
 * call or waits while an outgoing call request goes out. onCreate reads the direction and watchID
 * extras and refills the shared Utils login data and watch list from preferences when they are
 * empty. It then starts the ringtone for incoming calls and a 60-second auto-close, and checks
 * camera and microphone permissions before performVideoCall. Accepting sends videoCallAccept; the
 * uri and turn values from its response, or from the local "aIncomingVideoCallActivity" broadcast,
 * go to videoCallAccepted, which starts the separate video call activity. Hanging up sends
 * videoCallReject or videoCallAbort depending on the direction, and the static isCalling flag
 * decides whether onDestroy still has to hang up.
 */
package com.weldalia.mykijunior.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldalia.mykijunior.Constants;
import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.items.WatchNickname;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both buttons itself through onClick; isRunning and isCalling are public statics, so
 * other classes can read whether this screen is open and whether a call is still pending.
 */
public class IncomingVideoCallActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "InVCallActivity";

    /**
     * Created while the activity is constructed on the main thread, so the auto-close runnable
     * posted here runs on the UI thread and may call finish().
     */
    private Handler mHandler = new Handler();
    /**
     * Looked up once in onCreate and possibly null; playRingtone checks for null, and stopRingtone
     * swallows any exception instead.
     */
    private Ringtone mRingtone;

    /**
     * Set in onCreate, again on accept, and finally when the call activity starts, so the duration
     * shown in onActivityResult counts from videoCallAccepted; callEnd is set only when the call
     * activity reports an end.
     */
    long callStart = 0L;
    long callEnd = 0L;
    /**
     * Guards videoCallAccepted so the call activity starts once, even if both the accept response
     * and a "callAccepted" broadcast arrive.
     */
    boolean inCall = false;
    /**
     * True from the end of onCreate until onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Set true only when the calling watch is found in the list; cleared by hang-up, by any status
     * update and by answeredElsewhere. While true, back is ignored and onDestroy sends a hang-up.
     */
    public static boolean isCalling = false;
    private WatchNickname mWatch;
    /**
     * Stays null when the intent has no watchID extra; it is what gets logged and passed to
     * setLastVideoCallWatchID on accept and hang-up.
     */
    String watchID;

    ImageView contactBackground;
    ImageView contactPhoto;
    TextView contactName;
    TextView contactStatus;
    TextView callingContact;

    ImageView btnAccept;
    ImageView btnReject;

    /**
     * Decides whether the ringtone plays, which buttons and labels show, and whether hang-up sends
     * videoCallReject or videoCallAbort.
     */
    int callDirection = Constants.CALL_TYPE_VIDEO_INCOMING;

    @Override
    protected void attachBaseContext(Context base)
    {
        // Defaults to the device language; an empty stored value leaves the base context
        // unwrapped.
        String _lang = Preferences.getString(base, "language", Locale.getDefault().getLanguage());
        if (!_lang.isEmpty())
            super.attachBaseContext(LocaleHelper.wrap(base, _lang));
        else
            super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent _intent = this.getIntent();

        if (_intent != null)
        {
            Utils.Loge(TAG, "Intent: " + _intent);
            if (_intent.getExtras() != null)
            {
                // Without a direction extra the screen is treated as an incoming call.
                if (_intent.hasExtra("direction"))
                    callDirection = _intent.getIntExtra("direction", Constants.CALL_TYPE_VIDEO_INCOMING);

                for (String key : _intent.getExtras().keySet())
                {
                    Utils.Loge(TAG, "Key: " + key + " Value: " + _intent.getExtras().get(key));
                }
            }
            if (_intent.hasExtra("watchID"))
            {
                watchID = _intent.getStringExtra("watchID");
            }
            Utils.clearLastVideoNotification(getApplicationContext());
        }

        // Lets the screen turn on and appear over the lock screen, and keeps it on while the call
        // is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_incoming_video_call);

        // When the shared Utils values are empty, they are refilled from the resource string and
        // preferences before any request or watch lookup below uses them.
        if (Utils.getServerUrl() == null || Utils.getServerUrl().length() == 0)
            Utils.setServerUrl(getString(R.string.server_url));

        IntentFilter localIntentFilter = new IntentFilter("aIncomingVideoCallActivity");
        // Registered as not exported, so broadcasts from other apps do not reach mCommandReceiver;
        // it is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mCommandReceiver, localIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        contactPhoto = findViewById(R.id.contact_photo);
        contactBackground = findViewById(R.id.contact_background);
        contactName = findViewById(R.id.contact_name);
        callingContact = findViewById(R.id.calling_contact);
        // An incoming call hides the "calling contact" line, while an outgoing call shows it
        // together with the "with video" status.
        callingContact.setVisibility(callDirection == Constants.CALL_TYPE_VIDEO_INCOMING ? View.INVISIBLE : View.VISIBLE);
        contactStatus = findViewById(R.id.contact_status);
        contactStatus.setText(callDirection == Constants.CALL_TYPE_VIDEO_INCOMING ? R.string.label_is_calling_you : R.string.label_with_video);

        btnAccept = findViewById(R.id.btn_accept);
        btnReject = findViewById(R.id.btn_reject);

        btnAccept.setOnClickListener(this);
        btnReject.setOnClickListener(this);

        // The caller of an outgoing call has nothing to accept, so only the cancel button remains.
        btnAccept.setVisibility(callDirection == Constants.CALL_TYPE_VIDEO_OUTGOING ? View.GONE : View.VISIBLE);

        // The stored list is parsed only when the in-memory list is empty; malformed JSON is
        // ignored, so the list stays empty and the watch lookup below is skipped.
        if (Utils.getAllWatches().size() == 0 && Preferences.contains(getApplicationContext(), "allWatches"))
        {
            try
            {
                Utils.setAllWatches(null, new JSONObject(Preferences.getString(getApplicationContext(), "allWatches", "{}")));
            }
            catch (JSONException e) {}
        }

        if (Utils.getUserName() == null || Utils.getUserName().length() == 0)
            Utils.setUserName(Preferences.getString(getApplicationContext(), "mUsername", ""));

        if (Utils.getSecurityToken() == null || Utils.getSecurityToken().length() == 0)
            Utils.setSecurityToken(Preferences.getString(getApplicationContext(), "sToken", ""));

        // With no user name or token after the refill, the error layout is shown and no watch
        // details are filled in; ringtone, timer and permission check still run below.
        if (Utils.getUserName().length() == 0 || Utils.getSecurityToken().length() == 0)
            setContentView(R.layout.activity_incoming_video_call_error);
        else
        if (watchID != null && Utils.getAllWatches().size() > 0)
        {
            Utils.Loge(TAG, "Incoming video call from " + watchID);
            // An empty watchID is only logged, so the name and photo stay as the layout defines
            // them.
            if (watchID != null && watchID.length() > 0)
            {
                int _watchIndex = Utils.getWatchIndexById(watchID);
                Utils.Loge(TAG, "watchIndex is " + _watchIndex);
                // An unknown watch leaves isCalling false, so back still works and onDestroy sends
                // no hang-up.
                if (_watchIndex >= 0)
                {
                    mWatch = Utils.getAllWatches().get(_watchIndex);
                    Utils.Loge(TAG, "watch is " + mWatch.getNickname());

                    contactName.setText(mWatch.getNickname());
                    isCalling = true;
                    // The icon replaces the small photo and fills the background view; on success
                    // an alpha of 128 out of 255 dims it to about half so the text stays readable.
                    if (mWatch.getIcon().length() > 0)
                    {
                        contactPhoto.setVisibility(View.GONE);
                        Picasso.get().load(mWatch.getIcon()).into(contactBackground, new Callback()
                        {
                            @Override
                            public void onSuccess() {
                                contactBackground.setImageAlpha(128);
                            }

                            @Override
                            public void onError(Exception e) {}
                        });
                    }
                }
            }
            else Utils.Loge(TAG, "Where did the call come from again?!?!?");
        }

        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // 60 seconds becomes a 60000 ms delay; finishing runs onDestroy, which hangs up if
        // isCalling is still true.
        closeMeAfter(60);
        isRunning = true;

        if (callDirection == Constants.CALL_TYPE_VIDEO_INCOMING)
            playRingtone();

        callStart = System.currentTimeMillis();
        // Runs last, so performVideoCall finds the views, watch and direction already set.
        checkPermissions();
    }

    @Override
    protected void onDestroy()
    {
        Utils.Loge(TAG, "onDestroy()");
        stopRingtone();

        unregisterReceiver(mCommandReceiver);
        isRunning = false;
        // Removing the pending auto-close keeps it from calling finish() on a destroyed activity.
        try { mHandler.removeCallbacks(mAutoRejectRunnable); } catch (Exception e) {}
        // A call that was never answered or ended is hung up on the server as the screen goes
        // away.
        if (isCalling)
            sendHUPToServer();
        super.onDestroy();
    }

    private BroadcastReceiver mCommandReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String msg;

            // The "what" extra names the command; each status case ends in
            // updateCallStatusAndHideButtons, which clears isCalling so no hang-up is sent
            // afterwards.
            if (action != null && action.equals("aIncomingVideoCallActivity"))
            {
                String command = intent.getStringExtra("what");

                Utils.Loge("InVCallActivity", "Received command to " + command);
                switch (command)
                {
                    case "callAccepted":
                    {
                        // Takes the same path as a successful accept response, with the uri and
                        // turn taken from extras.
                        videoCallAccepted(intent.getStringExtra("uri"), intent.getStringExtra("turn"));
                    }
                    break;

                    case "callAborted":
                    {
                        msg = getString(R.string.label_cancelled_the_call);
                        // Only here is the "calling contact" line hidden; the other status updates
                        // just clear its text.
                        callingContact.setVisibility(View.INVISIBLE);
                        updateCallStatusAndHideButtons(msg, 3);
                    }
                    break;

                    case "callRejected":
                    {
                        msg = getString(R.string.label_declined_the_call);
                        updateCallStatusAndHideButtons(msg, 3);
                    }
                    break;

                    case "callRejectedBusy":
                    {
                        msg = getString(R.string.label_device_busy);
                        updateCallStatusAndHideButtons(msg, 3);
                    }
                    break;

                    case "answeredElsewhere":
                    {
                        // Acts only while still calling, so a repeated notice does nothing;
                        // clearing isCalling keeps onDestroy from rejecting a call taken on
                        // another device.
                        if (isCalling)
                        {
                            isCalling = false;
                            msg = getString(R.string.label_Call_was_answered_on_another_device);
                            updateCallStatusAndHideButtons(msg, -1);
                        }
                    }
                    break;

                    case "cancelCall":
                        // Sends the hang-up without changing the status text or closing the
                        // screen.
                        sendHUPToServer();
                        break;
                }
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        // The ringtone stops for either button.
        stopRingtone();
        switch (v.getId())
        {
            case R.id.btn_accept:
                // The screen stays open; it changes only when the call activity starts or a status
                // arrives.
                acceptVideoCall();
            break;

            case R.id.btn_reject:
                // sendHUPToServer clears isCalling first, so the onDestroy that follows finish()
                // does not hang up a second time.
                sendHUPToServer();
                finish();
            break;
        }
    }

    /**
     * Both permissions granted leads straight to performVideoCall. If the system wants a rationale
     * for either one, both buttons are hidden and a dialog that cannot be dismissed offers Retry
     * or Cancel. Otherwise the request is made directly, and its answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void checkPermissions()
    {
        String[] permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            Utils.Loge(TAG, "videoCall permissions OK");
            performVideoCall();
        }
        else
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO))
        {
            btnReject.setVisibility(View.GONE);
            btnAccept.setVisibility(View.GONE);

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.error_Permissions_denial_title_microphone_and_camera)
                    .setMessage(R.string.error_Permissions_denial_title_microphone_and_camera_description)
                    .setNegativeButton(R.string.button_Cancel, (dialog, which) -> finish())
                    .setPositiveButton(R.string.button_Retry, (dialog, which) -> ActivityCompat.requestPermissions(this, permissions, 666))
                    .create().show();
        }
        else ActivityCompat.requestPermissions(this, permissions, 666);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 666)
        {
            // Results follow the order of the requested array: index 0 is CAMERA and index 1 is
            // RECORD_AUDIO. Both must be granted; an interrupted request (empty arrays) counts as denied.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                performVideoCall();
                else
                {
                    // An outgoing call cannot go on without permissions, so it is aborted on the
                    // server before the dialog; an incoming call is hung up only when Cancel
                    // finishes the screen and onDestroy runs.
                    if (callDirection == Constants.CALL_TYPE_VIDEO_OUTGOING) sendHUPToServer();

                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.error_Permissions_denial_title_microphone_and_camera)
                            .setMessage(R.string.error_Permissions_denial_title_microphone_and_camera_description)
                            .setNegativeButton(R.string.button_Cancel, (dialog, which) -> finish())
                            .setPositiveButton(R.string.button_SETTINGS, (dialog, which) ->
                            {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens this app's own details page in system settings, then
                                // closes the call screen.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                i.setData(uri);

                                startActivity(i);
                                finish();
                            }).create().show();
                }
        }
    }

    /**
     * For an outgoing call this sends the "videoCall" request. For an incoming call it acts on the
     * intent's "accept" or "reject" extras. With neither extra it does nothing, and the screen
     * waits for a button press or the auto-close.
     */
    private void performVideoCall()
    {
        if (callDirection == Constants.CALL_TYPE_VIDEO_OUTGOING)
        {
            // Hide the cancel button until the call request has gone through
            btnReject.setVisibility(View.GONE);

            try
            {
                // The cancel button reappears only after the request succeeds; for an error, the
                // response text picks the status message, and anything unknown is shown as a
                // decline.
                VolleySingleton.getInstance(this).sendRequest("videoCall",
                        new VolleyResponse()
                        {
                            @Override
                            public void run() {
                                Utils.Loge(TAG, "videoCall request successful!!!");
                                btnReject.setVisibility(View.VISIBLE);
                            }
                        },
                        new VolleyResponse()
                        {
                            @Override
                            public void run()
                            {
                                // An error with no response text changes nothing, leaving the
                                // 60-second auto-close to end the screen.
                                if (getResponse() != null)
                                {
                                    Utils.Loge(TAG, "videoCall response: " + getResponse());
                                    switch (getResponse())
                                    {
                                        case "Device busy":
                                            updateCallStatusAndHideButtons(getString(R.string.label_device_busy), 3);
                                        break;

                                        case "Device unreachable":
                                            updateCallStatusAndHideButtons(getString(R.string.error_No_connection_with_watch), 3);
                                        break;

                                        default:
                                            updateCallStatusAndHideButtons(getString(R.string.label_declined_the_call), 3);
                                        break;
                                    }
                                }
                            }
                        }
                );
            }
            catch (NoConnectionError e) { Utils.showNoNetworkDialog(IncomingVideoCallActivity.this, null); }
        }
        else
        if (getIntent().hasExtra("accept") && getIntent().getBooleanExtra("accept", false))
            acceptVideoCall();
        else
        if (getIntent().hasExtra("reject") && getIntent().getBooleanExtra("reject", false))
        {
            sendHUPToServer();
            finish();
        }
    }

    private void playRingtone()
    {
        if (mRingtone != null)
            mRingtone.play();
    }

    /**
     * Called from buttons, status updates and onDestroy, possibly more than once; a null ringtone
     * or a repeated stop is absorbed by the empty catch.
     */
    private void stopRingtone()
    {
        try
        {
            mRingtone.stop();
        }
        catch (Exception e) {}

    }

    /**
     * Any pending close is cancelled first, so at most one is queued; a value of zero or less only
     * cancels. The int product overflows above 2147483 seconds.
     */
    private void closeMeAfter(int seconds)
    {
        cancelClosingMeAfter();

        if (seconds > 0)
        {
            Utils.Loge(TAG, "Will exit in ..." + seconds);
            mHandler.postDelayed(mAutoRejectRunnable, seconds * 1000);
        }
    }
    /**
     * Removing a runnable that is not pending has no effect.
     */
    private void cancelClosingMeAfter()
    {
        try
        {
            mHandler.removeCallbacks(mAutoRejectRunnable);
            Utils.Loge(TAG, "Removed at least one mAutoRejectRunnable");
        }
        catch (Exception e)
        {
            Utils.Loge(TAG, "No mAutoRejectRunnable's found to remove");
        }
    }

    /**
     * Puts the screen in its final state: ringtone off, message shown, both buttons hidden and
     * isCalling cleared so back works again. The screen closes five seconds later.
     */
    private void updateCallStatusAndHideButtons(String msg, int seconds)
    {
        stopRingtone();
        contactStatus.setText(msg);
        isCalling = false;
        callingContact.setText("");
        btnReject.setVisibility(View.GONE);
        btnAccept.setVisibility(View.GONE);

        Utils.Loge(TAG, "Call status updated");
        closeMeAfter(5);
    }

    /**
     * isCalling is cleared before the request, so a later onDestroy does not send it again; with
     * no network the dialog's retry action calls this method again.
     */
    private void sendHUPToServer()
    {
        Utils.Loge(TAG, "Rejecting call from " + watchID);
        Utils.setLastVideoCallWatchID(watchID);
        isCalling = false;

        try
        {
            // An incoming call is rejected, while an outgoing one is aborted; responses and errors
            // are only logged.
            VolleySingleton.getInstance(getApplicationContext()).sendRequest(callDirection == Constants.CALL_TYPE_VIDEO_INCOMING ? "videoCallReject" : "videoCallAbort",
                new VolleyResponse()
                {
                    @Override
                    public void run() {
                        Utils.Loge(TAG, "HUP Response: " + getResponse());
                    }
                },
                new VolleyResponse()
                {
                    @Override
                    public void run() {
                        Utils.Loge(TAG, "HUP Error: " + getResponse());
                    }
                }
            );
        }
        catch (NoConnectionError e) { Utils.showNoNetworkDialog(IncomingVideoCallActivity.this, () -> sendHUPToServer()); }
    }

    /**
     * Until videoCallAccepted runs, the 60-second auto-close stays pending, so an accept that gets
     * an error or an unusable response still ends the screen.
     */
    private void acceptVideoCall()
    {
        Utils.Loge(TAG, "Accepting call from " + watchID);
        Utils.setLastVideoCallWatchID(watchID);
        callStart = System.currentTimeMillis();

        try
        {
            VolleySingleton.getInstance(getApplicationContext()).sendRequest("videoCallAccept",
                    new VolleyResponse()
                    {
                        @Override
                        public void run()
                        {
                            Utils.Loge(TAG, "ACC Response: " + getResponse());
                            try
                            {
                                JSONObject _json = new JSONObject(getResponse());
                                Utils.Loge(TAG, "acceptVideoCall response: " + _json.toString(2));
                                // A response without "uri" changes nothing; a missing "turn"
                                // becomes an empty string through optString.
                                if (_json.has("uri"))
                                {
                                    videoCallAccepted(_json.optString("uri"), _json.optString("turn"));
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    },
                    new VolleyResponse()
                    {
                        @Override
                        public void run() {
                            Utils.Loge(TAG, "ACC Error: " + getResponse());
                        }
                    }
            );
        }
        catch (NoConnectionError e) { Utils.showNoNetworkDialog(IncomingVideoCallActivity.this, () -> acceptVideoCall()); }
    }

    /**
     * The call activity is reached by the implicit action com.weldalia.videocall.AUTOHANDLE with
     * the uri as data, the turn value as the only entry of the ICE list, and the watch's icon and
     * name. The auto-close is cancelled because the screen now waits for that activity's result,
     * and the speakerphone is switched on.
     */
    private void videoCallAccepted(String uri, String turn)
    {
        if (!inCall)
        {
            // A watch missing from the list (or no watchID) starts the call with no name or icon.
            int _watchIndex = Utils.getWatchIndexById(watchID);
            // A watch missing from the list, or no watchID, starts the call with an empty
            // WatchNickname instead.
            WatchNickname watch = _watchIndex >= 0 ? Utils.getAllWatches().get(_watchIndex) : new WatchNickname();
            Intent _videoCallIntent = new Intent("com.weldalia.videocall.AUTOHANDLE", Uri.parse(uri));
            _videoCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            _videoCallIntent.putExtra("com.weldalia.videocall.ICELIST", new String[]{turn});
            _videoCallIntent.putExtra("watchIcon", watch.getIcon());
            _videoCallIntent.putExtra("watchName", watch.getNickname());
            startActivityForResult(_videoCallIntent, Constants.REQUEST_START_VIDEO_CALL);

            Utils.Loge(TAG, "VideoCall called");
            cancelClosingMeAfter();
            callStart = System.currentTimeMillis();
            inCall = true;

            AudioManager _audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            if (_audioManager != null) _audioManager.setSpeakerphoneOn(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent)
    {
        super.onActivityResult(requestCode, resultCode, requestIntent);
        Utils.Loge(TAG, "onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )");
        // Only an ended or aborted result updates the screen; any other result leaves it open with
        // no auto-close pending.
        if (requestCode == Constants.REQUEST_START_VIDEO_CALL)
        {
            int _watchIndex = Utils.getWatchIndexById(watchID);
            WatchNickname watch = _watchIndex >= 0 ? Utils.getAllWatches().get(_watchIndex) : new WatchNickname();
            if (resultCode == Constants.RESULT_VIDEO_CALL_ENDED || resultCode == Constants.RESULT_VIDEO_CALL_ABORTED)
            {
                Utils.Loge(TAG, "Video call with " + watch.getNickname() + " ended.");
                callEnd = System.currentTimeMillis();
                // The duration is whole seconds with the fraction truncated, for example callStart
                // 10000 ms and callEnd 75500 ms give 65. A callStart of zero shows 0.
                updateCallStatusAndHideButtons(getString(R.string.label_Call_ended, callStart > 0 ? (int) ((callEnd - callStart) / 1000) : 0), -1);
                // Replaces the five-second close already queued by updateCallStatusAndHideButtons
                // with an identical one.
                closeMeAfter(5);
            }
        }
    }

    /**
     * Only finishes the screen; any hang-up for a call still pending happens in onDestroy.
     */
    private Runnable mAutoRejectRunnable = () ->
    {
        Utils.Loge(TAG, "mAutoRejectRunnable fired!");
        finish();
    };

    @Override
    public void onBackPressed() {
        // While a call is pending, back is ignored, so the screen is left through a button, a
        // status change, a permission dialog or the auto-close.
        if (!isCalling) super.onBackPressed();
    }
}
