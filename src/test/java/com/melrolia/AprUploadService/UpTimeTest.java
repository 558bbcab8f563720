/*
 * Checks CommonFunction.updateUpTime and clearUpTime against the "UpTime" preferences, counting
 * time in seconds since boot. Every test starts with base and total at 1000 and the clock 500
 * seconds after boot. It then traces how reboot updates, ordinary updates and the upload flag move
 * those values.
 */
package com.melrolia.AprUploadService;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.melrolia.AprUploadService.common.CommonFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpTimeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences upTime = app.getSharedPreferences("UpTime", Context.MODE_PRIVATE);

    @Before
    public void storedTotalAndSecondsSinceBoot() {
        upTime.edit().putLong("baseTime", 1000).putLong("totalTime", 1000).commit();
        // The advance is computed from the current elapsed time, so the clock lands on exactly
        // 500000 ms whatever Robolectric started it at.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500_000 - SystemClock.elapsedRealtime()));
    }

    private long stored(String key) {
        return upTime.getLong(key, -1);
    }

    @Test
    public void rebootAddsTimeSinceBootToTheTotalOtherwiseToTheBase() {
        CommonFunction.updateUpTime(app, true, "test", false);
        assertEquals(1000, stored("baseTime"));
        assertEquals(1500, stored("totalTime"));
        assertEquals(500, stored("deltaUpTime"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        CommonFunction.updateUpTime(app, false, "test", false);
        assertEquals(1000, stored("baseTime"));
        // Not a reboot: total becomes base 1000 plus the 600 seconds since boot, and the delta is
        // 1600 minus the earlier 1500.
        assertEquals(1000 + 600, stored("totalTime"));
        assertEquals(100, stored("deltaUpTime"));

        upTime.edit().putLong("totalTime", 99999).commit();
        CommonFunction.updateUpTime(app, false, "test", false);
        // A stored total above base plus uptime gives a delta of 0, not a negative one.
        assertEquals(0, stored("deltaUpTime"));
    }

    @Test
    public void afterAClearedStoreEachSecondSinceBootCountsOnce() {
        CommonFunction.clearUpTime(app);
        CommonFunction.updateUpTime(app, true, "test", false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        CommonFunction.updateUpTime(app, false, "test", false);
        // After clearing, the reboot update counts the first 500 seconds and the later update
        // gives 0 plus 600, not 500 plus 600.
        assertEquals(600, stored("totalTime"));
    }

    @Test
    public void deltasGoToTheBufferUntilAnUploadTakesThem() {
        CommonFunction.updateUpTime(app, false, "test", false);
        // The second update finds no new time, so the buffer still holds only the first update's
        // 500.
        CommonFunction.updateUpTime(app, false, "test", false);
        assertEquals(0, stored("deltaUpTime"));
        assertEquals(500, stored("UploadBufferTime"));

        // With the last argument true the buffered 500 moves into deltaUpTime and the buffer is
        // emptied.
        CommonFunction.updateUpTime(app, false, "test", true);
        assertEquals(500, stored("deltaUpTime"));
        assertEquals(0, stored("UploadBufferTime"));
    }
}
