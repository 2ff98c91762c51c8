/*
 * Receives Firebase Cloud Messaging data messages and routes them by their "notifType" field. Call
 * answer, abort and rejection signals become local broadcasts to the incoming-call screen. An
 * incoming video call either opens that screen directly or falls back to a notification, and every
 * other type goes through sendNotification. sendNotification maps each type to a title, channel
 * and icon, or, in some cases, only pokes the running tabs activity and returns. Otherwise it
 * posts a notification whose id is the payload's "notification_id". Messages are dropped unless
 * "sToken" is stored in Preferences, and onNewToken saves each new registration token before
 * asking the tabs activity to register again.
 */
package com.weldalia.mykijunior;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.IncomingVideoCallActivity;
import com.weldalia.mykijunior.activities.MainActivity;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyKiNotificationManager extends FirebaseMessagingService {


    private static final String TAG = "MyKiNotificationManager";
    public static final String VENDOR_NAME = "google";


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Without a stored "sToken" every message is dropped here, call signals included.
        if (!Preferences.contains(getApplicationContext(),"sToken")) return; // no session token stored

        // Only the data map is read, so a message whose data map is empty is dropped.
        if (remoteMessage.getData().size() <= 0) return; // no notification data received

        Utils.Loge(TAG, "Message data payload: " + remoteMessage.getData());

        Map<String,String> notification = remoteMessage.getData();
        // The type alone selects the route; a null type reaches the final else, which only logs.
        String notifType = notification.get("notifType");
        if (notifType != null){
            String msg;

            switch (notifType){
                case "videoCallAccepted":
                    // Each of the three call-state branches clears the last video notification
                    // before broadcasting to the call screen.
                    Utils.clearLastVideoNotification(getApplicationContext());
                    msg = notification.get("message");
                    if (msg != null){
                        JSONObject data;
                        try {
                            // The "message" value carries escaped quotes, and replacing \" with "
                            // makes it parseable: {\"uri\":\"x\"} becomes {"uri":"x"}.
                            data = new JSONObject(msg.replace("\\\"","\""));
                            // The call is treated as answered on this device if either the caller
                            // VoIP token equals this app's Firebase instance id or "from" equals
                            // the current user name. Only when both differ is the call screen told
                            // it was answered elsewhere.
                            if (!data.optString("caller_voipToken").equals(FirebaseInstanceId.getInstance().getId()) && !data.optString("from","").equals(Utils.getUserName())){
                                Utils.sendBroadcastCommand(getApplicationContext(), "aIncomingVideoCallActivity",
                                        "answeredElsewhere");
                            } else {
                                // A full Intent is sent here, instead of the command-string
                                // overload, because the screen also needs the call "uri" and the
                                // outer payload's "turn" value.
                                Intent callAccepted = new Intent("aIncomingVideoCallActivity");
                                callAccepted.putExtra("what", "callAccepted");
                                callAccepted.putExtra("uri", data.optString("uri"));
                                callAccepted.putExtra("turn", notification.get("turn"));
                                Utils.sendBroadcastCommand(getApplicationContext(), callAccepted);
                            }
                        } catch (JSONException e) {
                            // On malformed JSON the trace is printed and no broadcast reaches the
                            // call screen.
                            e.printStackTrace();
                        }


                    }
                    break;
                case "videoCallAbort":
                    Utils.clearLastVideoNotification(getApplicationContext());
                    Utils.sendBroadcastCommand(getApplicationContext(), "aIncomingVideoCallActivity",
                            "callAborted");
                    break;
                case "videoCallRejected":
                    Utils.clearLastVideoNotification(getApplicationContext());
                    Utils.sendBroadcastCommand(getApplicationContext(), "aIncomingVideoCallActivity",
                                "callRejected");
                    break;
                case "videoCall":
                    Intent intent = new Intent(getApplicationContext(), IncomingVideoCallActivity.class);
                    // NEW_TASK is needed to start an activity from a service context. Combined
                    // with it, CLEAR_TASK clears any existing task the call screen would join.
                    intent.addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent.putExtra("direction", Constants.CALL_TYPE_VIDEO_INCOMING);
                    intent.putExtra("watchID", notification.get("watchID"));

                    // If the tabs activity is not running and, on Android 6.0 or later, overlay
                    // permission is missing, the call goes through sendNotification instead. Its
                    // video branch adds accept and reject actions and a full-screen intent.
                    if (!BaseTabsTopActivity.started) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !Settings.canDrawOverlays(getApplicationContext())) {
                            // Wrapping the string map in a JSONObject lets sendNotification read
                            // the same keys with optString.
                            sendNotification(new JSONObject(notification));
                        } else
                            startActivity(intent);
                    } else
                        startActivity(intent);

                    break;
                default:
                    sendNotification(new JSONObject(notification));
                    break;
            }


        } else
            Utils.Loge("Unknown notification type: "+notifType, TAG);
    }

    public static void requestToken(Context context){}


    /**
     * Called when FCM issues a new registration token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Utils.Loge(TAG, " N E W    T O K E N ! ! ! ! !");
        Preferences.put(getApplicationContext(),"fbToken", token);
        // Every new token overwrites the "notifications" setting with this fixed string.
        Preferences.put(getApplicationContext(), "notifications", "111111111");
        // This runs after both put calls, so the new token is already in preferences when the tabs
        // activity handles the command.
        Utils.tellBaseTabsActivityTo(getApplicationContext(), "registerForNotifications");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(JSONObject data) {

        try{
            // An empty in-memory watch list is rebuilt from the "allWatches" JSON in preferences
            // (default "{}"), so the nickname lookup below can succeed. Any failure is swallowed,
            // and nicknames then stay empty.
            if (Utils.getAllWatches().size() == 0)
                Utils.setAllWatches(null, new JSONObject(Preferences.getString(getApplicationContext(), "allWatches", "{}")));
        } catch (Exception ignored){}

        String msg = data.optString("body");
        String title = data.optString("description");
        String notificationId = data.optString("notification_id");
        String type = data.optString("notifType");
        boolean videoCall = "videoCall".equals(type);
        // Friend requests name the watch under "watch2ID" and every other type under "watchID"; a
        // missing key yields "".
        String watchID = data.optString("make_friend".equals(type) ? "watch2ID" : "watchID");
        String watchNick = data.optString("watchNick");

        // optString yields "" for a missing key, so an absent watchNick falls back to the stored
        // watch list. A watch missing from the list keeps the empty nickname.
        if (watchNick.length() == 0 && Utils.getWatchIndexById(watchID) >= 0)
            watchNick = Utils.getAllWatches().get(Utils.getWatchIndexById(watchID)).getNickname();

        String channelId;

        // When the chat tab (position 3) is in the foreground for the same watch, a chat message
        // only reloads the history and no notification is posted. type comes from optString, so it
        // is never null here.
        if (BaseTabsTopActivity.started && !BaseTabsTopActivity.paused && BaseTabsTopActivity.mTabPosition == 3
                && BaseTabsTopActivity.mSelectedWatchID.equals(watchID) && type.equals("chat")) {
            Utils.sendBroadcastCommand(getApplicationContext(), "aChatFragment",
                    "loadChatHistory");
            return;
        }


        // Video calls open the incoming-call screen and all other types open MainActivity. Both
        // receive the type, the watch id and the whole payload as extras.
        Intent intent = new Intent(this, videoCall ? IncomingVideoCallActivity.class : MainActivity.class);
        if(videoCall)
            intent.putExtra("direction", Constants.CALL_TYPE_VIDEO_INCOMING);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("watchID", watchID);
        intent.putExtra("notificationData", data.toString());
        // Tap intents that differ only in extras would share one PendingIntent, so the data tells
        // each notification's intent apart.
        intent.setData(Uri.fromParts("notification", notificationId, null));
        // FLAG_ONE_SHOT lets the tap intent fire only once. FLAG_UPDATE_CURRENT gives a pending intent
        // still kept for an earlier notification with the same id this notification's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        channelId = getString(R.string.default_notification_channel_id);


        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From Android 5.0 the small icon is drawn as a silhouette, so a white icon is used there.
        int smallIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.mipmap.white_icon : R.drawable.launch_screen_icn;

        String channelDescription;

        // A non-empty value switches the notification to the expanded big-text style. Only the
        // three purchase and lock-out types and "goingDown" set it.
        String strBigTextMsg = "";

        switch (type){


            case "make_friend":
                // Besides retitling, a friend request also asks the tabs activity to fetch the
                // device list.
                title = getString(R.string.label_New_friend_request_for_s,watchNick);

                channelDescription = getString(R.string.label_Notification_category_friend_requests);

                Utils.tellBaseTabsActivityTo(getApplicationContext(), "getDeviceList");
                channelId = "friendRequests";
                break;


            case "safeZoneExit":
                // Safe-zone types keep the payload's body and description as text; only the
                // channel differs.
                channelDescription = getString(R.string.label_Notification_category_safe_zone_exit);

                channelId = "safeZoneExit";
                break;


            case "safeZoneEnter":
                channelDescription = getString(R.string.label_Notification_category_safe_zone_enter);
                channelId = "safeZoneEnter";
                break;


            case "batteryCharged":
                title = getString(R.string.label_s_battery_status_changed, watchNick);
                channelDescription = getString(R.string.label_Notification_category_battery_status);
                // Battery notifications replace the small icon chosen above on every Android
                // version.
                smallIcon = R.drawable.info_battery_charging;
                channelId = "batteryStatus";
                break;


            case "videoCall":
                title = getString(R.string.label_Incoming_video_call);
                msg = getString(R.string.label_Watch_is_calling_you, watchNick);
                channelId = "videoCalls";
                // This channel name is a literal rather than a string resource, unlike the other
                // cases.
                channelDescription = "Video Calls";
                break;


            case "wrongImageLockOut":
            case "insufficientBudgetPurchase":
            case "attemptToPurchaseWhileDailyLimitReached":
                strBigTextMsg = msg;
                channelId = getString(R.string.default_notification_channel_id);
                channelDescription = getString(R.string.label_Notification_category_general);
                break;


            case "goingDown":
                // The body holds title and text separated by a newline: "A\nB" gives title "A",
                // text "B", and "A\nB" as the expanded text.
                String ms[] = msg.split("\n");
                strBigTextMsg = msg;
                title = ms[0];
                msg = ms[1];
                channelId = getString(R.string.default_notification_channel_id);
                channelDescription = getString(R.string.label_Notification_category_general);
                break;


            case "chat":
                title = getString(R.string.label_s_Sent_you_a_new_chat_message, watchNick);
                channelId = "chatMessages";
                channelDescription = getString(R.string.label_Notification_category_chat);
                break;


            case "privilegesRequest":
                // A request missing "requesterID" or "privileges" posts nothing. While the tabs
                // activity runs, it is told to show pending requests and nothing is posted either.
                if (data.optString("requesterID").isEmpty() || data.optString("privileges").isEmpty()) return;
                title = getString(R.string.label_New_access_requested);
                channelId = "accessRequests";
                channelDescription = getString(R.string.label_Notification_category_access_requests);
                if (BaseTabsTopActivity.started){
                    Utils.tellBaseTabsActivityTo(getApplicationContext(), "showPendingPrivilegeRequests");
                    return;
                }
                break;


            case "privilegesGranted":
                title = getString(R.string.label_Access_granted);
                channelId = "accessRequests";
                channelDescription = getString(R.string.label_Notification_category_access_requests);
                // Two requests are chained. The "getUserSettings" response saves the devices,
                // refreshes the watch list and selects the watch. "getPrivileges" then stores the
                // privileges under "privileges" plus the watch id and tells the settings activity
                // to finish. Both error callbacks are empty, and the notification below is posted
                // without waiting for either response.
                VolleySingleton.getInstanceNoNetCheck(getApplicationContext()).sendRequest("getUserSettings", new VolleyResponse() {
                    @Override
                    public void run() {
                        try{
                            JSONObject settings = new JSONObject(getResponse());
                            Preferences.saveDevices(MyKiNotificationManager.this.getApplicationContext(), settings.optJSONObject("devices"));
                            Utils.setAllWatches(MyKiNotificationManager.this.getApplicationContext(), settings.optJSONObject("devices"));
                            // Selecting the watch before the nested request makes
                            // Utils.getWatchId() in the preference key below return this watch's
                            // id.
                            Utils.setWatchId(watchID);
                            VolleySingleton.getInstanceNoNetCheck(MyKiNotificationManager.this.getApplicationContext()).sendRequest("getPrivileges", new VolleyResponse() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jso = new JSONObject(getResponse());
                                        JSONObject privileges = jso.optJSONObject("privileges");
                                        Utils.setDevicePrivileges(privileges);
                                        Preferences.put(MyKiNotificationManager.this.getApplicationContext(), "privileges" + Utils.getWatchId(), privileges.toString());
                                        Utils.tellSomeoneTo(MyKiNotificationManager.this.getApplicationContext(), "settingsActivity", "finish");
                                    } catch (Exception ignored) {}
                                }
                            }, new VolleyResponse() {
                                @Override public void run() {}
                            });
                        } catch (JSONException ignore) {}
                    }
                }, new VolleyResponse() {
                    @Override
                    public void run() {}
                });

                // This device-list refresh is sent right away, not from the response callback.
                if (BaseTabsTopActivity.started){
                    Utils.tellBaseTabsActivityTo(getApplicationContext(), "getDeviceList");
                }
                break;

            default:
                channelId = getString(R.string.default_notification_channel_id);
                channelDescription = getString(R.string.label_Notification_category_general);
                break;
        }

        // While the tabs activity is not running, each custom title set above is replaced by the
        // payload "description". The per-type titles therefore appear only while the app is
        // started.
        if (!BaseTabsTopActivity.started)
            title = data.optString("description");

        Utils.Loge(TAG, "NT Channel: "+channelId);
        Utils.Loge(TAG, "NT Channel desc: "+channelDescription);
        Utils.Loge(TAG, "NT Title: "+title);
        Utils.Loge(TAG, "NT Body: "+msg);
        Utils.Loge(TAG, "NT bigText: "+strBigTextMsg);
        Utils.Loge(TAG, "NT Type: "+intent.getStringExtra("type"));
        Utils.Loge(TAG, "NT Watch: "+intent.getStringExtra("watchID"));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing is posted without the service, but the broadcasts and requests above have
        // already run.
        if (notificationManager == null) return;


        // Since android Oreo notification channel is needed.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists changes at most its name and description.
            // The importance, lights, vibration and Do Not Disturb settings below apply only when
            // the id is first created.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelDescription,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setVibrationPattern(videoCall ? Constants.VIBRATION_INTENSIVE : Constants.VIBRATION_NORMAL);
            channel.setBypassDnd(videoCall);

            notificationManager.createNotificationChannel(channel);
            channelId = channel.getId();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.launch_screen_icn))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(smallIcon);

        if(strBigTextMsg.length() > 0){
            NotificationCompat.BigTextStyle bnt = new NotificationCompat.BigTextStyle();
            notificationBuilder.setStyle(bnt.bigText(strBigTextMsg));
        }


        // One intent object is reused across three PendingIntents. Request code 1 carries
        // "accept", while codes 2 and 3 carry "reject" once "accept" is removed. Swiping the call
        // away therefore launches the screen as a rejection. The distinct request codes keep the
        // three apart, since their data is identical.
        if (videoCall){
            intent.putExtra("accept", true);
            PendingIntent acceptIntent = PendingIntent.getActivity(this, 1,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action aAccept = new NotificationCompat.Action(R.drawable.icon_contact_call, getString(R.string.button_Accept),acceptIntent);
            notificationBuilder.addAction(aAccept);
            intent.removeExtra("accept");
            intent.putExtra("reject", true);
            PendingIntent rejectIntent = PendingIntent.getActivity(this, 2,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action aReject = new NotificationCompat.Action(R.drawable.icon_contact_hangup, getString(R.string.button_Reject),rejectIntent);
            notificationBuilder.addAction(aReject);
            PendingIntent deleteIntent = PendingIntent.getActivity(this, 3,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setDeleteIntent(deleteIntent);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setTimeoutAfter(Constants.VIDEOCALL_WAIT_TIMEOUT);
            // The timestamp is the moment the wait ends, and the chronometer shows time relative
            // to it. setTimeoutAfter removes the notification after the same interval.
            notificationBuilder.setWhen(System.currentTimeMillis()+Constants.VIDEOCALL_WAIT_TIMEOUT);
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setUsesChronometer(true);
            notificationBuilder.setFullScreenIntent(pendingIntent, true);
            notificationBuilder.setVibrate(Constants.VIBRATION_INTENSIVE);
            // The id is stored for later call-state messages, and "notification_id" must be an
            // integer string both here and at notify below.
            Preferences.put(getApplicationContext(), "lastVideoNotification", Integer.parseInt(notificationId));


        }
        // Because the payload id is the notification id, a new message with the same id replaces
        // the earlier notification instead of adding another.
        notificationManager.notify(Integer.parseInt(notificationId) /* ID of notification */, notificationBuilder.build());
    }
}
