/*
 * Entry screen that prepares app state and then moves the user on to BaseTabsTopActivity. onCreate
 * records the debuggable flag and applies any saved language. It also makes sure a persisted
 * random install id exists and rewrites a stored password in encrypted form if it reads as plain
 * text. Only then does it wait for a network connection. networkIsAvailableGoOn turns any
 * notification extras into the pending toSendToBaseTabs intent and then picks a path. One path
 * shows the login form, where a token request saves credentials. The other shows a splash and goes
 * straight to the settings request. Both paths end in getAccountSettings, whose success calls
 * continueToBaseTabs. That method relays or starts BaseTabsTopActivity and closes this screen.
 * Credentials and the token are pushed into Utils before each request runs.
 */
package com.weldalia.mykijunior.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.FlagsAdapter;
import com.weldalia.mykijunior.items.CHandler;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Delays the move to the next screen: 500 ms after a cached-token login, and 1500 ms before
     * finishing in continueToBaseTabs.
     */
    private Handler mHandler = new Handler();
    EditText etEmail, etPassword;
    Button btnLogIn, btnCreateProfile;
    RelativeLayout rlSupport, rlMain;
    TextView btnForgottenPassword;

    Dialog forgottenPasswordDialog, selectLanguageDialog;

    ToolTipView myToolTipView;


    /**
     * finished is set only in onDestroy, so the early-exit branch does not call finish on an
     * activity already being destroyed.
     */
    boolean finished = false, isDebuggable = false;
    /**
     * Stays null unless the launch intent carried a non-empty notification type. It then holds
     * either a broadcast intent carrying a "what" command or the launching intent itself, and
     * continueToBaseTabs reads it.
     */
    Intent toSendToBaseTabs;
    /**
     * Starts as the saved language, or the device language when none is saved. Taps in the
     * language dialog change it, and a tap on a language that is not enabled sets it to "".
     */
    String selectedLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The debuggable bit is non-zero only for builds flagged debuggable in the manifest.
        isDebuggable =  (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // The key is removed rather than set to false, so a release build never keeps a true value
        // left by an earlier debug install.
        if (isDebuggable)
            Preferences.put(getApplicationContext(), "isDebuggable", true);
        else
            Preferences.deleteKey(getApplicationContext(), "isDebuggable");

        Utils.Loge(TAG, "onCreate()");

        // Applies a saved language only when one exists; with no key the device locale stays in
        // effect.
        if(Preferences.contains(getApplicationContext(), "language")) {
            String lang = Preferences.getString(getApplicationContext(), "language", Locale.getDefault().getLanguage());
            Utils.changeLanguage(getApplicationContext(), lang);
        }
        selectedLanguage = Preferences.getString(getApplicationContext(), "language", Locale.getDefault().getLanguage());



        // The id is generated once and then reused on every later launch until app data is
        // cleared.
        if(!Preferences.contains(getApplicationContext(), "uuid")){
            String uuid = UUID.randomUUID().toString();
            Preferences.put(getApplicationContext(), "uuid", uuid);
        }
        Utils.setUUID(Preferences.getString(getApplicationContext(), "uuid", ""));

        // Migration step: a stored value that decrypts to "" or to itself is treated as plain text
        // and re-saved encrypted. For example, if "abc" decrypts to "abc", it is replaced by
        // encrypt("abc").
        if(Preferences.contains(getApplicationContext(), "mPassword")){
            String password = Preferences.getString(getApplicationContext(), "mPassword", "");
            String decrypted = CHandler.getInstance().decrypt(password);
            if(decrypted.equals("") || decrypted.equals(password)){
                Utils.Loge(TAG, "Password saved unencrypted!!!");
                String encrypted = CHandler.getInstance().encrypt(password);
                Preferences.put(getApplicationContext(), "mPassword", encrypted);
            }
            else
                Utils.Loge(TAG, "Password saved correctly encrypted!!!");
        }


        // Nothing past this point runs until a network connection is seen.
        checkInternet();
    }

    @Override
    protected void onResume() {
        Utils.Loge(TAG, "onResume()");
        super.onResume();
    }

    /**
     * Recurses through the no-network dialog's retry callback, so the check repeats each time the
     * user retries. Once online it continues with the launching intent.
     */
    private void checkInternet(){
        if(!Utils.isNetworkAvailable(getApplicationContext()))
            Utils.showNoNetworkDialog(MainActivity.this, () -> checkInternet());
        else
            networkIsAvailableGoOn(getIntent());
    }

    private void networkIsAvailableGoOn(Intent in){
        // A server URL saved in preferences overrides the built-in resource value.
        String url = Preferences.getString(getApplicationContext(), "serverUrl", getString(R.string.server_url));
        Utils.setServerUrl(url);

        String mUsername = Preferences.getString(getApplicationContext(), "mUsername", "");
        String mPassword = CHandler.getInstance().decrypt(Preferences.getString(getApplicationContext(), "mPassword", ""));
        String sToken = Preferences.getString(getApplicationContext(), "sToken", "");

        if(in != null) {
            Utils.Loge(TAG, "Intent: " + in);
            if(in.getExtras() != null)
                for (String key : (in.getExtras().keySet())) {
                    Utils.Loge(TAG, "Key(" + key + ") = " + getIntent().getExtras().get(key));
                }

            // "type" takes precedence over "notifType". With neither present, the empty string
            // skips all notification handling below.
            String notifType = in.hasExtra("type") ? in.getStringExtra("type") : (in.hasExtra("notifType") ? in.getStringExtra("notifType") : "");

            // The watch id is stored under a per-user key (username + "SELECTED_WATCH"). An empty
            // id is only logged.
            if(in.hasExtra("watchID")) {
                String watchID = in.getStringExtra("watchID");
                Utils.Loge(TAG, "This notification is from watchID " + watchID);
                if(watchID.length() > 0){
                    Utils.Loge(TAG, "Saving watchID " + watchID + " from notification");
                    Utils.setWatchId(watchID);
                    Preferences.put(MainActivity.this, mUsername + "SELECTED_WATCH", watchID);
                }
            }

            if(notifType.length() > 0) {
                Utils.Loge(TAG, "Notification type: " + notifType);

                // With the tabs screen running, a command intent is built instead. chat selects
                // tab 4, make_friend selects tab 5, privilegesRequest copies all extras, and
                // privilegesGranted sends "loggedOut". Any other type only selects tab 1 and adds
                // no "what" extra.
                if (BaseTabsTopActivity.started) { //relay the notification to baseTabsTopActivity to handle for us
                    toSendToBaseTabs = new Intent("baseTabsTopActivity");

                    switch (notifType) {
                        case "chat":
                            Utils.setNextTabIndex(4);
                            toSendToBaseTabs.putExtra("what", "notificationCameForDevice_chat");
                            break;
                        case "make_friend":
                            Utils.setNextTabIndex(5);
                            toSendToBaseTabs.putExtra("what", "notificationCameForDevice_make_friend");
                            break;
                        case "privilegesRequest":
                            toSendToBaseTabs.putExtras(in.getExtras());
                            toSendToBaseTabs.putExtra("what", "showPendingPrivilegeRequests");
                            break;
                        case "privilegesGranted":
                            if(BaseTabsTopActivity.started)
                                toSendToBaseTabs.putExtra("what", "loggedOut");
                            break;
                        default:
                            Utils.setNextTabIndex(1);
                            break;
                    }
                }
                else{
                    Utils.Loge(TAG, "Seems like we'll have to wake baseTabs up...");
                    // With the tabs screen not running, the launching intent is kept so
                    // continueToBaseTabs can copy its extras into the start intent.
                    toSendToBaseTabs = in;
                }
            }
        }

        // The login form is shown when auto-login is off or no token is stored. Otherwise the
        // splash is shown and settings are fetched with the saved credentials.
        if (!Preferences.getBoolean(getApplicationContext(), "mAutoLogin", false) || sToken.length() <= 0) {
            setContentView(R.layout.activity_main);

            /* Initialize UI and configure it */

            /* Profile creation button and logic */
            btnCreateProfile = findViewById(R.id.btn_create_profile);
            // Request code 998 is matched in onActivityResult together with result code 666.
            btnCreateProfile.setOnClickListener(v ->
                    startActivityForResult(new Intent(MainActivity.this, RegisterAccountActivity.class), 998));


            btnForgottenPassword = findViewById(R.id.btn_forgotten_password);
            btnForgottenPassword.setOnClickListener(v -> showForgottenPasswordDialog());



            etEmail = findViewById(R.id.et_email);
            etPassword = findViewById(R.id.et_password);

            rlSupport = findViewById(R.id.rl_support);
            rlMain = findViewById(R.id.rl_main);



            // Runs on every layout pass and infers the soft keyboard from how far the visible
            // frame's bottom sits above the root view's height. For example, with a root of 2000
            // px and r.bottom of 1200, the difference of 800 exceeds 300 (15%), so the keyboard
            // counts as open.
            rlMain.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect r = new Rect();
                rlMain.getWindowVisibleDisplayFrame(r);
                int screenHeight = rlMain.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    btnCreateProfile.setVisibility(View.GONE);
                    rlSupport.setVisibility(View.GONE);

                    // Closing the tooltip because the keyboard opened also stores support_main as
                    // false.
                    if(myToolTipView != null && myToolTipView.getVisibility() == View.VISIBLE){
                        myToolTipView.remove();
                        Preferences.put(MainActivity.this, "support_main", false);
                    }


                } else {
                    // keyboard is closed
                    if (findViewById(R.id.rl_loading) == null ||
                            findViewById(R.id.rl_loading).getVisibility() == View.VISIBLE)
                        return;
                    else {
                        // Restored only when a loading view exists and is not visible. While
                        // loading, both views stay hidden.
                        btnCreateProfile.setVisibility(View.VISIBLE);
                        rlSupport.setVisibility(View.VISIBLE);
                    }
                }

            });

            /* Keep the soft keyboard hidden */
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            btnLogIn = findViewById(R.id.btn_enter_profile);
            // Any failure reading the fields leaves empty strings, which then fail the email
            // check. The email is checked before the password, and only the field that failed is
            // cleared. On success the credentials go into Utils, where the token request's success
            // callback reads them back.
            btnLogIn.setOnClickListener(view -> {
                String username = "", password = "";
                try {
                    username = etEmail.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                }catch (Exception e){
                    Utils.Loge(TAG, "exception in getting texts " + e.toString());
                    username = "";
                    password = "";
                }
                if (!Utils.checkValidEmail(username)) {

                    Toast.makeText(MainActivity.this, R.string.error_Wrong_username, Toast.LENGTH_LONG).show();
                    etEmail.setText("");
                } else if (!Utils.checkValidPass(password)) {

                    Toast.makeText(MainActivity.this, getResources().getString(R.string.error_Wrong_password), Toast.LENGTH_LONG).show();
                    etPassword.setText("");
                } else {
                    Utils.setUserName(username);
                    Utils.setUserPassword(password);

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    enterInProfile();
                }

            });

            // A saved token is loaded into Utils before any login attempt.
            if (Preferences.contains(MainActivity.this, "sToken")) {
                Utils.setSecurityToken(Preferences.getString(MainActivity.this, "sToken", ""));
            }

            if (Preferences.contains(getApplicationContext(), "mUsername")) {
                etEmail.setText(Preferences.getString(getApplicationContext(), "mUsername", ""));
            }

            // This branch runs only when auto-login is off or the token is empty, so auto-login
            // here means a full login with the stored password. The simulated click runs the same
            // validation as a manual tap.
            if(Preferences.getBoolean(getApplicationContext(), "mAutoLogin", false)
                    && Preferences.contains(getApplicationContext(), "mPassword")){
                etPassword.setText(CHandler.getInstance().decrypt(Preferences.getString(getApplicationContext(), "mPassword", "")));
                btnLogIn.performClick();
            }


            // On first run there is no saved language, so the picker opens over the login form.
            if(!Preferences.contains(getApplicationContext(), "language")) {
                selectLanguage();
            }
        }
        else{
            // With the tabs screen already running, no login is done. The pending command is
            // relayed or the screen restarted, and this activity closes at once.
            if(BaseTabsTopActivity.started){
                continueToBaseTabs();
                if(!finished)
                    finish();
                return;
            }
            Utils.Loge(TAG, "Auto logging in");

            setContentView(R.layout.splash_screen);

            // Saved credentials go into Utils before the settings request, which depends on them
            // being set.
            Utils.setUserName(mUsername);
            Utils.setUserPassword(mPassword);
            Utils.setSecurityToken(sToken);

            getAccountSettings();
        }
    }

    /**
     * Shared failure callback for the token request. It hides the spinner and offers a retry that
     * reruns the whole login.
     */
    public VolleyResponse loginError = new VolleyResponse() {
        @Override
        public void run() {
            Utils.hideLoading();
            Utils.showGenericErrorDialog(MainActivity.this, getString(R.string.error_Wrong_username_or_password), () -> enterInProfile(), null);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the saved language, or else the device language, already
        // applies to this activity's resources. An empty value leaves the base context unwrapped.
        String lang = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
        if(!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        }
        else
            super.attachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Utils.Loge(TAG, "onActivityResult( " + requestCode + ", " + responseCode + " )");

        // 998/666 marks a finished registration. The credentials are read back from preferences
        // and submitted through the normal login button.
        if(requestCode == 998 && responseCode == 666) {
            etEmail.setText(Preferences.getString(getApplicationContext(), "mUsername", ""));
            etPassword.setText(CHandler.getInstance().decrypt(Preferences.getString(getApplicationContext(), "mPassword", "")));
            btnLogIn.performClick();
        }

        super.onActivityResult(requestCode, responseCode, intent);
    }



    @Override
    protected void onDestroy() {
        Utils.Loge(TAG, "That's all, folks! :X");

        finished = true;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Result indexes map to permissions as follows: 0 and 1 are location, 2–4 are storage and
        // camera, 5 is record audio. Only a location denial ends the app.
        if (requestCode == 666 && grantResults.length > 0) {

            if ((grantResults[0] != PackageManager.PERMISSION_GRANTED) ||
                    grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_Permissions_denial_title_location)
                        .setMessage(R.string.error_Permissions_denial_title_location_description)
                        .setPositiveButton(R.string.button_OK, (dialog, which) -> {
                            finish();
                            // finish alone would leave the process alive, so System.exit also ends
                            // it.
                            System.exit(1);
                        })
                        .create()
                        .show();
            }
            if (grantResults[2] != PackageManager.PERMISSION_GRANTED ||
                    grantResults[3] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_Permissions_denial_title_storage_and_camera)
                        .setMessage(R.string.error_Permissions_denial_title_storage_and_camera_description)
                        .setPositiveButton(R.string.button_OK, null)
                        .create()
                        .show();
            }
            if (grantResults[4] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_Permissions_denial_title_storage_and_camera)
                        .setMessage(R.string.error_Permissions_denial_title_storage_and_camera_description)
                        .setPositiveButton(R.string.button_OK, null)
                        .create()
                        .show();
            }

            if (grantResults[5] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_Permissions_denial_title_record_audio)
                        .setMessage(R.string.error_Permissions_denial_record_audio_description)
                        .setPositiveButton(R.string.button_OK, null)
                        .create()
                        .show();
            }
        }
    }

    /* Forgotten password logic */

    private void showForgottenPasswordDialog(){
        // Avoids stacking a second dialog while one is showing. The email field is prefilled with
        // the saved username.
        if(forgottenPasswordDialog == null || !forgottenPasswordDialog.isShowing()) {
            forgottenPasswordDialog = new Dialog(MainActivity.this, R.style.DialogTheme);
            forgottenPasswordDialog.setContentView(R.layout.custom_dialog_forgotten_password);
            forgottenPasswordDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            ((EditText) forgottenPasswordDialog.findViewById(R.id.etEmail)).setText(Preferences.getString(getApplicationContext(), "mUsername", ""));
            (forgottenPasswordDialog.findViewById(R.id.btnContinue)).setOnClickListener(v -> requestForgottenPassword());
            forgottenPasswordDialog.show();
        }
    }

    /**
     * An empty email does nothing, and the dialog stays open. Otherwise the email is put into
     * Utils before the "resetPass" request is sent.
     */
    private void requestForgottenPassword(){
        String email = ((EditText)forgottenPasswordDialog.findViewById(R.id.etEmail)).getText().toString();

        if(email.length() > 0) {
            Utils.setUserName(email);

            forgottenPasswordDialog.dismiss();
            Utils.showLoading(MainActivity.this);

            try {
                VolleySingleton.getInstance(MainActivity.this).sendRequest("resetPass", new VolleyResponse() {
                    @Override
                    public void run() {
                        Utils.hideLoading();
                        // On success the address is copied into the login form and saved as the
                        // username.
                        etEmail.setText(email);
                        Preferences.put(getApplicationContext(), "mUsername", email);
                        Utils.displayMessage(getApplicationContext(), getString(R.string.label_You_will_receive_instructions_to_reset_your_password));
                    }
                }, new VolleyResponse() {
                    @Override
                    public void run() {
                        Utils.hideLoading();
                        // The retry reopens the dialog so the user can edit the address.
                        Utils.showGenericErrorDialog(MainActivity.this, getString(R.string.error_Requesting_new_password_s, getResponse()), () -> showForgottenPasswordDialog(), null);
                    }
                });
            } catch (NoConnectionError e) {
                Utils.showNoNetworkDialog(MainActivity.this, () -> requestForgottenPassword());
            }
        }
    }

    /* Login logic */

    private void enterInProfile() {
        // A stored token skips the network: the splash is shown and the tabs open 500 ms later.
        // Without one, "getSecureToken" is requested.
        if (Preferences.contains(getApplicationContext(), "sToken")) {
            String sToken = Preferences.getString(getApplicationContext(), "sToken", "");
            Utils.setSecurityToken(sToken);

            setContentView(R.layout.splash_screen);

            mHandler.postDelayed(() -> continueToBaseTabs(), 500);
        } else {
            Utils.Loge(TAG, "getSecurityToken()");
            try {
                VolleySingleton.getInstance(MainActivity.this).sendRequest("getSecureToken", new VolleyResponse() {
                    @Override
                    public void run() {
                        // Credentials are saved only after the token request succeeds, with the
                        // password encrypted, so the next launch can auto-login.
                        Preferences.put(getApplicationContext(), "mAutoLogin", true);
                        Preferences.put(getApplicationContext(), "mUsername", Utils.getUserName());
                        Preferences.put(getApplicationContext(), "mPassword", CHandler.getInstance().encrypt(Utils.getUserPassword()));

                        getAccountSettings();
                    }
                }, loginError);
            } catch (NoConnectionError e) {
                Utils.showNoNetworkDialog(MainActivity.this, () -> enterInProfile());
            }
        }
    }



    /**
     * Success parses the response into Utils before moving on. A parse or processing failure
     * retries only this request, while a request failure restarts from enterInProfile.
     */
    private void getAccountSettings(){
        try {
            VolleySingleton.getInstance(MainActivity.this).sendRequest("getUserSettings", new VolleyResponse() {
                @Override
                public void run() {
                    try {
                        JSONObject response = new JSONObject(getResponse());
                        Utils.Loge(TAG,"AccountSettings: " + response.toString(2));

                        Utils.setAccountSettings(response);

                        continueToBaseTabs();
                    } catch (Exception e) {
                        Utils.showGenericErrorDialog(MainActivity.this, getString(R.string.error_General_error), () -> getAccountSettings(), null);
                    }
                }
            }, new VolleyResponse() {
                @Override
                public void run() {
                    Utils.showGenericErrorDialog(MainActivity.this, getString(R.string.label_No_internet_description), () -> enterInProfile(), null);
                }
            });
        } catch (NoConnectionError e2) {
            Utils.showNoNetworkDialog(MainActivity.this, () -> getAccountSettings());
        }
    }

    /**
     * A command is relayed only when the tabs screen is running and one is pending. Otherwise a
     * new tabs activity is started with any pending extras. In both cases this activity finishes
     * 1500 ms later.
     */
    private void continueToBaseTabs(){
        boolean started = BaseTabsTopActivity.started;

        if(started && toSendToBaseTabs != null){
            Utils.Loge(TAG, "baseTabsTopActivity already started. Relaying command...");
            Utils.sendBroadcastCommand(getApplicationContext(), toSendToBaseTabs);
        }
        else{

            Intent intent = new Intent(MainActivity.this, BaseTabsTopActivity.class);
            if (toSendToBaseTabs != null && toSendToBaseTabs.getExtras() != null){
                intent.putExtras(toSendToBaseTabs.getExtras());
            }

            Utils.Loge(TAG, "Starting baseTabsTopActivity()");
            startActivity(intent);
        }
        mHandler.postDelayed(this::finish, 1500);
    }

    private void selectLanguage(){
        if(selectLanguageDialog == null || !selectLanguageDialog.isShowing()) {
            selectLanguageDialog = new Dialog(MainActivity.this, R.style.DialogTheme);
            selectLanguageDialog.setContentView(R.layout.custom_dialog_language_settings);
            selectLanguageDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            selectLanguageDialog.setCancelable(false);

            TextView tvWelcome = selectLanguageDialog.findViewById(R.id.tvWelcome);
            tvWelcome.setText("Welcome");


            GridView gv_flags = selectLanguageDialog.findViewById(R.id.gv_flags);
            // The adapter starts with the current selection highlighted.
            FlagsAdapter mAdapter = new FlagsAdapter(this, selectedLanguage);

            List selectables = Arrays.asList(getResources().getStringArray(R.array.phoneLanguagesEnabled));

            gv_flags.setAdapter(mAdapter);

            // Returning true consumes the long press, so the click listener does not fire. The OK
            // button then confirms the language that was already selected, not the item pressed.
            gv_flags.setOnItemLongClickListener((parent, view, position, id) -> {
                selectLanguageDialog.findViewById(R.id.btnOK).performClick();

                return true;
            });

            gv_flags.setOnItemClickListener((parent, view, position, id) -> {
                // A grid position is mapped to a code through phoneLanguages. The code must also
                // appear in phoneLanguagesEnabled to count.
                TypedArray langs = getResources().obtainTypedArray(R.array.phoneLanguages);
                selectedLanguage = langs.getString(position);
                langs.recycle();

                if(selectables.indexOf(selectedLanguage) < 0) {
                    Utils.Loge(TAG, "Lanugage " + selectedLanguage + " (" + position + ") not enabled");
                    selectedLanguage = "";
                }
                else {
                    mAdapter.setSelectedLanguage(selectedLanguage);
                }
            });
            // OK does nothing while the selection is "" or not enabled, and the dialog cannot be
            // cancelled, so the user must pick an enabled language.
            selectLanguageDialog.findViewById(R.id.btnOK).setOnClickListener(v -> {
                if(selectables.indexOf(selectedLanguage) >= 0) {
                    changeLanguage(selectedLanguage);
                    selectLanguageDialog.dismiss();
                }
                else
                    Utils.Loge(TAG, "Lanugage " + selectedLanguage + " not enabled");
            });


            selectLanguageDialog.show();
        }
    }

    /**
     * recreate reruns attachBaseContext and onCreate, so the saved language takes effect on this
     * screen immediately.
     */
    private void changeLanguage(String lang){
        Preferences.put(getApplicationContext(), "language", lang);
        Utils.changeLanguage(getApplicationContext(), lang);
        Utils.setLocaleChanged(true);
        recreate();
    }
}
