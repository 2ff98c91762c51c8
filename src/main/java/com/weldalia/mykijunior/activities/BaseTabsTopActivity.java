/*
 * Runs the main five-tab watch screen (map, history, health, chat, settings) and its start-up
 * chain. A "hello" request loads the device list, deviceSelected picks a watch,
 * checkDevicePermissions fetches its privileges and rebuilds the tabs, getSelectedDeviceSettings
 * loads its settings, and showSelectedDeviceInfo then tells the current tab's fragment what to
 * show. Most fragment commands go out as broadcasts with a "what" extra, and other code drives
 * this activity the same way through mCommandReceiver. Selection state is shared through this
 * class's static fields and Utils getters and setters. Dialogs cover watch details, photo capture
 * and crop, calls, daily goals and privilege requests.
 */
package com.weldalia.mykijunior.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.weldalia.mykijunior.Constants;
import com.weldalia.mykijunior.GenericFileProvider;
import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.MyKiNotificationManager;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.AllWatchesAdapter;
import com.weldalia.mykijunior.adapters.PrivilegeAdapter;
import com.weldalia.mykijunior.fragments.ChatFragment;
import com.weldalia.mykijunior.fragments.DeviceSettingsFragment;
import com.weldalia.mykijunior.fragments.HealthFragment;
import com.weldalia.mykijunior.fragments.HistoryFragment;
import com.weldalia.mykijunior.fragments.MapFragment;
import com.weldalia.mykijunior.items.ContactItem;
import com.weldalia.mykijunior.items.LockableViewPager;
import com.weldalia.mykijunior.items.RequestRegisterDeviceForFCM;
import com.weldalia.mykijunior.items.WatchNickname;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.weldalia.tcpp.TCAndPP;
import com.android.volley.NoConnectionError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several public static fields below act as screen-wide state that outlives a single instance and
 * can be read by other classes; instance fields hold views, dialogs and one-shot flags consumed
 * during the load chain.
 */
@SuppressWarnings("ConstantConditions") public class BaseTabsTopActivity extends AppCompatActivity {

    private static final String TAG = "BaseTabsTopActivity";
    /**
     * Indexed by tab position, so the order must match the TAB_INDEX_* constants and the fragment
     * order in SectionsPagerAdapter; setupTabIcons loops over exactly five entries.
     */
    private final int[] tabIcons = { R.drawable.tabicon_location_56, R.drawable.tabicon_footprints_56, R.drawable.tabicon_health_56,
            R.drawable.tabicon_intercom_56, R.drawable.tabicon_settings_56 };
    /**
     * Same order and length as tabIcons; the entry at mTabPosition marks the selected tab, and
     * every other tab gets its tabIcons entry back.
     */
    private final int[] tabIconsActive = { R.drawable.tabicon_location_active_56, R.drawable.tabicon_footprints_active_56,
            R.drawable.tabicon_health_active_56, R.drawable.tabicon_intercom_active_56, R.drawable.tabicon_settings_active_56 };
    /**
     * Tab positions, equal to the fragment indexes in SectionsPagerAdapter.fragmentList; each
     * switch over a tab position in this class relies on this mapping.
     */
    public static final int TAB_INDEX_MAP = 0;
    public static final int TAB_INDEX_HISTORY = 1;
    public static final int TAB_INDEX_HEALTH = 2;
    public static final int TAB_INDEX_CHAT = 3;
    public static final int TAB_INDEX_SETTINGS = 4;
    /**
     * Time in milliseconds of the latest "hello" request; it is only logged, so a request and its
     * reply can be matched in the log.
     */
    long lastHello;
    /**
     * Set to true in onCreate once the screen is built and to false in onDestroy; onResume reloads
     * the device list while it is false.
     */
    public static boolean started = false;
    /**
     * True between onPause and the end of the next onResume; onResume uses it to reload the list
     * when the previous load left no watches.
     */
    public static boolean paused = false;
    /**
     * Read and cleared in onResume; while true, the device list is requested again on the next
     * resume even if the screen is already started.
     */
    public static boolean reloadOnResume = false;
    /**
     * Last unauthorised state passed to showSelectedDeviceInfo; while true, the ban overlay is
     * shown and the map interface is hidden.
     */
    public static boolean deviceUnauthorised = false;
    /**
     * Derived in onCreate from the application's FLAG_DEBUGGABLE bit and mirrored into preferences
     * under "isDebuggable".
     */
    public static boolean isDebuggable = false;
    /**
     * ID of the selected watch, kept in step with mSelectedWatchIndex; an empty string means
     * nothing is selected yet.
     */
    public static String mSelectedWatchID = "";
    /**
     * Position of the selected tab, updated by mTabSelectedListener and saved to preferences;
     * setupTabIcons uses it to choose the active icon when the tabs are rebuilt.
     */
    public static int mTabPosition = 0;
    /**
     * Display size in pixels, measured once in onCreate.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Index into Utils.getAllWatches(); a negative value means no watch matched, and the load
     * chain then falls back to index 0 or asks the user to add a watch.
     */
    public static int mSelectedWatchIndex;
    /**
     * While true, the "hello" handler skips its first fall-back to index 0;
     * getSelectedDeviceSettings clears it after opening the details dialog for a watch still named
     * "_UNKNOWN".
     */
    public static boolean newWatchAdded = false;
    /**
     * Created with the activity, so delayed tasks posted through it (screen switches, dialog
     * auto-dismiss, the back-press timeout) run on the thread that built the activity.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * closes the screen.
     */
    private boolean backPressedOnce = false;
    /**
     * One-shot flag; the next showSelectedDeviceInfo for an authorised watch selects the chat tab
     * instead of refreshing the current tab, then clears it.
     */
    private boolean switchToChatOnLoad = false;
    /**
     * One-shot flag like switchToChatOnLoad, but opens ContactsActivity; the chat flag wins if
     * both are set.
     */
    private boolean openContactsOnLoad = false;
    /**
     * Source image for cropping: first the FileProvider URI of the capture file, later replaced by
     * the picked content URI or a file URI after copying.
     */
    private Uri mCapturedImageURI = null;
    /**
     * Crop output URI; when non-null, saveSelectedDeviceInfo reads the dialog's icon and uploads
     * it as the new watch picture.
     */
    private Uri mTargetImageURI = null;
    /**
     * File that a camera capture writes into, or that a picked image is copied into before
     * cropping.
     */
    private File mCapturedImageFile = null;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private LockableViewPager mViewPager;
    private TabLayout tabLayout;
    private MapFragment mapFragment;
    private HistoryFragment historyFragment;
    private HealthFragment healthFragment;
    private ChatFragment chatFragment;
    private DeviceSettingsFragment deviceSettingsFragment;
    private SimpleDateFormat simpleDateFormat;
    private ImageView ivCamera;
    /**
     * Each dialog field guards against opening a second copy while one is already showing, and
     * lets later callbacks find views inside the open dialog.
     */
    Dialog dialogAllWatches;
    Dialog dialogCalendar;
    Dialog dialogCallDevice;
    Dialog dialogContactInfo;
    Dialog dialogDeviceInfo;
    Dialog dialogMsisdn;

    /**
     * Wraps the base context with the saved "language" preference, defaulting to the device
     * language, before any resources load; an empty value keeps the plain context.
     */
    @Override protected void attachBaseContext(Context newBase) {
        String language = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
        if (!language.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Turns off keep-screen-on and tells the map, history, chat and settings fragments to stop
     * updating; the health fragment gets no stop command here.
     */
    @Override protected void onPause() {
        Utils.Loge(TAG, "onPause()");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tellMapFragmentTo("stopUpdating");
        tellHistoryFragmentTo("stopUpdating");
        tellChatFragmentTo("stopUpdating");
        tellDeviceSettingsFragmentTo("stopUpdating");
        paused = true;
        super.onPause();
    }

    /**
     * Re-checks the login state, locale, network and notification intent, then either reloads the
     * device list or just refreshes the current tab.
     */
    @Override protected void onResume() {
        Utils.Loge(TAG, "onResume() "+Utils.getServerUrl());

        // Without a server URL there is no session, so the screen hands over to MainActivity after
        // 500 ms and finishes; super.onResume is still called because Android requires it before
        // returning.
        if (Utils.getServerUrl()== null || Utils.getServerUrl().length() == 0) {
            super.onResume();
            mHandler.postDelayed(
                    () -> startActivity(new Intent(BaseTabsTopActivity.this, MainActivity.class)),
                    500);
            finish();
            return;
        }

        // The locale flag is cleared after recreate() is requested, so the rebuilt activity does
        // not recreate itself again.
        if (Utils.isLocaleChanged()) {
            recreate();
            Utils.setLocaleChanged(false);
        }

        if (!Utils.isNetworkAvailable(getApplicationContext())) {
            Utils.showNoNetworkDialog(BaseTabsTopActivity.this, null);
        }

        // Restores the privileges cached for the current watch under "privileges"+watchId, so
        // permission checks have values before the server reply; a parse failure keeps whatever
        // Utils already holds.
        if (Utils.getWatchId().length() > 0 && Preferences.contains(getApplicationContext(), "privileges"+Utils.getWatchId())) {
            try {
                Utils.setDevicePrivileges(new JSONObject(Preferences.getString(getApplicationContext(),
                        "privileges"+Utils.getWatchId(), "{}")));
            } catch (Exception ignored) {}
        }
        // The launching intent may come from a notification carrying the watch ID and message
        // type.
        Intent i = getIntent();
        if (i != null) {
            Utils.Loge(TAG, "Intent: "+i);
            if (null != i.getExtras()) {
                for (String key : i.getExtras().keySet()) {
                    Utils.Loge(TAG, "Key("+ key +") = "+i.getExtras().get(key));
                }
            }

            // A non-empty watchID extra becomes the current watch in Utils, in the per-user
            // preference "<username>SELECTED_WATCH" and in mSelectedWatchID, so the next list load
            // selects it.
            if (i.hasExtra("watchID")) {
                String watchId = i.getStringExtra("watchID");
                Utils.Loge(TAG, "This notification is from watchID "+ watchId);
                if (watchId.length() > 0) {
                    Utils.Loge(TAG, "Saving watchID "+ watchId +" from notification");
                    Utils.setWatchId(watchId);
                    Preferences.put(this, Utils.getUserName() + "SELECTED_WATCH", watchId);
                    mSelectedWatchID = watchId;
                } else {
                    Utils.Loge(TAG, "WTF? watchId.length() is "+ watchId.length() +"???");
                }
            }
            // The type may arrive as "type" or "notifType"; with neither, t stays empty and no tab
            // switch is planned.
            String t = "";
            if (i.hasExtra("type")) {
                t = i.getStringExtra("type");
            } else if (i.hasExtra("notifType")) {
                t = i.getStringExtra("notifType");
            }
            if (t.length() > 0) {
                Utils.Loge(TAG, "Notification type is "+t);
                switch (t) {
                    // Chat and emoji notifications both plan a switch to the chat tab: once
                    // through the next-tab index for an auto-swipe load, and once through
                    // switchToChatOnLoad for showSelectedDeviceInfo.
                    case "chat":
                    case "emoji":
                        // The next tab index is 1-based
                        Utils.setNextTabIndex(TAB_INDEX_CHAT + 1);
                        switchToChatOnLoad = true;
                        break;
                    default:
                        break;
                }
            }
        }

        // First start or a forced reload loads the list; the auto-swipe flag is set only when a
        // next tab was planned, e.g. 4 from a chat notification.
        if (!started || reloadOnResume) {
            reloadOnResume = false;
            Utils.Loge(TAG, "!started || reloadOnResume");
            getWatchListAndInitialiseViews(Utils.getNextTabIndex() > 0);
        } else if (paused && (Utils.getAllWatches() == null || Utils.getAllWatches().size() == 0)) {
            // Coming back from a pause with an empty or missing watch list also reloads the list,
            // without auto-swipe.
            getWatchListAndInitialiseViews(false);
        } else if (tabLayout != null) {
            // Otherwise the screen is already loaded, so only the visible tab is nudged; history
            // and health get nothing on resume.
            switch (tabLayout.getSelectedTabPosition()) {
                case TAB_INDEX_MAP:
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    tellMapFragmentTo("showSelectedDevice");
                    break;
                case TAB_INDEX_CHAT: tellChatFragmentTo("resumeUpdating");
                    break;
                case TAB_INDEX_SETTINGS: tellDeviceSettingsFragmentTo("updateSettings");
                    break;
                default: break;
            }
        }

        // Cleared before super.onResume so a later resume without a pause does not take the
        // empty-list reload branch.
        paused = false;
        super.onResume();
    }

    @Override protected void onDestroy() {
        Utils.Loge(TAG, "onDestroy :X");
        try {
            // Throws if the receiver was never registered, which happens when onCreate returned
            // early for lack of a server URL; the exception is swallowed.
            unregisterReceiver(mCommandReceiver);
        } catch (Exception ignored) {}
        // Lets the next instance of this activity reload the device list in onResume.
        started = false;
        super.onDestroy();
    }

    /**
     * Builds the tab screen, starts the TCAndPP flow, registers the command receiver and starts
     * the first device-list load.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        Utils.Loge(TAG, "onCreate() "+Utils.getServerUrl());
        // Persisted so other code can read the debug state from preferences; release builds delete
        // the key.
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable) {
            Preferences.put(getApplicationContext(), "isDebuggable", true);
        } else {
            Preferences.deleteKey(getApplicationContext(), "isDebuggable");
        }

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        Utils.Loge(TAG, "Display size: "+ point.x +"x"+ point.y);

        // The fragment instances are created once per activity and captured by
        // SectionsPagerAdapter, which is built later in setupTabIcons, so they must exist before
        // the first privilege reply arrives.
        mapFragment         = MapFragment.newInstance();
        historyFragment     = HistoryFragment.newInstance();
        healthFragment      = HealthFragment.newInstance();
        chatFragment        = ChatFragment.newInstance();
        deviceSettingsFragment = DeviceSettingsFragment.newInstance();

        super.onCreate(savedInstanceState);

        // Same no-session exit as in onResume, here without the 500 ms delay.
        if (Utils.getServerUrl()== null || Utils.getServerUrl().length() == 0) {
            super.onResume();
            startActivity(new Intent(BaseTabsTopActivity.this, MainActivity.class));
            finish();
            return;
        }
        // Read again here because the session language feeds TCAndPP, the support dialog and the
        // request language set at the end of onCreate.
        String language = Preferences.getString(getApplicationContext(), "language", Locale.getDefault().getLanguage());
        TCAndPP.setDebuggable(isDebuggable);
        TCAndPP.setSlug(this, getString(R.string.privacy_slug));
        // onActivityResult handles the Constants.REQUEST_TC_AND_PP request code by clearing saved
        // credentials and returning to MainActivity when the result is not OK.
        new TCAndPP().startOnLogin(this, Utils.getUserName(), language);

        setContentView(R.layout.activity_base_tabs_top);

        /* Subscribe for command broadcasts */
        ContextCompat.registerReceiver(this, mCommandReceiver, new IntentFilter("baseTabsTopActivity"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Birth-date format; onDateSet builds strings in the same dd.MM.yyyy shape, so they parse
        // back here in showCalendarDialog.
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // When location is already granted this goes straight on to the overlay permission;
        // otherwise the grant result continues the chain in onRequestPermissionsResult.
        askForPermissions(PERMISSION_REQUEST_LOCATION, PERMISSION_REQUEST_LOCATION);

        findViewById(R.id.iv_settings).setOnClickListener(v ->
                startActivity(new Intent(BaseTabsTopActivity.this, SettingsActivity.class)));
        findViewById(R.id.iv_support).setOnClickListener(v -> Utils.showSupportDialog(BaseTabsTopActivity.this, language));
        ivCamera = findViewById(R.id.iv_camera);
        // Tapping the header picture opens the watch details dialog; ivCamera is also clicked from
        // code when a new watch has arrived or a broadcast asks for the photo editor.
        ivCamera.setOnClickListener(showDeviceInfoDialog);
        ImageView ivAllWatches = findViewById(R.id.iv_all_watches);
        // The picture button and the nickname text both open the watch list.
        ivAllWatches.setOnClickListener(chooseWatchFromList);
        findViewById(R.id.txt_nickname).setOnClickListener(chooseWatchFromList);

        // Set before the first load so onResume, which follows onCreate, does not start a second
        // load.
        started = true;

        // Starts the chain that ends in showSelectedDeviceInfo; onResume after this sees started
        // as true and takes the refresh branch instead.
        getWatchListAndInitialiseViews(false);

        // Only the language part before "_" is sent, e.g. "pt_BR" becomes "pt" and "de" stays
        // "de".
        VolleySingleton.getInstanceNoNetCheck(getApplicationContext()).setUserLanguage(language.split("_")[0]);

    }

    /**
     * Updates the friend-request badge on the settings tab from the selected watch, e.g. 3
     * requests show "3", while 0 hides the badge but keeps its space because INVISIBLE is used.
     */
    private void checkTabBalloons() {
        // Does nothing while there are no watches; with watches present it expects
        // mSelectedWatchIndex to be a valid index into the list.
        if (Utils.getAllWatches() == null || Utils.getAllWatches().size() <= 0) {
            return;
        }

        WatchNickname selectedWatch = Utils.getAllWatches().get(mSelectedWatchIndex);
        if (selectedWatch == null) {
            return;
        }

        if (tabLayout != null) {
            // The tab and its custom view exist only after setupTabIcons has run, so before the
            // first privilege reply this is skipped.
            if (tabLayout.getTabAt(TAB_INDEX_SETTINGS) != null) {
                // noinspection ConstantConditions
                View v = tabLayout.getTabAt(TAB_INDEX_SETTINGS).getCustomView();
                if (v != null) {
                    TextView settingsFrBalloon = v.findViewById(R.id.frBalloon);
                    settingsFrBalloon.setText(String.valueOf(selectedWatch.getFriendRequests()));
                    settingsFrBalloon.setVisibility(selectedWatch.getFriendRequests() > 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Sends the push token, device uuid, notification options and all watch IDs to the
     * notification server; without a token it asks MyKiNotificationManager for one instead.
     */
    private void registerForNotifications() {
        // Options shorter than nine characters are replaced by nine "1" flags, e.g. a stored
        // "1101" becomes "111111111".
        if (!Preferences.contains(getApplicationContext(), "notifications")
                || Preferences.getString(getApplicationContext(), "notifications", "").length() < 9) {
            Preferences.put(getApplicationContext(), "notifications", "111111111");
        }
        String fbToken      = Preferences.getString(getApplicationContext(), "fbToken", "");
        String notificationOptions = Preferences.getString(getApplicationContext(), "notifications", "111111111");
        Utils.Loge(TAG, "Notification settings: "+ notificationOptions);
        if (fbToken != null && fbToken.length() > 0) {
            Utils.setNotificationServerUrl(getString(R.string.tera_register_url));
            JSONArray watchIds = new JSONArray();
            // Each watch in the current list is registered, so this runs after the list is
            // refreshed in the "hello" handler; it needs a non-null list.
            for (WatchNickname nick : Utils.getAllWatches()) {
                watchIds.put(nick.getId());
            }
            RequestRegisterDeviceForFCM regNotif = new RequestRegisterDeviceForFCM(
                    Utils.getUserName(),
                    fbToken,
                    Preferences.getString(getApplicationContext(), "uuid", ""),
                    notificationOptions,
                    watchIds);
            Utils.Loge(TAG, "regNotif for "+ watchIds.length() +" devices");

            try {
                VolleySingleton.getInstance(BaseTabsTopActivity.this).registerDeviceForTeraNotifications(regNotif);
            } catch (NoConnectionError noConnectionError) {
                noConnectionError.printStackTrace();
            }
        } else {
            // With no token yet, requestToken is asked for one; the "registerForNotifications"
            // command in mCommandReceiver runs this method again.
            Utils.Loge(TAG, "We do NOT have a notifications token!!!!!!!!!!!!!!");
            MyKiNotificationManager.requestToken(getApplicationContext());
        }
    }

    /**
     * Requests the device list with "hello", picks the watch to show and starts deviceSelected, or
     * opens AddWatchActivity when none can be picked; failures offer a retry with the same
     * autoSwipe value.
     */
    private void getWatchListAndInitialiseViews(final boolean autoSwipe) {

        Utils.logWithCaller(TAG, "getWatchListAndInitialiseViews", 4);
        // The layout's own loading panel is hidden and the shared Utils loading indicator is used;
        // the success path hides it only when a watch is selected.
        findViewById(R.id.rl_loading).setVisibility(View.GONE);
        Utils.showLoading(this);
        try {
            lastHello = System.currentTimeMillis();
            Utils.Loge(TAG, "["+ lastHello +"] Asking server for device list");
            VolleySingleton.getInstance(getApplicationContext()).sendRequest(
                    "hello",
                    new VolleyResponse() {
                        @Override public void run() {
                            try {
                                JSONObject o = new JSONObject(getResponse());
                                Utils.Loge(TAG, "["+lastHello+"] Server replied: "+ o.toString(2));
                                // The saved serials, devices and Utils watch list are replaced
                                // only when the reply has "serials"; otherwise the previous list
                                // stays in use.
                                if (o.has("serials")) {
                                    Preferences.saveSerials(getApplicationContext(), o.optJSONObject("serials"));
                                    Preferences.saveDevices(getApplicationContext(), o.optJSONObject("devices"));
                                    Utils.setAllWatches(getApplicationContext(), o.optJSONObject("devices"));
                                    // Runs on every successful load so newly added watches are
                                    // registered for notifications too.
                                    registerForNotifications();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Selection order: the watch ID held in Utils, then the per-user saved
                            // ID, then index 0 unless a new watch was just added. E.g. a saved ID
                            // of a removed watch gives -1 at both first steps.
                            mSelectedWatchID = Utils.getWatchId();
                            mSelectedWatchIndex = Utils.getWatchIndexById(mSelectedWatchID);
                            Utils.Loge(TAG, "Initially, deviceIndex is "+ mSelectedWatchIndex +" ("+ mSelectedWatchID +")");

                            if (mSelectedWatchIndex < 0) {
                                Utils.Loge(TAG, "Checking preferences for " + Utils.getUserName() + "SELECTED_WATCH");
                                if (Preferences.contains(BaseTabsTopActivity.this, Utils.getUserName() + "SELECTED_WATCH")) {
                                    mSelectedWatchID = Preferences.getString(BaseTabsTopActivity.this, Utils.getUserName() + "SELECTED_WATCH", "");
                                    mSelectedWatchIndex = Utils.getWatchIndexById(mSelectedWatchID);
                                    Utils.Loge(TAG, "Preferences said: "+ mSelectedWatchID +" (index:"+ mSelectedWatchIndex +")");
                                } else if (Utils.getAllWatches().size() > 0 && !newWatchAdded) {
                                    mSelectedWatchIndex = 0;
                                }
                            }
                            Utils.Loge(TAG, "Finally, deviceIndex is "+ mSelectedWatchIndex +" ("+ mSelectedWatchID +")");

                            // Final fall-back, which ignores newWatchAdded: any list whose first
                            // entry is non-null selects index 0, so only an empty list reaches
                            // askToAddWatch.
                            if (mSelectedWatchIndex < 0) {
                                if (Utils.getAllWatches().size() > 0 && Utils.getAllWatches().get(0) != null) {
                                    mSelectedWatchIndex = 0;
                                }
                            }

                            if (mSelectedWatchIndex < 0) {
                                askToAddWatch();
                            } else {
                                deviceSelected(mSelectedWatchIndex, true);
                                // The next-tab index is 1-based, e.g. 4 selects tab 3 (chat); it
                                // is reset to 0 so the auto-swipe happens only once.
                                if (autoSwipe && Utils.getNextTabIndex() > 0) {
                                    Utils.Loge(TAG, "Pre-selected tab index is "+
                                            (Utils.getNextTabIndex()-1));
                                    // Selecting a tab fires mTabSelectedListener only once
                                    // setupTabIcons has attached it, which happens later when the
                                    // privileges arrive.
                                    tabLayout.getTabAt(Utils.getNextTabIndex()-1).select();
                                    Utils.setNextTabIndex(0);
                                }
                                // Pending privilege requests are checked after each successful
                                // list load.
                                checkPrivilegeRequests();
                                Utils.hideLoading();
                            }
                        }
                    },
                    new VolleyResponse() {
                        // On a server error the retry button repeats the whole load with the same
                        // autoSwipe value.
                        @Override public void run() {
                            Utils.hideLoading();
                            Utils.showGenericErrorDialog(BaseTabsTopActivity.this, getResponse(),
                                    () -> getWatchListAndInitialiseViews(autoSwipe), null);
                        }
                    }
            );
        } catch (NoConnectionError noConnectionError) {
            // A missing connection offers the same retry through the no-network dialog.
            Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                    () -> getWatchListAndInitialiseViews(autoSwipe));
        }
    }


    /**
     * Rebuilds the pager and tab bar; it runs after each privilege reply, so tabs are rebuilt
     * whenever the selected watch changes.
     */
    private void setupTabIcons() {
        Utils.Loge(TAG, "Setting up tabs");
        mViewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        // Clearing listeners first keeps mTabSelectedListener from being attached once per
        // rebuild, which would run each tab switch several times.
        tabLayout.clearOnTabSelectedListeners();
        // A new adapter on each rebuild; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the
        // visible fragment is resumed.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        // Swiping between tabs is locked unless the watch grants "owner"; tab clicks follow
        // setTabEnabled instead.
        mViewPager.setSwipeLocked(!Utils.hasPermission("owner"));

        // Five matches tabIcons, tabIconsActive and the adapter's fragment count; the custom views
        // replace the tabs' default content.
        for (int tabIndex = 0; tabIndex < 5; tabIndex++) {
            //Inflate the custom tab layout
            View tabView = getLayoutInflater().inflate(R.layout.tab_bar_item, null);
            // The saved mTabPosition decides which tab shows its active icon after the rebuild.
            tabView.findViewById(R.id.icon).setBackgroundResource(tabIndex == mTabPosition ? tabIconsActive[tabIndex] : tabIcons[tabIndex]);
            //noinspection ConstantConditions
            tabLayout.getTabAt(tabIndex).setCustomView(tabView);
        }

        // Attached after the custom views exist, because the listener reads getCustomView() on
        // every tab.
        tabLayout.addOnTabSelectedListener(mTabSelectedListener);

    }

    /* Fragment stuff */

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Array order defines the tab positions and must follow the TAB_INDEX_* constants; the
         * entries are read from the activity fields when the adapter is constructed, so those
         * fields must already be set.
         */
        private final Fragment[] fragmentList = {
                mapFragment,
                historyFragment,
                healthFragment,
                chatFragment,
                deviceSettingsFragment
        };

        public SectionsPagerAdapter(FragmentManager fm, int behaviour) {
            super(fm, behaviour);
        }

        @Override public Fragment getItem(int position) {
            Utils.Loge(TAG, "SPA::getItem( " + position + " )");
            // Returns the activity's own fragment instances; FragmentPagerAdapter asks for an item
            // only when it has no fragment stored for that position.
            return fragmentList[position];
        }

        @Override public int getCount() {
            return fragmentList.length;
        }

    }

    /**
     * Opens the watch list in a dialog at the top start corner, or AddWatchActivity when there are
     * no watches; a dialog already showing is not opened twice.
     */
    private final ImageView.OnClickListener chooseWatchFromList = v -> {
        if (Utils.getAllWatches().size() > 0) {
            if (dialogAllWatches == null || !dialogAllWatches.isShowing()) {
                dialogAllWatches = new Dialog(BaseTabsTopActivity.this, R.style.DialogTheme);
                dialogAllWatches.setContentView(R.layout.custom_dialog_all_watches);
                Window window = dialogAllWatches.getWindow();
                //noinspection ConstantConditions
                window.getAttributes().gravity = Gravity.START|Gravity.TOP;
                ListView lv = dialogAllWatches.findViewById(R.id.lv_all_watches);
                ArrayList<WatchNickname> adapterList = Utils.getAllWatches();
                // The adapter uses the same list object as deviceSelected, so the clicked row
                // index is also the index into Utils.getAllWatches().
                final AllWatchesAdapter adapter = new AllWatchesAdapter(BaseTabsTopActivity.this, R.layout.custom_dialog_all_watches, adapterList);
                // Tapping the dim background outside the list closes the dialog.
                dialogAllWatches.findViewById(R.id.rl_dialog_background).setOnClickListener(v1 -> {
                    if (dialogAllWatches!=null&&dialogAllWatches.isShowing()) {
                        dialogAllWatches.dismiss();
                    }
                });
                lv.setAdapter(adapter);
                // Picking a watch runs the whole privilege, tab and settings chain with show set
                // to true, which moves to the map tab when tracking is allowed.
                lv.setOnItemClickListener((adapterView, view, i, l) -> {
                    deviceSelected(i, true);
                    adapter.notifyDataSetChanged();
                    dialogAllWatches.dismiss();
                });
                dialogAllWatches.show();
            }
        } else {
            askToAddWatch();
        }
    };

    private void askToAddWatch() {
        startActivity(new Intent(BaseTabsTopActivity.this, AddWatchActivity.class));
    }

    /**
     * Makes the watch at position current everywhere (fields, saved preference, Utils) and
     * continues the chain through checkDevicePermissions; entries with an empty ID are ignored.
     */
    private void deviceSelected(int position, boolean show) {
        if (Utils.getAllWatches().get(position).getId().length() > 0) {
            mSelectedWatchIndex = position;
            mSelectedWatchID = Utils.getAllWatches().get(mSelectedWatchIndex).getId();
            Utils.Loge(TAG, Utils.getAllWatches().toString());
            Utils.Loge(TAG, "-=-=-=-=-=: SELECTED DEVICE INDEX: " + mSelectedWatchIndex + ", " + mSelectedWatchID + " :=-=-=-=-=-");
            // Saved per user, so the next list load, even in a new session, can find the same
            // watch.
            Preferences.put(BaseTabsTopActivity.this, Utils.getUserName() + "SELECTED_WATCH", mSelectedWatchID);
            if (!Utils.getAllWatches().get(position).getId().equals("")) {
                Utils.setWatchId(Utils.getAllWatches().get(position).getId());
            }
            checkTabBalloons();
            // show is passed down the chain; true lets checkDevicePermissions select the map tab
            // and requests a loading view for the tab refresh.
            checkDevicePermissions(show);
        }
    }


    /**
     * Builds the watch details dialog from Utils.getWatchSettings(); its save button leads to
     * saveSelectedDeviceInfo, and picking a photo goes through the permission, chooser and crop
     * chain with code 503.
     */
    private final View.OnClickListener showDeviceInfoDialog = v -> {
        if (dialogDeviceInfo == null || !dialogDeviceInfo.isShowing()) {
            dialogDeviceInfo = new Dialog(BaseTabsTopActivity.this, R.style.DialogTheme);
            dialogDeviceInfo.setContentView(R.layout.custom_dialog_device_info);
            Window window = dialogDeviceInfo.getWindow();
            //noinspection ConstantConditions
            window.getAttributes().gravity = Gravity.CENTER;


            final CircleImageView civDeviceIcon = dialogDeviceInfo.findViewById(R.id.device_icon);
            // The current picture is loaded only when the watch has an icon URL; otherwise the
            // layout's own image stays.
            if (Utils.getWatchIcon().length() > 0) {
                Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_gray_circle).into(civDeviceIcon);
            }
            // 503: picture for the watch details dialog
            civDeviceIcon.setOnClickListener(v1 -> askForPermissions(PERMISSION_REQUEST_PICTURES_BASE, 503));
            TextView device_name = dialogDeviceInfo.findViewById(R.id.device_name);
            device_name.setSelectAllOnFocus(true);
            // "_UNKNOWN" marks a watch without a name, so the field is left empty for the user to
            // fill.
            if (!"_UNKNOWN".equals(Utils.getWatchNickname())) {
                device_name.setText(Utils.getWatchNickname());
            }
            // device details
            int gender = Utils.getWatchSettings().optInt("gender", -1);
            // gender is an index into R.array.Genders, -1 when missing, e.g. 1 shows the second
            // entry; showGenderDialog stores the same index.
            if (gender > -1) {
                String[] genders = getResources().getStringArray(R.array.Genders);
                ((EditText) dialogDeviceInfo.findViewById(R.id.et_gender)).setText(genders[gender]);
            }
            ((EditText) dialogDeviceInfo.findViewById(R.id.et_height)).setText(Utils.getWatchSettings().optString("height", ""));
            ((EditText) dialogDeviceInfo.findViewById(R.id.et_weight)).setText(Utils.getWatchSettings().optString("weight", ""));
            ((EditText) dialogDeviceInfo.findViewById(R.id.et_dob)).setText(Utils.getWatchSettings().optString("birth", ""));
            ((EditText) dialogDeviceInfo.findViewById(R.id.et_msisdn)).setText(Utils.getWatchSettings().optString("msisdn", ""));
            // Gender and birth date open pickers instead of taking typed text; their choices are
            // written straight into the settings object.
            dialogDeviceInfo.findViewById(R.id.et_gender).setOnClickListener(v5 -> showGenderDialog());
            dialogDeviceInfo.findViewById(R.id.et_dob).setOnClickListener(v2 -> showCalendarDialog());
            dialogDeviceInfo.findViewById(R.id.btn_save).setOnClickListener(v1 -> saveSelectedDeviceInfo());
            // The goals dialog saves its own values separately through its own setSettings call.
            dialogDeviceInfo.findViewById(R.id.tvSetDailyGoals).setOnClickListener(v2 -> showDailyGoalsDialog());
            dialogDeviceInfo.show();
        }
    };

    /**
     * Saves the details dialog in a chain: setSettings, then nameMyDevice, then getDeviceList,
     * then getSelectedDeviceSettings(true); each failure hides the loading indicator and shows the
     * server's "msg".
     */
    private void saveSelectedDeviceInfo() {
        String name = ((EditText) dialogDeviceInfo.findViewById(R.id.device_name)).getText().toString().trim();
        // A name that is empty after trimming stops the save and shows an error whose OK button
        // moves focus back to the name field.
        if (name.length() == 0) {
            new AlertDialog.Builder(BaseTabsTopActivity.this)
                    .setTitle(R.string.label_Error)
                    .setMessage(R.string.label_Enter_watch_name)
                    .setPositiveButton(R.string.button_OK,
                            (dialog, which) -> dialogDeviceInfo.findViewById(R.id.device_name).requestFocus())
                    .create()
                    .show();
            return;
        }
        Utils.showLoading(BaseTabsTopActivity.this);
        String encodedImage = null;
        // A new picture is sent only when a crop target was set by chooseFileOrTakePicture;
        // otherwise encodedImage stays null.
        if (mTargetImageURI != null) {
            BitmapDrawable drawable = (BitmapDrawable) ((ImageView) dialogDeviceInfo.findViewById(R.id.device_icon)).getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                // file is too big - resize
                if (bitmap.getWidth() > 512 || bitmap.getHeight() > 512) {
                    bitmap = Utils.resizeBitmap(bitmap, 512, 512);
                }
                encodedImage = Utils.bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 75);
            }
        }
        // The upload data is set on every save, null when there is no new picture.
        Utils.setUploadFileData(encodedImage);
        Utils.setWatchNickname(name);
        try {
            Utils.getWatchSettings().put("name", Utils.getWatchNickname());
        } catch (JSONException ignored) {}
        // Picasso's cached copy of the old icon URL is dropped so the next load fetches the new
        // picture.
        Picasso.get().invalidate(Uri.parse(Utils.getWatchIcon()));

        String weight       = ((EditText) dialogDeviceInfo.findViewById(R.id.et_weight)).getText().toString();
        String height       = ((EditText) dialogDeviceInfo.findViewById(R.id.et_height)).getText().toString();
        String msisdn       = ((EditText) dialogDeviceInfo.findViewById(R.id.et_msisdn)).getText().toString();

        // Text that is not a whole number becomes 0, and both values are then clamped to 0..300,
        // e.g. "350" gives 300, "-5" gives 0 and "72.5" gives 0.
        int weightInt = 0;
        try {
            if (weight.length() > 0) {
                weightInt = Integer.parseInt(weight);
            }
        } catch (NumberFormatException ignored) {}
        int heightInt = 0;
        try {
            if (height.length() > 0) {
                heightInt = Integer.parseInt(height);
            }
        } catch (NumberFormatException ignored) {}

        if (weightInt > 300) {
            weightInt = 300;
        }
        if (weightInt < 0) {
            weightInt = 0;
        }

        if (heightInt > 300) {
            heightInt = 300;
        }
        if (heightInt < 0) {
            heightInt = 0;
        }
        // The values go into the same settings object that holds the birth date and gender picked
        // in the dialog, so setSettings sends them together.
        try {
            Utils.getWatchSettings().put("weight", weightInt);
            Utils.getWatchSettings().put("height", heightInt);
            Utils.getWatchSettings().put("msisdn", msisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                    "setSettings",
                    new VolleyResponse() {
                        @Override public void run() {
                            Utils.Loge(TAG, "Settings saved successfully, sending photo, if any");

                            // The name and picture are sent only after the settings succeeded.
                            VolleySingleton.getInstanceNoNetCheck(BaseTabsTopActivity.this).sendRequest(
                                    "nameMyDevice",
                                    new VolleyResponse() {
                                        @Override public void run() {
                                            // Success clears the image state so a later save does
                                            // not send the same picture again.
                                            dialogDeviceInfo.dismiss();
                                            Utils.showSnackbar(Snackbar.make(mViewPager, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));

                                            mCapturedImageFile = null;
                                            mCapturedImageURI = null;
                                            mTargetImageURI = null;

                                            try {
                                                // The device list is fetched again so the new name
                                                // and icon reach the header and the watch list.
                                                VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest("getDeviceList", new VolleyResponse() {
                                                    @Override public void run() {

                                                        try {
                                                            JSONObject response = new JSONObject(getResponse());
                                                            if (response.has("serials")) {
                                                                Preferences.saveSerials(getApplicationContext(), response.optJSONObject("serials"));
                                                            }
                                                            if (response.has("devices")) {
                                                                Preferences.saveDevices(getApplicationContext(), response.optJSONObject("devices"));
                                                                Utils.setAllWatches(getApplicationContext(), response.optJSONObject("devices"));
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Settings are reloaded with show set to true; that
                                                        // chain ends in showSelectedDeviceInfo, which hides
                                                        // the loading indicator.
                                                        getSelectedDeviceSettings(true);
                                                    }
                                                }, new VolleyResponse() {
                                                    // An empty error body leaves only the loading
                                                    // indicator hidden, with no message.
                                                    @Override public void run() {
                                                        Utils.hideLoading();
                                                        if (getResponse().length() > 0) {
                                                            try {
                                                                JSONObject response = new JSONObject(getResponse());
                                                                Utils.showSnackbar(Snackbar.make(mViewPager, response.optString("msg"), Snackbar.LENGTH_LONG));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            } catch (NoConnectionError noConnectionError) {
                                                // The retry repeats the whole save, including
                                                // setSettings and nameMyDevice.
                                                Utils.hideLoading();
                                                Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                                                        BaseTabsTopActivity.this::saveSelectedDeviceInfo);
                                            }
                                        }
                                    },
                                    new VolleyResponse() {
                                        // nameMyDevice failed: the settings were already saved,
                                        // and the dialog stays open.
                                        @Override public void run() {
                                            Utils.hideLoading();
                                            try {
                                                JSONObject response = new JSONObject(getResponse());
                                                Utils.showSnackbar(Snackbar.make(mViewPager, response.optString("msg"), Snackbar.LENGTH_LONG));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                    },
                    new VolleyResponse() {
                        // setSettings failed: nothing was sent for the name or picture, and the
                        // dialog stays open.
                        @Override public void run() {
                            Utils.hideLoading();
                            try {
                                JSONObject response = new JSONObject(getResponse());
                                Utils.showSnackbar(Snackbar.make(mViewPager, response.optString("msg"), Snackbar.LENGTH_LONG));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (NoConnectionError noConnectionError) {
            Utils.hideLoading();
            Utils.showNoNetworkDialog(BaseTabsTopActivity.this, BaseTabsTopActivity.this::saveSelectedDeviceInfo);
        }
    }

    /**
     * Shows the selected watch in the header, points Utils at it, then either shows the ban
     * overlay or runs one pending action: the chat switch, the contacts screen, or the current
     * tab's refresh.
     */
    private void showSelectedDeviceInfo(boolean showLoading, boolean unauthorised) {
        // A negative index is turned into 0 here, so this shows the first watch when no selection
        // was found.
        if (mSelectedWatchIndex < 0) {
            mSelectedWatchIndex = 0;
        }
        // With an empty list or an index past the end nothing is shown and the loading indicator
        // is left as it was.
        if ((Utils.getAllWatches().size() > 0) && (mSelectedWatchIndex < Utils.getAllWatches().size())) {
            WatchNickname watch = Utils.getAllWatches().get(mSelectedWatchIndex);
            if (!watch.getId().equals("")) {
                Utils.Loge(TAG, "Showing settings for device ("+ mSelectedWatchIndex +") "+ watch);

                ((TextView) findViewById(R.id.txt_nickname)).setText(watch.getNickname());
                String url = watch.getUrl();
                if (url.length() > 0) {
                    // Utils' server URL is switched to the watch's own URL only when the watch has
                    // one.
                    Utils.setServerUrl(url);
                }
                try {
                    // Any exception from loading the icon is logged and the rest of the method
                    // still runs.
                    Picasso.get().load(Uri.parse(watch.getIcon())).placeholder(R.drawable.icon_camera_for_circle).into(ivCamera);
                } catch (Exception e) {
                    Utils.Loge(TAG, "Error loading watch image from "+ watch.getIcon() +": "+ e.getMessage());
                }
                Utils.setWatchNickname(watch.getNickname());
                Utils.setWatchId(mSelectedWatchID);
                Utils.setWatchIcon(watch.getIcon());

                // unauthorised comes from getSelectedDeviceSettings' error handler, which passes
                // true for a listed watch that answers "Wrong security token".
                deviceUnauthorised = unauthorised;
                if (!deviceUnauthorised) {
                    findViewById(R.id.rl_ban).setVisibility(View.GONE);

                    // The one-shot flags take priority over the normal tab refresh, and only one
                    // of them is consumed per call.
                    if (switchToChatOnLoad) {
                        Utils.Loge(TAG, "Switching to chat tab...");
                        tabLayout.getTabAt(TAB_INDEX_CHAT).select();
                        switchToChatOnLoad = false;
                    } else if (openContactsOnLoad) {
                        openContactsOnLoad = false;
                        Utils.Loge(TAG, "Opening ContactsActivity");
                        startActivity(new Intent(BaseTabsTopActivity.this, ContactsActivity.class));
                    } else {
                        switch (mTabPosition) {
                            case TAB_INDEX_MAP:
                                // E.g. map tab with showLoading true sends
                                // "showSelectedDeviceWithLoading", and with false sends
                                // "showSelectedDevice".
                                tellMapFragmentTo("showSelectedDevice" + (showLoading ? "WithLoading" : ""));
                                break;
                            case TAB_INDEX_HISTORY:
                                tellHistoryFragmentTo("showSelectedDevice" + (showLoading ? "WithLoading" : ""));
                                break;

                            case TAB_INDEX_HEALTH:
                                tellHealthFragmentTo("loadData");
                                break;

                            case TAB_INDEX_CHAT:
                                tellChatFragmentTo("loadChatHistory");
                                break;

                            case TAB_INDEX_SETTINGS:
                                tellDeviceSettingsFragmentTo("updateSettings");
                                break;

                            default:
                                break;
                        }
                    }
                } else {
                    // An unauthorised watch gets the ban overlay and a hidden map interface; the
                    // one-shot flags stay set for the next authorised showing.
                    findViewById(R.id.rl_ban).setVisibility(View.VISIBLE);
                    tellMapFragmentTo("hideInterface");
                }
            } else {
                Utils.Loge(TAG, "!!!!!!!Tried to show settings, but no watch is selected!!!!!!!");
            }
            // Reached for any non-empty list with a valid index, including the empty-ID case.
            Utils.hideLoading();
        }
    }

    /**
     * Greys out a tab and blocks clicks on it; the tab strip is TabLayout's first child. Selecting
     * from code and swiping are not affected by this.
     */
    private void setTabEnabled(int tabId, boolean enabled) {
        if (tabLayout != null) {
            LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
            tabStrip.getChildAt(tabId).setClickable(enabled);
            tabStrip.getChildAt(tabId).setBackgroundColor(getResources().getColor(enabled ? R.color.transparent : R.color.grayTransparent));
        }
    }

    /**
     * Fetches the watch's privileges, caches them under "privileges"+watchId, rebuilds the tabs
     * with each enabled by its permission, picks a starting tab, then loads the settings.
     */
    private void checkDevicePermissions(boolean show) {
        try {
            VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest("getPrivileges",
                    new VolleyResponse() {
                        @Override public void run() {
                            try {
                                JSONObject response = new JSONObject(getResponse());
                                Utils.Loge(TAG, "Device privileges:" + response.optJSONObject("privileges").toString(2));
                                Utils.setDevicePrivileges(response.optJSONObject("privileges"));
                                // The cached copy is what onResume restores before the next
                                // privilege reply.
                                Preferences.put(getApplicationContext(), "privileges" + Utils.getWatchId(),
                                        response.optJSONObject("privileges").toString());
                                setupTabIcons();
                                // Map, history and health need "track", chat needs "chat",
                                // settings need "modify".
                                setTabEnabled(TAB_INDEX_MAP, Utils.hasPermission("track"));
                                setTabEnabled(TAB_INDEX_HISTORY, Utils.hasPermission("track"));
                                setTabEnabled(TAB_INDEX_HEALTH, Utils.hasPermission("track"));
                                setTabEnabled(TAB_INDEX_CHAT, Utils.hasPermission("chat"));
                                setTabEnabled(TAB_INDEX_SETTINGS, Utils.hasPermission("modify"));
                                // Without "track" the chat tab is chosen if allowed, else settings
                                // if allowed. E.g. a watch granting only chat starts on the chat
                                // tab with the other tabs greyed.
                                if (!Utils.hasPermission("track")) {
                                    if (!Utils.hasPermission("chat")) {
                                        if (Utils.hasPermission("modify") && tabLayout != null) {
                                            //noinspection ConstantConditions
                                            tabLayout.getTabAt(TAB_INDEX_SETTINGS).select();
                                        }
                                    } else if (tabLayout != null) {
                                        //noinspection ConstantConditions
                                        tabLayout.getTabAt(TAB_INDEX_CHAT).select();
                                    }
                                } else if (show) {
                                    // With "track" the map tab is chosen only when show is true;
                                    // otherwise the rebuilt tabs keep the saved mTabPosition.
                                    if (tabLayout != null) {
                                        tabLayout.getTabAt(TAB_INDEX_MAP).select();
                                    }
                                }
                                // The settings load is the next step of the chain and passes show
                                // on.
                                getSelectedDeviceSettings(show);
                            } catch (Exception e) {
                                // A reply without a "privileges" object throws at the first
                                // toString call and lands here, so the tabs are not rebuilt and
                                // the settings are not loaded.
                                e.printStackTrace();
                            }
                        }
                    },
                    new VolleyResponse() {
                        // A server error is only logged, so the chain stops without a message to
                        // the user.
                        @Override public void run() {
                            Utils.Loge(TAG, "Error getting device privileges. " + getResponse());
                        }
                    }
            );
        } catch (NoConnectionError noConnectionError) {
            Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                    () -> checkDevicePermissions(show));
        }
    }

    /**
     * Loads the selected watch's settings into Utils, shows the watch, opens the details dialog
     * for a newly added unnamed watch, and fetches its status when tracking is allowed.
     */
    private void getSelectedDeviceSettings(final boolean show) {
        // The ID is re-read from Utils because deviceSelected or the broadcast handlers may have
        // changed it since the field was set.
        mSelectedWatchID = Utils.getWatchId();
        Utils.Loge(TAG, "Getting settings for device index "+ mSelectedWatchIndex +" ("+ mSelectedWatchID +")");
        if (mSelectedWatchIndex < 0) {
            return;
        }

        try {
            VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                    "getSettings",
                    new VolleyResponse() {
                        @Override public void run() {
                            try {
                                JSONObject jo = new JSONObject(getResponse());
                                // These keys are removed before the object is stored; the save
                                // dialogs later put their values into this same object before
                                // setSettings.
                                jo.remove("type");
                                jo.remove("seenCalls");
                                jo.remove("location");
                                jo.remove("serial");
                                jo.remove("appVersions");
                                Utils.setWatchSettings(jo);
                                Utils.Loge(TAG, "Settings for device "+ mSelectedWatchID +" arrived from "+ Utils.getServerUrl());
                                // A name in the settings overrides the nickname set from the
                                // device list.
                                if (jo.has("name")) {
                                    Utils.setWatchNickname(jo.optString("name"));
                                }
                                showSelectedDeviceInfo(show, false);

                                // For a watch added just now that still has no name, the details
                                // dialog opens by itself so it can be named; the flag is cleared
                                // so this happens once.
                                if (newWatchAdded && "_UNKNOWN".equals(Utils.getWatchNickname())) {
                                    Utils.Loge(TAG, "A new watch was added. Opening details...");
                                    ivCamera.callOnClick();
                                    newWatchAdded = false;
                                }
                                // Status is fetched without an error handler, and a failed parse
                                // is ignored, leaving the earlier status in Utils.
                                if (Utils.hasPermission("track")) {
                                    VolleySingleton.getInstanceNoNetCheck(
                                            BaseTabsTopActivity.this).sendRequest(
                                                    "getStatus",
                                                    new VolleyResponse() {
                                                        @Override public void run() {
                                                            try {
                                                                JSONObject statusData = new JSONObject(getResponse());
                                                                Utils.Loge(TAG, "Device status: "+
                                                                        (statusData.optBoolean("online", false)
                                                                    ? "on" : "off") +"line, "+
                                                                    statusData.optInt("bat") +"%, "+
                                                                    (statusData.optInt("charging", 0) == 0 ? "not " : "")+"charging");
                                                                Utils.setWatchData(statusData);
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                    },
                                                    null
                                            );
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    },
                    new VolleyResponse() {
                        // Handles a failed settings load: an unauthorised but listed watch shows
                        // the ban overlay, other errors show a snackbar, and a null response does
                        // nothing.
                        @Override public void run() {
                            String response = getResponse();
                            if (response != null) {
                                // "Wrong security token" for a watch in the list is treated as not
                                // yet authorised: its settings are cleared and
                                // showSelectedDeviceInfo shows the ban overlay.
                                if ("Wrong security token".equals(response) && Utils.watchIsInList(Utils.getWatchId())) {
                                    Utils.Loge(TAG, "Watch "+ Utils.getWatchId() +" is in device list but it seems like it's not yet authorised");
                                    Utils.setWatchSettings(null);
                                    showSelectedDeviceInfo(false, true);
                                } else {
                                    // A non-empty response is included in the message, e.g.
                                    // "timeout" is formatted into
                                    // error_Fetching_device_settings_ex.
                                    String error = (response.length() > 0)
                                            ? getString(R.string.error_Fetching_device_settings_ex, response)
                                            : getString(R.string.error_Fetching_device_settings);
                                    Utils.showSnackbar(Snackbar.make(mViewPager, error, Snackbar.LENGTH_LONG));
                                }
                            }
                        }
                    }
            );
        } catch (NoConnectionError noConnectionError) {
            Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                    () -> getSelectedDeviceSettings(show));
        }
    }

    /**
     * Shows one access request: who asked ("rName", "rWid"), for which watch ("wid"), and a
     * checklist of privileges; deny grants nothing, OK grants the checked items.
     */
    private void showPrivilegeRequestDialog(final JSONObject requestData) {
        if (Utils.getAllWatches().size() <= 0) {
            return;
        }
        if (null==requestData) {
            return;
        }
        // A request for a watch not in the current list is ignored.
        int watchIndex = Utils.getWatchIndexById(requestData.optString("wid"));
        if (watchIndex < 0)
            return;

        View body = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_dialog_new_access_request, null, false);
        WatchNickname watch = Utils.getAllWatches().get(watchIndex);
        TextView tvTitle = body.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.label_New_privilege_request_description,
                requestData.optString("rName"),
                requestData.optString("rWid"),
                watch.getNickname())
        );
        // The target user and watch are stored in Utils before the dialog shows;
        // saveUserPermissions later reads them from there.
        Utils.setUserToSetPermissionsFor(requestData.optString("rWid"));
        Utils.setDeviceToSetPermissionsFor(watch.getId());
        ImageView userAvatar = body.findViewById(R.id.civImage);
        if (null != requestData.optJSONObject("rImage")) {
            String url = requestData.optJSONObject("rImage").optString("url");
            String time= requestData.optJSONObject("rImage").optString("mtime");
            // A non-empty mtime is appended as a query value so Picasso fetches a fresh copy when
            // the picture changes, e.g. ".../a.jpg" with mtime "42" becomes ".../a.jpg?_t=42".
            if (time != null && time.length() > 0) {
                url += "?_t=" + time;
            }
            Picasso.get().load(url).placeholder(R.drawable.icon_camera_for_circle).into(userAvatar);
        } else {
            userAvatar.setVisibility(View.GONE);
        }
        // The permission keys and their descriptions come from two parallel resource arrays; the
        // adapter's checked items are keys from the first array.
        final String[] requestDevicePermissions = getResources().getStringArray(R.array.requestDevicePermissions);
        String[] requestDevicePermissionDescriptions = getResources().getStringArray(R.array.requestDevicePermissionDescriptions);
        final ListView lvPrivileges = body.findViewById(R.id.lvList);
        final PrivilegeAdapter adapter = new PrivilegeAdapter(
                getApplicationContext(),
                requestDevicePermissions,
                requestDevicePermissionDescriptions
        );
        lvPrivileges.setAdapter(adapter);
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_New_privilege_request)
                .setView(body)
                .setNegativeButton(R.string.button_Deny_all, (dialog, which) -> {
                    // Deny all sends an empty privilege object and null request data, so no
                    // contact is added.
                    JSONObject grantedPrivileges = new JSONObject();
                    Utils.setPermissionsToSet(grantedPrivileges);
                    saveUserPermissions(null);
                })
                .setPositiveButton(R.string.button_OK, (dialog, which) -> {
                    // Each checked key is granted as true; unchecked keys are simply absent from
                    // the object.
                    JSONObject grantedPrivileges = new JSONObject();
                    try {
                        for (String item : adapter.getCheckedItems()) {
                            grantedPrivileges.put(item, true);
                        }
                        Utils.setPermissionsToSet(grantedPrivileges);
                        // Passing requestData lets saveUserPermissions add the requester as a
                        // contact when "chat" is granted.
                        saveUserPermissions(requestData);
                    } catch (Exception ignored) {}
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Sends the privileges chosen in showPrivilegeRequestDialog and, for a chat grant, adds the
     * requester to the watch's phonebook; every path ends by hiding the loading indicator or
     * offering a retry.
     */
    private void saveUserPermissions(final JSONObject requestData) {
        Utils.Loge(TAG, "Giving privileges " + Utils.getPermissionsToSet().toString()
                + " for " + Utils.getDeviceToSetPermissionsFor() + " to " + Utils.getUserToSetPermissionsFor() );
        Utils.showLoading(this);
        try {
            VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                    "setPrivileges",
                    new VolleyResponse() {
                        @Override public void run() {
                            Utils.showSnackbar(Snackbar.make(mViewPager, R.string.label_Privileges_saved, Snackbar.LENGTH_SHORT));
                            // When chat is granted, the requester is added as a contact on the
                            // requested watch. The watch ID is switched to that watch for the call
                            // and restored when it ends or cannot be sent.
                            if (requestData != null && Utils.getPermissionsToSet().optBoolean("chat")) {
                                ContactItem contact = new ContactItem();
                                // The contact ID is the current time in whole seconds, e.g.
                                // 1234567890123 ms gives "1234567890".
                                contact.setContactID(String.valueOf(System.currentTimeMillis() / 1000L));
                                contact.setName(requestData.optString("rName"));
                                contact.setMsisdn(requestData.optString("rPhone"));
                                contact.setUsername(requestData.optString("rWid"));
                                contact.setIndex(1000);
                                JSONObject image = requestData.optJSONObject("rImage");
                                if (image != null && image.has("url")) {
                                    contact.setImageUrl(image.optString("url"));
                                    // A positive mtime is kept as the image time; otherwise the
                                    // current time in seconds is used.
                                    if (image.has("mtime") && image.optLong("mtime") > 0L) {
                                        contact.setImageTime(image.optLong("mtime"));
                                    } else {
                                        contact.setImageTime(System.currentTimeMillis()/1000L);
                                    }
                                }
                                String oldWatch = Utils.getWatchId();
                                Utils.setWatchId(requestData.optString("wid"));
                                Utils.setEditingContact(contact);
                                // Fragments stop updating while the watch ID points at the other
                                // watch.
                                tellAllFragmentsTo("stopUpdating");
                                try {
                                    VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                                            "setPhonebookContact",
                                            new VolleyResponse()     {
                                                @Override public void run() {
                                                    // Re-selecting the current tab goes through
                                                    // onTabReselected to onTabSelected, which restarts
                                                    // that tab's updates with the restored watch ID.
                                                    Utils.setWatchId(oldWatch);
                                                    //noinspection ConstantConditions
                                                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).select();
                                                    Utils.hideLoading();
                                                }
                                            },
                                            new VolleyResponse() {
                                                @Override public void run() {
                                                    Utils.setWatchId(oldWatch);
                                                    //noinspection ConstantConditions
                                                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).select();
                                                    Utils.showGenericErrorDialog(BaseTabsTopActivity.this,  getResponse(), null, null);
                                                    Utils.hideLoading();
                                                }
                                            }
                                    );
                                } catch (NoConnectionError noConnectionError) {
                                    Utils.setWatchId(oldWatch);
                                    //noinspection ConstantConditions
                                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).select();
                                    // The retry repeats the whole privilege save, not only the
                                    // contact step.
                                    Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                                            () -> saveUserPermissions(requestData));
                                }
                            } else {
                                // No chat grant or no request data: nothing more to send.
                                Utils.hideLoading();
                            }
                        }
                    },
                    new VolleyResponse() {
                        @Override public void run() {
                            Utils.hideLoading();
                            // The retry button repeats the save with the same request data.
                            Utils.showGenericErrorDialog(BaseTabsTopActivity.this, getString(R.string.error_Setting_privileges_s, getResponse()),
                                    () -> saveUserPermissions(requestData), null);
                        }
                    }
            );
        } catch (NoConnectionError noConnectionError) {
            Utils.hideLoading();
            Utils.showNoNetworkDialog(BaseTabsTopActivity.this, () -> saveUserPermissions(requestData));
        }
    }

    /**
     * Crop request codes; doCrop is started with the picker code plus 100, so 502 becomes 602
     * (chat), 503 becomes 603 (watch details) and 504 becomes 604 (contact).
     */
    private static final int TAKE_CUSTOM_PICTURE_CHAT = 602;
    private static final int TAKE_CUSTOM_PICTURE_BASE = 603;
    private static final int TAKE_CUSTOM_PICTURE_CONTACT = 604;
    /**
     * Permission groups for askForPermissions; some of them are also used as request codes in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_PICTURES_BASE = 106;
    private static final int PERMISSION_REQUEST_AUDIO_RECORD = 103;
    private static final int PERMISSION_REQUEST_LOCATION = 108;
    private static final int PERMISSION_REQUEST_CALL_WATCH = 109;
    private static final int PERMISSION_REQUEST_SYSTEM_ALERT_WINDOW = 110;
    private static final int PERMISSION_REQUEST_VIDEOCALL = 107;

    /**
     * what selects the permission group; whichFunction is the follow-up action, either stored
     * through Utils.setLastPermissionRequestAction or used directly as the request code, depending
     * on the group.
     */
    private void askForPermissions(int what, int whichFunction) {
        switch (what) {
            case PERMISSION_REQUEST_SYSTEM_ALERT_WINDOW:
                // The overlay permission exists only from Android M; below that nothing is asked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        // A previous "No" is remembered under "noTopPermission", so the question
                        // is not asked again.
                        if (Preferences.getBoolean(getApplicationContext(),
                                "noTopPermission", false)) {
                            break;
                        }
                        // "Yes" opens the system overlay settings for this package; the result is
                        // not tracked here.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.label_Video_Call)
                                .setMessage(R.string.label_On_top_permission_description)
                                .setPositiveButton(R.string.button_Yes,
                                        (dialog, which) -> startActivity(new Intent(
                                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + getPackageName()))))
                                .setNegativeButton(R.string.button_No,
                                        (dialog, which) ->
                                                Preferences.put(getApplicationContext(),
                                                        "noTopPermission",true)
                                )
                                .create()
                                .show();
                    }
                }
                break;
            case PERMISSION_REQUEST_PICTURES_BASE:
                String[] pictureTakePermissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                };
                // The follow-up action is stored because the system result comes back with the
                // fixed code 106, not with whichFunction.
                Utils.setLastPermissionRequestAction(whichFunction);
                // With both granted the chooser opens at once for the follow-up action, e.g. 503
                // for the watch details picture.
                if ((ContextCompat.checkSelfPermission(BaseTabsTopActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(BaseTabsTopActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    Utils.Loge(TAG, "Permissions already granted. Continuing with code " + whichFunction);
                    chooseFileOrTakePicture(whichFunction);
                } else {
                    // The system dialog is requested after an earlier denial too.
                    ActivityCompat.requestPermissions(BaseTabsTopActivity.this, pictureTakePermissions, PERMISSION_REQUEST_PICTURES_BASE);
                }
                break;

            case PERMISSION_REQUEST_AUDIO_RECORD:
                String[] recordAudioPermission = new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                // Stored for the audio group too, but the request code used below is whichFunction
                // itself.
                Utils.setLastPermissionRequestAction(whichFunction);
                if ((ContextCompat.checkSelfPermission(BaseTabsTopActivity.this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(BaseTabsTopActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    // Both granted: nothing more to do.
                    break;
                } else {
                    // onRequestPermissionsResult reacts to this only when whichFunction equals
                    // PERMISSION_REQUEST_AUDIO_RECORD, as in the chat tab's call.
                    ActivityCompat.requestPermissions(BaseTabsTopActivity.this, recordAudioPermission, whichFunction);
                }
                break;
            case PERMISSION_REQUEST_LOCATION:
                String locationPermission[] = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
                // Already granted continues with the overlay permission, as a granted request does
                // in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(BaseTabsTopActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    askForPermissions(PERMISSION_REQUEST_SYSTEM_ALERT_WINDOW, 0);
                    Utils.Loge(TAG, "Location permission already granted");
                } else {
                    // The system dialog is asked for only when no rationale is due; after a denial
                    // that calls for one, nothing is requested.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseTabsTopActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(BaseTabsTopActivity.this, locationPermission, whichFunction);
                    }
                }
                break;
            case PERMISSION_REQUEST_CALL_WATCH:
                String callPermission[] = new String[] {Manifest.permission.CALL_PHONE};
                // Already granted goes straight to the phone number dialog; otherwise the grant
                // result continues there.
                if (ContextCompat.checkSelfPermission(BaseTabsTopActivity.this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Utils.Loge(TAG, "Call permission already granted");
                    askForWatchMsisdn();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseTabsTopActivity.this,
                            Manifest.permission.CALL_PHONE)) {
                        ActivityCompat.requestPermissions(BaseTabsTopActivity.this, callPermission, whichFunction);
                    }
                }
                break;
            case PERMISSION_REQUEST_VIDEOCALL:
                String videoCallPermissions[] = new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA};

                Utils.setLastPermissionRequestAction(whichFunction);
                // The request is made if either permission is missing; with both granted no
                // follow-up runs here.
                if ((ContextCompat.checkSelfPermission(BaseTabsTopActivity.this, videoCallPermissions[0])
                        != PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(BaseTabsTopActivity.this, videoCallPermissions[1])
                        != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(BaseTabsTopActivity.this, videoCallPermissions, whichFunction);
                }
                break;
            default: break;
        }
    }

    /**
     * Continues the flows started in askForPermissions; each case looks at grantResults by
     * position, in the order the permissions were requested.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_PICTURES_BASE:
                // Only the first result, storage, is checked before the chooser opens with the
                // stored action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.Loge(TAG, "Permissions for camera granted");
                    chooseFileOrTakePicture(Utils.getLastPermissionRequestAction());
                }
                break;
            case PERMISSION_REQUEST_AUDIO_RECORD:
                // Only a denial is handled: the user is told why audio recording is needed.
                if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Utils.showGenericErrorDialog(BaseTabsTopActivity.this,
                            getString(R.string.error_Permissions_denial_record_audio_description),
                            null, null);
                }
                break;
            case PERMISSION_REQUEST_LOCATION:
                // A location grant continues with the overlay permission and redraws the watch
                // with loading.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Utils.Loge(TAG, "Permissions granted");
                    askForPermissions(PERMISSION_REQUEST_SYSTEM_ALERT_WINDOW, 0);
                    showSelectedDeviceInfo(true, false);
                }
                break;
            case PERMISSION_REQUEST_CALL_WATCH:
                // Anything but a denial of the first result, including an empty result array,
                // opens the phone number dialog.
                if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Utils.showGenericErrorDialog(BaseTabsTopActivity.this,
                            getString(R.string.error_Permission_denial_call_description),
                            null, null);
                } else {
                    askForWatchMsisdn();
                }
                break;
            case PERMISSION_REQUEST_VIDEOCALL:
                // A denial of either microphone or camera tells the video call activity to cancel
                // its call.
                if (((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED))
                        || ((grantResults.length > 1) && (grantResults[1] != PackageManager.PERMISSION_GRANTED))) {
                    tellIncomingVideoCallActivityTo("cancelCall");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the terms result, the picker or camera results (502–504), their crops (602–604) and
     * code 505; super is called after every case.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        Utils.Loge(TAG, "onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )");
        switch (requestCode) {
            case Constants.REQUEST_TC_AND_PP :
                // Anything but OK drops the saved credentials and token, then returns to
                // MainActivity after 500 ms.
                if (resultCode != Activity.RESULT_OK) {
                    Preferences.deleteKey(getApplicationContext(), "mUsername");
                    Preferences.deleteKey(getApplicationContext(), "mPassword");
                    Preferences.deleteKey(getApplicationContext(), "sToken");
                    mHandler.postDelayed(
                            () -> startActivity(new Intent(
                                    BaseTabsTopActivity.this,
                                    MainActivity.class)
                            ),
                            500);
                    finish();
                }
                break;
            // The three picker codes share one path and differ only in which crop code follows.
            case 502 :
            case 503 :
            case 504 :
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Data means a file was picked; no data means the camera wrote into
                        // mCapturedImageFile through EXTRA_OUTPUT.
                        if ((requestIntent != null) && (requestIntent.getData() != null)) {
                            mCapturedImageURI = requestIntent.getData();
                            Utils.Loge(TAG, "A file was selected");
                            try {
                                // The picked content is copied into the capture file so crop and
                                // rotation work on a local file.
                                InputStream in      = getContentResolver().openInputStream(mCapturedImageURI);
                                OutputStream out    = new FileOutputStream(mCapturedImageFile);
                                byte[] buf          = new byte[2048];
                                // An empty source, where the first read returns 0 or -1, copies
                                // nothing and starts no crop.
                                int read = in.read(buf);
                                if (read > 0) {
                                    do {
                                        out.write(buf, 0, read);
                                    } while ((read = in.read(buf)) != -1);
                                    mCapturedImageFile = new File(mCapturedImageFile.getAbsolutePath());
                                    // Rotation is applied to the local file, then the crop source
                                    // becomes its file URI.
                                    Utils.rotateBitmap(mCapturedImageFile);
                                    mCapturedImageURI = Uri.fromFile(mCapturedImageFile);
                                    // E.g. 503 starts the crop with 603, which
                                    // TAKE_CUSTOM_PICTURE_BASE handles.
                                    doCrop(requestCode + 100);
                                }
                                // The streams are closed only on this path; an exception jumps to
                                // the catch, which returns before the super call.
                                in.close();
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            Utils.Loge(TAG, "A picture was taken");
                            // A zero-length file means the camera wrote nothing, so no crop starts
                            // and the empty file is deleted.
                            if (mCapturedImageFile.length() > 0) {
                                Utils.rotateBitmap(mCapturedImageFile);
                                this.getContentResolver().notifyChange(mCapturedImageURI, null);
                                doCrop(requestCode + 100);
                            } else {
                                Utils.Loge(TAG, "mCapturedImageFile is 0");
                                // A path with no "/" is treated as a name in app-private storage
                                // and removed with deleteFile; any other path is deleted directly.
                                if (!mCapturedImageFile.getAbsolutePath().contains("/")) {
                                    this.deleteFile(mCapturedImageFile.getAbsolutePath());
                                } else {
                                    mCapturedImageFile.delete();
                                }
                            }
                        }
                        break;
                    // Cancelling clears all image state, so a later save in the details dialog
                    // sends no picture.
                    case Activity.RESULT_CANCELED:
                        mCapturedImageURI = null;
                        mTargetImageURI = null;
                        mCapturedImageFile = null;
                        Utils.hideLoading();
                        break;
                    default:
                        break;
                }
                break;
            case 505:
                Utils.hideLoading();
                break;
            // The cropped image is shown in the details dialog only if it is still open;
            // saveSelectedDeviceInfo later reads it back from that view.
            case TAKE_CUSTOM_PICTURE_BASE:
                if (resultCode == RESULT_OK) {
                    Utils.Loge(TAG, "Setting watch image to " + mTargetImageURI.toString());
                    if (dialogDeviceInfo != null && dialogDeviceInfo.isShowing()) {
                        CircleImageView watchIcon = dialogDeviceInfo.findViewById(R.id.device_icon);
                        Picasso.get().load(mTargetImageURI).placeholder(R.drawable.icon_camera_for_gray_circle).into(watchIcon);
                    }
                }
                Utils.hideLoading();
                break;
            // Same as the watch case, but for the contact dialog's icon.
            case TAKE_CUSTOM_PICTURE_CONTACT:
                if (resultCode == RESULT_OK) {
                    Utils.Loge(TAG, "Setting watch image to " + mTargetImageURI.toString());
                    if (dialogContactInfo != null && dialogContactInfo.isShowing()) {
                        CircleImageView contactIcon = dialogContactInfo.findViewById(R.id.device_icon);
                        Picasso.get().load(mTargetImageURI).placeholder(R.drawable.icon_camera_for_gray_circle).into(contactIcon);
                    }
                }
                Utils.hideLoading();
                break;
            // The chat fragment gets the cropped image's URI through a broadcast.
            case TAKE_CUSTOM_PICTURE_CHAT:
                if (resultCode == RESULT_OK) {
                    tellChatFragmentTo("managePhotoUri", mTargetImageURI);
                }
                break;
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, requestIntent);
    }

    /**
     * Prepares an empty capture file and opens a chooser that offers a file picker plus the
     * camera; the result comes back with id, one of 502, 503 or 504.
     */
    private void chooseFileOrTakePicture(int id) {
        Utils.showLoading(this);
        File fileDir = Utils.getExternalStorageDirectory(getApplicationContext(), Environment.DIRECTORY_PICTURES);
        // Each call uses a new name IMG_<millis>.jpg in the app's pictures directory.
        mCapturedImageFile = new File(fileDir.getAbsolutePath()+"/IMG_"+System.currentTimeMillis()+".jpg");
        // The file is created ahead of time for the camera; a failure is only logged.
        if (!mCapturedImageFile.exists()) {
            Utils.Loge(TAG, mCapturedImageFile.getAbsolutePath() +" does not exist, naturally.");
            try {
                //noinspection ResultOfMethodCallIgnored
                mCapturedImageFile.createNewFile();
            } catch (IOException e) {
                Utils.Loge(TAG, "Could not pre-create image mCapturedImageFile. Resulting image will be of a unusable resolution");
                e.printStackTrace();
            }
        }
        // The camera app writes through a content URI from the app's FileProvider authority rather
        // than a file path.
        mCapturedImageURI = GenericFileProvider.getUriForFile(
                getApplicationContext(), getPackageName()+".my.package.name.provider", mCapturedImageFile);
        // The crop target is the same URI, so the crop overwrites the captured or copied image in
        // place.
        mTargetImageURI = mCapturedImageURI;

        Utils.Loge(TAG, "mCapturedImageURI: "+ mCapturedImageURI.toString());

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoPickerIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Image Chooser");
        // The camera is added as an extra choice beside the file picker.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {captureIntent});
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Utils.Loge(TAG, "Starting activity for result with code " + id);
        startActivityForResult(chooserIntent, id);
    }

    /**
     * Crops mCapturedImageURI into mTargetImageURI as a 512 by 512 square; the result returns to
     * onActivityResult with code id.
     */
    private void doCrop(int id) {
        Utils.Loge(TAG, "Cropping image at "+ mCapturedImageURI.getPath());
        Crop.of(mCapturedImageURI, mTargetImageURI).asSquare().withAspect(512,512).start(this, id);
    }

    /**
     * Offers three actions: ask the watch to call this phone, start a video call, or call the
     * watch's phone number after the call permission.
     */
    private void showCallDialog() {
        if (dialogCallDevice == null || !dialogCallDevice.isShowing()) {
            dialogCallDevice = new Dialog(BaseTabsTopActivity.this, R.style.DialogTheme);
            dialogCallDevice.setContentView(R.layout.custom_dialog_call_device);
            Window window = dialogCallDevice.getWindow();
            //noinspection ConstantConditions
            window.getAttributes().gravity = Gravity.CENTER;
            dialogCallDevice.findViewById(R.id.iv_myki_call_me).setOnClickListener(v -> {
                tellWatchToCallMe();
                dialogCallDevice.dismiss();
            });
            dialogCallDevice.findViewById(R.id.iv_video_call).setOnClickListener(v -> {
                performVideoCall();
                dialogCallDevice.dismiss();
            });
            dialogCallDevice.findViewById(R.id.iv_call_myki).setOnClickListener(v -> {
                askForPermissions(PERMISSION_REQUEST_CALL_WATCH, PERMISSION_REQUEST_CALL_WATCH);
                dialogCallDevice.dismiss();
            });
            dialogCallDevice.show();
        }
    }

    /**
     * Asks the watch to call the account phone through a "sendDevCmd" request; failures reopen
     * this dialog through retry.
     */
    private void tellWatchToCallMe() {
        if (dialogMsisdn == null || !dialogMsisdn.isShowing()) {
            dialogMsisdn = new Dialog(BaseTabsTopActivity.this, R.style.DialogTheme);
            dialogMsisdn.setContentView(R.layout.custom_dialog_device_msisdn);
            Window window = dialogMsisdn.getWindow();
            //noinspection ConstantConditions
            window.getAttributes().gravity = Gravity.CENTER;

            final CircleImageView civDeviceIcon = dialogMsisdn.findViewById(R.id.device_icon);
            if (Utils.getWatchIcon().length() > 0) {
                Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_gray_circle).into(civDeviceIcon);
            }
            ((TextView) dialogMsisdn.findViewById(R.id.mTitle)).setText(R.string.label_MyKi_Call_Me);
            ((TextView) dialogMsisdn.findViewById(R.id.btn_save)).setText(R.string.label_MyKi_Call_Me);
            ((EditText) dialogMsisdn.findViewById(R.id.etMsisdn)).setText(Utils.getAccountPhone());
            dialogMsisdn.findViewById(R.id.btn_save).setOnClickListener(v1 -> {
                try {
                    JSONObject settingToSend = new JSONObject();
                    settingToSend.put("type", "calLme");
                    // The command carries Utils.getAccountPhone(); the text field only shows that
                    // number and its edits are not read.
                    settingToSend.put("msisdn", Utils.getAccountPhone());
                    Utils.setSettingToSend(settingToSend);
                    VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                            "sendDevCmd",
                            new VolleyResponse() {
                                @Override public void run() {
                                    dialogMsisdn.dismiss();
                                    final AlertDialog alert = new AlertDialog.Builder(BaseTabsTopActivity.this)
                                            .setMessage(getString(R.string.label_Watch_is_calling_you,
                                                    Utils.getWatchNickname()))
                                            .setPositiveButton(R.string.button_OK, null)
                                            .setCancelable(true)
                                            .create();
                                    alert.show();
                                    // The confirmation closes itself after 3000 ms unless the user
                                    // closes it first.
                                    mHandler.postDelayed(alert::dismiss, 3000L);
                                }
                            },
                            new VolleyResponse() {
                                @Override public void run() {
                                    dialogMsisdn.dismiss();
                                    Utils.showGenericErrorDialog(BaseTabsTopActivity.this,
                                            getString(R.string.error_Sending_message),
                                            BaseTabsTopActivity.this::tellWatchToCallMe, null);
                                }
                            });
                } catch (NoConnectionError noConnectionError) {
                    dialogMsisdn.dismiss();
                    Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                            BaseTabsTopActivity.this::tellWatchToCallMe);
                } catch (JSONException ignored) {}
            });
            dialogMsisdn.show();
        }
    }

    /**
     * Asks for the watch's phone number, saves it with setSettings, reloads the settings and dials
     * the stored number; a missing number reopens this dialog.
     */
    private void askForWatchMsisdn() {
        if (dialogMsisdn == null || !dialogMsisdn.isShowing()) {
            dialogMsisdn = new Dialog(BaseTabsTopActivity.this, R.style.DialogTheme);
            dialogMsisdn.setContentView(R.layout.custom_dialog_device_msisdn);
            Window window = dialogMsisdn.getWindow();
            //noinspection ConstantConditions
            window.getAttributes().gravity = Gravity.CENTER;

            final CircleImageView civDeviceIcon = dialogMsisdn.findViewById(R.id.device_icon);
            if (Utils.getWatchIcon().length() > 0) {
                Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_gray_circle).into(civDeviceIcon);
            }
            ((TextView) dialogMsisdn.findViewById(R.id.mTitle)).setText(R.string.label_Call_MyKi);
            ((TextView) dialogMsisdn.findViewById(R.id.btn_save)).setText(R.string.label_Call_MyKi);
            ((EditText) dialogMsisdn.findViewById(R.id.etMsisdn)).setText(Utils.getWatchSettings().optString("msisdn", ""));
            dialogMsisdn.findViewById(R.id.btn_save).setOnClickListener(v1 -> {
                // The typed number is used as entered, without any format check.
                String msisdn = ((EditText) dialogMsisdn.findViewById(R.id.etMsisdn)).getText().toString();
                Utils.setWatchPhoneNumber(msisdn);

                try {
                    Utils.showLoading(this);
                    Utils.Loge(TAG, "Saving phone number " + msisdn);
                    Utils.getWatchSettings().put("msisdn", msisdn);
                    VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                            "setSettings",
                            new VolleyResponse() {
                                @Override public void run() {
                                    Utils.Loge(TAG, "Number saved. Asking for settings.");
                                    VolleySingleton.getInstanceNoNetCheck(BaseTabsTopActivity.this).sendRequest(
                                            "getSettings",
                                            new VolleyResponse() {
                                                @Override public void run() {
                                                    Utils.hideLoading();
                                                    dialogMsisdn.dismiss();
                                                    Utils.Loge(TAG, "Settings received.");
                                                    try {
                                                        // The same keys as in getSelectedDeviceSettings are
                                                        // removed, except "appVersions", before the settings
                                                        // are stored.
                                                        JSONObject jo = new JSONObject(getResponse());
                                                        jo.remove("type");
                                                        jo.remove("seenCalls");
                                                        jo.remove("location");
                                                        jo.remove("serial");
                                                        Utils.setWatchSettings(jo);
                                                        if (jo.has("name")) {
                                                            Utils.setWatchNickname(jo.optString("name"));
                                                        }
                                                        // The call uses the number as the server stored it,
                                                        // not the typed text.
                                                        if (jo.has("msisdn")) {
                                                            String phone = jo.optString("msisdn");
                                                            Utils.setWatchPhoneNumber(phone);
                                                            Utils.call(BaseTabsTopActivity.this, phone);
                                                        } else {
                                                            askForWatchMsisdn();
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            },
                                            null
                                    );
                                }
                            },
                            new VolleyResponse() {
                                // Save failure: the retry button reopens this dialog.
                                @Override public void run() {
                                    Utils.hideLoading();
                                    dialogMsisdn.dismiss();
                                    Utils.showGenericErrorDialog(BaseTabsTopActivity.this,
                                            getString(R.string.error_Saving_settings_s, getResponse()),
                                            BaseTabsTopActivity.this::askForWatchMsisdn, null);
                                }
                            });
                }  catch(JSONException ignored) {
                } catch (NoConnectionError noConnectionError) {
                    dialogMsisdn.dismiss();
                    Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                            BaseTabsTopActivity.this::askForWatchMsisdn);
                }
            });
            dialogMsisdn.show();
        }
    }

    /**
     * Starts IncomingVideoCallActivity for the selected watch and records the watch and direction
     * 12 through Utils.
     */
    private void performVideoCall() {
        Utils.Loge(TAG, "MyKi Video CALL "+ Utils.getWatchId() +"!!");
        Intent watchCall = new Intent(BaseTabsTopActivity.this, IncomingVideoCallActivity.class);
        // REORDER_TO_FRONT brings a running video call screen to the front instead of stacking a
        // second one.
        watchCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        watchCall.putExtra("direction", 12);
        watchCall.putExtra("watchID", mSelectedWatchID);
        Utils.setLastVideoCallWatchID(mSelectedWatchID);
        Utils.setLastVideoCallDirection(12);
        startActivity(watchCall);
    }

    /**
     * Opens a date picker at the watch's birth date: the field's text if it has at least 10
     * characters, else the saved "birth", else the fixed date in date2000.
     */
    private void showCalendarDialog() {
        Date date2000 = new Date();
        date2000.setTime(946677600000L);
        String currentDate = ((TextView) dialogDeviceInfo.findViewById(R.id.et_dob)).getText().toString();
        // E.g. "5.3.2010" has 8 characters, so the saved "birth" value is tried next, with
        // "01.01.2000" as its default.
        if (currentDate.length() < 10) {
            currentDate = Utils.getWatchSettings().optString("birth", "01.01.2000");
        }
        currentDate = currentDate.length() < 10 ? simpleDateFormat.format(date2000) : currentDate;
        Date date = date2000;
        // Unparseable text keeps date2000 as the starting date.
        try {
            date = simpleDateFormat.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        dialogCalendar = new DatePickerDialog(this, onDateSetListener,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        );
        dialogCalendar.show();
    }

    /**
     * Writes the picked date into the settings object and the details field as dd.MM.yyyy, the
     * format showCalendarDialog parses.
     */
    private final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                // The picker's month is 0-based, so month 0 and day 7 become "07.01." followed by
                // the year.
                month += 1;
                String dob = ""+(day < 10?"0":"")+day+"."+ (month < 10?"0":"")+month+"."+year;
                Utils.getWatchSettings().put("birth", dob);
                ((TextView) dialogDeviceInfo.findViewById(R.id.et_dob)).setText(dob);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the picked position as the "gender" integer, matching the index lookup in
     * showDeviceInfoDialog.
     */
    private void showGenderDialog() {
        AlertDialog.Builder b;
        b = new AlertDialog.Builder(this);
        b.setTitle(R.string.label_Choose_child_gender)
                .setItems(R.array.Genders, (dialog, which) -> {
                    try {
                        Utils.getWatchSettings().put("gender", which);
                        String[] genders = BaseTabsTopActivity.this.getResources().getStringArray(R.array.Genders);
                        ((EditText) dialogDeviceInfo.findViewById(R.id.et_gender)).setText(genders[which]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(R.string.button_Cancel, null);
        AlertDialog ad = b.create();
        ad.show();
    }

    /**
     * Edits the daily time and distance goals and saves them with their own setSettings call.
     */
    private void showDailyGoalsDialog() {
        // time_goal is in minutes and split into hours and minutes, e.g. 90 shows 01:30;
        // distance_goal is shown as a whole number.
        final long timeGoal = Utils.getWatchSettings().optInt("time_goal", 0);
        final double distanceGoal = Utils.getWatchSettings().optInt("distance_goal", 0);
        // Holds the new total in minutes; it changes only when a picker moves, so untouched
        // pickers keep the loaded goal.
        final long[] newTimeGoal = {timeGoal};
        final Dialog d = new Dialog(BaseTabsTopActivity.this, R.style.DialogTheme);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.custom_dialog_goals);
        final NumberPicker hours = d.findViewById(R.id.numberPicker1);
        final NumberPicker mins = d.findViewById(R.id.numberPicker2);
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setFormatter(twoDigitFormatter);
        hours.setValue((int) (timeGoal / 60));
        mins.setMinValue(0);
        mins.setMaxValue(59);
        mins.setFormatter(twoDigitFormatter);
        mins.setValue((int) (timeGoal % 60));
        // Both pickers recompute the total, e.g. 2 hours and 15 minutes give 135.
        hours.setOnValueChangedListener((numberPicker, i, i1) -> newTimeGoal[0] = hours.getValue()*60 + mins.getValue());
        mins.setOnValueChangedListener((numberPicker, i, i1) -> newTimeGoal[0] = hours.getValue()*60 + mins.getValue());
        final EditText et = d.findViewById(R.id.goals_dialog_distance_et);
        et.setText(String.valueOf((int) distanceGoal));
        d.findViewById(R.id.btn_save).setOnClickListener(v -> {
            String distanceText = et.getText().toString();
            // An empty field saves 0 as the distance goal.
            int distance = distanceText.isEmpty() ? 0 : Integer.parseInt(distanceText);
            try {
                Utils.getWatchSettings().put("distance_goal", distance);
                Utils.getWatchSettings().put("time_goal", newTimeGoal[0]);
                try {
                    VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                            "setSettings",
                            new VolleyResponse() {
                                @Override public void run() {
                                    d.dismiss();
                                }
                            },
                            new VolleyResponse() {
                                @Override public void run() {
                                    Utils.showGenericErrorDialog(BaseTabsTopActivity.this, getResponse(), null, null);
                                }
                            }
                    );
                } catch (NoConnectionError noConnectionError) {
                    // With no connection the dialog stays open and no retry is offered.
                    Utils.showNoNetworkDialog(BaseTabsTopActivity.this, null);
                }
            } catch (JSONException e) {
                Utils.Loge(TAG, "Failed to set goals in settings: "+ e.getMessage());
            }
        });
        d.show();
    }

    /**
     * Pads single digits for the pickers, e.g. 5 shows "05" and 12 stays "12".
     */
    private final NumberPicker.Formatter twoDigitFormatter = value -> (value < 10 ? "0" : "") + value;

    /**
     * Receives the "baseTabsTopActivity" commands registered in onCreate as not exported and runs
     * the action named by the "what" extra; with no "what" it reselects the current watch.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getStringExtra("what");
            Utils.Loge(TAG, "Received command to " + what);
            if (null != what) switch (what) {
                // Both notification cases reselect the current watch with a one-shot flag, so the
                // reload ends in the contacts screen or the chat tab.
                case "notificationCameForDevice_make_friend":
                    int index = Utils.getWatchIndexById(Utils.getWatchId());
                    if (index >= 0) {
                        openContactsOnLoad = true;
                        deviceSelected(index, false);
                    }
                    break;
                case "notificationCameForDevice_chat":
                    int index2 = Utils.getWatchIndexById(Utils.getWatchId());
                    if (index2 >= 0) {
                        switchToChatOnLoad = true;
                        deviceSelected(index2, false);
                    }
                    break;

                case "crashAndBurn!":
                    Utils.Loge(TAG, "Ouch :X");
                    finish();
                    // Ends the whole process right after finishing the activity.
                    System.exit(0);
                    break;

                case "performVideoCall":
                    performVideoCall();
                    break;

                case "showDailyGoalsDialog":
                    showDailyGoalsDialog();
                    break;

                // Opens the watch details dialog through the header picture's click listener.
                case "showDevicePhotoEditor":
                    ivCamera.performClick();
                    break;

                case "showCallDialog":
                    showCallDialog();
                    break;

                case "openDeviceContacts":
                    startActivity(new Intent(BaseTabsTopActivity.this, ContactsActivity.class));
                    break;

                case "askMicrophonePermissions":
                    if (intent.getExtras() != null) {
                        Utils.Loge(TAG, "Extras: " + intent.getExtras().toString());
                        // The "command" extra becomes the follow-up action, 0 if it is absent.
                        askForPermissions(PERMISSION_REQUEST_AUDIO_RECORD, intent.getIntExtra("command", 0));
                    }
                    break;

                case "askCameraPermissions":
                    if (intent.getExtras() != null) {
                        Utils.Loge(TAG, "Extras: " + intent.getExtras().toString());
                        askForPermissions(PERMISSION_REQUEST_PICTURES_BASE, intent.getIntExtra("command", 0));
                    }
                    break;

                // Chooses the first tab the watch allows, in the order map, chat, settings.
                case "goToFirstTab":
                    if (tabLayout != null) {
                        if (Utils.hasPermission("track")) {
                            Objects.requireNonNull(tabLayout.getTabAt(TAB_INDEX_MAP)).select();
                        } else if (Utils.hasPermission("chat")) {
                            Objects.requireNonNull(tabLayout.getTabAt(TAB_INDEX_CHAT)).select();
                        } else if (Utils.hasPermission("modify")) {
                            Objects.requireNonNull(tabLayout.getTabAt(TAB_INDEX_SETTINGS)).select();
                        }
                    }
                    break;

                case "showPendingPrivilegeRequests":
                    if (intent.getExtras() != null) {
                        Utils.Loge(TAG, "Extras: " + intent.getExtras().toString());
                        checkPrivilegeRequests();
                    }
                    break;

                case "getDeviceList":
                    getWatchListAndInitialiseViews(false);
                    break;


                // Drops the loading and error dialogs, then opens MainActivity over the stack with
                // CLEAR_TOP after 500 ms and finishes.
                case "loggedOut":
                    Utils.hideLoading();
                    Utils.hideGenericErrorDialog();
                    Intent mainScreen = new Intent(BaseTabsTopActivity.this, MainActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mHandler.postDelayed(() -> startActivity(mainScreen), 500);
                    finish();
                    break;

                case "registerForNotifications":
                    registerForNotifications();
                    break;

                default: break;
            } else {
                // A command without "what" re-runs the selection chain for the current watch,
                // without moving to the map tab.
                int index = Utils.getWatchIndexById(Utils.getWatchId());
                if (index >= 0) {
                    deviceSelected(index, false);
                }
            }
            // Clearing the intent stops onResume from handling the notification extras of the
            // launching intent again.
            setIntent(null);
        }
    };



    /**
     * Loads the account settings into Utils and shows the first pending request in "privRequests";
     * there is no error handler, and only one request is shown per call.
     */
    private void checkPrivilegeRequests() {

        try {
            VolleySingleton.getInstance(BaseTabsTopActivity.this).sendRequest(
                    "getUserSettings",
                    new VolleyResponse() {
                        @Override public void run() {
                            try {
                                Utils.Loge(TAG, "userSettings: "+ (new JSONObject(getResponse()).toString(2)));
                                // A reply that cannot be parsed is ignored, so the previous
                                // account settings in Utils are used below.
                                Utils.setAccountSettings(new JSONObject(getResponse()));
                            } catch (Exception ignored) {}
                            JSONArray privReqs = Utils.getAccountSettings().optJSONArray("privRequests");
                            if (privReqs != null && privReqs.length() > 0) {
                                // A first entry that is not an object is reported as an error
                                // rather than shown.
                                if (privReqs.optJSONObject(0) == null) {
                                    Utils.showGenericErrorDialog(BaseTabsTopActivity.this,
                                            getString(R.string.error_No_privilege_requests),
                                            null, null
                                    );
                                } else {
                                    showPrivilegeRequestDialog(privReqs.optJSONObject(0));
                                }
                            } else {
                                Utils.Loge(TAG, "No privilege requests at this time.");
                            }
                        }
                    },
                    null
            );
        } catch (NoConnectionError noConnectionError) {
            Utils.showNoNetworkDialog(BaseTabsTopActivity.this,
                    BaseTabsTopActivity.this::checkPrivilegeRequests);
        }
    }

    /**
     * Sends the same command to all five fragments, e.g. "stopUpdating" before saveUserPermissions
     * switches to another watch's ID.
     */
    private void tellAllFragmentsTo(String what) {
        tellMapFragmentTo(what);
        tellHistoryFragmentTo(what);
        tellHealthFragmentTo(what);
        tellChatFragmentTo(what);
        tellDeviceSettingsFragmentTo(what);
    }

    /**
     * Each fragment listens on its own action ("aMapFragment" and so on) and reads the command
     * from "what".
     */
    private void tellMapFragmentTo(String what) {
        Intent intent = new Intent("aMapFragment");
        intent.putExtra("what", what);
        sendBroadcast(intent);
    }

    private void tellHistoryFragmentTo(String what) {
        Intent intent = new Intent("aHistoryFragment");
        intent.putExtra("what", what);
        sendBroadcast(intent);
    }

    private void tellHealthFragmentTo(String what) {
        Intent intent = new Intent("aHealthFragment");
        intent.putExtra("what", what);
        sendBroadcast(intent);
    }

    private void tellChatFragmentTo(String what) {
        Intent intent = new Intent("aChatFragment");
        intent.putExtra("what", what);
        sendBroadcast(intent);
    }

    private void tellIncomingVideoCallActivityTo(String what) {
        Intent intent = new Intent("aIncomingVideoCallActivity");
        intent.putExtra("what", what);
        sendBroadcast(intent);
    }

    private void tellDeviceSettingsFragmentTo(String what) {
        Intent intent = new Intent("aDeviceSettingsFragment");
        intent.putExtra("what", what);
        sendBroadcast(intent);
    }

    /**
     * Same chat broadcast with an added "uri" extra, used to hand over a cropped photo.
     */
    private void tellChatFragmentTo(String what, Uri uri) {
        Intent intent = new Intent("aChatFragment");
        intent.putExtra("what", what);
        intent.putExtra("uri", uri);
        sendBroadcast(intent);
    }

    /**
     * With "track", back from any other tab returns to the map; otherwise a second press within
     * 2000 ms closes the screen.
     */
    @Override public void onBackPressed() {
        if (Utils.hasPermission("track") && mTabPosition > 0) {
            //noinspection ConstantConditions
            tabLayout.getTabAt(TAB_INDEX_MAP).select();
        } else {
            if (backPressedOnce) {
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            } else {
                backPressedOnce = true;
                Toast.makeText(getApplicationContext(), R.string.label_Press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                mHandler.postDelayed(() -> backPressedOnce = false, 2000L);
            }
        }
    }

    /**
     * Public so fragments can stop tab swipes while they need touch input; unlockViewPager enables
     * swipes again even when setupTabIcons locked them for a watch without "owner".
     */
    public void lockViewPager() {
        if (mViewPager != null) {
            mViewPager.setSwipeLocked(true);
        }
    }

    public void unlockViewPager() {
        if (mViewPager != null) {
            mViewPager.setSwipeLocked(false);
        }
    }

    /**
     * Keeps the tab icons, the keep-screen-on flag and the fragments' update state in step with
     * the selected tab, saves the position and refreshes the friend-request badge.
     */
    TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            int oldTab = mTabPosition;
            mTabPosition = tab.getPosition();
            Utils.Loge(TAG, "onTabSelected position: "+ mTabPosition);
            // Every icon is reset to inactive first, then the selected tab gets its active icon.
            for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++) {
                //noinspection ConstantConditions
                tabLayout.getTabAt(tabIndex).getCustomView()
                        .findViewById(R.id.icon).setBackgroundResource(tabIcons[tabIndex]);
            }
            //noinspection ConstantConditions
            tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(tabIconsActive[mTabPosition]);
            // The health fragment's dialog container is hidden by a direct call, not a broadcast,
            // on every tab change.
            healthFragment.hideDialogContainer();
            switch (mTabPosition) {
                case TAB_INDEX_MAP:
                    // The screen stays on only on the map tab; each other tab clears the flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Coming from another tab loads with a spinner, e.g. from chat (3) showLoading
                    // is true, while reselecting the map (0) gives false.
                    showSelectedDeviceInfo((oldTab > 0), false);
                    tellHistoryFragmentTo("stopUpdating");
                    tellHealthFragmentTo("stopUpdating");
                    tellChatFragmentTo("stopUpdating");
                    tellDeviceSettingsFragmentTo("stopUpdating");
                    break;

                case TAB_INDEX_HISTORY:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    tellHistoryFragmentTo("showSelectedDeviceWithLoading");
                    tellMapFragmentTo("stopUpdating");
                    tellHealthFragmentTo("stopUpdating");
                    tellChatFragmentTo("stopUpdating");
                    tellDeviceSettingsFragmentTo("stopUpdating");
                    break;

                case TAB_INDEX_HEALTH:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Utils.Loge(TAG, "HEALTH!_!!!111");
                    tellMapFragmentTo("stopUpdating");
                    tellChatFragmentTo("stopUpdating");
                    tellHealthFragmentTo("loadData");
                    tellDeviceSettingsFragmentTo("stopUpdating");
                    break;

                case TAB_INDEX_CHAT:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    askForPermissions(PERMISSION_REQUEST_AUDIO_RECORD, PERMISSION_REQUEST_AUDIO_RECORD);
                    tellMapFragmentTo("stopUpdating");
                    tellHealthFragmentTo("stopUpdating");
                    tellChatFragmentTo("loadChatHistory");
                    tellDeviceSettingsFragmentTo("stopUpdating");
                    break;

                case TAB_INDEX_SETTINGS:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    tellMapFragmentTo("stopUpdating");
                    tellHealthFragmentTo("stopUpdating");
                    tellChatFragmentTo("stopUpdating");
                    tellDeviceSettingsFragmentTo("updateSettings");
                    break;

                default: break;
            }
            // Saved so the position can be restored; setupTabIcons uses the field to mark the
            // active icon.
            Preferences.put(getApplicationContext(), "mTabPosition", mTabPosition);
            checkTabBalloons();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            try {
                healthFragment.hideDialogContainer();
                // Any failure while resetting the icon is printed and the badge is still
                // refreshed.
                tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(tabIcons[tab.getPosition()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkTabBalloons();
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Utils.Loge(TAG, "onTabReselected position: "+ tab.getPosition());
            // Reselection repeats the full selection work; saveUserPermissions relies on this to
            // restart a tab's updates after switching watch IDs.
            onTabSelected(tab);
        }
    };
}
