/*
 * Checks the settings content provider. A query on its RecordSet path puts the service state, the
 * Wi-Fi-only flag and the device-info text in the cursor's extras. A query on DutInfoSet/1
 * refreshes the stored up time.
 */
package com.melrolia.AprUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingProviderTest {
    private static final String AUTHORITY = "content://com.melrolia.AprUploadService.provider.settingprovider/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences upTime = app.getSharedPreferences("UpTime", Context.MODE_PRIVATE);

    private Bundle query(String path) {
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(AUTHORITY + path), null, null, null, null)) {
            // The Bundle is taken before try-with-resources closes the cursor and stays usable
            // afterwards.
            return cursor.getExtras();
        }
    }

    @Test
    public void settingsAndDeviceInfoComeInTheCursorExtras() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "356938035643809");
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("UPLOAD_SERVICE_STATUS", "on").putBoolean("WIFI_ONLY", false).commit();
        upTime.edit().putLong("baseTime", 1000).putLong("totalTime", 1000).putLong("deltaUpTime", 40).commit();

        Bundle extras = query("RecordSet");
        assertTrue(extras.getBoolean("service_on"));
        assertFalse(extras.getBoolean("wifi_only"));
        String dut = extras.getString("stringDUT");
        // Build.MODEL is "robolectric" under Robolectric, and the IMEI matches the one given to
        // the shadow TelephonyManager above.
        assertTrue(dut, dut.contains("Model=robolectric\n"));
        assertTrue(dut, dut.contains("IMEI=356938035643809\n"));
        // The text carries the stored up-time values, 1000 and 40, as they were written, not
        // recomputed.
        assertTrue(dut, dut.contains("TotalUpTime=1000\nDeltaUpTime=40\n"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        query("DutInfoSet/1");
        // The 60 seconds advanced are added to the stored base of 1000, giving 1060; a tolerance
        // of 1 allows for a partial second.
        assertEquals(1060, upTime.getLong("totalTime", 0), 1);
    }
}
