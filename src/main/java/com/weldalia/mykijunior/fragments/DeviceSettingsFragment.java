/*
 * Shows the current watch's settings as a list, keeps that list refreshed from the server, and
 * lets the user edit several settings in dialogs. onCreateView first draws the list from cached
 * data, then fetches the settings and the latest OTA release, and each result rebuilds the list
 * through setSettings. setSettings posts mGetSettingsRunnable on mHandler while
 * BaseTabsTopActivity.mTabPosition is 4, and each poll response calls setSettings again, so the
 * refresh loop runs through both members. Editors change the shared JSONObjects dndSetting,
 * autoPowerOff and batterySaveMode and the global object from Utils.getWatchSettings before
 * sending setSettings; the DND and battery editors stop polling while open. A receiver registered
 * in onCreateView and removed in onDestroyView lets other components trigger a refresh or stop
 * polling.
 */
package com.weldalia.mykijunior.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.AboutDeviceActivity;
import com.weldalia.mykijunior.activities.AlarmsActivity;
import com.weldalia.mykijunior.activities.AudioSettingsActivity;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.activities.DisplaySettingsActivity;
import com.weldalia.mykijunior.activities.GameTimeActivity;
import com.weldalia.mykijunior.activities.PaymentsActivity;
import com.weldalia.mykijunior.adapters.DeviceSettingsAdapter;
import com.weldalia.mykijunior.items.DeviceSetting;
import com.weldalia.mykijunior.items.WatchNickname;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built through newInstance. mContext must be set by onAttach before onCreateView runs, because
 * the receiver registration and the first requests use it.
 */
public class DeviceSettingsFragment extends Fragment {

    private final static String TAG = "DevSetFragment";
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every delayed poll is posted to it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Rebuilt from scratch on each setSettings call. Click positions index into this list, so it
     * must stay the same list the adapter was given.
     */
    private ArrayList<DeviceSetting> mSettings;
    private View mView;
    private Context mContext;
    /**
     * Entry for the current watch id. setSettings reads its friend request count for the Contacts
     * badge.
     */
    private WatchNickname watchNickname;

    /**
     * Values stored as each DeviceSetting index. The click handler switches on these rather than
     * on list position, because the Update and Payments rows are added only conditionally, which
     * shifts the positions of every other row.
     */
    private static final int SET_ITEM_UPDATE 	=0;
    private static final int SET_ITEM_PAYMENTS 	=1;
    private static final int SET_ITEM_MY_CHILD 		=2;
    private static final int SET_ITEM_CONTACTS 		=3;
    private static final int SET_ITEM_AUDIO 		=4;
    private static final int SET_ITEM_DND 		=5;
    private static final int SET_ITEM_APO 		=6;
    private static final int SET_ITEM_LOW_POWER	=7;
    private static final int SET_ITEM_ALARMS 	=8;
    private static final int SET_ITEM_FACE	 	=9;
    private static final int SET_ITEM_PLAY	 	=10;
    private static final int SET_ITEM_LANG	 	=11;
    private static final int SET_ITEM_SYSTEM 	=12;

    /**
     * Pads single digits for the time pickers, so 7 shows as "07" and 12 stays "12".
     */
    private final NumberPicker.Formatter twoDigitFormatter = value -> (value < 10 ? "0" : "") + value;
    /**
     * dndSetting is the live copy that the DND editor changes on every picker or toggle event.
     * previousDndSetting is the snapshot written back when the editor is dismissed.
     */
    JSONObject dndSetting = null;
    JSONObject previousDndSetting = null;
    JSONObject autoPowerOff = null;
    JSONObject batterySaveMode = null;
    /**
     * Both values are formatted as seconds since the epoch. The Update row appears when
     * latestVersion is greater than currentVersion.
     */
    long latestVersion = 0;
    long currentVersion = 0;
    /**
     * Delay in milliseconds, here 10 seconds, used for both regular polls and retries after a
     * failed poll.
     */
    int mGetSettingsTimeout = 10 * 1000;
    String latestVersionInfo = "0";
    String currentVersionInfo = "0";
    /**
     * Editors are kept in fields so a second tap does not open a duplicate while one is showing,
     * and so the save handlers can read its pickers.
     */
    Dialog dndModeEditor;
    Dialog batterySaveModeEditor;
    Dialog autoPowerOffEditor;
    // Define the code block to be executed
    Runnable mGetSettingsRunnable = () -> {
        // sendRequest throws NoConnectionError synchronously, which is caught below. Otherwise the
        // result arrives in one of the two callbacks.
        try {
            VolleySingleton.getInstance(mContext).sendRequest("getSettings", new VolleyResponse() {
                @Override
                public void run() {
                    JSONObject jsonWatchSettings = null;
                    try {
                        // Remove the Runnable, in case it was posted again
                        // while we were waiting for volley response and
                        // after a new getSettings was executed
                        mHandler.removeCallbacks(mGetSettingsRunnable);
                        // A parse failure, or an exception inside updateWatchSettings, drops into
                        // the catch below and schedules a retry. On success no post happens here,
                        // because setSettings posts the next poll.
                        jsonWatchSettings = new JSONObject(getResponse());
                        Utils.Loge(TAG, "Settings received. fwVersion: " +
                                jsonWatchSettings.optLong("fwVersion") +
                                ", locked: "+  jsonWatchSettings.optBoolean("locked", false));
                        updateWatchSettings(jsonWatchSettings);
                    } catch (Exception ignored) {
                        // Retries happen only while the settings tab, position 4, is selected, so
                        // polling ends once the user switches away.
                        if (BaseTabsTopActivity.mTabPosition == 4) {
                            mHandler.postDelayed(mGetSettingsRunnable, mGetSettingsTimeout);
                        }
                    }
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    // The loading indicator is hidden here because setSettings, which normally
                    // hides it, does not run on this path.
                    Utils.hideLoading();
                    if (BaseTabsTopActivity.mTabPosition == 4) {
                        // Repeat getting settings after a certain delay seconds
                        mHandler.postDelayed(mGetSettingsRunnable, mGetSettingsTimeout);
                    }
                }
            });
        } catch (NoConnectionError e) {
            if (BaseTabsTopActivity.mTabPosition == 4) {
                mHandler.postDelayed(this.mGetSettingsRunnable, mGetSettingsTimeout);
            }
        }
    };
    private final BroadcastReceiver broadcastCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "what" extra names the command. Any other value matches no case and does
            // nothing.
            String what = intent.getStringExtra("what");
            Utils.Loge(TAG, "Received command to " + what);
            switch (what) {
                case "updateSettings":
                    // Runs a fetch immediately without clearing a pending post. The success
                    // handler removes any queued copy before it schedules the next one.
                    mGetSettingsRunnable.run();
                    break;
                case "stopUpdating":
                    stopUpdating();
                    break;
            }
        }
    };
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mSettings, which matches the adapter because setSettings
            // assigns both together.
            DeviceSetting deviceSetting = mSettings.get(position);
            Utils.Loge(TAG, "Clicked on setting " + deviceSetting.getTitle());
            switch (deviceSetting.getIndex()) {
                case SET_ITEM_UPDATE:
                    // The stored value is seconds since the epoch, written by
                    // tellWatchToUpdateItself. For example, with 5000 stored and the time now
                    // 5300, 5000 > 4700 and the tap is ignored. At 5700, 5000 > 5100 is false and
                    // the dialog opens. Debuggable builds skip the limit.
                    if (Preferences.getInt(mContext, "OTA_"+Utils.getWatchId(), 0) > System.currentTimeMillis()/1000-600
                        && !BaseTabsTopActivity.isDebuggable) {
                        // Do NOT allow OTA update more than once per 10 minutes
                    } else {
                        // Ask the user if he really wants to update now
                        showUpdateFirmwareDialog();
                    }
                    break;
                case SET_ITEM_PAYMENTS:
                    startActivity(new Intent(getActivity(), PaymentsActivity.class));
                    break;
                case SET_ITEM_MY_CHILD:
                    // The hosting activity handles this row through a broadcast, and polling keeps
                    // running.
                    Utils.sendBroadcastCommand(mContext, "baseTabsTopActivity", "showDevicePhotoEditor");
                    break;
                case SET_ITEM_CONTACTS:
                    // Polling is stopped before leaving this screen, so no refresh runs while the
                    // other screen is open.
                    stopUpdating();
                    Utils.sendBroadcastCommand(mContext, "baseTabsTopActivity", "openDeviceContacts");
                    break;
                case SET_ITEM_AUDIO:
                    stopUpdating();
                    startActivity(new Intent(getActivity(), AudioSettingsActivity.class));
                    break;
                case SET_ITEM_DND:
                    showDndDialog();
                    break;
                case SET_ITEM_APO:
                    showAutoPowerOffDialog();
                    break;
                case SET_ITEM_LOW_POWER:
                    showBatterySavingDialog();
                    break;
                case SET_ITEM_ALARMS:
                    stopUpdating();
                    startActivity(new Intent(getActivity(), AlarmsActivity.class));
                    break;
                case SET_ITEM_FACE:
                    stopUpdating();
                    startActivity(new Intent(getActivity(), DisplaySettingsActivity.class));
                    break;
                case SET_ITEM_PLAY:
                    stopUpdating();
                    startActivity(new Intent(getActivity(), GameTimeActivity.class));
                    break;
                case SET_ITEM_LANG:
                    showLanguagesDialog();
                    break;
                case SET_ITEM_SYSTEM:
                    stopUpdating();
                    startActivity(new Intent(getActivity(), AboutDeviceActivity.class));
                    break;
            }
        }
    };

    /**
     * Four keys are removed before the object becomes the global watch settings, and the list is
     * then rebuilt from that stored copy.
     */
    private void updateWatchSettings(JSONObject jsonWatchSettings) {
        jsonWatchSettings.remove("type");
        jsonWatchSettings.remove("seenCalls");
        jsonWatchSettings.remove("location");
        jsonWatchSettings.remove("serial");
        Utils.setWatchSettings(jsonWatchSettings);
        setSettings();
    }

    /**
     * Removing a Runnable that is not queued is harmless, so this can be called whether or not a
     * poll is pending.
     */
    private void stopUpdating() {
        try {
            mHandler.removeCallbacks(mGetSettingsRunnable);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onAttach(Context context) {
        // mContext is set before super so registration and requests in onCreateView can use it.
        // onDetach clears it, and setSettings checks for null so late callbacks return early.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Utils.Loge(TAG, "onDetach()");
        try {
            // Cancels a queued poll so no request starts after the fragment loses its context.
            mHandler.removeCallbacks(mGetSettingsRunnable);
        } catch (Exception ignored) {

        }
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view registers once and
        // unregisters once. mContext is still set here, because onDestroyView runs before onDetach
        // in the fragment lifecycle.
        mContext.unregisterReceiver(broadcastCommandReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Utils.Loge(TAG, "onResume()");
        super.onResume();
    }

    /**
     * The fragment takes no arguments and reads everything it needs from Utils.
     */
    public static DeviceSettingsFragment newInstance() {
        return new DeviceSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receiver listens for the "aDeviceSettingsFragment" action, and registration happens
        // every time the view is created, undone in onDestroyView. Not exported, so only this app's
        // broadcasts reach it.
        ContextCompat.registerReceiver(mContext, broadcastCommandReceiver,
                new IntentFilter("aDeviceSettingsFragment"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // mView is kept because setSettings looks up the list inside it and the save callbacks
        // anchor their snackbars on it.
        mView = inflater.inflate(R.layout.fragment_device_settings, container, false);

        // When watches are already known, the list is drawn at once from cached settings, before
        // the network answers.
        if (Utils.getAllWatches().size() > 0) {
            // Seeds the stored OTA version from a resource, so setSettings can parse a latest
            // version before the OTA check returns.
            Utils.setOTAUpdateVersion(getString(R.string.last_ota_version));
            if (Utils.getAllWatches() != null && Utils.getAllWatches().size() >= Utils.getWatchIndexById(Utils.getWatchId())-1) {
                watchNickname = Utils.getAllWatches().get(Utils.getWatchIndexById(Utils.getWatchId()));
            }
            setSettings();
        }
        try {
            // The first fetch is chained: first settings, then the OTA check. The OTA check runs
            // even if parsing the settings failed, because that catch is empty.
            VolleySingleton.getInstance(getActivity()).sendRequest("getSettings", new VolleyResponse() {
                @Override
                public void run() {
                    Utils.Loge(TAG, "Settings are here, checking OTA...");

                    try {
                        JSONObject jsonWatchSettings = new JSONObject(getResponse());
                        updateWatchSettings(jsonWatchSettings);
                    } catch (Exception ignored) {
                    }
                    // Both OTA callbacks end in setSettings, so the list is rebuilt, and polling
                    // is scheduled, whether or not a newer version was found.
                    VolleySingleton.getInstanceNoNetCheck(getActivity()).checkLatestOtaUpdate(mContext, new VolleyResponse() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jo = new JSONObject(getResponse());
                                Utils.Loge(TAG, "OTA check response: "+ jo.toString(2));
                                // Both keys and a non-empty version are required. For example,
                                // {"version":"","url":...} is ignored, and a non-numeric version
                                // throws in parseLong and skips the remaining setters.
                                if (jo.has("version") && jo.has("url") && jo.optString("version").length() > 0) {
                                    // A positive value set here takes priority, because
                                    // setSettings falls back to the stored version only while
                                    // latestVersion is 0 or less.
                                    latestVersion = Long.parseLong(jo.optString("version"));
                                    Utils.setOTAUpdateVersion(jo.optString("version"));
                                    Utils.setOTAUpdateURL(jo.optString("url"));
                                    Utils.setOTAUpdateDescription(jo.optString("description"));
                                    Utils.setOTAUpdateSize(jo.optLong("size"));
                                }
                            } catch (Exception ignored) { }
                            setSettings();
                        }
                    }, new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.Loge(TAG, "Could not check for OTA update: " + getResponse());
                            setSettings();
                        }
                    });
                }
            }, new VolleyResponse() {
                // If the first fetch fails, nothing happens, and the list stays as drawn from the
                // cache.
                @Override
                public void run() {
                }
            });
        } catch (NoConnectionError ignored) {
            // Shown without a retry action, so the user must reopen the screen to fetch again.
            Utils.showNoNetworkDialog(getActivity(), null);
        }

        return mView;
    }

    /**
     * Used after saving DND so the list refreshes now instead of after the 10 second delay.
     */
    private void getSettings() {
        // First check if the Runnable is already running
        // and stop it if it is,
        try {
            mHandler.removeCallbacks(mGetSettingsRunnable);
        } catch (Exception ignored) {
        }
        // then execute it again
        mGetSettingsRunnable.run();
    }

    private void setSettings() {
        // Guards against callbacks that arrive after onDetach or before any settings exist. The
        // loading indicator is hidden here because the normal path hides it only at the end.
        if (Utils.getWatchSettings() == null || mContext == null) {
            Utils.Loge(TAG, "Could not update settings: watchSettings or context is null");
            Utils.hideLoading();
            return;
        }
        // Each object that is missing or incomplete is replaced by a default below, so the row
        // builders can call optJSONObject("off") and optBoolean without null checks.
        autoPowerOff = Utils.getWatchSettings().optJSONObject("autoPowerOff");
        dndSetting = Utils.getDndSetting();
        batterySaveMode = Utils.getBatterySaveMode();
        try {
            if (autoPowerOff == null || !autoPowerOff.has("on") || !autoPowerOff.has("off")) {
                autoPowerOff = new JSONObject("{\"off\":{\"enabled\":false,\"time\":\"23:00\",\"dow\":\"1111111\"},\"on\":{\"enabled\":false,\"time\":\"09:00\",\"dow\":\"1111111\"}}");
            }
            if (dndSetting == null || !dndSetting.has("from") || !dndSetting.has("to") || !dndSetting.has("enabled")) {
                dndSetting = new JSONObject("{\"from\":\"22:00\",\"to\":\"08:00\",\"dow\":\"0000000\",\"enabled\":false,\"silentRing\":true,\"rejectCalls\":false}");
            }
            // Deep copy through a string round trip, so later edits to dndSetting leave this
            // snapshot unchanged.
            previousDndSetting = new JSONObject(dndSetting.toString());
            if (batterySaveMode == null) {
                batterySaveMode = new JSONObject("{\"enabled\":false}");
            }
        } catch (JSONException ignored) {
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        // An empty fwVersion is replaced by a fixed non-empty value, so the parse below gets
        // digits instead of failing.
        String watchVersion = Utils.getWatchSettings().optString("fwVersion");
        if (watchVersion.length() == 0)
            watchVersion = "12345";
        currentVersion = 0;

        // Example: if the OTA check never set a version, latestVersion is 0 here and is read back
        // from the value stored through Utils.setOTAUpdateVersion.
        if (latestVersion <=0) {
            latestVersion = Long.parseLong(Utils.getOTAUpdateVersion());
        }
        // The version is read as seconds since the epoch. For example, 86400 becomes 86400000 ms,
        // one day after the epoch, formatted in the default time zone.
        latestVersionInfo = latestVersion + " / "+ dateFormatter.format(new Date(latestVersion * 1000));
        try {
            // If parsing fails, the catch leaves currentVersion at 0 and currentVersionInfo at its
            // previous text, so the Update row appears whenever latestVersion is positive.
            currentVersion = Long.parseLong(watchVersion);
            if (currentVersion > 0) {
                Date versionDate = new Date(currentVersion * 1000);
                currentVersionInfo = currentVersion + " / " + dateFormatter.format(versionDate);
            } else {
                currentVersionInfo = getString(R.string.label_Unknown);
            }
        } catch (Exception e) {
            Utils.Loge(TAG, "Failed to load watch version: " + e.getMessage());
        }

        watchNickname = Utils.getAllWatches().get(Utils.getWatchIndexById(Utils.getWatchId()));

        mSettings = new ArrayList<>();

        if (BaseTabsTopActivity.isDebuggable || latestVersion > currentVersion) {
            // Marks an update as running for 60 seconds after the stored timestamp. For example,
            // with 1000 stored and now 1030, 1000 > 970 and the row shows as disabled and loading.
            // At now 1100 it becomes a normal update row again.
            boolean isUpdating = Preferences.getInt(mContext, "OTA_"+Utils.getWatchId(), 0) > System.currentTimeMillis()/1000-60;
            // Show the option to update software
            mSettings.add(new DeviceSetting(R.drawable.icon_settings_update,
                            getString(isUpdating ? R.string.label_Your_device_is_updating : R.string.label_Update_sotware), false, SET_ITEM_UPDATE)
                    .setEnabled(!isUpdating)
                    .setLoading(isUpdating)
            );
        } else {
            // Remove the OTA_ key from Preferences, to allow re-check
            // if a newest version is available again in the future
            if(Preferences.contains(mContext, "OTA_"+Utils.getWatchId())) {
                // Deleting the key resets both the 60 second running state and the 10 minute click
                // limit for this watch.
                Preferences.deleteKey(mContext, "OTA_"+Utils.getWatchId());
            }
        }

		// The Payments row appears only in debuggable builds.
		if (BaseTabsTopActivity.isDebuggable) {
            mSettings.add(new DeviceSetting(R.drawable.icon_wallet, "Payments",
                    false, SET_ITEM_PAYMENTS));
        }
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_my_child, getString(R.string.label_My_child),
                false, SET_ITEM_MY_CHILD));
        // The badge shows the pending friend request count from the current watch entry.
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_contacts, getString(R.string.label_Contacts),
                false, SET_ITEM_CONTACTS)
                .setBalloonCount(watchNickname.getFriendRequests())
        );
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_audio,
                getString(R.string.label_Audio_and_Ringer),
                false, SET_ITEM_AUDIO));
        // The row's enabled state comes straight from the "enabled" flag of dndSetting, with false
        // as the default.
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_dnd, getString(R.string.label_DND_Mode),
                true, SET_ITEM_DND)
                .setEnabled(dndSetting.optBoolean("enabled", false))
        );
        // The row reflects only the "off" entry's flag. saveAutoPowerOff writes the same flag to
        // both entries.
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_auto_power_off, getString(R.string.label_Auto_Power_OFF),
                true, SET_ITEM_APO)
                .setEnabled(autoPowerOff.optJSONObject("off").optBoolean("enabled", false))
        );
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_battery, getString(R.string.label_Battery_save_mode_title),
                true, SET_ITEM_LOW_POWER)
                .setEnabled(batterySaveMode.optBoolean("enabled", false))
        );
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_alarms, getString(R.string.label_Alarms),
                false, SET_ITEM_ALARMS));
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_watch_face, getString(R.string.label_Watch_face_and_Display),
                false, SET_ITEM_FACE));
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_game_time, getString(R.string.label_Games_Play_Time),
                false, SET_ITEM_PLAY));
        mSettings.add(new DeviceSetting(R.drawable.icon_settings_translation, getString(R.string.label_Watch_Language),
                false, SET_ITEM_LANG));
        mSettings.add(new DeviceSetting(R.mipmap.icon_system_menu, getString(R.string.label_System_Menu),
                false, SET_ITEM_SYSTEM));


        ListView lv = mView.findViewById(R.id.lv_settings);
        // A new adapter is created on every rebuild, and the click listener below is attached
        // again to the same ListView.
        DeviceSettingsAdapter adapter = new DeviceSettingsAdapter(mContext, R.layout.fragment_device_settings, mSettings);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(onItemClickListener);

        // Schedules the next poll. Several setSettings calls close together can queue more than
        // one post, and the poll's success handler removes the extras before it queues its own.
        if (Utils.getAllWatches().size() > 0 && mContext != null && BaseTabsTopActivity.mTabPosition == 4) {
            mHandler.postDelayed(mGetSettingsRunnable, mGetSettingsTimeout);
        }
        Utils.hideLoading();
    }

    private void showUpdateFirmwareDialog() {

        Utils.Loge(TAG, "Showing OTA update dialog...");
        // The message includes latestVersionInfo, the version number and its formatted date built
        // in setSettings.
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon_settings_update)
                .setTitle(R.string.label_Software_update)
                .setMessage(getString(R.string.label_Software_update_description, latestVersionInfo))
                .setPositiveButton(R.string.button_Update_now,
                        (dialog, which) -> confirmSoftwareUpdate())
                .setNegativeButton(R.string.button_Update_later, null)
                .create()
                .show();
    }

    private void confirmSoftwareUpdate() {
        // Missing keys default to 0, so unknown data counts as low battery and not charging. For
        // example, bat 10 with charging 0 blocks the update, bat 10 with charging 1 goes ahead,
        // and bat 15 always goes ahead.
        int batteryLevel = Utils.getWatchData().optInt("bat", 0);
        int charging = Utils.getWatchData().optInt("charging", 0);
        if (batteryLevel < 15 && charging <= 0) {
            // This dialog is shown if the battery level is below 15% unless watch is charging
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.icon_settings_battery)
                    .setTitle(R.string.label_Software_update)
                    .setMessage(getString(R.string.error_Battery_level_too_low_for_update))
                    .setNegativeButton(R.string.button_OK, null)
                    .create()
                    .show();
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon_settings_update)
                .setTitle(R.string.label_Software_update)
                .setMessage(R.string.label_Software_update_final_message)
                .setPositiveButton(R.string.button_Continue,
                        (dialog, which) -> tellWatchToUpdateItself())
                .setNegativeButton(R.string.button_Cancel, null)
                .create()
                .show();
    }

    private void tellWatchToUpdateItself() {
        // An empty URL is filled from a string resource before the request is sent.
        if (Utils.getOTAUpdateURL().length() == 0) {
            // If we don't have the OTA update URL,
            // try to use the last one we have in resources
            Utils.setOTAUpdateURL(getString(R.string.last_ota_url));
        }
        try {
            VolleySingleton.getInstance(mContext).sendRequest("OTAUpdate", new VolleyResponse() {
                @Override
                public void run() {
                    // Set the flag used for not executing this more than once in 10 minutes interval
                    Preferences.put(mContext, "OTA_"+Utils.getWatchId(), (int)(System.currentTimeMillis()/1000));
                    // Show status "The device is updating"
                    setSettings();
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.icon_settings_update)
                            .setTitle(R.string.label_Software_update)
                            .setMessage(R.string.label_Your_device_is_updating)
                            .setPositiveButton(R.string.button_OK, null)
                            .create()
                            .show();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    // Show some error
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.icon_settings_update)
                            .setTitle(R.string.label_Software_update)
                            .setMessage(getString(R.string.label_Your_device_can_not_be_updated, getResponse()))
                            .setPositiveButton(R.string.button_OK, null)
                            .create()
                            .show();
                }
            });
        } catch (NoConnectionError ignored) {
            // The retry action runs this whole method again, including the URL fallback.
            Utils.showNoNetworkDialog(getActivity(), DeviceSettingsFragment.this::tellWatchToUpdateItself);
        }
    }

    private void showBatterySavingDialog() {
        if (getActivity() == null) return;
        // Opens a new editor only if none is currently visible.
        if (batterySaveModeEditor == null || !batterySaveModeEditor.isShowing()) {
            // Polling stays stopped until setSettings runs again, which both save callbacks do.
            stopUpdating();
            batterySaveModeEditor = new Dialog(getActivity(), R.style.DialogTheme);
            batterySaveModeEditor.setContentView(R.layout.custom_dialog_battery_save_mode);
            Objects.requireNonNull(batterySaveModeEditor.getWindow()).getAttributes().gravity = Gravity.CENTER;

            batterySaveModeEditor.findViewById(R.id.btn_enable).setOnClickListener(v ->
                    saveBatterySaveMode(true)
            );
            batterySaveModeEditor.findViewById(R.id.btn_disable).setOnClickListener(v ->
                    saveBatterySaveMode(false)
            );
            batterySaveModeEditor.show();
        }
    }

    private void saveBatterySaveMode(boolean enable) {
        // The editor closes before the request, and the loading indicator stays visible until one
        // of the callbacks hides it.
        batterySaveModeEditor.dismiss();
        Utils.showLoading(getActivity());
        try {
            Utils.setSettingNameToSend("batterySaveMode");
            // The new value is written into the shared settings before sending, and both callbacks
            // rebuild the list from those settings.
            batterySaveMode.put("enabled", enable);
            Utils.getWatchSettings().put("batterySaveMode", batterySaveMode);

            VolleySingleton.getInstance(mContext).sendRequest("setSettings", new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    Utils.showSnackbar(Snackbar.make(mView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));
                    setSettings();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    Utils.showSnackbar(Snackbar.make(mView, getString(R.string.error_Saving_settings_s, getResponse()), Snackbar.LENGTH_LONG));
                    setSettings(); // The function will hide the loading animation
                }
            });
        } catch (JSONException ignored) {
        } catch (NoConnectionError e) {
            // The retry sends the same enable value again. The editor is already dismissed at that
            // point.
            Utils.showNoNetworkDialog(getActivity(), () -> saveBatterySaveMode(enable));
        }
    }

    private void showDndDialog() {
        if (getActivity() == null) return;
        if (dndModeEditor == null || !dndModeEditor.isShowing()) {
            stopUpdating();
            dndModeEditor = new Dialog(getActivity(), R.style.DialogTheme);
            dndModeEditor.setContentView(R.layout.custom_dialog_dnd_mode_editor);
            Objects.requireNonNull(dndModeEditor.getWindow()).getAttributes().gravity = Gravity.CENTER;

            // The stored times are expected as "HH:mm". Splitting gives the hour at index 0 and
            // the minute at index 1, which the pickers parse.
            String[] fromPrefs = dndSetting.optString("from", "22:00").split(":");
            String[] toPrefs = dndSetting.optString("to", "08:00").split(":");
            // From time
            final NumberPicker fromHour = dndModeEditor.findViewById(R.id.numberPicker1);
            fromHour.setMinValue(0);
            fromHour.setMaxValue(23);
            fromHour.setValue(Integer.parseInt(fromPrefs[0]));
            fromHour.setFormatter(twoDigitFormatter);
            // Each picker change writes both times into dndSetting at once. The dismiss listener
            // undoes these edits unless a save succeeds first.
            fromHour.setOnValueChangedListener((picker, oldVal, newVal) -> setDndTimes());

            final NumberPicker fromMin = dndModeEditor.findViewById(R.id.numberPicker2);
            fromMin.setMinValue(0);
            fromMin.setMaxValue(59);
            fromMin.setValue(Integer.parseInt(fromPrefs[1]));
            fromMin.setFormatter(twoDigitFormatter);
            fromMin.setOnValueChangedListener((picker, oldVal, newVal) -> setDndTimes());

            // To time
            final NumberPicker toHour = dndModeEditor.findViewById(R.id.numberPicker3);
            toHour.setMinValue(0);
            toHour.setMaxValue(23);
            toHour.setValue(Integer.parseInt(toPrefs[0]));
            toHour.setFormatter(twoDigitFormatter);
            toHour.setOnValueChangedListener((picker, oldVal, newVal) -> setDndTimes());

            final NumberPicker toMin = dndModeEditor.findViewById(R.id.numberPicker4);
            toMin.setMinValue(0);
            toMin.setMaxValue(59);
            toMin.setValue(Integer.parseInt(toPrefs[1]));
            toMin.setFormatter(twoDigitFormatter);
            toMin.setOnValueChangedListener((picker, oldVal, newVal) -> setDndTimes());

            dndModeEditor.findViewById(R.id.tvSilentRing).setOnClickListener((v) -> {
                // Acts like one half of a radio pair. When silentRing is already true the tap is
                // ignored. Otherwise silentRing becomes true and rejectCalls becomes its negation,
                // false, so exactly one option stays set.
                if (dndSetting.optBoolean("silentRing", true)) return;
                try {
                    dndSetting.put("silentRing", !dndSetting.optBoolean("silentRing", true));
                    dndSetting.put("rejectCalls", !dndSetting.optBoolean("silentRing", true));
                    redrawDndToggleButtons();
                } catch (JSONException e) { e.printStackTrace(); }
            });

            dndModeEditor.findViewById(R.id.tvRejectCalls).setOnClickListener((v) -> {
                // The mirror of the silentRing handler: it sets rejectCalls to true and silentRing
                // to false, and it ignores the tap when rejectCalls is already true.
                if (dndSetting.optBoolean("rejectCalls", false)) return;
                try {
                    dndSetting.put("rejectCalls", !dndSetting.optBoolean("rejectCalls", false));
                    dndSetting.put("silentRing", !dndSetting.optBoolean("rejectCalls", false));
                    redrawDndToggleButtons();
                } catch (JSONException e) { e.printStackTrace(); }
            });

            // Functionality for DoW circle buttons
            dndModeEditor.findViewById(R.id.tb_mo).setOnClickListener(v -> setDndDaysEnabled());
            dndModeEditor.findViewById(R.id.tb_tu).setOnClickListener(v -> setDndDaysEnabled());
            dndModeEditor.findViewById(R.id.tb_we).setOnClickListener(v -> setDndDaysEnabled());
            dndModeEditor.findViewById(R.id.tb_th).setOnClickListener(v -> setDndDaysEnabled());
            dndModeEditor.findViewById(R.id.tb_fr).setOnClickListener(v -> setDndDaysEnabled());
            dndModeEditor.findViewById(R.id.tb_sa).setOnClickListener(v -> setDndDaysEnabled());
            dndModeEditor.findViewById(R.id.tb_su).setOnClickListener(v -> setDndDaysEnabled());

            // Touching outside dismisses the editor, which fires the dismiss listener and discards
            // unsaved edits.
            dndModeEditor.setCanceledOnTouchOutside(true);
            // redrawDndToggleButtons below replaces this listener according to the selected days.
            dndModeEditor.findViewById(R.id.btn_enable).setOnClickListener(v ->
                    saveDndMode(true)
            );
            // Writes the snapshot back into both the field and the global settings, then rebuilds
            // the list, which also resumes polling. After a successful save the snapshot already
            // points at the saved object.
            dndModeEditor.setOnDismissListener(d -> {
                try {
                    Utils.Loge(TAG, "dndDialog dismissed");
                    dndSetting = previousDndSetting;
                    Utils.getWatchSettings().put("dndTime", previousDndSetting);
                    setSettings();

                } catch (JSONException ignored) {}
            });
            // Brings the day toggles, radio buttons and enable button in line with dndSetting
            // before the editor appears.
            redrawDndToggleButtons();
            dndModeEditor.show();

        }
    }

    private void setDndTimes() {
        int fromHour = ((NumberPicker) dndModeEditor.findViewById(R.id.numberPicker1)).getValue();
        int fromMin = ((NumberPicker) dndModeEditor.findViewById(R.id.numberPicker2)).getValue();
        int toHour = ((NumberPicker) dndModeEditor.findViewById(R.id.numberPicker3)).getValue();
        int toMin = ((NumberPicker) dndModeEditor.findViewById(R.id.numberPicker4)).getValue();
        // Each part is zero-padded. For example, hour 9 and minute 5 give "09:05", and hour 22
        // with minute 30 gives "22:30".
        String fromTime = (fromHour < 10 ? "0":"") + fromHour +":" + (fromMin < 10 ? "0":"") + fromMin;
        String toTime = (toHour < 10 ? "0":"") + toHour + ":" + (toMin < 10 ? "0":"") + toMin;
        try {
            dndSetting.put("from", fromTime);
            dndSetting.put("to", toTime);
        } catch (JSONException ignored) {
        }
        Utils.Loge(TAG, "DND set time: " + dndSetting.toString());
    }
    private void setDndDaysEnabled() {
        // Builds one character per day, Monday first. For example, with only Monday and Friday
        // checked the result is "1000100".
        String days = "";
        days += ((ToggleButton) dndModeEditor.findViewById(R.id.tb_mo)).isChecked()? "1":"0";
        days += ((ToggleButton) dndModeEditor.findViewById(R.id.tb_tu)).isChecked()? "1":"0";
        days += ((ToggleButton) dndModeEditor.findViewById(R.id.tb_we)).isChecked()? "1":"0";
        days += ((ToggleButton) dndModeEditor.findViewById(R.id.tb_th)).isChecked()? "1":"0";
        days += ((ToggleButton) dndModeEditor.findViewById(R.id.tb_fr)).isChecked()? "1":"0";
        days += ((ToggleButton) dndModeEditor.findViewById(R.id.tb_sa)).isChecked()? "1":"0";
        days += ((ToggleButton) dndModeEditor.findViewById(R.id.tb_su)).isChecked()? "1":"0";
        try {
            dndSetting.put("dow", days);
        } catch (Exception ignored) { }
        Utils.Loge(TAG, "DND set days: " + dndSetting.toString());
        redrawDndToggleButtons();
    }

    private void redrawDndToggleButtons() {
        Utils.Loge(TAG, "DND: " + dndSetting.toString());
        // A missing "dow" is treated as "0000000", with no days selected.
        String dndDaysEnabled = dndSetting.optString("dow", "0000000");
        ((ToggleButton) dndModeEditor.findViewById(R.id.tb_mo)).setChecked(dndDaysEnabled.startsWith("1"));
        ((ToggleButton) dndModeEditor.findViewById(R.id.tb_tu)).setChecked(dndDaysEnabled.startsWith("1", 1));
        ((ToggleButton) dndModeEditor.findViewById(R.id.tb_we)).setChecked(dndDaysEnabled.startsWith("1", 2));
        ((ToggleButton) dndModeEditor.findViewById(R.id.tb_th)).setChecked(dndDaysEnabled.startsWith("1", 3));
        ((ToggleButton) dndModeEditor.findViewById(R.id.tb_fr)).setChecked(dndDaysEnabled.startsWith("1", 4));
        ((ToggleButton) dndModeEditor.findViewById(R.id.tb_sa)).setChecked(dndDaysEnabled.startsWith("1", 5));
        ((ToggleButton) dndModeEditor.findViewById(R.id.tb_su)).setChecked(dndDaysEnabled.startsWith("1", 6));

        ((RadioButton)dndModeEditor.findViewById(R.id.ivSilentRing)).setChecked(dndSetting.optBoolean("silentRing", true));
        ((RadioButton)dndModeEditor.findViewById(R.id.ivRejectCalls)).setChecked(dndSetting.optBoolean("rejectCalls", false));

        // With no day selected, the enable button is greyed out and its listener removed, so DND
        // cannot be switched on with an empty schedule. The disable button stays active in every
        // case.
        if (dndSetting.optString("dow").equals("0000000")) {
            dndModeEditor.findViewById(R.id.btn_enable).setBackgroundResource(R.drawable.round_shape_green_disabled);
            dndModeEditor.findViewById(R.id.btn_enable).setOnClickListener(null);
        } else {
            dndModeEditor.findViewById(R.id.btn_enable).setBackgroundResource(R.drawable.round_shape_green);
            dndModeEditor.findViewById(R.id.btn_enable).setOnClickListener(v ->
                    saveDndMode(true)
            );
        }
        dndModeEditor.findViewById(R.id.btn_disable).setBackgroundResource(R.drawable.round_shape_red);
        dndModeEditor.findViewById(R.id.btn_disable).setOnClickListener(v -> saveDndMode(false));

    }

    private void saveDndMode(boolean enabled) {
        try {
            // The global settings get the edited object before the request, so the server receives
            // the new DND values.
            dndSetting.put("enabled", enabled);
            Utils.getWatchSettings().put("dndTime", dndSetting);
            Utils.Loge(TAG, "Saving dndSetting: " + dndSetting.toString());
            VolleySingleton.getInstance(mContext).sendRequest("setSettings", new VolleyResponse() {
                @Override
                public void run() {
                    // The snapshot must be updated before dismiss. The dismiss listener restores
                    // previousDndSetting, and if this ran in the other order the editor would
                    // revert to the old values.
                    previousDndSetting = dndSetting;
                    dndModeEditor.dismiss();
                    Utils.showSnackbar(Snackbar.make(mView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));
                    // Refreshes at once instead of waiting for the next scheduled poll.
                    getSettings();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    // The error dialog offers a retry that sends the same enabled value again.
                    Utils.showGenericErrorDialog(getActivity(), getResponse(),
                            () -> saveDndMode(enabled),
                            null);
                }
            });
        } catch (JSONException ignored) {
        } catch (NoConnectionError e) {
            Utils.showNoNetworkDialog(getActivity(), () -> saveDndMode(enabled));
        }
    }

    private void showAutoPowerOffDialog() {
        if (getActivity() == null) return;
        if (autoPowerOffEditor == null || !autoPowerOffEditor.isShowing()) {
            autoPowerOffEditor = new Dialog(getActivity(), R.style.DialogTheme);
            autoPowerOffEditor.setContentView(R.layout.custom_dialog_auto_power_off_editor);
            Objects.requireNonNull(autoPowerOffEditor.getWindow()).getAttributes().gravity = Gravity.CENTER;

            // Missing on or off entries are filled with defaults and stored back, so
            // saveAutoPowerOff can read both of them without null checks.
            JSONObject apOff = autoPowerOff.optJSONObject("off");
            JSONObject apOn = autoPowerOff.optJSONObject("on");
            try {
                if (apOff == null) {
                    apOff = new JSONObject("{\"enabled\":false,\"time\":\"23:00\",\"dow\":\"1111111\"}");
                    autoPowerOff.put("off", apOff);
                }
                if (apOn == null) {
                    apOn = new JSONObject("{\"enabled\":false,\"time\":\"09:00\",\"dow\":\"1111111\"}");
                    autoPowerOff.put("on", apOn);
                }
            } catch (JSONException ignored) {
            }

            // Both entries are non-null here unless building a default threw a JSONException, in
            // which case the editor is not shown.
            if (apOff != null && apOn != null) {
                Utils.Loge(TAG, "APO-ON: " + apOn.toString());
                Utils.Loge(TAG, "APO-OFF: " + apOff.toString());

                final NumberPicker offHour = autoPowerOffEditor.findViewById(R.id.numberPicker1);
                offHour.setMinValue(0);
                offHour.setMaxValue(23);
                // Each picker parses its part of an "HH:mm" string, and the default is used when
                // "time" is absent.
                offHour.setValue(Integer.parseInt(apOff.optString("time", "23:00").split(":")[0]));
                offHour.setFormatter(twoDigitFormatter);

                final NumberPicker offMinute = autoPowerOffEditor.findViewById(R.id.numberPicker2);
                offMinute.setMinValue(0);
                offMinute.setMaxValue(59);
                offMinute.setValue(Integer.parseInt(apOff.optString("time", "23:00").split(":")[1]));
                offMinute.setFormatter(twoDigitFormatter);

                final NumberPicker onHour = autoPowerOffEditor.findViewById(R.id.numberPicker3);
                onHour.setMinValue(0);
                onHour.setMaxValue(23);
                onHour.setValue(Integer.parseInt(apOn.optString("time", "09:00").split(":")[0]));
                onHour.setFormatter(twoDigitFormatter);

                final NumberPicker onMinute = autoPowerOffEditor.findViewById(R.id.numberPicker4);
                onMinute.setMinValue(0);
                onMinute.setMaxValue(59);
                onMinute.setValue(Integer.parseInt(apOn.optString("time", "09:00").split(":")[1]));
                onMinute.setFormatter(twoDigitFormatter);


                autoPowerOffEditor.findViewById(R.id.btn_enable).setOnClickListener(v -> saveAutoPowerOff(true));
                autoPowerOffEditor.findViewById(R.id.btn_disable).setOnClickListener(v -> saveAutoPowerOff(false));
                autoPowerOffEditor.show();
            }
        }
    }
    private void saveAutoPowerOff(boolean enabled) {
        // The pickers are read from the open editor, so this must run while autoPowerOffEditor
        // exists.
        int offHour = ((NumberPicker) autoPowerOffEditor.findViewById(R.id.numberPicker1)).getValue();
        int offMin = ((NumberPicker) autoPowerOffEditor.findViewById(R.id.numberPicker2)).getValue();
        int onHour = ((NumberPicker) autoPowerOffEditor.findViewById(R.id.numberPicker3)).getValue();
        int onMin = ((NumberPicker) autoPowerOffEditor.findViewById(R.id.numberPicker4)).getValue();
        String apOnTime = (onHour < 10 ? "0":"") + onHour + ":" + (onMin < 10 ? "0":"") + onMin;
        String apOffTime = (offHour < 10 ? "0":"") + offHour +":" + (offMin < 10 ? "0":"") + offMin;
        try {
            // Both entries get the same enabled flag and an all-days schedule of seven ones, the
            // same one-character-per-day form used for DND days.
            autoPowerOff.optJSONObject("on").put("time", apOnTime);
            autoPowerOff.optJSONObject("on").put("dow", "1111111");
            autoPowerOff.optJSONObject("on").put("enabled", enabled);

            autoPowerOff.optJSONObject("off").put("time", apOffTime);
            autoPowerOff.optJSONObject("off").put("dow", "1111111");
            autoPowerOff.optJSONObject("off").put("enabled", enabled);

            // The updated object is placed in the global settings that the setSettings request
            // sends.
            Utils.getWatchSettings().put("autoPowerOff", autoPowerOff);
        } catch (JSONException ignored) {
        }

        Utils.Loge(TAG, "autoPowerOff setting: " + autoPowerOff.toString());
        try {
            VolleySingleton.getInstance(mContext).sendRequest("setSettings", new VolleyResponse() {
                @Override
                public void run() {
                    // The editor is dismissed only on success. On failure it stays open behind the
                    // error dialog, and the retry runs with the same enabled flag.
                    autoPowerOffEditor.dismiss();
                    Utils.showSnackbar(Snackbar.make(mView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));
                    setSettings();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.showGenericErrorDialog(getActivity(), getResponse(),
                            () -> saveAutoPowerOff(enabled),
                            null);
                }
            });
        } catch (NoConnectionError e) {
            Utils.showNoNetworkDialog(getActivity(), () -> saveAutoPowerOff(enabled));
        }
    }

    private void showLanguagesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_Choose_language);
        // The checked item is the "lang" index into the languageNames array, and 0 is used when
        // "lang" is absent.
        builder.setSingleChoiceItems(R.array.languageNames, Utils.getWatchSettings().optInt("lang", 0),
                (dialogInterface, i) -> {
                    // Store the selected language; it is sent to the watch on OK
                    try {
                        Utils.getWatchSettings().put("lang", i);
                    } catch (JSONException e) {
                        Utils.Loge(TAG, "Failed to set language to " + i);
                    }
                });

        // OK sends the whole global settings, with "lang" already written when the item was
        // tapped. Cancel sends nothing, but the value written on tap remains in the global
        // settings.
        builder.setPositiveButton(R.string.button_OK, (dialogInterface, i) -> {
            try {
                VolleySingleton.getInstance(mContext).sendRequest("setSettings", new VolleyResponse() {
                    @Override
                    public void run() {
                        Utils.showSnackbar(Snackbar.make(mView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));
                    }
                }, new VolleyResponse() {
                    @Override
                    public void run() {
                        Utils.showGenericErrorDialog(getActivity(), getString(R.string.error_Saving_settings_s, getResponse()), null, null);
                    }
                });
            } catch (NoConnectionError e) {
                // Without a connection, the retry reopens the picker instead of resending the
                // request directly.
                Utils.showNoNetworkDialog(getActivity(), () -> showLanguagesDialog());
            }
        });
        builder.setNegativeButton(R.string.button_Cancel, null);
        builder.create().show();
    }
}
