/*
 * Builds the settings list for the signed-in account and turns each tapped row into a dialog, a
 * server request or another activity. updateSettings fills mSettings, and onItemClick picks a
 * handler from each row's type and icon. Most handlers open their dialog through the shared
 * mDialog field, so only one of these dialogs can be open at a time. Server calls go through
 * VolleySingleton with a success and a failure callback, and the next request in a chain starts
 * only from the success callback. A profile picture goes through permission check, chooser, copy,
 * crop and upload.
 */
package com.weldalia.mykijunior.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldalia.mykijunior.Constants;
import com.weldalia.mykijunior.GenericFileProvider;
import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.ApplicationSettingsAdapter;
import com.weldalia.mykijunior.adapters.FlagsAdapter;
import com.weldalia.mykijunior.adapters.NotificationSettingsAdapter;
import com.weldalia.mykijunior.items.ApplicationSetting;
import com.weldalia.mykijunior.items.NotificationSettingItem;
import com.weldalia.mykijunior.items.RequestRegisterDeviceForFCM;
import com.weldalia.mykijunior.items.WatchNickname;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.weldalia.tcpp.TCAndPP;
import com.android.volley.NoConnectionError;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own list click listener, so a row tap arrives in onItemClick with the row
 * position indexing mSettings.
 */
public class SettingsActivity extends ListActivity  implements AdapterView.OnItemClickListener {
    private static final String TAG = "SettingsActivity";

    /**
     * The chooser first sets this to a FileProvider URI for the capture file. After a gallery pick
     * it becomes the picked content URI, then a file URI, and in every case it is the crop source.
     */
    private Uri mCapturedImageURI = null;
    /**
     * The crop destination, set once per chooser launch to the same FileProvider URI as the
     * capture file, so the cropped image overwrites that file.
     */
    private Uri mTargetImageURI = null;
    /**
     * Stays null until a crop succeeds in the current profile dialog; saveAccountSettings only
     * encodes and uploads a picture when it is non-null.
     */
    private Uri mPickedImageURI = null;
    /**
     * A timestamped JPEG file in the pictures directory that receives the camera output or a copy
     * of the gallery image.
     */
    private File mCapturedImageFile = null;
    /**
     * Rebuilt by updateSettings; its order must match the rows the adapter shows, because
     * onItemClick indexes it by row position.
     */
    ArrayList<ApplicationSetting> mSettings;
    ArrayList<NotificationSettingItem> notificationSettings;
    ListView notificationsListView;
    NotificationSettingsAdapter notificationsAdapter;
    CircleImageView ivYourImage;
    /**
     * The account photo URL read in updateSettings; the profile dialog loads it only when it is
     * non-empty.
     */
    String accountPhoto;
    /**
     * The stored notification string; saveNotificationSettings compares it with the adapter's
     * string so that an unchanged selection sends nothing.
     */
    String previousNotificationSettings;
    /**
     * The language code the flag dialog works on; changeLanguage stores it, and the policy screens
     * receive it.
     */
    String userLanguage;
    /**
     * The code the user must type back to delete the account, drawn again each time the confirm
     * dialog opens.
     */
    int deleteAccountCode;

    /**
     * Holds whichever custom dialog was opened last. Each opener returns early while it is
     * showing, and the callbacks below read views through it, so opening a different dialog
     * redirects those reads.
     */
    private Dialog mDialog;
    /**
     * Lets other screens close this one: an intent with action "settingsActivity" and the extra
     * "what" set to "finish" ends the activity, and any other command value is only logged.
     */
    private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String command = intent.getStringExtra("what");
            Utils.Loge(TAG, "Received command to " + command);

            switch(command) {
                case "finish":
                    finish();
                    break;
            }
        }
    };
    /**
     * Set when a watch is chosen in the remove list and read again by confirmRemoveWatch,
     * including on retries; sendHello clears it to "" after a successful refresh.
     */
    private String watchIdToDelete;

    /**
     * Builds the list, optionally opens the add-watch screen at once, loads the saved language and
     * starts listening for commands.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        updateSettings();
        Utils.Loge(TAG, "onCreate()'d");

        Intent mIntent = getIntent();
        if (null != mIntent) {
            Utils.Loge(TAG, "We have an intent!");
            // An intent carrying "showDeviceAdder" opens AddWatchActivity over this screen right
            // away. It is started without a request code, so its result never reaches
            // onActivityResult.
            if (mIntent.hasExtra("showDeviceAdder")) {
                Intent c = new Intent(this, AddWatchActivity.class);
                startActivity(c);
            }
        }
        // Falls back to the device's display language name when no language has been saved.
        userLanguage = Preferences.getString(getApplicationContext(), "language", Locale.getDefault().getDisplayLanguage());

        // Registered as not exported, so only broadcasts from this app reach it; onDestroy removes
        // it.
        ContextCompat.registerReceiver(this, mCommandReceiver, new IntentFilter("settingsActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregisters the receiver added in onCreate, so the activity is not leaked once it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mCommandReceiver);
        super.onDestroy();
    }

    /**
     * Called from onCreate and again after a successful profile save, so the account row shows the
     * new name and photo.
     */
    private void updateSettings() {
        accountPhoto = Utils.getAccountPhoto(true);
        String accountToShow = Utils.getAccountName();
        // With an account name the label reads "name (username)", for example "Home" and "u1" give
        // "Home (u1)"; with an empty name only the username is shown.
        if (accountToShow.length() > 0) {
            accountToShow += " (" + Utils.getUserName() + ")";
        } else {
            accountToShow = Utils.getUserName();
        }
        // Nine '1' characters serve as the default when nothing is saved; setNotifications reads
        // the same key with the same default.
        previousNotificationSettings = Preferences.getString(getApplicationContext(), "notifications", "111111111");
        mSettings = new ArrayList<>();
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.LANGUAGE));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.MAP));
        // Rows of type GENERAL are told apart later only by their icon resource, so each of them
        // needs a distinct icon.
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.drawable.icon_contact, accountToShow).setIconUrl(accountPhoto));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.drawable.icon_change_password, getString(R.string.label_Change_account_password)));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.drawable.icon_settings_notifications, getString(R.string.label_Notifications)));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.drawable.settings_add_watch, getString(R.string.label_Add_new_watch)));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.drawable.settings_remove_watch, getString(R.string.label_Remove_watch_from_this_account)));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_reset_watch, getString(R.string.label_Delete_this_account)).setBackgroundResource(R.color.redMenu));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.drawable.settings_log_out, getString(R.string.label_Log_out)).setBackgroundResource(R.color.orange));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_privacy_policy, getString(R.string.label_Privacy_Policy)));
        mSettings.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_terms_conditions, getString(R.string.label_Terms_and_Conditions)));

        // Replacing the adapter redraws the list from the new mSettings; the listener is attached
        // again each time.
        setListAdapter(new ApplicationSettingsAdapter(getApplicationContext(), 0, mSettings));
        getListView().setOnItemClickListener(this);
    }

    /**
     * Runs before onCreate, so resources are wrapped with the saved language; after changeLanguage
     * calls recreate, this is what applies the new language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        String toLanguage = Preferences.getString(base, "language", Locale.getDefault().getDisplayLanguage());
        // An empty saved value, which selectLanguage can produce for a disabled flag, keeps the
        // unwrapped base context.
        if (!toLanguage.isEmpty()) {
            Context localisedContext = LocaleHelper.wrap(base, toLanguage);
            super.attachBaseContext(localisedContext);
        } else {
            super.attachBaseContext(base);
        }
    }

    /**
     * The row position i indexes mSettings directly, which holds because the adapter is built from
     * that same list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ApplicationSetting setting = mSettings.get(i);

        switch (setting.getType()) {
            case LANGUAGE:
                selectLanguage();
                break;
            case MAP:
                Utils.Loge(TAG, "Map Clicked");
                break;
            case GENERAL:
                // The icon resource works as the action key. A row whose icon matches no case,
                // such as the MAP row, which is handled in the outer switch, does nothing.
                switch (setting.getIcon()) {
                    case R.drawable.icon_contact:
                        showProfileInfoDialog();
                        break;
                    case R.drawable.icon_change_password:
                        showChangePasswordDialog();
                        break;
                    case R.drawable.icon_settings_notifications:
                        setNotifications();
                        break;
                    case R.drawable.settings_add_watch:
                        startActivityForResult(new Intent(this, AddWatchActivity.class), Constants.REQUEST_ADD_WATCH);
                        break;
                    case R.drawable.settings_remove_watch:
                        removeWatchFromAccount();
                        break;
                    case R.drawable.settings_log_out:
                        confirmLogOut();
                        break;
                    case R.mipmap.icon_privacy_policy:
                        TCAndPP.setSlug(getApplicationContext(), getString(R.string.privacy_slug));
                        (new TCAndPP()).readPP(SettingsActivity.this, Utils.getUserName(), userLanguage);
                        break;
                    case R.mipmap.icon_terms_conditions:
                        TCAndPP.setSlug(getApplicationContext(), getString(R.string.privacy_slug));
                        (new TCAndPP()).readTC(SettingsActivity.this, Utils.getUserName(), userLanguage);
                        break;
                    // Falls through into default, which only breaks, so reaching it behaves like
                    // having a break.
                    case R.mipmap.icon_reset_watch:
                        confirmDeletingAccount();
                    default:
                        break;
                }
        }
    }

    /**
     * Shows a non-cancelable dialog asking the user to retype a random code; a match starts
     * unregistering notifications and then deleting the account.
     */
    private void confirmDeletingAccount() {
        if (null == mDialog || !mDialog.isShowing()) {
            // Math.random() gives [0, 1), so the code runs from 1000 to 10998; for example 0.5
            // gives 4999 plus 1000, which is 5999.
            deleteAccountCode = (int) (Math.random() * 9999.0) + 1000;

            mDialog = new Dialog(this, R.style.DialogTheme);
            mDialog.setContentView(R.layout.custom_dialog_delete_account);
            mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            mDialog.setCancelable(false);
            // set cancel button
            mDialog.findViewById(R.id.btnCancel).setOnClickListener(v -> mDialog.dismiss());

            ((TextView)mDialog.findViewById(R.id.tvConfirmTextOne)).setText(getString(R.string.label_Enter_this_number_to_continue_d_, deleteAccountCode));
            ((EditText)mDialog.findViewById(R.id.etVerification)).setHint(String.valueOf(deleteAccountCode));

            // set OK button
            mDialog.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text is compared as a string with the decimal form of the code.
                    String sVerificationCode = ((EditText)mDialog.findViewById(R.id.etVerification)).getText().toString();

                    // Empty input leaves the dialog open; any non-empty input closes it, but only
                    // a matching code sends requests.
                    if (sVerificationCode.length() > 0) {
                        if (sVerificationCode.equals(String.valueOf(deleteAccountCode))) {
                            try {
                                Utils.showLoading(SettingsActivity.this);
                                Utils.setNotificationServerUrl(getString(R.string.tera_unregister_url));
                                // First step: remove this device's uuid from the notification
                                // server. The account delete starts only from this success
                                // callback.
                                VolleySingleton.getInstance(getApplicationContext()).unregisterDeviceFromNotifications(Preferences.getString(getApplicationContext(), "uuid", ""), new VolleyResponse() {
                                    @Override
                                    public void run() {
                                        // Notifications deleted, now delete account
                                        final VolleyResponse vResponse = new VolleyResponse() {
                                            @Override
                                            public void run() {
                                                // Removes the stored username, password and token,
                                                // so the next start has no saved login.
                                                Preferences.deleteKey(getApplicationContext(), "mUsername");
                                                Preferences.deleteKey(getApplicationContext(), "mPassword");
                                                Preferences.deleteKey(getApplicationContext(), "sToken");

                                                Utils.hideLoading();

                                                loggedOut();
                                                finish();
                                            }
                                        };
                                        // The second request skips the network check that
                                        // getInstance performs, since the first request has just
                                        // got through.
                                        VolleySingleton.getInstanceNoNetCheck(SettingsActivity.this).sendRequest("deleteAccount", vResponse, new VolleyResponse() {
                                            @Override
                                            public void run() {
                                                Utils.hideLoading();
                                                // The error dialog's retry callback reopens the
                                                // confirmation, which draws a new code.
                                                Utils.showGenericErrorDialog(SettingsActivity.this, SettingsActivity.this.getString(R.string.error_Saving_settings_s, getResponse()), () -> confirmDeletingAccount(), null);
                                            }
                                        });
                                    }
                                }, new VolleyResponse() {
                                    @Override
                                    public void run() {
                                        Utils.hideLoading();
                                        // Failure while unregistering notifications stops the
                                        // chain before the account request, with the same offer to
                                        // reopen the confirmation.
                                        Utils.showGenericErrorDialog(SettingsActivity.this, getResponse(), () -> confirmDeletingAccount(), null);
                                    }
                                });
                            } catch (final NoConnectionError e) {
                                // Raised by getInstance before any request is sent; the dialog's
                                // retry goes back to the confirmation.
                                Utils.showNoNetworkDialog(SettingsActivity.this, () -> confirmDeletingAccount());
                            }
                        }

                        // Reached for any non-empty entry, wrong or right, so a wrong code closes
                        // the dialog without a message.
                        mDialog.dismiss();
                    }
                }
            });

            // show it
            mDialog.show();
        }
    }

    /**
     * Checks the three fields in order and stops at the first failure: old password given, new
     * password given, both new entries equal, then Utils.checkValidPass. Each failure's error
     * dialog moves focus to the field concerned.
     */
    private void showChangePasswordDialog() {
        if (null == mDialog || !mDialog.isShowing()) {
            mDialog = new Dialog(this, R.style.DialogTheme);
            mDialog.setContentView(R.layout.custom_dialog_change_password);
            mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            mDialog.setCancelable(false);
            // set cancel button
            mDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> mDialog.dismiss());

            // set OK button
            mDialog.findViewById(R.id.btn_save).setOnClickListener(v -> {
                String oldPass = ((TextView)mDialog.findViewById(R.id.etOldPassword)).getText().toString();
                final String newPass1 = ((TextView)mDialog.findViewById(R.id.etNewPassword)).getText().toString();
                final String newPass2 = ((TextView)mDialog.findViewById(R.id.etConfirmPassword)).getText().toString();

                // On any validation failure the dialog stays open and only the error is shown.
                if (oldPass.length() == 0) {
                    Utils.showGenericErrorDialog(SettingsActivity.this, getString(R.string.error_Enter_your_current_password), null, () -> mDialog.findViewById(R.id.etOldPassword).requestFocus());
                } else if (newPass1.length() == 0) {
                    Utils.showGenericErrorDialog(SettingsActivity.this, getString(R.string.error_Enter_new_password), null, () -> mDialog.findViewById(R.id.etNewPassword).requestFocus());
                } else if (!newPass1.equals(newPass2)) {
                    Utils.showGenericErrorDialog(SettingsActivity.this, getString(R.string.error_Passwords_mismatch), null, () -> mDialog.findViewById(R.id.etConfirmPassword).requestFocus());
                } else if (!Utils.checkValidPass(newPass1)) {
                    Utils.showGenericErrorDialog(SettingsActivity.this, getString(R.string.error_Wrong_password), null, () -> mDialog.findViewById(R.id.etNewPassword).requestFocus());
                } else {
                    Utils.showLoading(SettingsActivity.this);
                    // Both passwords go to Utils before the request is sent, since the
                    // "changePassword" request is built from that state.
                    Utils.setUserPasswordForChange(oldPass);
                    Utils.setUserNewPasswordForChange(newPass1);
                    try {
                        // On success, the stored password is updated and a new token fetched only
                        // after the success dialog's callback runs.
                        VolleySingleton.getInstance(getApplicationContext()).sendRequest("changePassword", new VolleyResponse() {
                            @Override
                            public void run() {
                                // Password changed: save the new one
                                Utils.showGenericErrorDialog(SettingsActivity.this, SettingsActivity.this.getString(R.string.label_Your_password_has_been_reset), null, () -> {
                                    // Saved before "getSecureToken" is sent, so that request uses
                                    // the new password.
                                    Utils.setUserPassword(newPass1);
                                    // Get a new token
                                    VolleySingleton.getInstanceNoNetCheck(getApplicationContext()).sendRequest("getSecureToken", new VolleyResponse() {
                                        @Override
                                        public void run() {
                                            // The change-password dialog closes only after the new
                                            // token has arrived; if the token request fails, just
                                            // the loading indicator goes.
                                            mDialog.dismiss();
                                            Utils.hideLoading();
                                        }
                                    }, new VolleyResponse() {
                                        @Override
                                        public void run() {
                                            Utils.hideLoading();
                                        }
                                    });
                                });
                            }
                        }, new VolleyResponse() {
                            @Override
                            public void run() {
                                String errorText = getResponse();
                                // The server text "Permission denied" is shown as an incorrect
                                // current password; any other text is shown as it arrives.
                                if ("Permission denied".equals(errorText)) {
                                    errorText = SettingsActivity.this.getString(R.string.error_Incorrect_current_password);
                                }
                                Utils.showGenericErrorDialog(SettingsActivity.this, errorText, null, () -> mDialog.findViewById(R.id.etOldPassword).requestFocus());
                                Utils.hideLoading();
                            }
                        });
                    } catch (final NoConnectionError e) {
                        // The password dialog stays open with its entries, so the user can tap
                        // save again.
                        Utils.hideLoading();
                        Utils.showNoNetworkDialog(SettingsActivity.this, null);
                    }
                }
            });

            // show it
            mDialog.show();
        }
    }

    /**
     * Cancelable, unlike the other dialogs. It resets mPickedImageURI so that only a picture
     * chosen in this dialog counts, shows the current photo, name and phone, and saves through
     * saveAccountSettings.
     */
    private void showProfileInfoDialog() {
        if (null == mDialog || !mDialog.isShowing()) {
            mDialog = new Dialog(SettingsActivity.this, R.style.DialogTheme);
            mDialog.setContentView(R.layout.custom_dialog_account_info);
            // set the custom dialog components - text, image and button
            mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            mDialog.setCancelable(true);
            // Kept in a field because onActivityResult loads the cropped picture into this view
            // after the chooser and crop activities return.
            ivYourImage = mDialog.findViewById(R.id.device_icon);
            mPickedImageURI = null;

            ivYourImage.setOnClickListener(v -> askForPermissions());

            // Without a stored photo URL, the layout's own image stays in place.
            if (accountPhoto.length() > 0) {
                Picasso.get().load(accountPhoto)
                        .placeholder(R.drawable.icon_camera_for_gray_circle)
                        .into(ivYourImage);
            }
            ((TextView)mDialog.findViewById(R.id.account_name)).setText(Utils.getAccountSettings().optString("name"));
            ((TextView)mDialog.findViewById(R.id.account_phone)).setText(Utils.getAccountSettings().optString("phone"));

            // set SAVE button
            mDialog.findViewById(R.id.btn_save).setOnClickListener(v -> {
                saveAccountSettings();
            });

            // show it
            mDialog.show();
        }
    }

    /**
     * Reads the profile dialog through mDialog, so that dialog must be the current one. Name,
     * phone and optional picture go to Utils, then one "nameMe" request is sent.
     */
    private void saveAccountSettings() {
        Utils.showLoading(SettingsActivity.this);

        String encoded = null;
        // mPickedImageURI is set only once a picture has been picked in this dialog. Without a pick,
        // null is uploaded as the file data.
        if (null != mPickedImageURI) {
            Utils.Loge(TAG, "Bitmap: " + mPickedImageURI);
            BitmapDrawable dw = ((BitmapDrawable) ((ImageView)mDialog.findViewById(R.id.device_icon)).getDrawable());
            Bitmap bitmap = dw.getBitmap();
            // An image larger than Constants.RESIZE_IMAGE_X by Constants.RESIZE_IMAGE_Y in either
            // direction is resized first; a smaller one is encoded at its own size.
            if (bitmap.getWidth() > Constants.RESIZE_IMAGE_X || bitmap.getHeight() > Constants.RESIZE_IMAGE_Y) {
                bitmap = Utils.resizeBitmap(bitmap, Constants.RESIZE_IMAGE_X, Constants.RESIZE_IMAGE_Y);
            }
            // The picture is taken from the view's drawable rather than the file, so it is what
            // the dialog shows, sent as Base64 JPEG at quality 75.
            encoded = Utils.bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 75);
        }

        // Set on every save, which clears any earlier upload data when no picture was picked.
        Utils.setUploadFileData(encoded);
        Utils.setAccountName(((TextView)mDialog.findViewById(R.id.account_name)).getText().toString());
        Utils.setAccountPhone(((TextView)mDialog.findViewById(R.id.account_phone)).getText().toString());
        try {
            // The success response is parsed as JSON; only an "image" object replaces the stored
            // photo, and a body that fails to parse is ignored.
            VolleySingleton.getInstance(SettingsActivity.this).sendRequest("nameMe", new VolleyResponse() {
                @Override
                public void run() {
                    try {
                        final JSONObject response = new JSONObject(getResponse());
                        if (response.has("image")) {
                            Utils.setAccountPhoto(response.optJSONObject("image"));
                        }
                    } catch (JSONException e) {
                    }
                    Utils.hideLoading();
                    mDialog.dismiss();
                    showAccountInfoUpdatedDialog();
                    // Rebuilds the list so the account row shows the new name and photo URL.
                    updateSettings();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    // Retrying calls this method again, which reads the dialog's fields once more
                    // and resends them.
                    Utils.showGenericErrorDialog(SettingsActivity.this, SettingsActivity.this.getString(R.string.error_Saving_settings_s, getResponse()), () -> saveAccountSettings(), null);
                }
            });
        } catch (final NoConnectionError e) {
            // Unlike the failure path, the loading indicator is not hidden here before the
            // no-network dialog appears.
            Utils.showNoNetworkDialog(SettingsActivity.this, () -> saveAccountSettings());
        }

    }

    /**
     * Plain confirmation after a successful profile save, with an OK button that only closes it.
     */
    private void showAccountInfoUpdatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.label_Account_settings_updated)        // Set dialog title
                .setMessage(R.string.label_Account_settings_updated_description)  // A text
                .setPositiveButton(R.string.button_OK, null);

        builder.create().show();
    }

    /**
     * Shows a flag grid. A tap on an enabled language selects it and retitles the dialog in that
     * language; OK applies the choice. The dialog cannot be cancelled, so OK with an enabled
     * language is the way out.
     */
    private void selectLanguage() {
        if(null == mDialog || !mDialog.isShowing()) {
            mDialog = new Dialog(this, R.style.DialogTheme);
            mDialog.setContentView(R.layout.custom_dialog_language_settings);
            mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            mDialog.setCancelable(false);

            ((TextView)mDialog.findViewById(R.id.tvWelcome)).setText(R.string.label_Application_Language);

            GridView gv = mDialog.findViewById(R.id.gv_flags);
            final FlagsAdapter adapter = new FlagsAdapter(this, userLanguage);
            // Languages in R.array.phoneLanguagesEnabled can be applied; the grid positions follow
            // R.array.phoneLanguages.
            final List<String> list = Arrays.asList(getResources().getStringArray(R.array.phoneLanguagesEnabled));

            gv.setAdapter(adapter);
            gv.setOnItemClickListener((parent, view, position, id) -> {
                // The grid position indexes R.array.phoneLanguages, so the adapter must list flags
                // in that array's order.
                TypedArray ta = getResources().obtainTypedArray(R.array.phoneLanguages);
                userLanguage = ta.getString(position);
                ta.recycle();

                // A flag not in the enabled list clears userLanguage to "", so OK has nothing to
                // apply until an enabled flag is tapped.
                if (list.indexOf(userLanguage) < 0) {
                    userLanguage = "";
                    Utils.Loge(TAG, "Lanugage " + userLanguage + " ("+position+") not enabled");
                } else {
                    adapter.setSelectedLanguage(userLanguage);
                    ((TextView)mDialog.findViewById(R.id.tvWelcome)).setText(Utils.getLocalisedString(getApplicationContext(), R.string.label_Application_Language, userLanguage));
                }
            });

            //set buttons listeners
            mDialog.findViewById(R.id.btnOK).setOnClickListener(view -> {
                // Repeats the enabled check, because userLanguage may still hold the language
                // shown on entry or "" after a disabled flag.
                if (list.indexOf(userLanguage) >= 0) {
                    changeLanguage(userLanguage);
                    mDialog.dismiss();
                } else {
                    Utils.Loge(TAG, "Lanugage " + userLanguage + " not enabled");
                }
            });
            mDialog.show();
        }
    }

    /**
     * Saves the language, applies it for the app, tells the tab activity to return to its first
     * tab, tries to store it on the server, then recreates this screen.
     */
    private void changeLanguage(String lang) {
        Preferences.put(getApplicationContext(), "language", lang);
        // Unchecked exceptions from these calls would stop the method before recreate, leaving the
        // preference saved but the screen in the old language.
        Utils.changeLanguage(getApplicationContext(), lang);
        Utils.setLocaleChanged(true);
        Utils.tellBaseTabsActivityTo(getApplicationContext(), "goToFirstTab");
        try {
            // The server copy is best effort; the local preference is already saved, so the app
            // still switches language offline.
            VolleySingleton.getInstance(getApplicationContext()).setUserLanguage(lang);
        } catch (NoConnectionError e) {
            // just do nothing, we cannot save it if there is no connection
        }
        // Recreating runs attachBaseContext again, which reads the language saved above.
        recreate();
    }

    /**
     * Builds one toggle per label in R.array.notificationPermissions, reading its initial state
     * from the saved string of '0' and '1' characters.
     */
    private void setNotifications() {
        if (null == mDialog || !mDialog.isShowing()) {
            mDialog = new Dialog(this, R.style.DialogTheme);
            mDialog.setContentView(R.layout.custom_dialog_notifications_settings);
            mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

            notificationsListView = mDialog.findViewById(R.id.ntList);

            // Create notification types
            notificationSettings = new ArrayList<>();
            // Load them according to saved state
            String npSaved = Preferences.getString(getApplicationContext(), "notifications", "111111111");
            // Splitting on "" yields one string per character; on runtimes that add a leading
            // empty string, the check below skips it.
            String[] ntAbilities = npSaved.split("");
            String[] ntLabels = getResources().getStringArray(R.array.notificationPermissions);
            int ntIndex = 0;
            int ntLastIndex = 0;
            // With a leading empty string, character k of the saved value sits at array index k
            // plus 1, so reading starts one further on.
            if (ntAbilities[0].equals("")) // Because we get a "" in between
            {
                ntIndex = 1;
            }
            for (String ntLabel : ntLabels) {

                // Only "1" means on; any other character, including "0", starts the toggle off.
                notificationSettings.add(new NotificationSettingItem(ntLabel, ntAbilities[ntIndex].equals("1"), null));
                ntLastIndex++;
                // After the second label the index jumps by three, skipping two characters. With
                // no leading empty string, the labels read characters 0, 1, 4, 5, 6 and so on.
                if (ntLastIndex == 2) {
                    ntIndex += 3;
                } else {
                    ntIndex++;
                }
            }

            notificationsAdapter = new NotificationSettingsAdapter(getApplicationContext(), 0, notificationSettings);
            notificationsListView.setOnItemClickListener(notificationToggled);
            notificationsListView.setAdapter(notificationsAdapter);
            Utils.Loge(TAG, "Screen size: " + BaseTabsTopActivity.screenWidth + "x" + BaseTabsTopActivity.screenHeight);
            // On screens under 530 pixels tall the list is shortened to the height minus 170; for
            // example, 480 gives a 310 pixel list.
            if (BaseTabsTopActivity.screenHeight < 530) {
                notificationsListView.getLayoutParams().height = BaseTabsTopActivity.screenHeight - 170;
            }

            // set save button
            mDialog.findViewById(R.id.btn_save).setOnClickListener(v -> saveNotificationSettings());

            // show it
            mDialog.show();
        }
    }

    /**
     * Does nothing but close the dialog when the adapter's string equals the stored one. Otherwise
     * it re-registers the device for notifications if an FCM token is stored, then saves the new
     * string locally.
     */
    private void saveNotificationSettings() {
        // The adapter's toString is the format that is stored, compared and sent, so its encoding
        // must match what setNotifications parses.
        if (!previousNotificationSettings.equals(notificationsAdapter.toString())) {
            String fbToken = Preferences.getString(getApplicationContext(), "fbToken", "");

            // Without a stored FCM token, there is no device registration to update.
            if (null != fbToken && fbToken.length() > 0) {
                // Re-register the device with the new notification settings
                Utils.setNotificationServerUrl(getString(R.string.tera_register_url));

                JSONArray sids = new JSONArray();
                // Every watch id of the account is sent, so the registration covers all watches.
                for (WatchNickname nick : Utils.getAllWatches()) {
                    sids.put(nick.getId());
                }

                final RequestRegisterDeviceForFCM reg = new RequestRegisterDeviceForFCM(Utils.getUserName(), fbToken, Preferences.getString(getApplicationContext(), "uuid", ""), notificationsAdapter.toString(), sids);
                try {
                    VolleySingleton.getInstance(this).registerDeviceForTeraNotifications(reg);
                } catch (final NoConnectionError e) {
                    // Returns before storing and with the dialog still open, so the retry can send
                    // the same string again.
                    Utils.showNoNetworkDialog(this, () -> saveNotificationSettings());
                    return;
                }
            }
            // The new string is stored locally whether or not there is an FCM token to re-register
            // with. Without a network nothing is stored until the retry sends it.
            previousNotificationSettings = notificationsAdapter.toString();
            Preferences.put(getApplicationContext(), "notifications", notificationsAdapter.toString());
        }
        mDialog.dismiss();
    }

    /**
     * Flips the tapped item; nothing is saved until saveNotificationSettings.
     */
    private AdapterView.OnItemClickListener notificationToggled = (arg, view, position, id) -> {
        NotificationSettingItem ntItem = notificationSettings.get(position);
        ntItem.toggle();
        Utils.Loge(TAG, "Notifications are now " + notificationsAdapter.toString());
        notificationsAdapter.notifyDataSetChanged();
    };

    /**
     * Confirms before logging out; Yes passes true, so a failed unregister offers to show this
     * dialog again.
     */
    private void confirmLogOut() {
        new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.label_Log_out).setMessage(R.string.label_Log_out_confirmation).setPositiveButton(
                R.string.button_Yes, (dialog, which) -> doLogOut(true)).setNegativeButton(R.string.button_No, null).create().show();
    }

    /**
     * Local credentials go first, so the user is logged out on this device even if the unregister
     * request then fails.
     */
    private void doLogOut(final boolean doRetry) {
        // Token, password and "noTopPermission" are removed. The username is kept, unlike in the
        // account deletion path.
        Preferences.deleteKey(getApplicationContext(), "sToken");
        Preferences.deleteKey(getApplicationContext(), "mPassword");
        Preferences.deleteKey(getApplicationContext(), "noTopPermission");

        // Set the server URL for unregistering from notifications
        Utils.setNotificationServerUrl(getString(R.string.tera_unregister_url));

        Utils.showLoading(SettingsActivity.this);
        try {
            // On success the tab activity gets a "loggedOut" command and this screen closes.
            VolleySingleton.getInstance(getApplicationContext()).unregisterDeviceFromNotifications(Preferences.getString(getApplicationContext(), "uuid", ""), new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    loggedOut();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    // The retry callback is passed only when doRetry is true, so false gives an
                    // error dialog without retry.
                    Utils.showGenericErrorDialog(SettingsActivity.this, getResponse(), (doRetry ? () -> confirmLogOut() : null), null);
                }
            });
        } catch (final NoConnectionError e) {
            // No request was sent, but the keys above are already gone.
            Utils.showNoNetworkDialog(this, () -> confirmLogOut());
        }

    }

    /**
     * Sends "loggedOut" to the tab activity through Utils, then closes this screen.
     */
    private void loggedOut() {
        Utils.sendBroadcastCommand(getApplicationContext(), "baseTabsTopActivity", "loggedOut");
        finish();
    }

    /**
     * Shows the watch nicknames in the order of Utils.getAllWatches(), so the tapped index selects
     * the same watch in that list.
     */
    private void removeWatchFromAccount() {
        CharSequence[] sEntries;
        sEntries = new CharSequence[Utils.getAllWatches().size()];

        int iCount = 0;
        for (WatchNickname watch : Utils.getAllWatches()) {
            sEntries[iCount] = watch.getNickname();
            iCount++;
        }
        Utils.Loge(TAG, "Watches: " + iCount);

        new AlertDialog.Builder(this).setIcon(R.drawable.settings_remove_watch).
                setTitle(R.string.label_Remove_watch_from_this_account_description).
                setItems(sEntries.clone(), (dialog, which) -> {
                    // The list is read again at tap time, so the index assumes the watch list has
                    // not changed while the dialog was open.
                    watchIdToDelete = Utils.getAllWatches().get(which).getId();
                    confirmRemoveWatch();
                }).setNegativeButton(R.string.button_Cancel, null).create().show();
    }

    /**
     * Finds the watch again by watchIdToDelete, so retries from error dialogs keep targeting the
     * same watch. The message differs for an owner.
     */
    private void confirmRemoveWatch() {
        final WatchNickname watch = Utils.getAllWatches().get(Utils.getWatchIndexById(watchIdToDelete));
        // Ownership is checked against the "owner" permission for this watch, both for the message
        // and for choosing the request chain.
        new AlertDialog.Builder(this).setTitle(R.string.label_Remove_watch_from_this_account).setMessage(getString(Utils.hasPermission(getApplicationContext(), watch.getId(), "owner") ? R.string.label_Confirm_remove_watch_owner : R.string.label_Confirm_remove_watch, watch.getNickname())).setIcon(R.drawable.settings_remove_watch).setNegativeButton(
                R.string.button_No, null).setPositiveButton(R.string.button_Yes, (dialog, which) -> {
            Utils.setWatchId(watchIdToDelete);
            Utils.setWatchIdToDelete(watchIdToDelete);
            Utils.setUserNameToDelete(Utils.getUserName());
            Utils.showLoading(SettingsActivity.this);

            // An owner sends "unregisterDevice" and then "removeDevice"; other users send only
            // "removeDevice". Both chains end in "hello".
            if (Utils.hasPermission(getApplicationContext(), watch.getId(), "owner")) {
                sendUnregisterDevice();
            } else {
                sendRemoveDevice();
            }
        }).create().show();
    }

    /**
     * Sends "removeDevice" for the ids set in confirmRemoveWatch; success refreshes the device
     * list with sendHello.
     */
    private void sendRemoveDevice() {
        try {
            VolleySingleton.getInstance(getApplicationContext()).sendRequest("removeDevice", new VolleyResponse() {
                @Override
                public void run() {
                    // The loading indicator stays up, since sendHello hides it when it finishes.
                    sendHello();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    Utils.showGenericErrorDialog(SettingsActivity.this, getResponse(), () -> confirmRemoveWatch(), null);
                }
            });
        } catch (final NoConnectionError e) {
            Utils.showNoNetworkDialog(SettingsActivity.this, () -> confirmRemoveWatch());
        }
    }

    /**
     * First step for owners; success goes on to removeDevice, and a failure stops before
     * removeDevice.
     */
    private void sendUnregisterDevice() {
        try {
            VolleySingleton.getInstance(getApplicationContext()).sendRequest("unregisterDevice", new VolleyResponse() {
                @Override
                public void run() {
                    // Reached only after the unregister succeeded, so the removal runs second.
                    sendRemoveDevice();
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.hideLoading();
                    Utils.showGenericErrorDialog(SettingsActivity.this, getResponse(), () -> confirmRemoveWatch(), null);
                }
            });
        } catch (final NoConnectionError e) {
            Utils.showNoNetworkDialog(SettingsActivity.this, () -> confirmRemoveWatch());
        }
    }

    /**
     * Asks the server for the current state after a removal, stores the returned devices, selects
     * the first remaining watch and flags the tab activity to reload.
     */
    private void sendHello() {
        final VolleyResponse vResponse = new VolleyResponse() {
            @Override
            public void run() {
                // Cleanup
                Utils.setUserNameToDelete("");
                // Cleared before parsing, so a later retry from confirmRemoveWatch would find no
                // pending id.
                watchIdToDelete = "";
                Utils.setWatchIdToDelete("");

                try {
                    final JSONObject response = new JSONObject(getResponse());

                    // Without "devices" in the response, the stored watch list is left as it was.
                    if (response.has("devices"))  {
                        Preferences.saveDevices(getApplicationContext(), response.optJSONObject("devices"));
                        Utils.setAllWatches(getApplicationContext(), response.optJSONObject("devices"));
                    }
                    // Set new selected watch
                    if (Utils.getAllWatches().size() > 0) {
                        // Index 0 becomes the selection, and its id is saved per user under
                        // username plus "SELECTED_WATCH".
                        BaseTabsTopActivity.mSelectedWatchIndex = 0;
                        Utils.setWatchId(Utils.getAllWatches().get(0).getId());
                        Preferences.put(getApplicationContext(), Utils.getUserName() + "SELECTED_WATCH", Utils.getAllWatches().get(0).getId());
                    } else {
                        // -1 marks that no watch is left to select.
                        BaseTabsTopActivity.mSelectedWatchIndex = -1;
                    }
                    // Set even when parsing fails, so the tab activity reloads on resume either
                    // way.
                    BaseTabsTopActivity.reloadOnResume = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Utils.hideLoading();
            }
        };

        // Skips the network check, because the removal request just went through.
        VolleySingleton.getInstanceNoNetCheck(getApplicationContext()).sendRequest("hello", vResponse, new VolleyResponse() {
            @Override
            public void run() {
                Utils.hideLoading();
                Utils.showGenericErrorDialog(SettingsActivity.this, getResponse(), null, null);
            }
        });
    }

    /**
     * Both storage writing and camera are needed before opening the chooser. With both granted it
     * opens at once; otherwise the result arrives in onRequestPermissionsResult with request code
     * 100.
     */
    private void askForPermissions() {
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        // Both permissions must already be granted; if either is missing, a request is made.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Utils.logWithCaller(TAG, "Permissions already granted");
            chooseFileOrTakePicture();
        } else {
            // Each missing-rationale check may request both permissions with the same code 100,
            // and onRequestPermissionsResult handles each result.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, perm, 100);
            }

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, perm, 100);
            }
        }
    }

    /**
     * Opens the chooser only for request 100 with exactly two results, both granted; a denial does
     * nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results follow the order of the array asked for, WRITE_EXTERNAL_STORAGE then CAMERA.
        if (requestCode == 100 && grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            chooseFileOrTakePicture();
        }
    }

    /**
     * Makes an empty file for the picture, then offers gallery and camera in one chooser, whose
     * result returns with code 504.
     */
    private void chooseFileOrTakePicture() {
        Utils.showLoading(SettingsActivity.this);
        final File f = Utils.getExternalStorageDirectory(getApplicationContext(), Environment.DIRECTORY_PICTURES);

        // The millisecond timestamp gives each attempt its own file, for example
        // IMG_1700000000000.jpg.
        mCapturedImageFile = new File(f.getAbsolutePath() + "/IMG_" + System.currentTimeMillis() + ".jpg");

        // If the file cannot be created, the stack trace is printed and the chooser still starts.
        if (!mCapturedImageFile.exists()) {
            try {
                mCapturedImageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Camera and crop both use this content URI, so a camera shot lands in this file and the
        // crop writes back into it.
        mTargetImageURI = mCapturedImageURI = GenericFileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".my.package.name.provider", mCapturedImageFile);

        // The camera writes into the given URI and usually returns no data URI, which is how
        // onActivityResult tells it apart from a gallery pick.
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        final Intent getImageFromGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageFromGalleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getImageFromGalleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getImageFromGalleryIntent.setType("image/*");
        // The gallery intent is the chooser's main target and the camera is added as an extra
        // option.
        final Intent chooserIntent = Intent.createChooser(getImageFromGalleryIntent, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The loading indicator stays up until onActivityResult hides it after a cancel, a copy
        // error or the crop result.
        startActivityForResult(chooserIntent, 504);
    }

    /**
     * 504 is the chooser, 604 is the crop started as 504 plus 100, and REQUEST_ADD_WATCH is the
     * add-watch screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // A data URI means a gallery pick; otherwise a non-empty capture file means a camera
            // shot, and an empty one is deleted.
            case 504:
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery image is copied into the capture file, so the rotate and crop
                    // steps below always work on a local file.
                    if (data != null && null != data.getData()) {
                        mCapturedImageURI = data.getData();
                        // try-with-resources closes both streams on success and on error.
                        try (InputStream input = getContentResolver().openInputStream(mCapturedImageURI);
                             OutputStream fos = new FileOutputStream(mCapturedImageFile)) {
                            // The buffer holds 2048 bytes, so, for example, a 5000-byte image is
                            // copied as 2048, 2048 and 904 bytes.
                            byte[] dataBuff = new byte[2048];
                            int len = input.read(dataBuff);

                            // An empty source writes nothing and starts no crop, so the loading
                            // indicator stays up.
                            if (len > 0) {
                                do {
                                    fos.write(dataBuff, 0, len);
                                } while ((len = input.read(dataBuff)) != -1);
                                // A fresh File on the same path is used after the streams are done
                                // with it.
                                mCapturedImageFile = new File(mCapturedImageFile.getAbsolutePath());
                                Utils.rotateBitmap(mCapturedImageFile);
                                // The crop source becomes a file URI for the copied file, while
                                // the crop destination stays the FileProvider URI for the same
                                // file.
                                mCapturedImageURI = Uri.fromFile(mCapturedImageFile);
                                // 504 plus 100 gives 604, the case below that receives the crop.
                                doCrop(requestCode + 100);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.hideLoading();
                            Utils.showGenericErrorDialog(SettingsActivity.this, getString(R.string.error_General_error), null, null);
                        }
                    } else if (mCapturedImageFile.length() > 0) {
                        // The camera wrote straight into the file, so it is rotated in place and
                        // the crop starts.
                        Utils.rotateBitmap(mCapturedImageFile);
                        getContentResolver().notifyChange(mCapturedImageURI, null);
                        doCrop(requestCode + 100);
                    } else {
                        // handle failed image capture and delete the file
                        if (!mCapturedImageFile.getAbsolutePath().contains("/")) {
                            // A path without a slash goes through the app's deleteFile; any other
                            // path uses File.delete.
                            deleteFile(mCapturedImageFile.getAbsolutePath());
                        } else {
                            mCapturedImageFile.delete();
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Only a cancelled chooser hides the loading indicator here; other failures of
                    // the chooser leave it up.
                    Utils.hideLoading();
                }
                break;
            // Result of the crop started by doCrop with 504 plus 100.
            case 604:
                if (resultCode == Activity.RESULT_OK) {
                    // The crop has written into mTargetImageURI, so reloading it shows the new
                    // picture in the profile dialog, which now counts as picked.
                    mPickedImageURI = mTargetImageURI;
                    // Picasso loads the cropped file into the dialog's image view;
                    // saveAccountSettings later reads the picture from that view.
                    Picasso.get().load(mTargetImageURI)
                            .placeholder(R.drawable.icon_camera_for_gray_circle)
                            .into(ivYourImage);
                }
                // Hidden whether the crop succeeded or not.
                Utils.hideLoading();
                break;
            // Adding a watch from the list closes settings when AddWatchActivity reports
            // RESULT_WATCH_ADDED; other results leave it open.
            case Constants.REQUEST_ADD_WATCH:
                if (resultCode == Constants.RESULT_WATCH_ADDED) {
                    finish();
                }
                break;
        }
    }

    /**
     * Crops mCapturedImageURI into mTargetImageURI at a square 512 by 512 aspect; the result
     * returns to onActivityResult with the given request code.
     */
    private void doCrop(int requestCode) {
        Crop.of(mCapturedImageURI, mTargetImageURI).asSquare().withAspect(512, 512).start(SettingsActivity.this, requestCode);
    }
}
