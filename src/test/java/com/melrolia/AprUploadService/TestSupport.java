/*
 * Helpers the Robolectric tests share. networks sets the shadow ConnectivityManager's Wi-Fi and
 * mobile entries, and pendingFile writes a file where the app looks for files to upload. waitFor
 * alternates running the main looper with short sleeps until a condition holds or a deadline
 * passes.
 */
package com.melrolia.AprUploadService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melrolia.AprUploadService.common.Util;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Shared set-up for the tests: the device's networks, pending files and waiting on threads. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Gives the device a named Wi-Fi and mobile network, as a phone has, each connected or not. */
    public static void networks(Context context, boolean wifi, boolean mobile) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        // Arguments are the detailed state, the network type, subtype 0, available, and the
        // connected flag, so a disconnected network still counts as available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // newInstance takes no type name, so the private field is set directly to give getTypeName
        // a value.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Writes a file with the given bytes into files/upload. */
    public static File pendingFile(Context context, String name, byte[] content) throws IOException {
        // An existing file of that name is overwritten.
        File file = new File(Util.getUploadFolder(context), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idling first lets callbacks posted back from worker threads run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked at least once even with a zero timeout; after the deadline
            // the assertion fails the test instead of looping on.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
