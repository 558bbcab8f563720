/*
 * Drives the app's screens under Robolectric. Each test opens an activity through its full
 * create-to-resume setup and clicks views, preferences or dialog items. It then checks what landed
 * in the "Settings" preferences, which broadcasts were sent and which activities were started or
 * finished. Robolectric gives each test fresh preferences, so the values seen come from the
 * screens themselves.
 */
package com.melrolia.AprUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolia.AprUploadService.activity.ActivityDialog;
import com.melrolia.AprUploadService.activity.PrivacyActivity;
import com.melrolia.AprUploadService.activity.PrivacyCheckActivity;
import com.melrolia.AprUploadService.activity.SettingPage;
import com.melrolia.AprUploadService.activity.SetupWizardSettingPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    /**
     * Broadcasts are recorded in sending order, so the last match is the one from the most recent
     * action.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private String startedActivity() {
        // Takes the next started activity off Robolectric's queue, so each call sees a newer
        // start; with none queued the chain throws and the test fails.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void consentDialogRefusesBackAgreeStoresOnAndDetailOpensSettings() {
        ActivityDialog dialog = open(ActivityDialog.class);
        // A full back press, down then up; the dialog staying open shows it refuses to be
        // dismissed this way.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("on", settings.getString("UPLOAD_SERVICE_STATUS", null));
        // The extra defaults to false here, so the check passes only if the broadcast carries
        // true.
        assertTrue(lastBroadcast("com.melrolia.uploadservice.intent.monitor.setting").getBooleanExtra("isAgreeUpload", false));
        assertTrue(dialog.isFinishing());

        // A second instance is needed because the first one finished after agreeing.
        ActivityDialog again = open(ActivityDialog.class);
        again.findViewById(R.id.detail).performClick();
        assertEquals(SettingPage.class.getName(), startedActivity());
        assertTrue(again.isFinishing());
    }

    /** The diagnostics switch and the network dialog, which both settings screens hold. */
    private void switchAndNetworkChoice(PreferenceActivity page) {
        // With a fresh store, the page has already written "on" by the time it is open.
        assertEquals("on", settings.getString("UPLOAD_SERVICE_STATUS", null));
        CheckBoxPreference diagnostics = (CheckBoxPreference) page.findPreference("diagnostics_report_key");
        diagnostics.performClick(page.getPreferenceScreen());
        assertEquals("off", settings.getString("UPLOAD_SERVICE_STATUS", null));
        // The default is true, so only an explicit false passes; the switch both stores the state
        // and announces it.
        assertFalse(lastBroadcast("com.melrolia.uploadservice.intent.monitor.setting").getBooleanExtra("isAgreeUpload", true));

        Preference network = page.findPreference("send_diagnostics_key");
        assertEquals(app.getString(R.string.send_diag_dialog_wifi), network.getSummary());
        network.performClick(page.getPreferenceScreen());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the any-network choice, as the summary and WIFI_ONLY show once the positive
        // button is pressed.
        shadowOf(choice).clickOnItem(0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button handlers post to the main looper, so it is run before checking what they
        // stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean("WIFI_ONLY", true));
        assertFalse(lastBroadcast("com.melrolia.uploadservice.intent.monitor.wifionly").getBooleanExtra("isWifiOnly", true));
        assertEquals(app.getString(R.string.send_diag_dialog_any_network), network.getSummary());

        network.performClick(page.getPreferenceScreen());
        choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is picked but the negative button discards it, so WIFI_ONLY and the summary keep
        // the any-network choice.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean("WIFI_ONLY", true));
        assertEquals(app.getString(R.string.send_diag_dialog_any_network), network.getSummary());

        page.findPreference("privacy_statement_key").performClick(page.getPreferenceScreen());
        assertEquals(PrivacyActivity.class.getName(), startedActivity());
    }

    @Test
    public void settingsSwitchNetworkChoiceAndPrivacyStatement() {
        switchAndNetworkChoice(open(SettingPage.class));
    }

    @Test
    public void setupWizardSettingsDoneGivesOkAndBackGivesNg() {
        SetupWizardSettingPage wizard = open(SetupWizardSettingPage.class);
        switchAndNetworkChoice(wizard);
        // The wizard form also styles the title with this color and shows the divider, which the
        // plain settings page is not checked for.
        assertEquals(0xff33b5e5, ((TextView) wizard.findViewById(R.id.TVtitle)).getCurrentTextColor());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.aline).getVisibility());

        wizard.findViewById(R.id.btnsetcomplete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("OK", shadowOf(wizard).getResultIntent().getStringExtra("result"));

        SetupWizardSettingPage back = open(SetupWizardSettingPage.class);
        // Leaving by back still sets a result intent, with "NG", and finishes the page.
        back.onBackPressed();
        assertEquals("NG", shadowOf(back).getResultIntent().getStringExtra("result"));
        assertTrue(back.isFinishing());
    }

    @Test
    public void privacyStatementFollowsTheWifiNameAndButtonCloses() {
        PrivacyActivity wifi = open(PrivacyActivity.class);
        TextView text = wifi.findViewById(R.id.privacy_context_text);
        // With the default store the statement uses the Wi-Fi wording.
        assertEquals(app.getString(R.string.privacy_context_wifi), text.getText().toString());
        wifi.findViewById(R.id.go_button).performClick();
        assertTrue(wifi.isFinishing());

        settings.edit().remove("WIFI_WLAN_STR").commit();
        // With no stored network name and this system property set to true, the page picks the
        // WLAN wording instead.
        ShadowSystemProperties.override("ro.otaupdate.wifi.wapi", "true");
        PrivacyActivity wlan = open(PrivacyActivity.class);
        text = wlan.findViewById(R.id.privacy_context_text);
        assertEquals(app.getString(R.string.privacy_context_wlan), text.getText().toString());
    }

    @Test
    public void privacyCheckBroadcastsTheBoxAndLinksTheStatement() {
        PrivacyCheckActivity check = open(PrivacyCheckActivity.class);
        check.findViewById(R.id.tv_privacy_statement).performClick();
        assertEquals(PrivacyActivity.class.getName(), startedActivity());

        ((CheckBox) check.findViewById(R.id.cbx_diagnostic_confirmation)).performClick();
        // The checkbox was clicked once before the down button; the broadcast's false extra, whose
        // default is true, shows the box starts checked and one click clears it.
        check.findViewById(R.id.btn_privacy_check_down).performClick();
        assertFalse(lastBroadcast("com.melrolia.agree.userinfo").getBooleanExtra("User_Agree", true));
        assertTrue(check.isFinishing());
    }
}
