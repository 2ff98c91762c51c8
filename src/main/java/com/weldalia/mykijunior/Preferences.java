/*
 * Static wrappers around SharedPreferences that catch every exception. Failed writes silently do
 * nothing, and failed reads return the caller's default, or "{}" or null for the fixed-key
 * helpers. Every method except getPreferences uses the default shared preferences file, while
 * getPreferences opens the separate private file named by PREFERENCES. Values written through one
 * are therefore not seen through the other. Writes use apply(), which updates memory at once and
 * writes to disk in the background.
 */
package com.weldalia.mykijunior;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;

import org.json.JSONObject;

public class Preferences {



	/**
	 * Name of the separate file opened only by getPreferences.
	 */
	private static String PREFERENCES = "mykijunior";

	public static SharedPreferences getPreferences(final Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Returns false both for an absent key and when the lookup itself throws, for example on a
	 * null context.
	 */
	public static boolean contains(Context context, String key) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Each put overload is chosen by the static type of val, and reading back must use the
	 * matching getter. An int read with getLong makes SharedPreferences throw ClassCastException,
	 * which that getter catches before returning its default.
	 */
	public static void put(Context context, String key, int val) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, val);
			editor.apply();
		} catch (Exception ignored) {}
	}

	public static void put(Context context, String key, long val) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, val);
			editor.apply();
		} catch (Exception ignored) {}
	}

	public static void put(Context context, String key, float val) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(key, val);
			editor.apply();
		} catch (Exception ignored) {}
	}

	public static void put(Context context, String key, String val) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, val);
			editor.apply();
		} catch (Exception ignored) {}
	}

	public static void put(Context context, String key, boolean val) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, val);
			editor.apply();
		} catch (Exception ignored) {}
	}

	public static int getInt(Context context, String key, int defaultVal) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getInt(key, defaultVal);
		} catch (Exception ignored) {
			return defaultVal;
		}
	}

	public static long getLong(Context context, String key, long defaultVal) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getLong(key, defaultVal);
		} catch (Exception ignored) {
			return defaultVal;
		}
	}

	public static float getFloat(Context context, String key, float defaultVal) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getFloat(key, defaultVal);
		} catch (Exception ignored) {
			return defaultVal;
		}
	}

	public static String getString(Context context, String key, String defaultVal) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getString(key, defaultVal);
		} catch (Exception ignored) {
			return defaultVal;
		}
	}

	public static boolean getBoolean(Context context, String key, boolean defaultVal) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getBoolean(key, defaultVal);
		} catch (Exception ignored) {
			return defaultVal;
		}
	}

	public static void deleteKey(Context context, String key){
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			editor.apply();
		} catch (Exception ignored) {}
	}

	/**
	 * The object is stored as its JSON text under "serials" and read back by getSerials, which
	 * returns "{}" when the key is absent. A null object throws inside the try, and nothing is
	 * written.
	 */
	public static void saveSerials(final Context context, JSONObject allSerials) {
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serials", allSerials.toString()).apply();
		} catch (Exception ignored) {}
	}

	/**
	 * Stored as JSON text under "devices"; this class has no matching getter.
	 */
	public static void saveDevices(final Context context, JSONObject allDevices) {
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("devices", allDevices.toString()).apply();
		} catch (Exception ignored) {}
	}

	public static String getSerials(final Context context) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(context).getString("serials", "{}");
		} catch (Exception ignored) {
			return "{}";
		}
	}

	/**
	 * Returns null when reading fails, so callers must check for null before iterating.
	 */
	public static Map<String, ?> getAllSettings(final Context context) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(context).getAll();
		} catch (Exception ignored) {
			return null;
		}
	}
}
