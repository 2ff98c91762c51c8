/*
 * Shows and edits a watch's audio settings, held in one JSON object that Utils stores and every
 * method here reads and changes. onCreate loads the resource arrays and calls downloadSettings,
 * which sends a "getSettings" request, stores the parsed reply and only then builds the list
 * through setUpViews. Each listener writes its change into that same JSON object, calls setUpViews
 * to rebuild all rows from it, and shows the footer. A visible footer marks unsaved edits:
 * onBackPressed checks it, and saveChanges sends "setSettings" and finishes once that succeeds.
 */
package com.weldalia.mykijunior.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.AudioSettingsAdapter;
import com.weldalia.mykijunior.items.AudioSetting;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioSettingsActivity extends ListActivity {
    private final static String TAG = "AudioSettingsActivity";
    /**
     * Rows shown in the list, recreated by each setUpViews call: the profile row first, then the
     * ring, notification and alarm rows.
     */
    List<AudioSetting> audioSettings;
    /**
     * The tone name and file arrays work in pairs, so the same index picks a tone's label and its
     * asset file; a stored tone index is an index into both.
     */
    String[] ringToneNames;
    String[] ringToneFiles;
    String[] alarmNames;
    String[] alarmFiles;
    String[] notificationNames;
    String[] notificationFiles;
    /**
     * Indexed by row number 0 to 2, these give the title and the JSON keys for each row's volume,
     * tone and vibration.
     */
    String[] audioSettingList;
    String[] audioSettingVolumeNames;
    String[] audioSettingRingtoneNames;
    String[] audioSettingVibrationNames;
    int[] audioSettingMaxVolumes;
    ImageView ivIcon;
    /**
     * The one player used for every preview; playRingtone resets it before each new file, and
     * onDestroy releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Row number whose tone dialog is open; the dialog's OK handler reads it later to pick the key
     * it writes.
     */
    int choosingRingToneFor;
    /**
     * Tone index picked in the open dialog; it reaches the JSON only when OK is pressed.
     */
    int chosenRingtone;
    View rootView;

    @Override
    protected void onDestroy() {
        // stop() is called only while playing, and release() always follows, so the player is not
        // used after this point.
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Every edit makes the footer visible, so a visible footer means the JSON holds changes
        // the watch has not received yet.
        if(findViewById(R.id.rl_footer).getVisibility() == View.VISIBLE) {
            AlertDialog close = new AlertDialog.Builder(AudioSettingsActivity.this)
                    .setTitle(R.string.label_Unsaved_settings)
                    .setMessage(R.string.label_Unsaved_settings_ex)
                    .setNegativeButton(R.string.button_No, (dialog, which) -> AudioSettingsActivity.this.finish())
                    .setPositiveButton(R.string.button_Yes, (dialog, which) -> saveChanges())
                    .create();
            close.show();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_settings);

        // The on-screen back icon goes through the same unsaved-changes check as the system back
        // key.
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        ivIcon = findViewById(R.id.iv_camera);
        rootView = findViewById(R.id.root_view);

        // The arrays below are read by position, so the entries in each one must follow the same
        // row order: ring, notification, alarm.
        audioSettingList = getResources().getStringArray(R.array.audioSettings);
        audioSettingVolumeNames = getResources().getStringArray(R.array.audioSettingNames);
        audioSettingRingtoneNames = getResources().getStringArray(R.array.audioSettingRingtoneNames);
        audioSettingVibrationNames = getResources().getStringArray(R.array.audioSettingVibrationNames);
        audioSettingMaxVolumes = getResources().getIntArray(R.array.audioSettingMaxVolumes);

        ringToneNames = getResources().getStringArray(R.array.ringTone_names);
        ringToneFiles = getResources().getStringArray(R.array.ringTone_files);
        alarmNames = getResources().getStringArray(R.array.alarm_names);
        alarmFiles = getResources().getStringArray(R.array.alarms_filename_list);
        notificationNames = getResources().getStringArray(R.array.notification_names);
        notificationFiles = getResources().getStringArray(R.array.notification_files);

        // The rows are built only after the settings arrive, because setUpViews reads the stored
        // JSON.
        downloadSettings();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate. The saved "language" falls back to the device language, and an
        // empty value leaves the base context unwrapped.
        String language = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
        if(!language.isEmpty()){
            super.attachBaseContext(LocaleHelper.wrap(newBase, language));
        }else{
            super.attachBaseContext(newBase);
        }
    }

    private void downloadSettings() {
        ((TextView)findViewById(R.id.txt_nickname)).setText(getString(R.string.label_Name_s_audio_settings, Utils.getWatchNickname()));
        // Until the watch icon loads, or if it fails to load, the camera drawable is shown in its
        // place.
        Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_circle).into(ivIcon);

        Utils.showLoading(this);
        try {
            VolleySingleton.getInstance(getApplicationContext())
                    .sendRequest("getSettings", new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.Loge(TAG, "Watch's settings are here");
                            // If the reply is not valid JSON, the stored settings stay as they
                            // were, no rows are built, and the dialog offers a retry or closes the
                            // screen.
                            try {
                                Utils.setWatchSettings(new JSONObject(getResponse()));
                                setUpViews();
                            } catch (JSONException e) {
                                Utils.showGenericErrorDialog(AudioSettingsActivity.this, getString(R.string.error_Fetching_device_settings),
                                        () -> downloadSettings(),
                                        ()-> AudioSettingsActivity.this.finish());
                            }
                            Utils.hideLoading();
                        }
                    }, new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.hideLoading();
                            // The error callback gets the response text and offers the same two
                            // choices: fetch again or close the screen.
                            Utils.showGenericErrorDialog(AudioSettingsActivity.this, getResponse(),
                                    () -> downloadSettings(),
                                    ()-> AudioSettingsActivity.this.finish());
                        }
                    });
        } catch (NoConnectionError noConnectionError) {
            // NoConnectionError is thrown by sendRequest itself, before any callback runs; the
            // dialog's retry calls downloadSettings again.
            Utils.showNoNetworkDialog(AudioSettingsActivity.this, () -> AudioSettingsActivity.this.downloadSettings());
        }
    }

    /**
     * Each call reads the current JSON again, so it can be called after any edit. Missing keys
     * fall back to tone 0, vibration off and volume 5. For example, "audioProfile": 2 gives the
     * profile row tag 2, and a ring tone value of 3 shows ringToneNames[3].
     */
    private void setUpViews(){
        audioSettings = new ArrayList<>();

        AudioSetting ps = new AudioSetting();
        ps.setType(1);
        // For the profile row, the tag holds the current profile number; for the other rows, it
        // holds the row number that indexes the key arrays.
        ps.setTag(Utils.getWatchSettings().optInt("audioProfile", 0));
        ps.setOnClickListener(chooseAudioProfile);

        AudioSetting s0 = new AudioSetting();
        s0.setTag(0);
        s0.setTitle(audioSettingList[0]);
        s0.setRingToneTitle(ringToneNames[Utils.getWatchSettings().optInt(audioSettingRingtoneNames[0], 0)]);
        s0.setRingtone(Utils.getWatchSettings().optInt(audioSettingRingtoneNames[0], 0));
        s0.setVibrate(Utils.getWatchSettings().optInt(audioSettingVibrationNames[0], 0) == 1);
        s0.setVolume(Utils.getWatchSettings().optInt(audioSettingVolumeNames[0], 5));
        s0.setOnClickListener(chooseSettingRingtone);
        s0.setOnToggledListener(setSettingVibration);
        s0.setOnSeekBarChangeListener(setSettingVolume);

        AudioSetting s1 = new AudioSetting();
        s1.setTag(1);
        s1.setTitle(audioSettingList[1]);
        // The notification row takes its label from the notification names, and the alarm row
        // below takes its label from the alarm names.
        s1.setRingToneTitle(notificationNames[Utils.getWatchSettings().optInt(audioSettingRingtoneNames[1], 0)]);
        s1.setRingtone(Utils.getWatchSettings().optInt(audioSettingRingtoneNames[1], 0));
        s1.setVibrate(Utils.getWatchSettings().optInt(audioSettingVibrationNames[1], 0) == 1);
        s1.setVolume(Utils.getWatchSettings().optInt(audioSettingVolumeNames[1], 5));
        s1.setOnClickListener(chooseSettingRingtone);
        s1.setOnToggledListener(setSettingVibration);
        s1.setOnSeekBarChangeListener(setSettingVolume);

        AudioSetting s2 = new AudioSetting();
        s2.setTag(2);
        s2.setTitle(audioSettingList[2]);
        s2.setRingToneTitle(alarmNames[Utils.getWatchSettings().optInt(audioSettingRingtoneNames[2], 0)]);
        s2.setRingtone(Utils.getWatchSettings().optInt(audioSettingRingtoneNames[2], 0));
        s2.setVibrate(Utils.getWatchSettings().optInt(audioSettingVibrationNames[2], 0) == 1);
        s2.setVolume(Utils.getWatchSettings().optInt(audioSettingVolumeNames[2], 5));
        s2.setOnClickListener(chooseSettingRingtone);
        s2.setOnToggledListener(setSettingVibration);
        s2.setOnSeekBarChangeListener(setSettingVolume);

        audioSettings.add(ps);
        audioSettings.add(s0);
        audioSettings.add(s1);
        audioSettings.add(s2);
        // A new adapter replaces the old list contents each time, so every row shows the JSON as
        // it is now.
        setListAdapter(new AudioSettingsAdapter(getApplicationContext(), 0, audioSettings));
        findViewById(R.id.btn_save).setOnClickListener(v -> saveChanges());
    }

    /**
     * On success this shows a toast and closes the screen. On an error response it shows a dialog
     * with no callbacks, so the screen stays open with the edits kept. With no connection it
     * offers to try the save again.
     */
    private void saveChanges(){
        Utils.showLoading(this);
        try {
            VolleySingleton.getInstance(this)
                    .sendRequest("setSettings", new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.hideLoading();
                            Toast.makeText(getApplicationContext(), R.string.label_Settings_saved_successfully, Toast.LENGTH_SHORT).show();
                            AudioSettingsActivity.this.finish();
                        }
                    }, new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.hideLoading();
                            Utils.showGenericErrorDialog(getApplicationContext(), getString(R.string.error_Saving_settings_s, getResponse()),null, null);
                        }
                    });
        } catch (NoConnectionError noConnectionError) {
            Utils.hideLoading();
            Utils.showNoNetworkDialog(AudioSettingsActivity.this, () -> AudioSettingsActivity.this.saveChanges());
        }
    }

    /**
     * The clicked view's tag holds the profile number as a string: "2" stores 2 under
     * "audioProfile". If put throws, the error is dropped and the screen is left unchanged.
     */
    private View.OnClickListener chooseAudioProfile = view -> {
        //switch to profile
        try {
            int profile = Integer.valueOf((String) view.getTag());
            Utils.Loge(TAG, "Setting audio profile to " + profile);
            Utils.getWatchSettings().put("audioProfile", profile);
            setUpViews();
            findViewById(R.id.rl_footer).setVisibility(View.VISIBLE);
        } catch (JSONException e) {}
    };

    private View.OnClickListener chooseSettingRingtone = view -> {
        //show audio setting ringtone chooser dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioSettingsActivity.this);
        builder.setTitle(R.string.label_Choose_ringtone);

        // The row number is read from the view three parent levels above the clicked view, so this
        // depends on how the row layout is nested.
        choosingRingToneFor = (int)((View)view.getParent().getParent().getParent()).getTag();
        switch (choosingRingToneFor){
            case 0:
                // The stored tone starts out selected. Each tap plays a preview and remembers the
                // index, but the JSON is not written yet.
                builder.setSingleChoiceItems(R.array.ringTone_names,
                        Utils.getWatchSettings().optInt(audioSettingRingtoneNames[0], 0),
                        (dialog, which) -> {
                            chosenRingtone = which;
                            playRingtone(ringToneFiles[which]);
                        });
                break;
            case 1:
                builder.setSingleChoiceItems(R.array.notification_names,
                        Utils.getWatchSettings().optInt(audioSettingRingtoneNames[1], 0),
                        (dialog, which) -> {
                            chosenRingtone = which;
                            playRingtone(notificationFiles[which]);
                        });
                break;
            case 2:
                builder.setSingleChoiceItems(R.array.alarm_names,
                        Utils.getWatchSettings().optInt(audioSettingRingtoneNames[2], 0),
                        (dialog, which) -> {
                            chosenRingtone = which;
                            playRingtone(alarmFiles[which]);
                        });
                break;
            // A row number with no tone list logs the problem and returns before any dialog is
            // built.
            default: Log.wtf(TAG, "What the hell? We have no audio setting " + choosingRingToneFor + " !!!");
                return;
        }
        // OK without a tap keeps the row's current tone.
        chosenRingtone = Utils.getWatchSettings().optInt(audioSettingRingtoneNames[choosingRingToneFor], 0);
        // Cancel only stops the preview, so the JSON keeps its old tone.
        builder.setNegativeButton(R.string.button_Cancel, (dialog, which) -> {
                    if(mediaPlayer.isPlaying()){mediaPlayer.stop();}
                })
                .setPositiveButton(R.string.button_OK, (dialog, which) -> {
                    if(mediaPlayer.isPlaying()){mediaPlayer.stop();}
                    try {
                        Utils.Loge(TAG,"Saving " + audioSettingRingtoneNames[choosingRingToneFor]+ " to " + chosenRingtone);
                        // For example, tapping tone 4 in the alarm dialog and pressing OK stores 4
                        // under audioSettingRingtoneNames[2].
                        Utils.getWatchSettings().put(audioSettingRingtoneNames[choosingRingToneFor],chosenRingtone);
                        setUpViews();
                        findViewById(R.id.rl_footer).setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        Utils.Loge(TAG,"Failed to set ringtone for " + audioSettingRingtoneNames[choosingRingToneFor] + " to " + which);
                    }
                })
                .create().show();

        // This runs as soon as the dialog opens, before any choice is made, so the footer is
        // already showing even if the user then cancels.
        setUpViews();
        findViewById(R.id.rl_footer).setVisibility(View.VISIBLE);
    };

    private View.OnClickListener setSettingVibration = view -> {
        //save setting vibration
        int i = (int) ((View)view.getParent().getParent().getParent().getParent()).getTag();
        boolean newState = ((ToggleButton) view).isChecked();
        try {
            // Stored as 1 or 0, matching the "== 1" test that setUpViews uses when it reads the
            // value back.
            Utils.getWatchSettings().put(audioSettingVibrationNames[i], newState ? 1 : 0);
            setUpViews();
            findViewById(R.id.rl_footer).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Utils.Loge(TAG, "Failed to set " + audioSettingVibrationNames[i] + " to " + newState);
        }
    };

    /**
     * Only the position where the drag ends is stored, giving one JSON write and one list rebuild
     * per drag, not one per progress step.
     */
    private SeekBar.OnSeekBarChangeListener setSettingVolume = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //change volume setting
            changeVolume((int)((View)seekBar.getParent().getParent().getParent()).getTag(), seekBar.getProgress());
        }
    };

    /**
     * Writes the volume under the key for row i and rebuilds the list. For example, i = 1 and
     * volume 7 store 7 under audioSettingVolumeNames[1].
     */
    private void changeVolume(int i, int volume) {
        Utils.Loge(TAG, "Changing volume " + audioSettingVolumeNames[i] + " to " + volume);
        try {
            Utils.getWatchSettings().put(audioSettingVolumeNames[i], volume);
            setUpViews();
            findViewById(R.id.rl_footer).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Utils.Loge(TAG, "Failed to set volume in JSON");
        }
    }

    /**
     * filename is a path inside the app's assets. The player is stopped and reset before it takes
     * a new data source. prepare() runs synchronously, and any IOException is only logged, so
     * nothing plays.
     */
    private void playRingtone(String filename){
        if(mediaPlayer.isPlaying()){ mediaPlayer.stop(); }
        try {
            AssetFileDescriptor afd = getAssets().openFd(filename);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Utils.Loge(TAG, "Can't play " + filename + ": " + e.getMessage());
        }
    }
}
