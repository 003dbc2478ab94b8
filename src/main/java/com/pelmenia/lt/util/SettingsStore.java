/*
 * Persists app settings in private SharedPreferences files, each write committed synchronously.
 * The device list lives in "devices" as per-index keys name_i, mac_i, json_i, display_i and
 * canShare_i with AdvDevice_size as the count, and loads read only indexes below that count.
 * Update and guide switches live in "config" and "guide", and per-MAC passwords and first-use
 * flags in "password" and "first".
 */
package com.pelmenia.lt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelmenia.lt.bluetooth.AdvDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsStore {
	/**
	 * Shared by every loadDevices call: it is cleared and refilled each time, so a list returned
	 * earlier changes on the next load.
	 */
	private static List<AdvDevice> deviceList = new ArrayList<AdvDevice>();

	private static String configPrefsName = "config";
	private static String updateSwKey = "update_sw";

	private static String guidePrefsName = "guide";
	private static String guideSwKey = "guide_sw";

	public static List<AdvDevice> loadDevices(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("devices",
				Context.MODE_PRIVATE);

		deviceList.clear();
		int size = preferences.getInt("AdvDevice_size", 0);
		for (int i = 0; i < size; i++) {
			AdvDevice item = null;
			// Missing entries fall back to "123", "null" and 0; the stored JSON string becomes
			// hardwareId, and display and canShare are narrowed back to bytes.
			String advName = preferences.getString("name_" + i, "123");
			String mac = preferences.getString("mac_" + i, "123");
			String json = preferences.getString("json_" + i, "null");
			int type = preferences.getInt("display_" + i, 0);
			int canShare = preferences.getInt("canShare_" + i , 0);

			item = new AdvDevice(null, 0, null, advName, mac, (byte) type);
			item.hardwareId = json;
			item.canShare = (byte) canShare;
			deviceList.add(item);
				
			Logger.logWarn("load list json:" + json);
		}

		Logger.logWarn("load list size:" + deviceList.size());

		return deviceList;
	}

	private static void clearDevices(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("devices",
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();

		int size = preferences.getInt("AdvDevice_size", 0);
		// canShare_i keys stay behind but are ignored, since the count is reset to 0.
		for (int i = 0; i < size; i++) {
			editor.remove("name_" + i);
			editor.remove("mac_" + i);
			editor.remove("json_" + i);
			editor.remove("display_" + i);
		}

		editor.putInt("AdvDevice_size", 0);
		editor.commit();

	}

	public static void saveDevices(List<AdvDevice> list, Context context) {
		SharedPreferences preferences = context.getSharedPreferences("devices",
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();

		Logger.logWarn("save list size:" + list.size());

		// An empty list wipes the stored list instead of writing a zero-length one.
		if (list.size() == 0) {
			clearDevices(context);
			Logger.logWarn("saveAdvDevice list error");
			return;
		}

		// Overwrites indexes 0..n-1 only; a longer earlier list leaves higher-index keys that
		// loads skip once AdvDevice_size is n.
		for (int i = 0; i < list.size(); i++) {
			Logger.logWarn("name_:" + list.get(i).deviceName);
			editor.putString("name_" + i, list.get(i).deviceName);
			editor.putString("mac_" + i, list.get(i).mac);
			editor.putString("json_" + i, list.get(i).hardwareId);
			editor.putInt("display_" + i, list.get(i).advType);
			editor.putInt("canShare_" + i, list.get(i).canShare);
		}

		// Writing the count in the same commit keeps it consistent with the entries just put.
		editor.putInt("AdvDevice_size", list.size());
		editor.commit();
	}

	public static void setUpdateEnabled(boolean enabled, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				configPrefsName, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(updateSwKey, enabled);
		editor.commit();
	}

	public static boolean isUpdateEnabled(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				configPrefsName, Context.MODE_PRIVATE);
		// Defaults to true when never set, as does isGuideEnabled.
		boolean result = preferences.getBoolean(updateSwKey, true);
		return result;
	}

	public static void setGuideEnabled(boolean enable, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				guidePrefsName, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();

		editor.putBoolean(guideSwKey, enable);
		editor.commit();
	}

	public static boolean isGuideEnabled(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				guidePrefsName, Context.MODE_PRIVATE);

		return preferences.getBoolean(guideSwKey, true);
	}

	public static void savePassword(Context context, String macName,
			String password) {
		SharedPreferences preferences = context.getSharedPreferences(
				"password", context.MODE_PRIVATE);

		Editor editor = preferences.edit();
		editor.putString(macName, password);
		editor.commit();
	}

	public static String getPassword(Context context, String macName) {
		SharedPreferences preferences = context.getSharedPreferences(
				"password", context.MODE_PRIVATE);

		// Without a stored entry for macName a fixed default is returned.
		return preferences.getString(macName, "1111");
	}

	public static Map<String, ?> getAllPasswords(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"password", context.MODE_PRIVATE);

		// Returns every stored entry, keyed by MAC name.
		return preferences.getAll();
	}

	public static void removePassword(Context context, String macName) {
		SharedPreferences preferences = context.getSharedPreferences(
				"password", context.MODE_PRIVATE);

		Editor editor = preferences.edit();
		editor.remove(macName);
		editor.commit();
	}

	public static int getFirstFlag(Context context, String macName) {
		SharedPreferences preferences = context.getSharedPreferences("first",
				context.MODE_PRIVATE);

		// Returns 1 until setFirstFlag stores a value for this macName.
		return preferences.getInt(macName, 1);
	}

	public static void setFirstFlag(Context context, String macName, int value) {
		SharedPreferences preferences = context.getSharedPreferences("first",
				context.MODE_PRIVATE);

		Editor editor = preferences.edit();
		editor.putInt(macName, value);
		editor.commit();
	}
}
