/*
 * Runs the app's boot path under Robolectric and prints the screen it ends on. It marks the device
 * as set up, broadcasts BOOT_COMPLETED and runs the main looper so the receiver handles it. It
 * then builds the started activity from the recorded intent and walks its views, printing buttons
 * in brackets and other non-empty text as plain lines.
 */
package com.melrolia.AprUploadService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric, doing what Android does at boot: the device is
 * provisioned, BOOT_COMPLETED reaches the manifest's receiver, and the screen the boot asks for
 * is opened and printed. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered through the main looper, so without idling no receiver has run
        // and no started activity is recorded yet.
        shadowOf(Looper.getMainLooper()).idle();

        Intent asked = shadowOf(app).getNextStartedActivity();
        if (asked == null) {
            System.out.println("The boot opened no screen.");
            return;
        }
        // The recorded intent holds only the class name; the class is loaded and built with that
        // same intent so the screen sees the extras the boot gave it.
        Class<? extends Activity> screen = Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, asked).setup().get();
        System.out.println("Screen: " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so it is tested first; invisible or gone views returned above
        // together with their whole subtree.
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
