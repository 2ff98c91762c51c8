/*
 * Fetches the watch settings with a "getSettings" request, stores them as the shared settings in
 * Utils, and lists their "gameTimes" entries in a ListActivity. Tapping a row or the add button
 * opens one editor dialog; the field editingGameTime tells the dialog and its buttons which entry
 * is meant, with -1 meaning a new one. Saving or deleting changes the in-memory list, serialises
 * the whole list back into the shared JSON under "gameTimes" and sends "setSettings". On success
 * the list is rebuilt from that JSON, so the screen always reflects what was last sent. Network
 * loss at any request shows a dialog whose retry repeats the same step.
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
import com.weldalia.mykijunior.adapters.GameTimesAdapter;
import com.weldalia.mykijunior.items.GameTimeItem;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameTimeActivity extends ListActivity {

    private static final String TAG = "AlarmsActivity";

    ImageView ivIcon;
    ArrayList<GameTimeItem> gameTimes;
    GameTimesAdapter mAdapter;
    String[] dayNames;

    Dialog gameTimeEditor;

    /**
     * Index into gameTimes of the entry open in the editor, or -1 for a new one; cancel, save and
     * delete all reset it to -1, so the next editor opened from the add button starts blank.
     */
    int editingGameTime = -1;
    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_time);

        findViewById(R.id.iv_back).setOnClickListener(view -> finish());

        ivIcon = findViewById(R.id.iv_camera);

        rootView = findViewById(R.id.root_view);

        dayNames = getString(R.string.list_day_names_short).split(",");

        findViewById(R.id.btn_add).setOnClickListener(view -> addGameTime());

        downloadSettings();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
        if (!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Also fills the header and icon; both error paths offer retry by calling this method again,
     * or leaving the screen.
     */
    private void downloadSettings() {
        ((TextView) findViewById(R.id.txt_nickname)).setText(R.string.label_Games_Play_Time);
        Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_circle).into(ivIcon);

        Utils.showLoading(GameTimeActivity.this);
        try {
            VolleySingleton.getInstance(getApplicationContext()).
                    sendRequest("getSettings", new VolleyResponse() {
                                @Override
                                public void run() {
                                    Utils.Loge(TAG, "Watch's settings are here");
                                    try {
                                        JSONObject settings = new JSONObject(getResponse());
                                        // These three keys are dropped before the object becomes
                                        // the shared settings, so later reads and writes of the
                                        // shared JSON never see them.
                                        settings.remove("type");
                                        settings.remove("seenCalls");
                                        settings.remove("location");
                                        Utils.setWatchSettings(settings);
                                        setUpGameTimes();
                                    } catch (JSONException e) {
                                        Utils.showGenericErrorDialog(GameTimeActivity.this, getString(R.string.error_Fetching_device_settings), GameTimeActivity.this::downloadSettings, GameTimeActivity.this::finish);
                                    }
                                    // Loading is hidden after both the parsed and the
                                    // parse-failure branch.
                                    Utils.hideLoading();
                                }
                            },
                            new VolleyResponse() {
                                @Override
                                public void run() {
                                    Utils.hideLoading();
                                    Utils.showGenericErrorDialog(GameTimeActivity.this, getResponse(), GameTimeActivity.this::downloadSettings, GameTimeActivity.this::finish);
                                }
                            });
        } catch (NoConnectionError e) {
            Utils.showNoNetworkDialog(GameTimeActivity.this, GameTimeActivity.this::downloadSettings);
        }
    }

    /**
     * Rebuilds gameTimes from the shared JSON on each call; optJSONArray gives null when
     * "gameTimes" is missing or not an array, which leads to an empty list and the placeholder
     * text.
     */
    private void setUpGameTimes() {
        JSONArray ja = Utils.getWatchSettings().optJSONArray("gameTimes");
        gameTimes = new ArrayList<>();
        if (ja != null && ja.length() > 0) {
            for (int i = 0; i < ja.length(); ++i) {
                // optJSONObject returns null for an entry that is not an object, and that null is
                // passed to the GameTimeItem constructor as is.
                GameTimeItem gt = new GameTimeItem(ja.optJSONObject(i));
                gameTimes.add(gt);
            }
            findViewById(R.id.noGameTimes).setVisibility(View.GONE);
        } else {
            findViewById(R.id.noGameTimes).setVisibility(View.VISIBLE);
        }
        setListAdapter(mAdapter = new GameTimesAdapter(getApplicationContext(), 0, gameTimes));
        // The clicked row position is used directly as the index into gameTimes, which matches
        // because the adapter is built from that same list.
        getListView().setOnItemClickListener((adapterView, view, i, l) -> editGameTime(i));
        mAdapter.notifyDataSetChanged();
    }

    private void editGameTime(int position) {
        Utils.Loge(TAG, "Game time clicked: " + position + ", " + gameTimes.get(position).getTime());
        editingGameTime = position;
        showGameTimeEditor();
    }

    private void showGameTimeEditor() {
        // Stops a second dialog from opening over a showing one; otherwise a fresh dialog is built
        // each time, so no state carries over between openings.
        if (gameTimeEditor == null || !gameTimeEditor.isShowing()) {
            gameTimeEditor = new Dialog(this, R.style.DialogTheme);
            gameTimeEditor.setContentView(R.layout.custom_dialog_game_time_editor);
            gameTimeEditor.getWindow().getAttributes().gravity = Gravity.CENTER;

            NumberPicker np1 = gameTimeEditor.findViewById(R.id.numberPicker1);
            NumberPicker np2 = gameTimeEditor.findViewById(R.id.numberPicker2);
            NumberPicker np3 = gameTimeEditor.findViewById(R.id.numberPicker3);
            NumberPicker np4 = gameTimeEditor.findViewById(R.id.numberPicker4);

            // Time from: first 2 pickers
            np1.setMinValue(0);
            np1.setMaxValue(23);
            // Pads single digits to two characters, so 7 is shown as "07".
            np1.setFormatter((value) -> {
                return (value < 10 ? "0" : "") + value;
            });

            np2.setMinValue(0);
            np2.setMaxValue(59);
            np2.setFormatter((value) -> {
                return (value < 10 ? "0" : "") + value;
            });

            // Time to: last 2 pickers
            np3.setMinValue(0);
            np3.setMaxValue(23);
            np3.setFormatter((value) -> {
                return (value < 10 ? "0" : "") + value;
            });

            np4.setMinValue(0);
            np4.setMaxValue(59);
            np4.setFormatter((value) -> {
                return (value < 10 ? "0" : "") + value;
            });

            // An existing entry prefills the pickers and toggles; day index 0 maps to Monday
            // through 6 to Sunday, the same order used when the day string is built on save.
            if (editingGameTime >= 0) {
                GameTimeItem gt = gameTimes.get(editingGameTime);
                np1.setValue(gt.getHourFromHour());
                np2.setValue(gt.getHourFromMinute());
                np3.setValue(gt.getHourToHour());
                np4.setValue(gt.getHourToMinute());
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_mo)).setChecked(gt.isEnabledForDay(0));
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_tu)).setChecked(gt.isEnabledForDay(1));
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_we)).setChecked(gt.isEnabledForDay(2));
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_th)).setChecked(gt.isEnabledForDay(3));
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_fr)).setChecked(gt.isEnabledForDay(4));
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_sa)).setChecked(gt.isEnabledForDay(5));
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_su)).setChecked(gt.isEnabledForDay(6));
                gameTimeEditor.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            } else {
                Calendar cal = Calendar.getInstance();
                Calendar calHour = Calendar.getInstance();
                // Adding one hour can roll past midnight, so at 23:40 the from pickers show 23:40
                // and the to pickers 00:40.
                calHour.add(Calendar.HOUR, 1); // Default time to is +1 hour
                np1.setValue(cal.get(Calendar.HOUR_OF_DAY));
                np2.setValue(cal.get(Calendar.MINUTE));
                np3.setValue(calHour.get(Calendar.HOUR_OF_DAY));
                np4.setValue(calHour.get(Calendar.MINUTE));
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_mo)).setChecked(false);
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_tu)).setChecked(false);
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_we)).setChecked(false);
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_th)).setChecked(false);
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_fr)).setChecked(false);
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_sa)).setChecked(false);
                ((ToggleButton)gameTimeEditor.findViewById(R.id.tb_su)).setChecked(false);
                // A new entry has nothing to delete, so the delete button is hidden; this also
                // keeps the delete handler from running with index -1.
                gameTimeEditor.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            }

            gameTimeEditor.findViewById(R.id.btn_cancel).setOnClickListener((v) -> {
                // Cancel leaves gameTimes unchanged and sends nothing.
                editingGameTime = -1;
                gameTimeEditor.dismiss();
            });

            gameTimeEditor.findViewById(R.id.btn_save).setOnClickListener((v) -> {
                saveGameTimeFromDialog();
            });

            gameTimeEditor.findViewById(R.id.btn_delete).setOnClickListener((v) -> {
                // The entry is removed before the list is saved with exit false, so the request
                // carries the list without it and the screen stays open.
                gameTimes.remove(editingGameTime);
                editingGameTime = -1;
                gameTimeEditor.dismiss();
                mAdapter.notifyDataSetChanged();
                saveChanges(false);
            });

            gameTimeEditor.show();
        }
    }

    private void saveGameTimeFromDialog() {
        if (gameTimeEditor != null && gameTimeEditor.isShowing()) {
            NumberPicker np1 = gameTimeEditor.findViewById(R.id.numberPicker1);
            NumberPicker np2 = gameTimeEditor.findViewById(R.id.numberPicker2);
            NumberPicker np3 = gameTimeEditor.findViewById(R.id.numberPicker3);
            NumberPicker np4 = gameTimeEditor.findViewById(R.id.numberPicker4);

            int fromHour = np1.getValue();
            int fromMinute = np2.getValue();
            int toHour = np3.getValue();
            int toMinute = np4.getValue();
            // An end time of 00:00 is stored as 23:59, so a range picked as 18:00 to 00:00 becomes
            // "18:00" to "23:59".
            if (toHour == 0 && toMinute == 0) {
                toHour = 23;
                toMinute = 59;
            }

            // Builds zero-padded "HH:mm" strings, so hour 9 and minute 5 become "09:05".
            String hourFrom = (fromHour < 10 ? "0" : "") + fromHour + ":" + (fromMinute < 10 ? "0" : "") + fromMinute;
            String hourTo = (toHour < 10 ? "0" : "") + toHour + ":" + (toMinute < 10 ? "0" : "") + toMinute;
            // One character per day from Monday to Sunday, "1" when checked; Monday and Friday
            // alone give "1000100".
            String days = "" +
                    (((ToggleButton)gameTimeEditor.findViewById(R.id.tb_mo)).isChecked() ? "1" : "0") +
                    (((ToggleButton)gameTimeEditor.findViewById(R.id.tb_tu)).isChecked() ? "1" : "0") +
                    (((ToggleButton)gameTimeEditor.findViewById(R.id.tb_we)).isChecked() ? "1" : "0") +
                    (((ToggleButton)gameTimeEditor.findViewById(R.id.tb_th)).isChecked() ? "1" : "0") +
                    (((ToggleButton)gameTimeEditor.findViewById(R.id.tb_fr)).isChecked() ? "1" : "0") +
                    (((ToggleButton)gameTimeEditor.findViewById(R.id.tb_sa)).isChecked() ? "1" : "0") +
                    (((ToggleButton)gameTimeEditor.findViewById(R.id.tb_su)).isChecked() ? "1" : "0");
            // With no day chosen the dialog stays open and editingGameTime is kept, so the user
            // can fix the days and save again.
            if (days.equals("0000000")) {
                Utils.showGenericErrorDialog(this, getString(R.string.error_Choose_days_for_game_time), null, null);
                return;
            }

            // An existing entry is changed in place; a new one is only appended to gameTimes after
            // all three fields are set.
            GameTimeItem gt = (editingGameTime >= 0 ? gameTimes.get(editingGameTime) : new GameTimeItem());
            gt.setHourFrom(hourFrom);
            gt.setHourTo(hourTo);
            gt.setDays(days);
            if (editingGameTime >= 0) {
                gameTimes.set(editingGameTime, gt);
            } else {
                gameTimes.add(gt);
            }
            editingGameTime = -1;
            gameTimeEditor.dismiss();
            mAdapter.notifyDataSetChanged();
            saveChanges(false);
        }
    }


    /**
     * The exit flag decides what a successful save does: finish the activity when true, otherwise
     * reload the list from the shared JSON.
     */
    private void saveChanges(boolean exit) {
        try {
            // The full list is serialised each time, so the request replaces every stored entry,
            // not just the edited one.
            JSONArray jga = new JSONArray();
            for (GameTimeItem gt : gameTimes) {
                jga.put(gt.toJSON());
            }
            // If serialising fails, the exception is ignored and the request still goes out with
            // whatever "gameTimes" value the shared JSON already held.
            Utils.getWatchSettings().put("gameTimes", jga);
        } catch (JSONException ignored) { }

        Utils.Loge(TAG, "Saving settings: " + Utils.getWatchSettings().toString());

        Utils.showLoading(this);
        try {
            VolleySingleton.getInstance(GameTimeActivity.this).
                    sendRequest("setSettings", new VolleyResponse() {
                                @Override
                                public void run() {
                                    Utils.hideLoading();
                                    Utils.showSnackbar(Snackbar.make(getListView(), R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));
                                    if (exit) {
                                        finish();
                                    } else {
                                        // Reloading from the shared JSON rebuilds gameTimes and a
                                        // new adapter from the array just sent.
                                        setUpGameTimes();
                                    }
                                }
                            },
                            new VolleyResponse() {
                                @Override
                                public void run() {
                                    Utils.hideLoading();
                                    Utils.showGenericErrorDialog(getApplicationContext(), GameTimeActivity.this.getString(R.string.error_Saving_settings_s, getResponse()), null, null);
                                }
                            });
        } catch (NoConnectionError ignored) {
            // The retry keeps the same exit flag and serialises the current list again before
            // resending.
            Utils.showNoNetworkDialog(GameTimeActivity.this, () -> GameTimeActivity.this.saveChanges(exit));
        }
    }

    private void addGameTime() {
        // Resetting the index makes the editor open blank with the current time and hide the
        // delete button.
        editingGameTime = -1;
        showGameTimeEditor();
    }

}
