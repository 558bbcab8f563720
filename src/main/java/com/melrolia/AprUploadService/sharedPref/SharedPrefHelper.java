/*
 * Keeps uptime and sleep counters in the "UpTime" preferences file and upload configuration in the
 * "Settings" file, both opened with MODE_MULTI_PROCESS and read and written under fixed keys. Each
 * write uses its own editor and commit(), so every key is saved synchronously on its own. Readers
 * fall back to defaults when a key is absent. The check methods spot a missing key by reading with
 * a "NoSetting" default, and isCTAMode fills its key from PropHandler the first time it is asked.
 * The upload-status and Wi-Fi-only setters also broadcast an intent carrying the new value.
 */
package com.melrolia.AprUploadService.sharedPref;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melrolia.AprUploadService.data.DeviceID;
import com.melrolia.AprUploadService.data.PropertyInfo;
import com.melrolia.AprUploadService.helper.PropHandler;

public class SharedPrefHelper {

	/**
	 * Key names inside the "UpTime" file; getTotalTime copies each one into the matching TotalTime
	 * field.
	 */
	private String BASE_TIME = "baseTime";
	private String TOTAL_TIME = "totalTime";

	private String ELAPSE_TIME = "elapseTime";
	private String DELTA_UP_TIME = "deltaUpTime";
	private String BASE_SLEEP_TIME = "baseSleepTime";
	private String TOTAL_SLEEP_TIME = "totalSleepTime";
	private String LAST_SLEEP_TIME = "lastSleepTime";
	private String DELTA_SLEEP_TIME = "deltaSleepTime";
	/**
	 * Accumulator keys, also in "UpTime", used by the add/get pairs below rather than by
	 * updateUpTime.
	 */
	private String UPLOAD_BUFFER_TIME = "UploadBufferTime";
	private String UPLOAD_BUFFER_SLEEP_TIME = "UploadBufferSleepTime";

	/**
	 * Sentinel for updateUpTime: an argument equal to -1 leaves that key as it was, so -1 itself
	 * can never be stored through that method.
	 */
	public final long NO_NEED_CHANGE = -1;

	/**
	 * Action broadcast by updateSettings; a receiver must register this exact string.
	 */
	private final String ACTION_CHANGE_UPLOAD_SETTING = "com.melrolia.uploadservice.intent.monitor.setting";

	/**
	 * Action broadcast by updateWifiOnly with the boolean extra "isWifiOnly".
	 */
	private final String ACTION_CHANGE_IS_WIFI_ONLY = "com.melrolia.uploadservice.intent.monitor.wifionly";

	private final String TAG = "com.melrolia.AprUploadService";

	public SharedPrefHelper() {
	}

	/**
	 * Update UpTime.sharedPrefs
	 * */
	public void updateUpTime(Context context, long baseTime, long totalTime,
			long elapseTime, long deltaUpTime, long baseSleepTime,
			long totalSleepTime, long lastSleepTime, long deltaSleepTime) {

		// Each key below gets a separate edit and commit, so keys written before a failed commit
		// stay written.
		SharedPreferences upTimePref = context.getSharedPreferences("UpTime",
				Context.MODE_MULTI_PROCESS);

		// Example: updateUpTime(ctx, 1000, -1, -1, -1, -1, -1, -1, -1) writes only baseTime and
		// leaves the other seven keys untouched.
		if (baseTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(BASE_TIME, baseTime).commit();
		}

		if (totalTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(TOTAL_TIME, totalTime).commit();
		}

		if (elapseTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(ELAPSE_TIME, elapseTime).commit();
		}

		if (deltaUpTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(DELTA_UP_TIME, deltaUpTime).commit();
		}

		if (baseSleepTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(BASE_SLEEP_TIME, baseSleepTime).commit();
		}

		if (totalSleepTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(TOTAL_SLEEP_TIME, totalSleepTime)
					.commit();
		}

		if (lastSleepTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(LAST_SLEEP_TIME, lastSleepTime).commit();
		}

		if (deltaSleepTime != NO_NEED_CHANGE) {
			upTimePref.edit().putLong(DELTA_SLEEP_TIME, deltaSleepTime)
					.commit();
		}
	}

	/**
	 * A key that was never written reads as 0, so on a fresh install every field is 0, the same as
	 * a stored zero.
	 */
	public TotalTime getTotalTime(Context context) {
		TotalTime totalTime = new TotalTime();

		SharedPreferences upTimePref = context.getSharedPreferences("UpTime",
				Context.MODE_MULTI_PROCESS);

		totalTime.BaseTime = upTimePref.getLong(BASE_TIME, 0);
		totalTime.TotalTime = upTimePref.getLong(TOTAL_TIME, 0);
		totalTime.ElapseTime = upTimePref.getLong(ELAPSE_TIME, 0);
		totalTime.DeltaUpTime = upTimePref.getLong(DELTA_UP_TIME, 0);
		totalTime.BaseSleepTime = upTimePref.getLong(BASE_SLEEP_TIME, 0);
		totalTime.TotalSleepTime = upTimePref.getLong(TOTAL_SLEEP_TIME, 0);
		totalTime.LastSleepTime = upTimePref.getLong(LAST_SLEEP_TIME, 0);
		totalTime.DeltaSleepTime = upTimePref.getLong(DELTA_SLEEP_TIME, 0);

		return totalTime;
	}

	/**
	 * Adds count to the stored total, which starts at 0 when absent; with 30 stored and count 5,
	 * the new value is 35.
	 */
	public void addUploadBufferTime(Context context, long count) {

		SharedPreferences upTimePref = context.getSharedPreferences("UpTime",
				Context.MODE_MULTI_PROCESS);

		long deltaCount = upTimePref.getLong(UPLOAD_BUFFER_TIME, 0) + count;

		upTimePref.edit().putLong(UPLOAD_BUFFER_TIME, deltaCount).commit();

	}

	public Long getUploadBufferTime(Context context) {

		SharedPreferences upTimePref = context.getSharedPreferences("UpTime",
				Context.MODE_MULTI_PROCESS);

		// Reading drains the accumulator: the value is returned and the key is reset to 0, so a
		// second call returns 0 unless addUploadBufferTime ran in between.
		long deltaCount = upTimePref.getLong(UPLOAD_BUFFER_TIME, 0);

		upTimePref.edit().putLong(UPLOAD_BUFFER_TIME, 0).commit();

		return Long.valueOf(deltaCount);

	}

	/**
	 * Same add pattern as addUploadBufferTime, on the sleep accumulator key.
	 */
	public void addUploadBufferSleepTime(Context context, long count) {

		SharedPreferences upTimePref = context.getSharedPreferences("UpTime",
				Context.MODE_MULTI_PROCESS);

		long deltaCount = upTimePref.getLong(UPLOAD_BUFFER_SLEEP_TIME, 0)
				+ count;

		upTimePref.edit().putLong(UPLOAD_BUFFER_SLEEP_TIME, deltaCount)
				.commit();

	}

	public Long getUploadBufferSleepTime(Context context) {

		SharedPreferences upTimePref = context.getSharedPreferences("UpTime",
				Context.MODE_MULTI_PROCESS);

		// Returns the sleep total and resets it to 0, as getUploadBufferTime does for its key.
		long deltaCount = upTimePref.getLong(UPLOAD_BUFFER_SLEEP_TIME, 0);

		upTimePref.edit().putLong(UPLOAD_BUFFER_SLEEP_TIME, 0).commit();

		return Long.valueOf(deltaCount);

	}

	/**
	 * Update Settings sharedPrefs
	 * */
	public void updateSettings(Context context, String status) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// A null status writes nothing and sends no broadcast.
		if ((settings != null) && (null != status)) {
			boolean isAgreeUpload = false;
			// Only "on" or "off" is stored. Any other non-null status stores nothing, yet the
			// broadcast below is still sent with isAgreeUpload false.
			if ("on".equals(status)) {
				settings.edit().putString("UPLOAD_SERVICE_STATUS", status)
						.commit();
				isAgreeUpload = true;
			} else if ("off".equals(status)) {
				settings.edit().putString("UPLOAD_SERVICE_STATUS", status)
						.commit();
				isAgreeUpload = false;
			}

			// broadcast the upload setting change
			Intent cgSetting = new Intent();
			cgSetting.setAction(ACTION_CHANGE_UPLOAD_SETTING);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isAgreeUpload", isAgreeUpload);
			cgSetting.putExtras(bundle);
			context.sendBroadcast(cgSetting);
		}
	}

	public String getLogSwVersion(Context context) {
		// The empty string is returned only when settings is null; a key never written yields
		// "N/A".
		String logSwVersion = "";
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		if (settings != null) {
			logSwVersion = settings.getString("LOG_SW_VERSION", "N/A");
		}
		return logSwVersion;
	}

	public void updateLogSwVersion(Context context, String swVersion) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		if (settings != null) {
			settings.edit().putString("LOG_SW_VERSION", swVersion).commit();
		}
	}

	public boolean isServiceON(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		String status = null;
		if (settings != null) {
			// The default is "off", so a missing key or any value other than "on" gives false.
			status = settings.getString("UPLOAD_SERVICE_STATUS", "off");
		}
		if ("on".equals(status)) {
			return true;
		} else if ("off".equals(status)) {
			return false;
		}

		return false;
	}

	public boolean isWifiOnly(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// Wi-Fi-only counts as on until a value has been stored.
		boolean isWifiOnly = true;

		if (settings != null) {
			isWifiOnly = settings.getBoolean("WIFI_ONLY", true);
		}

		return isWifiOnly;
	}

	public void updateWifiOnly(Context context, boolean isWifiOnly) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// Stores the boolean and also an "ON"/"OFF" string form under WIFI_ONLY_STR, then always
		// broadcasts, even when the value is unchanged.
		settings.edit().putBoolean("WIFI_ONLY", isWifiOnly).commit();
		if (isWifiOnly == true) {
			settings.edit().putString("WIFI_ONLY_STR", "ON").commit();
		} else {
			settings.edit().putString("WIFI_ONLY_STR", "OFF").commit();
		}

		// broadcast the Wi-Fi only setting change
		Intent cgWifiOnly = new Intent();
		cgWifiOnly.setAction(ACTION_CHANGE_IS_WIFI_ONLY);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isWifiOnly", isWifiOnly);
		cgWifiOnly.putExtras(bundle);
		context.sendBroadcast(cgWifiOnly);

	}

	public void updateServerURL(Context context, String serverUrl) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// A null or empty URL is ignored and the earlier value stays.
		if (null != serverUrl) {
			if (!"".equals(serverUrl)) {
				settings.edit().putString("APR_SERVER_URL", serverUrl).commit();
			}
		}
	}

	public String getServerUrl(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// When the key is unset, this fixed host name is returned.
		return settings.getString("APR_SERVER_URL", "apr.c2dms.com");

	}

	public boolean checkServerUrlSetting(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// Uses a different default from getServerUrl so that a missing key can be told apart from
		// any stored URL.
		if ("NoSetting".equals(settings.getString("APR_SERVER_URL", "NoSetting"))) {
			return false;
		} else {
			return true;
		}

	}

	public void updateWiFiWlanStr(Context context, String WifiWlanStr) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		if (null != WifiWlanStr) {
			if (!"".equals(WifiWlanStr)) {
				settings.edit().putString("WIFI_WLAN_STR", WifiWlanStr)
						.commit();
			}
		}
	}

	/**
	 * Overload for callers that already hold the "Settings" preferences; it applies the same null
	 * and empty checks.
	 */
	public void updateWiFiWlanStr(SharedPreferences settings, String WifiWlanStr) {

		if (null != WifiWlanStr) {
			if (!"".equals(WifiWlanStr)) {
				settings.edit().putString("WIFI_WLAN_STR", WifiWlanStr)
						.commit();
			}
		}
	}

	public String getWiFiWlanStr(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// Returns "Wi-Fi" when no label has been stored.
		return settings.getString("WIFI_WLAN_STR", "Wi-Fi");
	}

	public boolean checkWiFiWlanStrSetting(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		if ("NoSetting".equals(settings.getString("WIFI_WLAN_STR",
				"NoSetting"))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Overload on preferences already opened; checkIsPropertySetting uses it.
	 */
	public boolean checkWiFiWlanStrSetting(SharedPreferences settings) {

		if ("NoSetting".equals(settings.getString("WIFI_WLAN_STR",
				"NoSetting"))) {
			return false;
		} else {
			return true;
		}
	}

	public void updateIsCTAMode(SharedPreferences settings, String isCTAMode) {

		// Null or empty values are skipped, so the key stays missing and isCTAMode will ask
		// PropHandler again next time.
		if (null != isCTAMode) {
			if (!"".equals(isCTAMode)) {
				settings.edit().putString("IS_CTA_MODE", isCTAMode).commit();
			}
		}
	}

	public boolean isCTAMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		String isCTAModeStr = settings.getString("IS_CTA_MODE", "NoSetting");

		// When the key is missing, the value is read from PropHandler, cached through
		// updateIsCTAMode and used at once.
		if ("NoSetting".equals(isCTAModeStr)) {
			PropertyInfo propInfo = PropHandler.GetPropertyInfo(context);
			updateIsCTAMode(settings, propInfo.isCTAMode);
			isCTAModeStr = propInfo.isCTAMode;
		}

		boolean isCTAMode;
		// Only the exact string "true" gives true; "TRUE", null or any other text gives false.
		if ("true".equals(isCTAModeStr)) {
			isCTAMode = true;
		} else {
			isCTAMode = false;
		}

		return isCTAMode;
	}

	public boolean checkIsCTAModeSetting(SharedPreferences settings) {

		if ("NoSetting".equals(settings.getString("IS_CTA_MODE", "NoSetting"))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only when both the WIFI_WLAN_STR and IS_CTA_MODE keys have been stored.
	 */
	public boolean checkIsPropertySetting(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		boolean isPropSetting = false;

		if (checkWiFiWlanStrSetting(settings)
				&& checkIsCTAModeSetting(settings)) {
			isPropSetting = true;
		}

		return isPropSetting;
	}

	public void setPropertyInfo(Context context, PropertyInfo propInfo) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// Each field goes through its own null and empty check, so one of them may be stored while
		// the other is skipped.
		updateIsCTAMode(settings, propInfo.isCTAMode);
		updateWiFiWlanStr(settings, propInfo.WiFi_Wlan_Str);

		return;
	}

	public void updateDeviceID(Context context, DeviceID deviceID) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		// Each identifier is written only when non-null and non-empty; skipped ones keep any
		// earlier stored value.
		if (deviceID.Imei != null) {
			if (!"".equals(deviceID.Imei)) {
				settings.edit().putString("IMEI", deviceID.Imei).commit();
			}
		}

		if (deviceID.Meid != null) {
			if (!"".equals(deviceID.Meid)) {
				settings.edit().putString("MEID", deviceID.Meid).commit();
			}
		}

		if (deviceID.Imei2 != null) {
			if (!"".equals(deviceID.Imei2)) {
				settings.edit().putString("IMEI2", deviceID.Imei2).commit();
			}
		}

		if (deviceID.Meid2 != null) {
			if (!"".equals(deviceID.Meid2)) {
				settings.edit().putString("MEID2", deviceID.Meid2).commit();
			}
		}
	}

	public DeviceID getDeviceID(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_MULTI_PROCESS);

		DeviceID deviceID = new DeviceID();

		// The defaults differ: a missing IMEI comes back as the string "null", the other three as
		// "NO_SETTING", so callers must compare with those exact strings.
		deviceID.Imei = settings.getString("IMEI", "null");
		deviceID.Meid = settings.getString("MEID", "NO_SETTING");
		deviceID.Imei2 = settings.getString("IMEI2", "NO_SETTING");
		deviceID.Meid2 = settings.getString("MEID2", "NO_SETTING");

		return deviceID;
	}

	/**
	 * Plain value holder filled by getTotalTime; as a non-static inner class, each instance needs
	 * an enclosing SharedPrefHelper.
	 */
	public class TotalTime {
		public long BaseTime = 0;
		public long TotalTime = 0;
		public long ElapseTime = 0;
		public long DeltaUpTime = 0;
		public long BaseSleepTime = 0;
		public long TotalSleepTime = 0;
		public long DeltaSleepTime = 0;
		public long LastSleepTime = 0;

	}
}
