/*
 * Answers a content query with a single-row cursor holding three settings: whether the service is
 * on, whether uploads are Wi-Fi only, and a device-info string. query picks a builder from the URI
 * match. Both builders read the two flags through SharedPrefHelper, build the device string with
 * DUTInfoGenerator, and copy all three into a fresh SettingCursor through its setters. The cursor
 * exposes the values only as a Bundle from getExtras. The insert, update and delete methods change
 * nothing and return null or 0.
 */
package com.melrolia.AprUploadService.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.AbstractWindowedCursor;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.melrolia.AprUploadService.common.CommonFunction;
import com.melrolia.AprUploadService.helper.DUTInfoGenerator;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.util.HashMap;

public class SettingProvider extends ContentProvider{
    /**
     * Maps URIs under the settingprovider authority to builder codes. Both "RecordSet" and
     * "RecordSet/<number>" give 0, and "DutInfoSet/<number>" gives 1. For example,
     * ".../DutInfoSet/5" matches 1. A bare ".../DutInfoSet" has no number, so it gets NO_MATCH
     * (-1) and falls to query's default branch.
     */
    private static final UriMatcher sMatcher;
    private Context context = null;
    private String 	TAG = "com.melrolia.AprUploadService";

    /**
     * Maps each of the three column names to itself.
     */
    public static HashMap mProjectionMap;
	static {
        sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sMatcher.addURI(
                "com.melrolia.AprUploadService.provider.settingprovider",
                "RecordSet",
                0);
        sMatcher.addURI(
                "com.melrolia.AprUploadService.provider.settingprovider",
                "RecordSet/#",
                0);
        sMatcher.addURI(
        		"com.melrolia.AprUploadService.provider.settingprovider",
        		"DutInfoSet/#",
        		1);
        mProjectionMap = new HashMap();
        mProjectionMap.put("wifi_only", "wifi_only");
        mProjectionMap.put("service_on", "service_on");
        mProjectionMap.put("stringDUT", "stringDUT");
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

    @Override
    public Cursor query(Uri uri,
    					String[] projection,
    					String selection,
    					String[] selectionArgs,
    					String sortOrder) {
        Cursor cur = null;
        // Code 0 and any unmatched URI build the same cursor. Only code 1 also touches the up-time
        // record. Projection, selection, arguments and sort order are ignored in every case.
        switch (sMatcher.match(uri)) {
        case 0:
            cur = generateSettingCursorWithoutUpTime();
            break;
        case 1:
            cur = generateSettingCursor();
            break;
        default:
            cur = generateSettingCursorWithoutUpTime();
        }

        return cur;
    }

	@Override
	public int update(Uri uri,
					  ContentValues values,
					  String selection,
					  String[] selectionArgs) {
		return 0;
	}

    /**
     * Builds a new cursor on every call from current preference values and freshly generated
     * device info. Nothing is cached between queries.
     */
    private Cursor generateSettingCursorWithoutUpTime() {
    	SharedPrefHelper sHelper = new SharedPrefHelper();
    	Context context = getContext();
    	boolean isServiceOn = sHelper.isServiceON(context);
    	boolean isWifiOnly = sHelper.isWifiOnly(context);
    	DUTInfoGenerator dutGenerator = new DUTInfoGenerator();
    	DUTInfoGenerator.DUTInfo dutInfo = dutGenerator.generateDUTInfo(context);
    	SettingCursor cursor = new SettingCursor();

    	cursor.setIsServiceOn(isServiceOn);
    	cursor.setIsWifiOnly(isWifiOnly);
    	cursor.setStringDUT(dutGenerator.convertToUploadStringFormat(dutInfo));
    	return cursor;
    }

    /**
     * Does the same work as generateSettingCursorWithoutUpTime, with one added step: it calls
     * CommonFunction.updateUpTime after the device info is generated and before the cursor is
     * filled.
     */
    private Cursor generateSettingCursor() {
    	SharedPrefHelper sHelper = new SharedPrefHelper();
    	Context context = getContext();
    	boolean isServiceOn = sHelper.isServiceON(context);
    	boolean isWifiOnly = sHelper.isWifiOnly(context);
    	DUTInfoGenerator dutGenerator = new DUTInfoGenerator();
    	DUTInfoGenerator.DUTInfo dutInfo = dutGenerator.generateDUTInfo(context);
    	// This is the only path in the provider that calls updateUpTime. It is reached only
    	// through a "DutInfoSet/<number>" URI.
    	CommonFunction.updateUpTime(context, false, "SettingProvider", true);
    	SettingCursor cursor = new SettingCursor();

    	cursor.setIsServiceOn(isServiceOn);
    	cursor.setIsWifiOnly(isWifiOnly);
    	cursor.setStringDUT(dutGenerator.convertToUploadStringFormat(dutInfo));
    	return cursor;
    }

    /**
     * Holds three fixed columns in one row, kept in plain fields that the outer builders set.
     * Close, deactivate, requery and the observer methods do nothing. isClosed always reports
     * false, so one instance can be read any number of times.
     */
    private class SettingCursor extends AbstractWindowedCursor
    {
    	private boolean isWifiOnly = false;
		private boolean isServiceOn = false;
		private String stringDUT = null;

		public SettingCursor(){
    	}

		public void setStringDUT(String dutInfo){
			this.stringDUT = dutInfo;
		}

    	public void setIsWifiOnly(boolean isWifiOnly){
			this.isWifiOnly = isWifiOnly;
		}

    	public void setIsServiceOn(boolean isServiceOn){
			this.isServiceOn = isServiceOn;
		}

        public void close () {
        	return;
        }

        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        	return;
        }

        public void deactivate () {
        	return;
        }

        public byte[] getBlob(int columnIndex) {
        	return null;
        }

        public int getColumnCount() {
        	// Fixed at three, matching the three names in getColumnNames and getColumnName.
        	return 3;
        }

        public int getColumnIndex(String columnName) {
        	int columnIdx = -1;

        	// Uses the same order as getColumnName and getColumnNames: service_on is 0, wifi_only
        	// is 1 and stringDUT is 2. Any other name, including null, gives -1.
        	if("service_on".equals(columnName))
        		columnIdx = 0;
        	else if("wifi_only".equals(columnName))
        		columnIdx = 1;
        	else if("stringDUT".equals(columnName))
        		columnIdx = 2;
        	return columnIdx;
        }

        public int getColumnIndexOrThrow(String columnName)
        	throws IllegalArgumentException {
        	// Returns 0 for every name, without looking at the name and without throwing.
        	return 0;
        }

        public String getColumnName(int columnIndex) {
        	String columnName = null;

        	// Any index outside 0 to 2 gives null.
        	if(columnIndex == 0)
        		columnName = "service_on";
        	else if (columnIndex == 1)
        		columnName = "wifi_only";
        	else if (columnIndex == 2)
        		columnName = "stringDUT";
        	return columnName;
        }

        public String[] getColumnNames() {
        	String[] rtnArr =
        	{
        	  "service_on",
        	  "wifi_only",
        	  "stringDUT"
        	};
        	return rtnArr;
        }

        public int getCount() {
        	return 1;
        }

        public double getDouble (int columnIndex) {
        	return 0d;
        }

        /**
         * Each call builds a new Bundle. Its keys are the column names, so a reader gets
         * service_on and wifi_only as booleans and stringDUT as a String, possibly null if the
         * setter was never called.
         */
        public Bundle getExtras() {
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("service_on", isServiceOn);
    		bundle.putBoolean("wifi_only", isWifiOnly);
    		bundle.putString("stringDUT", stringDUT);
    		return bundle;
        }

        public float getFloat (int columnIndex) {
        	return 0;
        }

        public int getInt (int columnIndex) {
        	return -1;
        }

        public long getLong (int columnIndex) {
        	return 0;
        }

        public short getShort (int columnIndex) {
        	return 0;
        }

        /**
         * Every typed getter returns a constant whatever the column is. The stored values are
         * reachable only through getExtras.
         */
        public String getString (int columnIndex) {
        	return null;
        }

        public int getType (int columnIndex) {
        	return 0;
        }

        public boolean getWantsAllOnMoveCalls () {
        	return true;
        }

        public boolean isClosed(){
        	return false;
        }

        public boolean isNull (int columnIndex) {
        	return false;
        }

        public void registerContentObserver (ContentObserver observer){
        	return;
        }

        public void registerDataSetObserver(DataSetObserver observer){
        	return;
        }

        public boolean requery () {
        	return false;
        }

        public Bundle respond (Bundle extras) {
        	return null;
        }

        public void setNotificationUri(ContentResolver cr, Uri uri) {
        	return;
        }

        public void unregisterContentObserver (ContentObserver observer) {
        	return;
        }

        public void unregisterDataSetObserver (DataSetObserver observer) {
        	return;
        }
    }
}
