/*
 * Shows the watch's alarms as a list and lets the user add, edit, switch on or off and delete
 * them. On start it sends a "getSettings" request, removes a few keys from the reply, stores the
 * object through Utils, and builds AlarmItem rows from its "alarms" array. Every change edits the
 * shared alarms list first; saveChanges then writes the whole list back into the stored settings
 * and sends "setSettings". On success the list is rebuilt from the stored settings. editingAlarm
 * carries the chosen row from a list click to the dialog and its buttons, with -1 meaning a new
 * alarm.
 */
package com.weldalia.mykijunior.activities;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.AlarmsAdapter;
import com.weldalia.mykijunior.items.AlarmItem;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsActivity extends ListActivity {

    private final static String TAG = "AlarmsActivity";

    View rootView;
    ImageView ivIcon;
    String[] dayNames;
    ArrayList<AlarmItem> alarms;
    AlarmsAdapter mAdapter;
    Dialog alarmEditor;
    /**
     * Index into alarms of the alarm open in the editor, or -1 when the editor creates a new one;
     * cancel, delete and save all set it back to -1.
     */
    int editingAlarm = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms);

        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        ivIcon = findViewById(R.id.iv_camera);
        rootView = findViewById(R.id.root_view);
        dayNames = getString(R.string.list_day_names_short).split(",");

        findViewById(R.id.btn_add).setOnClickListener(view -> {
            addAlarm();
        });

        // The list stays empty until the settings reply arrives and setUpAlarms runs.
        downloadSettings();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Reads the "language" preference, falling back to the device language; when the stored
        // value is empty the base context is used unwrapped.
        String lang = Preferences.getString(base, "language", Locale.getDefault().getLanguage());

        if (!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(base, lang));
        } else {
            super.attachBaseContext(base);
        }
    }

    /**
     * Fills the header with the watch nickname and icon, then requests the settings. A reply that
     * cannot be parsed, or an error reply, opens a dialog whose retry calls this method again and
     * whose other action finishes the screen; a NoConnectionError thrown by sendRequest opens the
     * no-network dialog, whose retry also calls this method again.
     */
    private void downloadSettings() {
        ((TextView)findViewById(R.id.txt_nickname)).setText(getString(R.string.label_Name_s_alarms, Utils.getWatchNickname()));
        Picasso.get().load(Utils.getWatchIcon())
                .placeholder(R.drawable.icon_camera_for_circle)
                .into(ivIcon);

        Utils.showLoading(this);
        try {
            VolleySingleton.getInstance(getApplicationContext()).sendRequest("getSettings",
                    new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.Loge(TAG, "Watch's settings are here");

                            try {
                                JSONObject objResult = new JSONObject(getResponse());
                                // These keys are dropped before storing, so they are absent from
                                // the settings object that saveChanges later updates and logs.
                                objResult.remove("type");
                                objResult.remove("seenCalls");
                                objResult.remove("location");
                                Utils.setWatchSettings(objResult);
                                setUpAlarms();
                            } catch (JSONException e) {
                                Utils.showGenericErrorDialog(AlarmsActivity.this, getString(R.string.error_Fetching_device_settings),
                                        () -> downloadSettings(),
                                        () -> finish());
                            }

                            // Reached after both the success path and the parse-error path, so the
                            // spinner is hidden either way.
                            Utils.hideLoading();
                        }
                    },
                    new VolleyResponse(){
                        @Override
                        public void run() {
                            Utils.hideLoading();
                            Utils.showGenericErrorDialog(AlarmsActivity.this, getResponse(),
                                    () ->downloadSettings(),
                                    () ->finish());
                        }
                    });
        } catch (NoConnectionError error) {
            Utils.hideLoading();
            Utils.showNoNetworkDialog(this, () -> downloadSettings());
        }
    }

    /**
     * Rebuilds the list and a new adapter from the stored settings each time; it runs after the
     * download and after every successful save. A missing or empty "alarms" array gives an empty
     * list and shows the noAlarms view. Every item gets the same toggle listener.
     */
    private void setUpAlarms() {
        JSONArray alarmsArr = Utils.getWatchSettings().optJSONArray("alarms");
        alarms = new ArrayList<>();

        if ((alarmsArr != null) && (alarmsArr.length() > 0)) {
            for (int i = 0; i < alarmsArr.length(); i++) {
                AlarmItem item = new AlarmItem(alarmsArr.optJSONObject(i));
                item.setOnToggledListener(onAlarmToggled);
                alarms.add(item);
            }

            findViewById(R.id.noAlarms).setVisibility(View.GONE);
        } else {
            findViewById(R.id.noAlarms).setVisibility(View.VISIBLE);
        }

        mAdapter = new AlarmsAdapter(getApplicationContext(), 0, alarms);
        setListAdapter(mAdapter);
        // The click position is used directly as an index into alarms, which holds because the
        // adapter wraps that same list.
        getListView().setOnItemClickListener((adapterView, view, i, l) -> editAlarm(i));
        mAdapter.notifyDataSetChanged();
    }

    private void editAlarm(int position) {
        Utils.Loge(TAG, "Alarm clicked: " + alarms.get(position).getId() + ", " + alarms.get(position).getTime());
        editingAlarm = position;
        showAlarmDialog();
    }

    private void showAlarmDialog() {
        // Returns early if the editor is already open, so a second tap does not stack another
        // dialog.
        if ((alarmEditor != null) && (alarmEditor.isShowing())) {
            return;
        }

        alarmEditor = new Dialog(this, R.style.DialogTheme);
        alarmEditor.setContentView(R.layout.custom_dialog_alarm_editor);
        Objects.requireNonNull(alarmEditor.getWindow()).getAttributes().gravity = Gravity.CENTER;

        NumberPicker hours = alarmEditor.findViewById(R.id.numberPicker1);
        NumberPicker minutes = alarmEditor.findViewById(R.id.numberPicker2);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        // Pads single digits to two characters, for example 7 is shown as "07".
        hours.setFormatter(integer -> (integer < 10) ? ("0" + integer) : ("" + integer));

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setFormatter(integer -> (integer < 10) ? ("0" + integer) : ("" + integer));

        // Day index 0 is Monday and 6 is Sunday, the same order as the toggle ids and as the days
        // string built in saveAlarmFromDialog.
        if (editingAlarm >= 0) {
            AlarmItem item = alarms.get(editingAlarm);
            hours.setValue(item.getHour());
            minutes.setValue(item.getMinute());

            ((ToggleButton) alarmEditor.findViewById(R.id.tb_mo)).setChecked(item.isEnabledForDay(0));
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_tu)).setChecked(item.isEnabledForDay(1));
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_we)).setChecked(item.isEnabledForDay(2));
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_th)).setChecked(item.isEnabledForDay(3));
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_fr)).setChecked(item.isEnabledForDay(4));
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_sa)).setChecked(item.isEnabledForDay(5));
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_su)).setChecked(item.isEnabledForDay(6));

            alarmEditor.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
        } else {
            // A new alarm starts at the current hour and minute with no days selected, and the
            // delete button is hidden because there is nothing to remove.
            Calendar now = Calendar.getInstance();
            hours.setValue(now.get(Calendar.HOUR_OF_DAY));
            minutes.setValue(now.get(Calendar.MINUTE));
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_mo)).setChecked(false);
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_tu)).setChecked(false);
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_we)).setChecked(false);
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_th)).setChecked(false);
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_fr)).setChecked(false);
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_sa)).setChecked(false);
            ((ToggleButton) alarmEditor.findViewById(R.id.tb_su)).setChecked(false);

            alarmEditor.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        alarmEditor.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
            editingAlarm = -1;
            alarmEditor.dismiss();
        });

        alarmEditor.findViewById(R.id.btn_save).setOnClickListener(view -> saveAlarmFromDialog());
        alarmEditor.findViewById(R.id.btn_delete).setOnClickListener(view -> {
            // Delete is only visible while editing, so editingAlarm is a valid index here; the
            // list is saved at once without asking for confirmation.
            alarms.remove(editingAlarm);
            editingAlarm = -1;
            alarmEditor.dismiss();
            mAdapter.notifyDataSetChanged();

            saveChanges(false);
        });

        alarmEditor.show();
    }

    private void saveAlarmFromDialog() {
        // Ignores the call unless the editor is on screen, since the pickers and toggles are read
        // from its views.
        if ((alarmEditor == null) || !alarmEditor.isShowing()) {
            return;
        }

        int h = ((NumberPicker) alarmEditor.findViewById(R.id.numberPicker1)).getValue();
        int m = ((NumberPicker) alarmEditor.findViewById(R.id.numberPicker2)).getValue();
        // Builds a seven-character string, Monday first, with "1" for each checked day; for
        // example Monday and Friday only give "1000100".
        String days = "";

        days += (((ToggleButton) alarmEditor.findViewById(R.id.tb_mo)).isChecked() ? "1" : "0");
        days += (((ToggleButton) alarmEditor.findViewById(R.id.tb_tu)).isChecked() ? "1" : "0");
        days += (((ToggleButton) alarmEditor.findViewById(R.id.tb_we)).isChecked() ? "1" : "0");
        days += (((ToggleButton) alarmEditor.findViewById(R.id.tb_th)).isChecked() ? "1" : "0");
        days += (((ToggleButton) alarmEditor.findViewById(R.id.tb_fr)).isChecked() ? "1" : "0");
        days += (((ToggleButton) alarmEditor.findViewById(R.id.tb_sa)).isChecked() ? "1" : "0");
        days += (((ToggleButton) alarmEditor.findViewById(R.id.tb_su)).isChecked() ? "1" : "0");

        AlarmItem item;

        if (editingAlarm >= 0) {
            item = alarms.get(editingAlarm);
        } else {
            item = new AlarmItem();
            // A new alarm gets the current time in epoch seconds as its id and starts switched on.
            item.setId(System.currentTimeMillis() / 1000);
            item.setEnabled(true);
        }

        item.setHour(h);
        item.setMinute(m);
        item.setDays(days);

        // An edited alarm stays at its index, and a new one is appended at the end of the list.
        if (editingAlarm >= 0) {
            alarms.set(editingAlarm, item);
        } else {
            alarms.add(item);
        }

        editingAlarm = -1;
        alarmEditor.dismiss();
        mAdapter.notifyDataSetChanged();

        saveChanges(false);
    }

    /**
     * Finds the row by climbing three parents up from the toggle and reads its tag as the list
     * index, so this depends on the row layout's nesting and on the row carrying its position as
     * an Integer tag.
     */
    private View.OnClickListener onAlarmToggled = view -> {
        boolean isOn = ((ToggleButton)view).isChecked();
        View root = (View) view.getParent().getParent().getParent();
        int index = (int)root.getTag();

        Utils.Loge(TAG, "Alarm " + (isOn ? "" : "un") + "toggled: " + index);

        // save the changes
        alarms.get(index).setEnabled(isOn);
        // Each toggle is sent at once, and a successful save rebuilds the whole list.
        saveChanges(false);
    };

    /**
     * Writes the full alarms list into the stored settings and sends "setSettings". If an item
     * fails to serialize, the exception is ignored, the settings keep their previous "alarms"
     * array and the request still goes out.
     */
    private void saveChanges(boolean finishOnSave) {
        try {
            JSONArray arr = new JSONArray();
            for (AlarmItem item : alarms) {
                arr.put(item.toJSON());
            }

            Utils.getWatchSettings().put("alarms", arr);
        } catch (JSONException e) {
            // do nothing
        }

        Utils.Loge(TAG, "Saving settings: " + Utils.getWatchSettings().toString());

        Utils.showLoading(this);
        try {
            VolleySingleton.getInstance(this).sendRequest("setSettings",
                    new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.hideLoading();
                            Utils.showSnackbar(Snackbar.make(getListView(), R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));

                            // finishOnSave closes the screen. Every call in this class passes
                            // false or passes on its own argument, so a successful save rebuilds
                            // the list from the settings.
                            if (finishOnSave) {
                                finish();
                            } else {
                                setUpAlarms();
                            }
                        }
                    },
                    new VolleyResponse() {
                        @Override
                        public void run() {
                            Utils.hideLoading();
                            // The error dialog is given no retry or cancel actions, and the local
                            // list keeps the changes that were not saved.
                            Utils.showGenericErrorDialog(getApplicationContext(),
                                    getString(R.string.error_Saving_settings_s, getResponse()),
                                    null, null);
                        }
                    });
        } catch (NoConnectionError e) {
            Utils.hideLoading();
            // Retries with the same flag once the user asks to try again.
            Utils.showNoNetworkDialog(this, () -> saveChanges(finishOnSave));
        }
    }

    private void addAlarm() {
        // Clears any previous selection so the editor opens in new-alarm mode.
        editingAlarm = -1;
        showAlarmDialog();
    }
}
