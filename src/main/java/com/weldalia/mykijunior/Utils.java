/*
 * Keeps process-wide session state in static fields and offers helpers for dialogs, locale,
 * images, time text, permissions and logging. The state covers the account, the selected watch and
 * its settings and data JSON, and values that one screen sets for another to read later. Most
 * getters of the ...ToSend, ...ToDelete and date-range kind only get or set. getWatchSettings and
 * getAccountSettings create an empty object on first use and store it. Helpers such as
 * getDndSetting, getBatterySaveMode and setSafeZone then change nested objects inside it in place,
 * so every later reader sees the change. Callers should set the settings and data before reading
 * them, or they get defaults. Nothing is synchronized.
 */
package com.weldalia.mykijunior;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.items.ChatMessage;
import com.weldalia.mykijunior.items.ContactItem;
import com.weldalia.mykijunior.items.SafeZone;
import com.weldalia.mykijunior.items.WatchNickname;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	private static final String TAG = "Utils";
	public static final String lastWatch = "SELECTED_WATCH";
	/**
	 * Id of the watch now selected; hasPermission(Context, String) adds it to "privileges" to
	 * build the Preferences key it loads.
	 */
	private static String watchId = "";
	private static String userName = "";
	private static String userPassword = "";
	private static String phoneNumber = "";
	private static String emailAddress = "";
	private static String serverUrl = "";
	private static String watchNickname = "";
	private static String watchPhoneNumber = "";
	private static String watchIcon = "";
	private static String watchPin = "";
	private static String userLanguage = "en";

	private static String uploadFileData = "";
	private static String uploadFileName = "";
	private static int lastPermissionRequestAction;

	/**
	 * Starts at 1, so the first increasePhoneBookSerial call returns 2.
	 */
	private static int phoneBookSerial = 1;



	private static String notificationServerUrl = "";

	private static String securityToken = "";

	private static int nextTabIndex = 0;

	/**
	 * Stays null until setWatchData runs; getWatchData hides that by returning a fresh empty
	 * object each time.
	 */
	private static JSONObject watchData;

	/**
	 * Position i holds drawable emo i, so an emoji index can select its image straight from this
	 * array.
	 */
	public static final int[] emojiList = new int[]{R.drawable.emo0, R.drawable.emo1, R.drawable.emo2, R.drawable.emo3, R.drawable.emo4,
			R.drawable.emo5, R.drawable.emo6, R.drawable.emo7, R.drawable.emo8, R.drawable.emo9,
			R.drawable.emo10, R.drawable.emo11};

	// Alert dialog //
	private static AlertDialog alertDialog;

	//preferences types
	public static final int allowPicture = 100;
	/**
	 * The request codes run from 100 to 110. The allowContacts* codes run from 4 to 9, so the two
	 * groups never collide when one callback tells them apart.
	 */
	public static final int allowToCall = 102;
	public static final int allowMic = 103;
	public static final int allowMyLocationAndGetData = 104;
	public static final int allowGallery = 105;
	public static final int allowCamera = 106;
	public static final int allowCameraAndMic = 107;
	public static final int allowMyLocation = 108;
	public static final int allowCall = 109;
	public static final int allowDraw = 110;
	public static final int allowContacts = 5;
	public static final int allowContactsPhoneBook = 6;
	public static final int allowContactsSOS = 9;
	public static final int allowContactsWatchPhone = 8;
	public static final int allowContactsWhitelist = 7;
	public static final int allowContactsSOSTouch = 4;
	private static String lastVideoCallWatchID = "";
	private static int lastVideoCallDirection;
	private static JSONObject watchSettings;


    /**
     * Rebuilt by setAllWatches from the same JSON that is kept in allWatchesListJSON.
     * getAllWatches hands out this live list itself.
     */
    private static ArrayList<WatchNickname> allWatchesList = new ArrayList<WatchNickname>();
    private static JSONObject allWatchesListJSON;

	private static String userNameToDelete = "";
	private static String watchIdToDelete = "";

	private static String eventHistoryDateFrom = "";
	private static String eventHistoryDateTo = "";

	private static String locationHistoryDateFrom = "";
	private static String locationHistoryDateTo = "";

	private static JSONObject settingToSend;
	private static String settingNameToSend = "";

	private static boolean localeChanged = false;

	private static JSONObject accountSettings;

	private static JSONObject devicePrivileges;

	private static JSONObject chatMessageToSend;
	/**
	 * getChatMessageQueue returns this list by reference, so callers add to and remove from it
	 * directly. setChatMessageQueue swaps in a new list.
	 */
	private static List<ChatMessage> chatMessageQueue = new ArrayList<>();

	private static String deviceToSetPermissionsFor = "";
	private static String userToSetPermissionsFor = "";
	private static JSONObject permissionsToSet;

	private static String OTAUpdateVersion = "0";
	private static String OTAUpdateURL = "";
	private static String OTAUpdateDescription = "";
	private static long OTAUpdateSize=0;

	private static int safeZoneIdToSend = 0;
	private static SafeZone safeZoneToSend;

	private static String myAccountName = "";
	private static String myAccountImageURL = "";
	private static String myAccountImageTime = "";

	private static Dialog loadingDialog;
	private static Snackbar snackbar;

	private static String userPasswordForChange = "";
	private static String userNewPasswordForChange = "";
	private static long callHistoryDateTo;
	private static long callHistoryDateFrom;
	private static String stringSettingToSend = "";
	private static ContactItem editingContact;
	private static JSONObject phoneBook;
	private static String UUID = "";

	public static void setSecurityToken(String st) {
		securityToken = st;
	}

    public static String getSecurityToken() {
        return securityToken;
    }

	public static ArrayList<WatchNickname> getAllWatches() {
        return allWatchesList;
    }

    /**
     * Rebuilds the watch list from a JSON map of watch id to watch object. It also keeps the raw
     * map for watchIsInList and saves its text under "allWatches".
     */
    public static void setAllWatches(Context context, JSONObject allWatchesPlain) {
        Iterator<String> watchIterator = allWatchesPlain.keys();
        allWatchesList.clear();
        allWatchesListJSON = allWatchesPlain;

        // Keys come in the order JSONObject iterates them. Each value must be a JSON object,
        // because a non-object gives null and the optString call then fails.
        while (watchIterator.hasNext()) {
            String next = watchIterator.next();
            JSONObject watchJSON = allWatchesPlain.optJSONObject(next);
            String watchName = watchJSON.optString("name");

            // An empty key is left out of the list, although it still stays in allWatchesListJSON.
            if(next.length() > 0) {
                WatchNickname wn = new WatchNickname();
                wn.setData(next, watchJSON);
                allWatchesList.add(wn);
            }
        }

        // With a null context only memory is updated and nothing is saved.
        if(context != null)
		    Preferences.put(context, "allWatches", allWatchesPlain.toString());
    }

    /**
     * Checks the raw JSON map rather than the list, so the answer stays false until setAllWatches
     * has run once.
     */
    public static boolean watchIsInList(String watchId) {
        return allWatchesListJSON != null && allWatchesListJSON.has(watchId);
    }

    /**
     * Returns the watch's position in allWatchesList, which setAllWatches filled in key order. It
     * returns -1 for a null id or an id that is not found.
     */
    public static int getWatchIndexById(String watchId) {
        if(watchId == null) {
            return -1;
        }

        int index = -1;
        for (WatchNickname watch : allWatchesList) {
            index += 1;
            if(watch.getId().equals(watchId)) {
                return index;
            }
        }
        Loge(TAG, "Watch " + watchId + " not found in list");
        return -1;
    }

	public static void setWatchNickname(String s) {
		watchNickname = s;
	}

	public static String getWatchNickname() {
		return watchNickname;
	}

	public static void setWatchPhoneNumber(String i) {
		watchPhoneNumber = i;
	}

	public static String getWatchPhoneNumber() {
		return watchPhoneNumber;
	}

	public static void setWatchId(String i) {
		watchId = i;
	}

	public static String getWatchId() {
		return watchId;
	}

	public static void setUserName(String s) {
		userName = s;
	}

	public static void setUserPassword(String s) {
		userPassword = s;
	}

	public static String getUserName() {
		return userName;
	}

	public static String getUserPassword() {
		return userPassword;
	}


	public static void setPhoneNumber(String s) {
		phoneNumber = s;
	}

	public static String getPhoneNumber() {
		return phoneNumber;
	}

	public static void setEmailAddress(String s) {
		emailAddress = s;
	}

	public static String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * True only when an active network exists and reports itself connected. A missing
	 * ConnectivityManager gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try
		{
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = null;
			if (conMan != null) {
				netInfo = conMan.getActiveNetworkInfo();
			}
			return (netInfo != null && netInfo.isConnected());
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes one zone into the "safeZones" object of the watch settings under its id as a string,
	 * and creates that object when it is absent.
	 */
	public static void setWatchSafeZone(int safeZoneId, SafeZone sz) {
    	JSONObject sz0 = Utils.getWatchSettings().optJSONObject("safeZones");
    	if(sz0 == null)
    		sz0 = new JSONObject();

		try {
    		// When sz is null, JSONObject.put with a null value removes the key, so this call
    		// deletes the zone.
    		Utils.getWatchSettings().put("safeZones", sz0.put(String.valueOf(safeZoneId), sz != null ? sz.toJSONObject() : null));
		} catch (JSONException e) {
		}
	}

	/**
	 * Reads the "ssid" of safe zone "1". It returns "" when there are no zones or zone "1" is
	 * missing.
	 */
	public static String getWiFiSafeZoneName() {
		JSONObject sz0 = Utils.getWatchSettings().optJSONObject("safeZones");
		String nm = "";
		if(sz0 != null && sz0.has("1")) {
			sz0 = sz0.optJSONObject("1");
			nm = sz0.optString("ssid", "");
		}
		return nm;
	}

	/**
	 * True when the watch data's "inSafeZones" array holds the id "1", the same zone
	 * getWiFiSafeZoneName reads. No array means false.
	 */
	public static boolean isWatchInWiFiSafeZone() {
		JSONArray iSZ = Utils.getWatchData().optJSONArray("inSafeZones");

    	boolean is = false;
		for(int ii = 0; iSZ != null && ii < iSZ.length(); ii++) {
			if(iSZ.optString(ii).equals("1")) {
				is = true;
				break;
			}
		}
		return is;
	}

	/**
	 * From API 19 the LOCATION_MODE setting decides the result. Older versions count location as
	 * on when the allowed-providers list is not empty.
	 */
	public static boolean isLocationEnabled(Context context)
	{
		if (Build.VERSION.SDK_INT >= 19)
		{
			int locationMode = 0;
			try
			{
				// If the setting cannot be found, locationMode stays 0, which is
				// LOCATION_MODE_OFF, so the method reports location as off.
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			}
			catch (Settings.SettingNotFoundException e)
			{
				e.printStackTrace();
			}

			boolean disabled = locationMode == Settings.Secure.LOCATION_MODE_OFF;
			if (disabled)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
		}
	}


	/**
	 * Shows a dialog that cannot be cancelled, so the user must pick a button. One button opens
	 * the system location settings and the other only closes the dialog.
	 */
	public static void buildAlertMessageNoGps(final Context c)
	{
		ContextThemeWrapper myTheme = new ContextThemeWrapper(c, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		final AlertDialog.Builder builder = new AlertDialog.Builder(myTheme);
		// The settings intent sits on the negative button and the plain close on the positive
		// button, so the labels and not the button roles decide what each one does.
		builder.setMessage(R.string.warning_gps_disabled)
				.setCancelable(false)
				.setNegativeButton(R.string.button_Yes, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						c.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setPositiveButton(R.string.button_No, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
					    dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a blocking dialog: Retry runs retryRunnable once the network is back, and Exit ends
	 * the process with status 1. Errors while showing it, such as a window that is already gone,
	 * are only logged.
	 */
	public static void showNoNetworkDialog(Activity context, Runnable retryRunnable)
	{
		try
		{
			new AlertDialog.Builder(context)
					.setTitle(R.string.dialog_title_no_internet)
					.setCancelable(false)
					.setPositiveButton(R.string.button_Retry, (dialog, which) -> {
						// While the network is still down, Retry opens a new copy of this dialog,
						// so the user stays in the loop until a check succeeds.
						if (!isNetworkAvailable(context.getApplicationContext())) {
							showNoNetworkDialog(context, retryRunnable);
						} else {
							if (retryRunnable != null) {
								retryRunnable.run();
							} else {
								Loge(TAG, "retryRunnable is null!");
							}
						}
					})
					.setNegativeButton(R.string.button_Exit, (dialog, which) -> System.exit(1))
					.setMessage(R.string.label_No_internet_description)
					.setIcon(R.drawable.icon_warning_big)
					.show();
		}
		catch (Exception e)
		{
			Loge(TAG, "Could not show noNetworkDialog: " + e.getMessage());
		}
	}

	/**
	 * Shows one error dialog at a time through the shared alertDialog field. A retry button
	 * appears only when retryFunction is given, and the close button then reads Close instead of
	 * OK.
	 */
	public static void showGenericErrorDialog(final Context context, final String errorMessage,
	                                          final Runnable retryFunction,
	                                          final Runnable closeFunction
	                                          ) {
		try {
			// Any error dialog already shown is dismissed first, so a new error replaces the old
			// one instead of stacking on top of it.
			if(alertDialog != null)
				alertDialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(R.string.label_Error)
					.setIcon(R.drawable.icon_warning_48)
					.setMessage(errorMessage);
			builder
					.setNegativeButton(retryFunction != null ? R.string.button_Close : R.string.button_OK, (dialog, which) -> {
						dialog.dismiss();
						if(closeFunction != null) closeFunction.run();
					});

			if(retryFunction != null) {
				builder
					.setPositiveButton(R.string.button_Retry, (dialog, which) -> {
						dialog.dismiss();
						retryFunction.run();
					});
			}

			alertDialog = builder.create();

			alertDialog.show();
		} catch (Exception e) {
			Loge(TAG, "Failed to show alertDialog: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void hideGenericErrorDialog() {
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}

	/**
	 * Sets the default Locale and returns a context whose resources use the given language. From
	 * API 17 this is a new context, so callers must use the returned one. Older versions change
	 * the shared Resources in place.
	 */
	public static Context updateResources(Context context, String language)
	{
		Locale locale = new Locale(language);
		Locale.setDefault(locale);

		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			config.setLocale(locale);
			context = context.createConfigurationContext(config);
		}
		else
		{
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return context;
	}

	/**
	 * Changes the app Resources' own Configuration object in place, so every user of these
	 * Resources sees the new locale at once.
	 */
	public static void changeLanguage(Context context, String language) {

		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * Both version branches make the same updateConfiguration call. Only the way the locale is set
	 * differs, either setLocale from API 17 or the locale field.
	 */
	public static void changeLanguage(Context context, Locale locale) {
		Resources res = context.getResources();

		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		if(Build.VERSION.SDK_INT >= 17) {
			conf.setLocale(locale);
		} else {
			conf.locale = locale;
		}
		if( Build.VERSION.SDK_INT >= 24 ) {
			res.updateConfiguration(conf, dm);
		} else {
			res.updateConfiguration(conf, dm);
		}
	}

	public static boolean checkValidEmail(String email) {

		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * A password needs at least 4 characters, each found in allowedChars. For example "ab_1"
	 * passes, but "ab c" fails on the space and "abc" fails on length.
	 */
	public static boolean checkValidPass(String pass) {

		if (pass.length() < 4)
			return false;
		else {
			String allowedChars = "0123456789qwertzuiopasdfghjklyxcvbnm_ABCDEFGHIJKLMNOPQRSTUVWXYZ-+#$@%*/$."+
					"Аа"+
	                "Бб"+
	                "Вв"+
	                "Гг"+
	                "Дд"+
	                "Ее"+
	                "Ёё"+
	                "Жж"+
	                "Зз"+
	                "Ии"+
	                "Йй"+
	                "Кк"+
	                "Лл"+
	                "Mм"+
	                "Нн"+
	                "Оо"+
	                "Пп"+
	                "Рр"+
	                "Сс"+
	                "Тт"+
	                "Уу"+
	                "Фф"+
	                "Хх"+
	                "Цц"+
	                "Чч"+
	                "Шш"+
	                "Щщ"+
	                "Ъъ"+
	                "Ыы"+
	                "ь"+
	                "Ээ"+
	                "Юю"+
	                "Яя"+
	                "ёЁ";

			// Each character is tested on its own as a one-character substring of the allowed set,
			// and the first one that is not found returns false.
			for (int i = 0; i < pass.length(); i++) {
				if (!allowedChars.contains(String.valueOf(pass.charAt(i)))) {
					return false;
				}
			}
		}
		return true;
	}


	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setServerUrl(String s) {
		serverUrl = s;
		if (!serverUrl.startsWith("http")) {
			serverUrl = "https://" + serverUrl;
		}
		if (!serverUrl.endsWith("/japi")) {
			serverUrl += "/japi";
		}
	}

    /** 
     * Notifies UI to display a message. 
     *  
     * @param context application's context. 
     * @param message message to be displayed. 
     */
    public static void displayMessage(Context context, String message) 
    {
        // Sends an app-wide broadcast with a fixed action string and the text in the "message"
        // extra. Only receivers registered for that action get it.
        Intent intent = new Intent("com.androidhive.pushnotifications.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

	/**
	 * Opens the URI through the content resolver and decodes it into a Drawable on the view. The
	 * finally block closes the stream on both paths. Only FileNotFoundException is caught.
	 */
	public static void setImageViewImageURI(Context context, ImageView imgView, Uri selectedImage)
	{
		InputStream is = null;
		try
		{
			Loge(TAG, "Loading image from " + selectedImage.toString());
			is = context.getContentResolver().openInputStream(selectedImage);
			imgView.setImageDrawable(Drawable.createFromStream(is, null));
			Loge(TAG, "Image loaded");
		}
		catch (FileNotFoundException e)
		{
			Loge(TAG, e.getMessage());
		}
		finally
		{
			if (is != null)
				try
				{
					is.close();
				}
				catch (Exception e)
				{

				}
		}
	}

	/**
	 * Copies the watch data's "wifis" array into a String array. Missing data gives an empty
	 * array.
	 */
	public static String[] getAvailableWiFi() {
		String[] ret;
		JSONArray wa = Utils.getWatchData().optJSONArray("wifis");
		if (wa == null)
			return new String[0];

		ret = new String[wa.length()];
		if (wa.length() > 0) {
			for (int i = 0; i < wa.length(); i++) {
				ret[i] = wa.optString(i);
			}
		}
		return ret;
	}

    /**
     * The empty object returned for null data is not stored, so anything put into it is lost.
     */
    public static JSONObject getWatchData() {
        if(watchData == null)
            return new JSONObject();

        return watchData;
    }

    public static void setWatchData(JSONObject newWatchData) {
        watchData = newWatchData;
    }

    public static String getWatchIcon() {
        return watchIcon;
    }

    public static void setWatchIcon(String newWatchIcon) {
        watchIcon = newWatchIcon;
    }

    /**
     * Uses the settings' "lang" value as an index into R.array.languages and keeps the text before
     * the first "_". An entry "de_DE", for example, gives "de". An index past the end falls back
     * to "en".
     */
    public static String getWatchLanguageCode(Context context) {
        if(getWatchSettings() == null)
            return "en";

	    int index = getWatchSettings().optInt("lang", 0);
	    String[] languages = context.getResources().getStringArray(R.array.languages);

        if(index < languages.length)
            return languages[index].split("_")[0];
        return "en";
    }

	/**
	 * The context must be an Activity, because of the cast. The view is measured and laid out
	 * against the full screen size in pixels, then drawn into an ARGB_8888 bitmap of its measured
	 * size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// measure needs these sizes before getMeasuredWidth and getMeasuredHeight return anything
		// other than 0, and createBitmap uses both.
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * Keeps a single loading dialog in a static field. If one is already showing, this returns
	 * without creating a second one.
	 */
	public static void showLoading(Activity context) {
		if (loadingDialog != null && loadingDialog.isShowing())
			return;

		loadingDialog = new Dialog(context, R.style.DialogTheme);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(R.layout.loading_overlay);
		loadingDialog.show();

		context.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * When a dialog is already showing, showLoading returns early, and this line then changes the
	 * text of the existing dialog.
	 */
	public static void showLoading(Activity context, String loadingMessage) {
		showLoading(context);
		((TextView) loadingDialog.findViewById(R.id.loadingText)).setText(loadingMessage);
	}

	/**
	 * The dialog is made cancelable only after it is shown, so it is the one showLoading left in
	 * loadingDialog.
	 */
	public static void showCancelableLoading(Activity context, String loadingMessage) {
		showLoading(context, loadingMessage);
		loadingDialog.setCancelable(true);
	}

	/**
	 * Dismisses the loading dialog if it is showing and plays the slide transition on its owner
	 * Activity when one is set. Exceptions from a window that is already gone are ignored.
	 */
	public static void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
				if(loadingDialog.getOwnerActivity() != null)
					loadingDialog.getOwnerActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Shows the Snackbar and keeps it. SnackbarManager holds a Snackbar that waits for another one to leave only
	 * weakly, and nothing else holds it until it is on screen: a garbage collection in that time drops it unseen.
	 */
	public static void showSnackbar(Snackbar snackbar) {
		Utils.snackbar = snackbar;
		snackbar.show();
	}

	public static void sendBroadcastCommand(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the command string in the "what" extra, the same shape tellSomeoneTo builds.
	 */
	public static void sendBroadcastCommand(Context context, String action, String command) {
		Intent intent = new Intent(action);
		intent.putExtra("what", command);
		context.sendBroadcast(intent);
	}

	/**
	 * Creates and stores an empty object on first use, so this never returns null and writes to it
	 * persist.
	 */
	public static JSONObject getWatchSettings() {
		if(watchSettings == null) {
			watchSettings = new JSONObject();
		}

		return watchSettings;
	}

	/**
	 * Strips keys this class does not keep in stored settings. It changes the caller's object and
	 * keeps that very object as the watch settings.
	 */
	public static void setWatchSettings(JSONObject settings) {
    	settings.remove("type");
    	settings.remove("seenCalls");
    	settings.remove("location");
    	settings.remove("sleepCount");
    	settings.remove("wakeCount");
    	// A missing "hour24", or a value of -1, becomes 1.
    	if(settings.optInt("hour24", -1) == -1) {
    		try {
                settings.put("hour24", 1);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
		watchSettings = settings;
	}

	/**
	 * Returns the "batterySaveMode" object. When it is absent, a default with enabled false is
	 * created and stored in the watch settings, so edits to the returned object are kept.
	 */
	public static JSONObject getBatterySaveMode() {
		JSONObject sd = getWatchSettings().optJSONObject("batterySaveMode");
		if(sd == null) {
			try {
				sd = new JSONObject("{\"enabled\":false}");
				try {
					getWatchSettings().put("batterySaveMode", sd);
				} catch (JSONException ignore) {
				}
			} catch (JSONException ignore) {
			}
		}
		return sd;
	}

	public static JSONObject getDndSetting() {
		JSONObject sd = getWatchSettings().optJSONObject("dndTime");
		if(sd == null) {
			try {
				// The default window runs from 22:00 to 08:00, is disabled, and has no days
				// chosen. It is stored into the settings so that later edits to the returned
				// object stick.
				sd = new JSONObject("{\"from\":\"22:00\",\"to\":\"08:00\",\"dow\":\"0000000\",\"enabled\":false,\"silentRing\":true,\"rejectCalls\":false}");
				try {
					getWatchSettings().put("dndTime", sd);
				} catch (JSONException ignore) {
				}
			} catch (JSONException ignore) {
			}
		}
		return sd;
	}

	/**
	 * True when DND is enabled, the current time falls inside the from/to window, and today's flag
	 * in "dow" is '1'. The silentRing and rejectCalls values are read but do not change the
	 * result.
	 */
	public static boolean dndShouldFire() {
		JSONObject dnds = getDndSetting();
		Calendar cal = Calendar.getInstance();
		// Calendar counts Sunday as 1 and Monday as 2. Taking away 2 makes Monday 0 and Saturday
		// 5, and Sunday's -1 becomes 6. So "dow" needs at least seven characters, starting with
		// Monday.
		int weekday = cal.get(Calendar.DAY_OF_WEEK) - 2;
    	if(weekday < 0)
    		weekday = 6;

		String[] fr = dnds.optString("from", "22:00").split(":");
		// "22:00" joins to "2200" and becomes 2200. "8:05" becomes 805. Both can then be compared
		// with now, which is hour*100 + minute.
		int from = Integer.parseInt(fr[0] + fr[1]);
		String[] t = dnds.optString("to", "08:00").split(":");
		int to = Integer.parseInt(t[0] + t[1]);
		String dow = dnds.optString("dow");
		char[] ds = dow.toCharArray();
		boolean silentRing = dnds.optBoolean("silentRing", true);
		boolean rejectCalls = dnds.optBoolean("rejectCalls", false);
		boolean enabled = dnds.optBoolean("enabled", false);
		int now = cal.get(Calendar.HOUR_OF_DAY)*100 + cal.get(Calendar.MINUTE);
		// a range whose end is before its start spans midnight
		boolean inRange = from <= to ? (from <= now && now < to) : (from <= now || now < to);
		// With from 2200 and to 800 the window spans midnight: 2330 and 759 are inside it, and
		// 1200 is not. A window where from equals to never matches.
		boolean shouldFire = enabled && inRange && ds[weekday] == '1';
		return shouldFire;
	}

	public static String getLocationHistoryDateFrom() {
		return locationHistoryDateFrom;
	}

	public static void setLocationHistoryDateFrom(String locationHistoryDateFrom) {
		Utils.locationHistoryDateFrom = locationHistoryDateFrom;
	}

	public static String getLocationHistoryDateTo() {
		return locationHistoryDateTo;
	}

	public static void setLocationHistoryDateTo(String locationHistoryDateTo) {
		Utils.locationHistoryDateTo = locationHistoryDateTo;
	}

	public static JSONObject getChatMessageToSend() {
		return chatMessageToSend;
	}

	public static void setChatMessageToSend(JSONObject chatMessageToSend) {
		Utils.chatMessageToSend = chatMessageToSend;
	}

	public static String getUploadFileData() {
		return uploadFileData;
	}

	public static void setUploadFileData(String uploadFileData) {
		Utils.uploadFileData = uploadFileData;
	}

	public static String getUploadFileName() {
		return uploadFileName;
	}

	public static void setUploadFileName(String uploadFileName) {
		Utils.uploadFileName = uploadFileName;
	}

	public static int getLastPermissionRequestAction() {
		return lastPermissionRequestAction;
	}

	public static void setLastPermissionRequestAction(int lastPermissionRequestAction) {
		Utils.lastPermissionRequestAction = lastPermissionRequestAction;
	}

    public static int getPhoneBookSerial() {
        return phoneBookSerial;
    }

    public static void setPhoneBookSerial(int phoneBookSerial) {
        Utils.phoneBookSerial = phoneBookSerial;
    }

    /**
     * Increments before it returns, so the caller gets the new value. From the starting 1 that is
     * 2.
     */
    public static int increasePhoneBookSerial() {
        return ++phoneBookSerial;
    }

	public static String getNotificationServerUrl() {
		return notificationServerUrl;
	}

	public static void setNotificationServerUrl(String notificationServerUrl) {
		Utils.notificationServerUrl = notificationServerUrl;
	}

	public static int getNextTabIndex() {
		return nextTabIndex;
	}

	public static void setNextTabIndex(int nextTabIndex) {
		Loge(TAG,"Saving tabIndex " + nextTabIndex + " for later...");
		Utils.nextTabIndex = nextTabIndex;
	}

	public static String getLastVideoCallWatchID() {
		return lastVideoCallWatchID;
	}

	public static void setLastVideoCallWatchID(String lastVideoCallWatchID) {
		Utils.lastVideoCallWatchID = lastVideoCallWatchID;
	}

	public static int getLastVideoCallDirection() {
		return lastVideoCallDirection;
	}

	public static void setLastVideoCallDirection(int lastVideoCallDirection) {
		Utils.lastVideoCallDirection = lastVideoCallDirection;
	}

	public static String getWatchIdToDelete() {
		return watchIdToDelete;
	}

	public static void setWatchIdToDelete(String watchIdToDelete) {
		Utils.watchIdToDelete = watchIdToDelete;
	}

	public static String getWatchPin() {
		return watchPin;
	}

	public static void setWatchPin(String watchPin) {
		Utils.watchPin = watchPin;
	}

	public static String getEventHistoryDateFrom() {
		return eventHistoryDateFrom;
	}

	public static void setEventHistoryDateFrom(String eventHistoryDateFrom) {
		Utils.eventHistoryDateFrom = eventHistoryDateFrom;
	}

	public static String getEventHistoryDateTo() {
		return eventHistoryDateTo;
	}

	public static void setEventHistoryDateTo(String eventHistoryDateTo) {
		Utils.eventHistoryDateTo = eventHistoryDateTo;
	}

	public static JSONObject getSettingToSend() {
		return settingToSend;
	}

	public static void setSettingToSend(JSONObject settingToSend) {
		Utils.settingToSend = settingToSend;
	}

	public static String getSettingNameToSend() {
		return settingNameToSend;
	}

	public static void setSettingNameToSend(String settingNameToSend) {
		Utils.settingNameToSend = settingNameToSend;
	}

	public static boolean isLocaleChanged() {
		return localeChanged;
	}

	public static void setLocaleChanged(boolean localeChanged) {
		Utils.localeChanged = localeChanged;
	}

	public static String getUserToSetPermissionsFor() {
		return userToSetPermissionsFor;
	}

	public static void setUserToSetPermissionsFor(String userToSetPermissionsFor) {
		Utils.userToSetPermissionsFor = userToSetPermissionsFor;
	}

	public static JSONObject getPermissionsToSet() {
		return permissionsToSet;
	}

	public static void setPermissionsToSet(JSONObject permissionsToSet) {
		Utils.permissionsToSet = permissionsToSet;
	}

	public static String getOTAUpdateURL() {
		return OTAUpdateURL;
	}

	public static void setOTAUpdateURL(String OTAUpdateURL) {
		Utils.OTAUpdateURL = OTAUpdateURL;
	}

	public static String getOTAUpdateVersion() {
		return OTAUpdateVersion;
	}

	public static void setOTAUpdateVersion(String OTAUpdateVersion) {
		Utils.OTAUpdateVersion = OTAUpdateVersion;
	}

	public static JSONObject getAccountSettings() {
		if(accountSettings == null)
			accountSettings = new JSONObject();

		return accountSettings;
	}

	/**
	 * Replaces the setting to send with {"type": cmd}, and adds key: val only when both are
	 * non-empty. A null key or val throws, because only JSONException is caught.
	 */
	public static void setDevCmdToSend(String cmd, String key, String val) {

		try {
			JSONObject obj = new JSONObject();
			obj.put("type", cmd);
            if(key.length() > 0 && val.length() > 0) {
                obj.put(key, val);
            }
			Utils.setSettingToSend(obj);
        } catch (JSONException ignore) {
        }
	}

	/**
	 * Returns "" when there is no image url. With withLastTime and an mtime, for example url "u"
	 * and mtime 5, it returns "u?_t=5", so each new mtime yields a different string.
	 */
	public static String getAccountPhoto(boolean withLastTime) {
		JSONObject img = getAccountSettings().optJSONObject("image");
		String photoUrl = "";

		if(img != null && img.has("url")){
			photoUrl+=img.optString("url");
			if(withLastTime && img.has("mtime")) {
				photoUrl += "?_t=" + img.optString("mtime");
			}
		}

		return photoUrl;
	}

	/**
	 * Returns the image "mtime" as a long, or 0 when there is no image or no mtime.
	 */
	public static long getAccountPhotoTime() {
		JSONObject img = getAccountSettings().optJSONObject("image");
		long photoTime = 0;

		if(img != null && img.has("mtime")) {
			photoTime = img.optLong("mtime");
		}

		return photoTime;
	}

	public static void setAccountName(String name) {
		try {
			getAccountSettings().put("name", name);
		} catch (JSONException ignore) {
		}
	}

	public static void setAccountPhone(String phone) {
		try {
			getAccountSettings().put("phone", phone);
		} catch (JSONException ignore) {
		}
	}

	public static void setAccountPhoto(JSONObject imgUrl) {
		try {
			getAccountSettings().put("image", imgUrl);
		} catch (JSONException ignore) {
		}
	}

	public static String getAccountName() {
            return getAccountSettings().optString("name");
	}

	public static String getAccountPhone() {
		return getAccountSettings().optString("phone");
	}

	/**
	 * A null value becomes an empty object, which keeps the never-null rule of getAccountSettings.
	 */
	public static void setAccountSettings(JSONObject settings) {
		accountSettings = settings != null ? settings : new JSONObject();
	}

	public static String getMyAccountName() {
		return myAccountName;
	}

	public static void setMyAccountName(String myAccountName) {
		Utils.myAccountName = myAccountName;
	}

	public static String getMyAccountImageURL() {
		return myAccountImageURL;
	}

	public static void setMyAccountImageURL(String myAccountImageURL) {
		Utils.myAccountImageURL = myAccountImageURL;
	}

	public static String getMyAccountImageTime() {
		return myAccountImageTime;
	}

	public static void setMyAccountImageTime(String myAccountImageTime) {
		Utils.myAccountImageTime = myAccountImageTime;
	}

	public static SafeZone getSafeZoneToSend() {
		return safeZoneToSend;
	}

	/**
	 * Starts with a new SafeZone built from context and id. A stored zone under the id as a string
	 * replaces it, so callers always get an object.
	 */
	public static SafeZone getSafeZone(int safeZoneId, Context context) {
    	SafeZone ret = new SafeZone(context, safeZoneId);
    	if(Utils.getWatchSettings() == null)
    		return ret;

    	JSONObject szs = Utils.getWatchSettings().optJSONObject("safeZones");

    	if(szs != null && szs.has(String.valueOf(safeZoneId))) {
			ret = new SafeZone(szs.optJSONObject(String.valueOf(safeZoneId)));
		}
		return ret;
	}

	public static void setSafeZoneToSend(SafeZone safeZoneToSend) {
		Utils.safeZoneToSend = safeZoneToSend;
	}

	public static int getSafeZoneIdToSend() {
		return safeZoneIdToSend;
	}

	public static void setSafeZoneIdToSend(int safeZoneIdToSend) {
		Utils.safeZoneIdToSend = safeZoneIdToSend;
	}

	/**
	 * Logs only in a debuggable build or when the message contains "!!!", so messages marked that
	 * way are logged in every build.
	 */
	public static void Loge(String tag, String message) {
		if(BaseTabsTopActivity.isDebuggable || message.contains("!!!"))
			logWithCaller(tag, message);
	}

	public static void logWithCaller(String where, String what) {
		logWithCaller(where, what, 3);
	}

	/**
	 * Writes at error level under the tag "MyKiJunior". The text in brackets comes from
	 * LogDetails.getDetails(level), and level is 3 when the two-argument form is used.
	 */
	public static void logWithCaller(String where, String what, int level) {
		Log.e("MyKiJunior", "(" + new LogDetails().getDetails(level) + ") -> " + what);
	}

	public static void logWithCaller(String what) {
		logWithCaller("", what);
	}

	/**
	 * Unlike setWatchSafeZone, a null safeZone throws here, because toJSONObject is called on it.
	 */
	public static void setSafeZone(int safeZoneId, SafeZone safeZone) {
    	if(Utils.getWatchSettings() == null) return;

		try {
			if (!Utils.getWatchSettings().has("safeZones")) {
				Utils.getWatchSettings().put("safeZones", new JSONObject());
			}
			// The has/put step above makes sure "safeZones" exists, so optJSONObject returns it
			// here.
			Utils.getWatchSettings().optJSONObject("safeZones").put(String.valueOf(safeZoneId), safeZone.toJSONObject());
		} catch (JSONException e) {
		}
	}

	public static String getOTAUpdateDescription() {
		return OTAUpdateDescription;
	}

	public static void setOTAUpdateDescription(String OTAUpdateDescription) {
		Utils.OTAUpdateDescription = OTAUpdateDescription;
	}

	public static long getOTAUpdateSize() {
		return OTAUpdateSize;
	}

	public static void setOTAUpdateSize(long OTAUpdateSize) {
		Utils.OTAUpdateSize = OTAUpdateSize;
	}

	public static String getDeviceToSetPermissionsFor() {
		return deviceToSetPermissionsFor;
	}

	public static void setDeviceToSetPermissionsFor(String deviceToSetPermissionsFor) {
		Utils.deviceToSetPermissionsFor = deviceToSetPermissionsFor;
	}

	public static String getStringSettingToSend() {
		return stringSettingToSend;
	}

	public static void setStringSettingToSend(String stringSettingToSend) {
		Utils.stringSettingToSend = stringSettingToSend;
	}

	public static long getCallHistoryDateTo() {
		return callHistoryDateTo;
	}

	public static void setCallHistoryDateTo(long callHistoryDateTo) {
		Utils.callHistoryDateTo = callHistoryDateTo;
	}

	public static long getCallHistoryDateFrom() {
		return callHistoryDateFrom;
	}

	public static void setCallHistoryDateFrom(long callHistoryDateFrom) {
		Utils.callHistoryDateFrom = callHistoryDateFrom;
	}

	public static String getUserPasswordForChange() {
		return userPasswordForChange;
	}

	public static void setUserPasswordForChange(String userPasswordForChange) {
		Utils.userPasswordForChange = userPasswordForChange;
	}

	public static String getUserNewPasswordForChange() {
		return userNewPasswordForChange;
	}

	public static void setUserNewPasswordForChange(String userNewPasswordForChange) {
		Utils.userNewPasswordForChange = userNewPasswordForChange;
	}

	public static JSONObject getDevicePrivileges() {
		return devicePrivileges;
	}

	public static void setDevicePrivileges(JSONObject devicePrivileges) {
		Utils.devicePrivileges = devicePrivileges;
	}

	public static String getUserNameToDelete() {
		return userNameToDelete;
	}

	public static void setUserNameToDelete(String userNameToDelete) {
		Utils.userNameToDelete = userNameToDelete;
	}

	public static String getUserLanguage() {
		return userLanguage;
	}

	public static void setUserLanguage(String userLanguage) {
		Utils.userLanguage = userLanguage;
	}

	public static String getUUID() {
		return UUID;
	}

	public static void setUUID(String UUID) {
		Utils.UUID = UUID;
	}

	/**
	 * Turns bytes into mebibytes by dividing twice by 1024. For example 5242880 gives 5.0.
	 */
	public static float readableFileSize(long size)
	{
		return ((float) size) / 1024 / 1024;
	}

	public static boolean isHuawei()
	{
		return false;
	}

	/**
	 * Cancels the notification whose id is saved under "lastVideoNotification". An id of 0 or
	 * less, or no saved id, only writes a log line.
	 */
	public static void clearLastVideoNotification(Context context)
    {
        int notification_id = 0;

        if(Preferences.contains(context, "lastVideoNotification"))
        {
            notification_id = Preferences.getInt(context, "lastVideoNotification", 0);

            if(notification_id > 0)
            {
				Loge(TAG,"Cleaning last notification, "+notification_id);

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notification_id);
            }
            else
            {
				Loge(TAG,"Can not clean last notification, "+ notification_id);
            }

        }
        else
        {
			Loge(TAG,"No last notification to clean");
        }

    }

	public static float dp2px(Context context, float dp){

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// The cast makes the division floating point: at 480 dpi, 10 dp becomes 480/160*10 = 30
		// px. px2dp does the reverse division.
		float px = (float)displayMetrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT*dp;

		Loge("Utils", "dp2px: "+dp+" = "+px);

		return px;
	}

	public static float px2dp(Context context, float px){

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float dp = px/((float)displayMetrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT);

		Loge("Utils", "dp2px: "+px+" + "+dp);

		return dp;
	}

	/**
	 * Unlike the rest of the class this is an instance method. It saves the bitmap to MediaStore
	 * under the title "Title". When insertImage returns null, the result is an empty Uri, not
	 * null.
	 */
	public Uri getImageUri(Context context, Bitmap src) {

		Uri returnUri = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			src.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		} catch (Exception ignore) {
			Loge(TAG, ignore.toString());
		}

		String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), src, "Title", null);

		if(path != null) {
			returnUri = Uri.parse(path);
		} else {
			returnUri = Uri.parse("");
		}
		return returnUri;
	}

	/**
	 * Reads the file in 10 KB chunks through a Base64OutputStream. Base64.DEFAULT puts line breaks
	 * into the output. Any failure returns "".
	 */
	public static String fileToBase64(File file) {
		String base64 = "";
		try {
			final InputStream is = new FileInputStream(file.getAbsolutePath());
			final byte[] buffer = new byte[10240];
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Base64OutputStream b64os = new Base64OutputStream(os, Base64.DEFAULT);
			int read = 0;
			while ((read = is.read(buffer)) != -1) {
				b64os.write(buffer, 0, read);
			}
			// Closing the Base64 stream writes its final padded block. Reading os before this
			// would cut off the end of the output.
			b64os.close();
			return os.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return base64;
	}

	public static void rotateBitmapIfNeeded(File file) {
	}

	/**
	 * Decodes the file, rotates it to match its EXIF orientation, and then writes it back over the
	 * same file as JPEG at quality 100. A file that cannot be decoded gives null and the file is
	 * not touched.
	 */
	public static Bitmap rotateBitmap(File file) {

		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		bitmap = rotateBitmap(bitmap, file.getAbsolutePath());

		if(bitmap != null){
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}

		}

		return bitmap;
	}

	/**
	 * Returns a new bitmap turned by 90, 180 or 270 degrees according to the EXIF orientation.
	 * Other orientations, or an EXIF read error, return the input as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, String photoPath) {
		if (bitmap == null) {
			Loge(TAG,"Could not rotate a null image");
			return null;
		}

		Loge(TAG,"rotateBitmap photoPath " + photoPath);
		try {
			ExifInterface ei = new ExifInterface(photoPath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			Loge(TAG,"rotateBitmap orientation=" + orientation);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmap = rotateImage(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmap = rotateImage(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmap = rotateImage(bitmap, 270);
					break;

				// An undefined orientation makes a copy at 0 degrees and then falls through into
				// default, which does nothing more.
				case ExifInterface.ORIENTATION_UNDEFINED:
					bitmap = rotateImage(bitmap, 0);

				default:
					break;
			}
		} catch (Exception e) {
			Loge(TAG,"exception in rotation: " + e.getMessage());
			e.printStackTrace();
		}
		return bitmap;
	}

	private static Bitmap rotateImage(Bitmap source, float angle) {
		Loge(TAG,"Rotate image with angle " + angle);
		int width = source.getWidth();
		int height = source.getHeight();

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		// createBitmap with the rotation matrix returns a new bitmap, with width and height
		// swapped for 90 and 270. The source is not recycled.
		return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
	}

	/**
	 * maxsize is used as the compress quality from 0 to 100. Lossless formats such as PNG ignore
	 * it.
	 */
	public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int maxsize) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(format, maxsize, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	/**
	 * Decodes the image at the URI, scales it to exactly width by height, and returns it as
	 * Base64. Any exception, including one from a null decode, gives "".
	 */
	public static String resizeAndBase64File(Context ctx, Uri uri, Bitmap.CompressFormat format, int maxsize, int width, int height) {
		Bitmap bitmap = null;
		try {
			ContentResolver cr = ctx.getContentResolver();
			InputStream in = cr.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);

			bitmap = resizeBitmap(bitmap, width, height);

			return bitmapToBase64(bitmap, format, maxsize);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Each axis is scaled on its own, so the aspect ratio is not kept. For example 400x200 to
	 * 100x100 uses factors 0.25 and 0.5.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// calculate the scale
		float scaleWidth = ((float) w) / width;
		float scaleHeight = ((float) h) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		// The input is recycled, so callers must not use it after this call.
		bitmap.recycle();
		return resizedBitmap;

	}

	/**
	 * Cuts a centred square whose side is the shorter edge and returns it as an ARGB_4444 bitmap.
	 * The original is recycled.
	 */
	public static Bitmap cropBitmap(Bitmap originalBitmap) {

		int dimension = originalBitmap.getWidth() < originalBitmap.getHeight() ? originalBitmap.getWidth() : originalBitmap.getHeight();
		int max = originalBitmap.getWidth() < originalBitmap.getHeight() ? originalBitmap.getHeight() : originalBitmap.getWidth();
		boolean portrait = originalBitmap.getWidth() < originalBitmap.getHeight();

		// center the square along the longer side
		int offset = (max - dimension) / 2;
		// For 300x500 the side is 300 and the offset is (500-300)/2 = 100, so rows 100 to 399 are
		// kept and left stays 0.
		int top = portrait ? offset : 0;
		int left = portrait ? 0 : offset;

		int size = dimension * dimension;
		// getPixels fills side*side entries with stride equal to the side, so the extra entries at
		// the end are never written.
		int pixels[] = new int[size + dimension];

		originalBitmap.getPixels(pixels, 0, dimension, left, top, dimension, dimension);
		originalBitmap.recycle();

		Bitmap bitmap = Bitmap.createBitmap(dimension, dimension,
				Bitmap.Config.ARGB_4444);

		bitmap.setPixels(pixels, 0, dimension, 0, 0, dimension, dimension);

		return bitmap;
	}

	/**
	 * Uses the framework ExifInterface. It returns 90, 180 or 270 for those tags, and 0 for any
	 * other orientation or when the file cannot be read.
	 */
	public static int neededRotation(File file) {
		int rotation = 0;
		int orientation = 1;

		try {
			android.media.ExifInterface exif = new android.media.ExifInterface(file.getAbsolutePath());
			orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return rotation;
		} catch (IOException e) {
			e.printStackTrace();
			return rotation;
		}

		if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270) {
			rotation = 270;
		} else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_180) {
			rotation = 180;
		} else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90) {
			rotation = 90;
		}

		return rotation;

	}

	public static ContactItem getEditingContact() {
		return editingContact;
	}

	public static void setEditingContact(ContactItem ce) {
		editingContact = ce;
	}

	public static JSONObject getPhoneBook() {
		return phoneBook;
	}

	public static void setPhoneBook(JSONObject phoneBook) {
		Utils.phoneBook = phoneBook;
	}

	/**
	 * Reads the serials JSON from Preferences and returns the value for property. A missing key or
	 * JSON that fails to parse gives 1.
	 */
	public static int getSerials(Context context, String property) {
		int serial = 1;
		String serials = Preferences.getSerials(context);
		JSONObject obj = null;
		try {
			obj = new JSONObject(serials);
			serial = obj.optInt(property, 1);
		} catch (JSONException ignore) {
			ignore.printStackTrace();
		}
		return serial;
	}

	public static List<ChatMessage> getChatMessageQueue() {
		return chatMessageQueue;
	}

	public static void setChatMessageQueue(List<ChatMessage> chatMessageQueue) {
		Utils.chatMessageQueue = chatMessageQueue;
	}

	public static void tellSomeoneTo(Context context, String actionTo, String what) {
		Intent intent = new Intent(actionTo);
		intent.putExtra("what", what);
		context.sendBroadcast(intent);
	}

	public static void tellBaseTabsActivityTo(Context context, String what) {
		tellSomeoneTo(context, "baseTabsTopActivity", what);
	}

    /**
     * Sorts in natural String order, so "10" comes before "2".
     */
    public static ArrayList<String> getSortedJSONObjectKeys(JSONObject o) {
        Iterator<String> keys = o.keys();

        ArrayList<String> sortedKeys = new ArrayList<>();
        while(keys.hasNext()) {
            String key = keys.next();
            sortedKeys.add(key);
        }

        Collections.sort(sortedKeys);

        return sortedKeys;
    }

    /**
     * Expects the "sos" setting in the form "tel:<numbers>" and checks that phone occurs anywhere
     * in the numbers part. With the default ":", split returns no parts, so the answer is false.
     */
    public static boolean isContactSos(String phone) {
    	if(phone == null || phone.length() == 0)
    		return false;

        String sos = Utils.getWatchSettings().optString("sos", ":");
        String stype[] = sos.split(":");

        // Needs exactly two parts, so a value with a second ":" such as "tel:1:2" gives false
        // here, while hasSosContact, which accepts two or more parts, gives true.
        return stype.length == 2 && "tel".equals(stype[0]) && stype[1].contains(phone);
    }

    public static boolean hasSosContact() {
        String sos = Utils.getWatchSettings().optString("sos", ":");
        String stype[] = sos.split(":");

        return stype.length >= 2 && "tel".equals(stype[0]) && stype[1].length() > 0;
    }

	/**
	 * Shows the loading dialog and then starts a direct call from the application context.
	 * ACTION_CALL needs the CALL_PHONE permission to be granted.
	 */
	public static void call(Activity activity, String phone) {
		Uri callUri = Uri.parse("tel:" + phone);
		Intent phoneIntent = new Intent(Intent.ACTION_CALL, callUri);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Utils.showLoading(activity);
		activity.getApplicationContext().startActivity(phoneIntent);
	}

	/**
	 * Builds the support URL from the UUID saved under "uuid", watch and user details, the
	 * language, and app fields. The braces are percent-encoded and the values are inserted as they
	 * are. It then loads the page in a WebView inside a dialog.
	 */
	public static void showSupportDialog(Context context, String language) {

		String url = context.getResources().getString(R.string.lhc_live_url)+
				"?UUID="+Preferences.getString(context, "uuid", "")+
				"&watch=%7B\"ID\":\""+Utils.getWatchId()+"\",\"nickname\":\""+Utils.getWatchNickname()+"\",\"api\":\"junior\"%7D"+
				"&user=%7B\"username\":\""+Utils.getAccountSettings().optString("name")+"\",\"phone\":\""+Utils.getAccountSettings().optString("phone")+"\",\"email\":\""+
				Utils.getUserName()+"\"%7D"+
				"&language="+language+"&app=%7B\"ID\":\"MyKi Junior\",\"mo\":\"GENERAL\",\"os\":\"Android\"%7D";

		final Dialog dialog = new Dialog(context, R.style.DialogTheme);
		dialog.setContentView(R.layout.custom_dialog_support);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ImageView iv_close = dialog.findViewById(R.id.iv_close);
		final WebView wv_support = dialog.findViewById(R.id.wv_support);

		wv_support.setWebViewClient(new WebViewClient());
		wv_support.getSettings().setJavaScriptEnabled(true);
		wv_support.getSettings().setDomStorageEnabled(true);
		wv_support.getSettings().setAllowFileAccessFromFileURLs(true);
		wv_support.getSettings().setAllowUniversalAccessFromFileURLs(true);
		wv_support.getSettings().setAllowContentAccess(true);
		wv_support.getSettings().setAllowFileAccess(true);
        // This client replaces the one set above. It hides the progress bar "pb" when any page
        // finishes loading.
        wv_support.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
				Utils.Loge("SupportWebView", url + " finished loading");
				dialog.findViewById(R.id.pb).setVisibility(View.GONE);
            }
        });

		iv_close.setOnClickListener(v -> dialog.dismiss());
		// The listener returns true for every key, so the dialog consumes all keys. Because the
		// dialog is not cancelable, this back-key check is what lets back close it.
		dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
               dialog.dismiss();
            }
            return true;
        });
        dialog.setCancelable(false);
		// The URL is loaded only once the dialog is on screen.
		dialog.setOnShowListener(dialog1 -> {
            wv_support.loadUrl(url);
        });
		dialog.show();
	}

	/**
	 * Formats the calendar's instant as "yyyy-MM-dd HH:mm:ss" in UTC, with an English locale,
	 * whatever the calendar's own zone.
	 */
	public static String getUTC(Calendar cal) {

		Date date = cal.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

    public static long getUTCTime(Calendar cal) {
	    return cal.getTimeInMillis();
    }

	/**
	 * The millisecond difference is cut down to whole seconds: 61999 ms gives 61, which prints as
	 * "00:01:01".
	 */
	public static String timeBetween(long callStart, long callEnd) {
		int dur = (int)((callEnd - callStart)/1000);
		return timeBetween(dur);
	}

	/**
	 * Always gives three fields, hours, minutes and seconds, each padded to two digits. For
	 * example 3725 gives "01:02:05" and 45 gives "00:00:45". Hours of 100 or more print in full,
	 * so 360000 gives "100:00:00".
	 */
	public static String timeBetween(int dur) {
		StringBuilder dp = new StringBuilder();
		if(dur >= 3600) {
			int h = dur / 3600;
			if(h < 10) dp.append("0");
			dp.append(h);
			dp.append(":");
			dur = dur - h * 3600;
		} else {
			dp.append("00:");
		}
		if(dur >= 60) {
			int m = dur / 60;
			if(m < 10) dp.append("0");
			dp.append(m);
			dp.append(":");
			dur = dur - m * 60;
		} else {
			dp.append("00:");
		}
		if(dur < 10) dp.append("0");
		dp.append(dur);
		return dp.toString();
	}

	/**
	 * Adds a days prefix and leaves the hours out when both are zero. For example 90061 gives "1d,
	 * 01:01:01", 3661 gives "01:01:01", 65 gives "01:05", and 86401 gives "1d, 00:00:01".
	 */
	public static String timeBetweenFormatted(int dur) {
		StringBuilder dp = new StringBuilder();
		int d = 0;

		if(dur >= 86400) {
			d = dur / 86400;
			dp.append(d);
			dp.append("d, ");
			dur = dur - d * 86400;
		}
		if(dur >= 3600) {
			int h = dur / 3600;
			if(h < 10) dp.append("0");
			dp.append(h);
			dp.append(":");
			dur = dur - h * 3600;
		} else {
			if(d > 0)
				dp.append("00:");
		}
		if(dur >= 60) {
			int m = dur / 60;
			if(m < 10) dp.append("0");
			dp.append(m);
			dp.append(":");
			dur = dur - m * 60;
		} else {
			dp.append("00:");
		}
		if(dur < 10) dp.append("0");
		dp.append(dur);
		return dp.toString();
	}

	/**
	 * Reloads the selected watch's privileges from Preferences into the shared devicePrivileges
	 * and then checks them. A missing key parses as "{}" and gives false. If parsing fails, the
	 * old privileges stay and the result is false.
	 */
	public static boolean hasPermission(Context context, String permission){

        try {
            Utils.setDevicePrivileges(new JSONObject(Preferences.getString(context, "privileges" + Utils.getWatchId(), "{}")));
        } catch (Exception e) {
            return false;
        }

		return hasPermission(permission);
	}

	public static boolean hasPermission(String permission){
		if(Utils.getDevicePrivileges() == null)
			return false;

		// "owner" grants every permission, and otherwise the named flag decides.
		return Utils.getDevicePrivileges().optBoolean("owner") || Utils.getDevicePrivileges().optBoolean(permission);
	}

	/**
	 * Checks the given watch's stored privileges without touching the shared devicePrivileges.
	 */
	public static boolean hasPermission(Context context, String watchID, String permission){
		try {
			JSONObject privileges = new JSONObject(Preferences.getString(context, "privileges" + watchID, "{}"));
			boolean hasPerm = privileges.optBoolean("owner") || privileges.optBoolean(permission);
			return hasPerm;

		} catch (Exception e) {
			return false;
		}
	}

	public static Resources getLocalisedResources(Context context, Locale desiredLocale) {
		Configuration conf = context.getResources().getConfiguration();
		// Works on a copy, so the app's own configuration keeps its locale.
		conf = new Configuration(conf);
		conf.setLocale(desiredLocale);
		Context localizedContext = context.createConfigurationContext(conf);
		return localizedContext.getResources();
	}

	public static String getLocalisedString(Context context, int textRes, String localeStr) {
		Locale locale = new Locale(localeStr);
		Resources res = getLocalisedResources(context, locale);
		return res.getString(textRes);
	}

	/**
	 * Builds a string of len characters, each picked with java.util.Random from the first 66
	 * characters of AB. A len of 0 gives "".
	 */
	public static String randomString(int len) {
		final String AB = "012345.6789qwertzuiopasdfg$hjklyx-cvbnm_ABCDEFGHIJ@KLMNOPQRSTUVWXYZ";
		Random rnd = new Random();

		StringBuilder sb = new StringBuilder(len);
		for(int i = 0; i < len; i++ ) {
			sb.append(AB.charAt(rnd.nextInt(66)));
		}
		return sb.toString();
	}

	/**
	 * From Android Q the type goes to the app's own external files directory, which may be null
	 * when storage is unavailable. Older versions use a "MyKiJunior" folder inside the public
	 * directory of that type. A missing folder is created, and the result of mkdirs is not
	 * checked.
	 */
	public static File getExternalStorageDirectory(Context context, String type) {
		File dir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			dir = context.getExternalFilesDir(type);

		} else {
			dir = new File(Environment.getExternalStoragePublicDirectory(type), "MyKiJunior");
		}

		if(dir != null && !dir.exists())
			dir.mkdirs();

		return dir;
	}
}
