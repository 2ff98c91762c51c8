/*
 * Shows five watch display settings (time format, watch face, colour theme, screen brightness,
 * screen timeout) as rows in a RecyclerView. Each row is seeded from the shared watch settings
 * JSON held by Utils and carries an image list read from a typed-array resource. Revealing the
 * footer through the public showSaveButton marks edits as unsaved. saveChanges copies every row's
 * value back into the shared JSON under its preference key and sends a "setSettings" request. On
 * success the rows are rebuilt from that JSON and the footer is hidden again.
 */
package com.weldalia.mykijunior.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.DisplaySettingsAdapter;
import com.weldalia.mykijunior.items.DisplaySetting;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class DisplaySettingsActivity extends Activity {

    private static final String TAG = "DisplaySettingsActivity";

    RecyclerView recyclerView;
    DisplaySettingsAdapter mAdapter;

    private ImageView ivIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_settings);

        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());

        ivIcon = findViewById(R.id.iv_camera);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        setUpInitialViews();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored "language" preference falls back to the device language; only a non-empty
        // value wraps the base context with that locale, otherwise the context is used as is.
        String lang = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
        if (!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Runs from onCreate and again after a successful save, so each call builds a fresh settings
     * list and a new adapter, discarding any edits the previous adapter held.
     */
    private void setUpInitialViews() {
        ((TextView) findViewById(R.id.txt_nickname)).setText(getString(R.string.label_Name_s_display_settings, Utils.getWatchNickname()));
        Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_circle).into(ivIcon);

        findViewById(R.id.btn_save).setOnClickListener(v -> saveChanges());

        ArrayList<DisplaySetting> settings = new ArrayList<>();

        // Every row follows the same recipe: a type number, a label, an image list, the current
        // value and the JSON key that value is read from and written back to.
        DisplaySetting ds = new DisplaySetting();
        ds.setType(2);
        ds.setName(getString(R.string.label_Time_format));
        // The typed array is flattened into plain resource IDs; getResourceId yields 0 for an
        // entry that is not a resource, and recycle must follow reading so the array is released.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.clockFormats);
        int[] images = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); ++i) {
            images[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        ds.setImages(images);
        // optInt gives 0 when the key is absent or not numeric, so a missing setting starts with
        // value 0.
        ds.setValue(Utils.getWatchSettings().optInt("hour24"));
        ds.setPreference("hour24");
        settings.add(ds);

        ds = new DisplaySetting();
        ds.setType(2);
        ds.setName(getString(R.string.label_Watch_face));
        typedArray = getResources().obtainTypedArray(R.array.watchFaces);
        images = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); ++i) {
            images[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        ds.setImages(images);
        ds.setValue(Utils.getWatchSettings().optInt("watchFace"));
        ds.setPreference("watchFace");
        settings.add(ds);

        ds = new DisplaySetting();
        ds.setType(2);
        ds.setName(getString(R.string.label_Colour_theme));
        typedArray = getResources().obtainTypedArray(R.array.watchThemes);
        images = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); ++i) {
            images[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        ds.setImages(images);
        ds.setValue(Utils.getWatchSettings().optInt("theme"));
        ds.setPreference("theme");
        settings.add(ds);

        ds = new DisplaySetting();
        ds.setType(1);
        ds.setName(getString(R.string.label_Screen_brightness));
        typedArray = getResources().obtainTypedArray(R.array.screenBrightnesses);
        images = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); ++i) {
            images[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        ds.setImages(images);
        ds.setValue(Utils.getWatchSettings().optInt("brightness"));
        ds.setPreference("brightness");
        settings.add(ds);

        ds = new DisplaySetting();
        ds.setType(1);
        ds.setName(getString(R.string.label_Screen_timeout));
        typedArray = getResources().obtainTypedArray(R.array.screenTimeouts);
        images = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); ++i) {
            images[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        ds.setImages(images);
        ds.setValue(Utils.getWatchSettings().optInt("screenTimeoutIndex"));
        ds.setPreference("screenTimeoutIndex");
        settings.add(ds);

        // A new adapter replaces any earlier one; saveChanges reads its rows back through
        // getSettings.
        mAdapter = new DisplaySettingsAdapter(this, settings);
        recyclerView.setAdapter(mAdapter);
    }

    public void showSaveButton() {
        findViewById(R.id.rl_footer).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The footer's visibility is the only record of unsaved edits, so it decides whether
        // leaving needs confirmation.
        if (findViewById(R.id.rl_footer).getVisibility() == View.VISIBLE) {
            // Cancel just closes the dialog, No leaves without saving, and Yes saves but keeps the
            // screen open, since saveChanges never finishes the activity.
            new AlertDialog.Builder(this).
                    setTitle(R.string.label_Unsaved_settings).
                    setMessage(R.string.label_Unsaved_settings_ex).
                    setNeutralButton(R.string.button_Cancel, null).
                    setNegativeButton(R.string.button_No, ((dialog, which) -> {
                        finish();
                    })).
                    setPositiveButton(R.string.button_Yes, ((dialog, which) -> {
                        saveChanges();
                    })).
                    create().show();
        } else {
            super.onBackPressed();
        }
    }

    private void saveChanges() {
        // Values are written into the shared JSON before the request is sent, so after a failed
        // request the in-memory settings already hold the edited values.
        for (DisplaySetting ds : mAdapter.getSettings()) {
            try {
                Utils.getWatchSettings().put(ds.getPreference(), ds.getValue());
            } catch (JSONException e) {
                // A key that cannot be stored is logged and skipped; the remaining rows are still
                // written and the request still goes out.
                Utils.Loge(TAG, "Error setting " + ds.getPreference() + " to " + ds.getValue() + ": " + e.getMessage());
            }
        }
        Utils.showLoading(this);
        try {
            // sendRequest can throw NoConnectionError synchronously, before either callback runs,
            // which the catch below handles.
            VolleySingleton.getInstance(this).
                    sendRequest("setSettings", new VolleyResponse() {
                                @Override
                                public void run() {
                                    Utils.hideLoading();
                                    Toast.makeText(getApplicationContext(), R.string.label_Settings_saved_successfully, Toast.LENGTH_SHORT).show();
                                    // Rebuilding from the shared JSON shows the values just saved
                                    // and replaces the adapter.
                                    setUpInitialViews();
                                    findViewById(R.id.rl_footer).setVisibility(View.GONE);
                                }
                            },
                            new VolleyResponse() {
                                @Override
                                public void run() {
                                    Utils.hideLoading();
                                    Utils.showGenericErrorDialog(getApplicationContext(), DisplaySettingsActivity.this.getString(R.string.error_Saving_settings_s, getResponse()), null, null);
                                }
                            });
        } catch (NoConnectionError ignored) {
            Utils.hideLoading();
            // Retrying reruns the whole method, so every row's value is copied into the JSON again
            // before the new request.
            Utils.showNoNetworkDialog(this, this::saveChanges);
        }
    }


}
