/*
 * Collects the device's model, software build, telephony IDs and stored up- and sleep-time figures
 * into a DUTInfo, renders it as key=value lines and writes that text to a file. The IDs come
 * through SharedPrefHelper, which is filled from TelephonyManager on first need, so later calls
 * read only preferences. Callers run generateDUTInfo, then convertToUploadStringFormat, then
 * convertStringToFile, in that order.
 */
package com.melrolia.AprUploadService.helper;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.melrolia.AprUploadService.data.DeviceID;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds the device-info text file that is added into every upload zip.
 */
public class DUTInfoGenerator {
	public static final String DUTINFO_FILE_NAME = "DUTInfo.txt";

	public static class DUTInfo {
		public String Model;
		public String SWVersion;
		public DeviceID IDs;
		public long TotalUpTime;
		public long DeltaUpTime;
		public long TotalSleepTime;
		public long DeltaSleepTime;
	}

	public String getDeviceModel(Context context) {
		return Build.MODEL;
	}

	public static String getSWVerInfo() {
		return Build.DISPLAY;
	}

	/**
	 * The IMEI, read once from the TelephonyManager and then kept in the preferences.
	 */
	public static String getDeviceId(Context context) {
		return getDeviceIDs(context).Imei;
	}

	private static DeviceID getDeviceIDs(Context context) {
		SharedPrefHelper sHelper = new SharedPrefHelper();
		DeviceID deviceID = sHelper.getDeviceID(context);
		// The telephony IDs are read only while the stored IMEI is the text "null"; String.valueOf
		// turns a null IMEI into that same text, so a device that returns none is asked again on
		// the next call.
		if ("null".equals(deviceID.Imei)) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				DeviceID read = new DeviceID();
				read.Imei = String.valueOf(tm.getImei(0));
				read.Imei2 = String.valueOf(tm.getImei(1));
				read.Meid = String.valueOf(tm.getMeid(0));
				read.Meid2 = String.valueOf(tm.getMeid(1));
				sHelper.updateDeviceID(context, read);
				// Reading back from the preferences makes the returned IDs the stored ones; if any
				// read above throws, the values held before are returned unchanged.
				deviceID = sHelper.getDeviceID(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceID;
	}

	/**
	 * The up-time figures are the stored ones; callers refresh them with
	 * CommonFunction.updateUpTime first when they need current values.
	 */
	public DUTInfo generateDUTInfo(Context context) {
		SharedPrefHelper.TotalTime time = new SharedPrefHelper().getTotalTime(context);
		DUTInfo info = new DUTInfo();
		info.Model = getDeviceModel(context);
		info.SWVersion = getSWVerInfo();
		info.IDs = getDeviceIDs(context);
		info.TotalUpTime = time.TotalTime;
		info.DeltaUpTime = time.DeltaUpTime;
		info.TotalSleepTime = time.TotalSleepTime;
		info.DeltaSleepTime = time.DeltaSleepTime;
		return info;
	}

	/**
	 * Each field becomes one "key=value" line ending in "\n", with the IDs in the order IMEI,
	 * IMEI2, MEID, MEID2; info.IDs must be set.
	 */
	public String convertToUploadStringFormat(DUTInfo info) {
		return "Model=" + info.Model + "\n"
				+ "SWVersion=" + info.SWVersion + "\n"
				+ "IMEI=" + info.IDs.Imei + "\n"
				+ "IMEI2=" + info.IDs.Imei2 + "\n"
				+ "MEID=" + info.IDs.Meid + "\n"
				+ "MEID2=" + info.IDs.Meid2 + "\n"
				+ "TotalUpTime=" + info.TotalUpTime + "\n"
				+ "DeltaUpTime=" + info.DeltaUpTime + "\n"
				+ "TotalSleepTime=" + info.TotalSleepTime + "\n"
				+ "DeltaSleepTime=" + info.DeltaSleepTime + "\n";
	}

	/**
	 * Overwrites the file with the UTF-8 bytes of content; I/O errors are printed and not passed
	 * on, so the caller cannot tell whether the file was written.
	 */
	public void convertStringToFile(String content, File file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
