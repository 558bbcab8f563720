/*
 * Sends system and app broadcasts to the manifest's receivers under Robolectric and checks their
 * effects. It covers stored up time and settings after boot and shutdown, and which activity or
 * service is started or stopped. It also checks how pending upload files and their database rows
 * are copied, removed or kept. Tests that hand work to background threads poll with waitFor.
 */
package com.melrolia.AprUploadService;

import static com.melrolia.AprUploadService.TestSupport.networks;
import static com.melrolia.AprUploadService.TestSupport.pendingFile;
import static com.melrolia.AprUploadService.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.melrolia.AprUploadService.activity.ActivityDialog;
import com.melrolia.AprUploadService.activity.SettingPage;
import com.melrolia.AprUploadService.common.Const;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.receiver.StatusReceiver;
import com.melrolia.AprUploadService.service.UploadSubService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    private final SharedPreferences upTime = app.getSharedPreferences("UpTime", Context.MODE_PRIVATE);

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run when the main looper is idled, so every broadcast is followed by idling
        // before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeUpTime(long total) {
        // Base and total are both set, so later checks can add the seconds advanced to one known
        // value.
        upTime.edit().putLong("baseTime", total).putLong("totalTime", total).commit();
    }

    @Test
    public void bootStoresStateOpensConsentAndDropsStaleRows() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // The stored software version matches Build.DISPLAY, so boot treats this as the same
        // software and keeps the up time.
        settings.edit().putString("LOG_SW_VERSION", Build.DISPLAY).commit();
        storeUpTime(1000);
        // 500 seconds pass since boot, which the boot handling adds to the stored 1000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(500));
        File kept = pendingFile(app, "model_sip_imei_1.zip", new byte[] {1});
        UploadLogDBHelper db = new UploadLogDBHelper(app);
        db.insertFileInfo("sip_1.zip", kept.getName(), false, true);
        // Only the first row has its file in the upload folder; the second names a file that does
        // not exist.
        db.insertFileInfo("sip_2.zip", "model_sip_imei_2.zip", false, true);

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1000 + 500, upTime.getLong("totalTime", 0), 1);
        assertEquals("apr.c2dms.com", settings.getString("APR_SERVER_URL", null));
        assertEquals("Wi-Fi", settings.getString("WIFI_WLAN_STR", null));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "send_action_app_error", 0));
        assertEquals(ActivityDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The row whose file is missing is dropped at boot, leaving only the kept file's name.
        assertEquals(List.of(kept.getName()), db.getUploadFileList());
    }

    @Test
    public void bootOnNewSoftwareClearsUpTimeAndWithStoredChoiceOpensNothing() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // A different stored version makes boot record the new one and clear the up time; the
        // stored "off" answer means no consent screen opens.
        settings.edit().putString("LOG_SW_VERSION", "older").putString("UPLOAD_SERVICE_STATUS", "off").commit();
        storeUpTime(1000);

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(Build.DISPLAY, settings.getString("LOG_SW_VERSION", null));
        assertEquals(0, upTime.getLong("totalTime", -1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shutdownMovesTheStoredUpTimeOn() {
        storeUpTime(1000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(1000 + 300, upTime.getLong("totalTime", 0), 1);
    }

    @Test
    public void connectivityStartsUploadOnWifiAndStopsItOnMobileWhenWifiOnly() throws Exception {
        // A pending file is in place, and Wi-Fi alone is connected for the first broadcast.
        pendingFile(app, "model_sip_imei_1.zip", new byte[] {1});
        networks(app, true, false);
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(UploadSubService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // WIFI_ONLY is not stored here, and under that default a mobile-only connection leads the
        // receiver to stop the upload service instead of starting it.
        networks(app, false, true);
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(UploadSubService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void secretCodeOpensSettings() {
        // Robolectric registers the manifest's filters without their data and so drops this
        // broadcast for its data; addressed to the receiver, it arrives with that data.
        broadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://277"))
                .setClass(app, StatusReceiver.class));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingPage.class.getName(), started.getComponent().getClassName());
        // The receiver starts the settings page from a non-activity context, which Android
        // requires to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void moveLogsCopiesPendingFilesOut() throws Exception {
        pendingFile(app, "model_sip_imei_1.zip", "one".getBytes());
        pendingFile(app, "model_sip_imei_2.zip", new byte[1000]);
        // The copy happens off the main thread, so the test waits until both copies reach their
        // full lengths before reading them.
        broadcast(new Intent("com.melrolia.action.OUT.move.log"));
        File one = new File(Const.getOUTUploadFolder(), "model_sip_imei_1.zip");
        File two = new File(Const.getOUTUploadFolder(), "model_sip_imei_2.zip");
        waitFor(() -> one.length() == 3 && two.length() == 1000, 5000);
        assertArrayEquals("one".getBytes(), Files.readAllBytes(one.toPath()));
        assertArrayEquals(new byte[1000], Files.readAllBytes(two.toPath()));
    }

    @Test
    public void deleteLogsDeletesPendingFilesAndRows() throws Exception {
        File one = pendingFile(app, "model_sip_imei_1.zip", new byte[] {1});
        File two = pendingFile(app, "model_sip_imei_2.zip", new byte[] {2});
        UploadLogDBHelper db = new UploadLogDBHelper(app);
        db.insertFileInfo("sip_1.zip", one.getName(), false, true);
        // The second row is a force-upload row, so the check below also shows force rows are
        // removed.
        db.insertFileInfo("sip_2.zip", two.getName(), true, true);
        broadcast(new Intent("com.melrolia.action.OUT.delete.log"));
        // Deletion runs off the main thread, so the test waits for both files and all rows to be
        // gone.
        waitFor(() -> !one.exists() && !two.exists() && db.getUploadFileList().isEmpty(), 5000);
        assertFalse(db.hasForceUploadFile());
    }
}
