/*
 * Setup-wizard form of the diagnostics settings screen. It uses the same three preferences, dialog
 * 1 and SharedPrefHelper writes as the regular settings page, plus a complete button and a themed
 * title bar. The caller gets RESULT_OK on both exits: the complete button adds a "result" extra of
 * "OK", and back adds "NG", so the caller has to read the extra to tell them apart. A missing
 * UPLOAD_SERVICE_STATUS in "Settings" switches the service on at first open.
 */
package com.melrolia.AprUploadService.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.AprUploadService.R;
import com.melrolia.AprUploadService.helper.PropHandler;
import com.melrolia.AprUploadService.helper.ThemeControl;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

public class SetupWizardSettingPage extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private SetupWizardSettingPage m_objThis = null;
	private SharedPreferences mAPRPrefs;
	private SharedPreferences.Editor mAPREdit;

	private CheckBoxPreference mCheckBoxPreferenceDiagnosticsReport = null;
	private Preference mPreferenceSendDiagnostics = null;
	private Preference mPreferencePrivacyStatement = null;
	/**
	 * Title bar container, title text and separator line, styled at the end of onCreate by theme.
	 */
	private LinearLayout mLineartitle = null;
	private TextView mTitle = null;
	private TextView mAline = null;
	/**
	 * Index picked in the network dialog but not yet applied; it is reset from storage whenever
	 * the dialog is built.
	 */
	private int selectedNumber = 0;
	
	/**
	 * Labels of the network dialog: index 0 is any network, index 1 is Wi-Fi or WLAN.
	 */
	private String[] NetworkSetting = null;
	private String TAG = "com.melrolia.AprUploadService";
	private Button mButtonCom;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(ThemeControl.GetTheme(this.getApplicationContext(),"SetupWizardSettingPage"));	
	    SharedPrefHelper sHelper = new SharedPrefHelper();
		super.onCreate(savedInstanceState);
		// An exception in this block is only printed; the title styling below still runs.
		try {
			mAPRPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			mAPREdit = mAPRPrefs.edit();
			m_objThis = this;
			setContentView(R.layout.setupwizard_setting_activity);
			mButtonCom = findViewById(R.id.btnsetcomplete);
			// With readAgain false, XML defaults are written only if they were never applied
			// before, so values the user already saved are kept.
			PreferenceManager.setDefaultValues(this, R.xml.apr_setting, false);
			addPreferencesFromResource(R.xml.apr_setting);
			mCheckBoxPreferenceDiagnosticsReport = (CheckBoxPreference) findPreference("diagnostics_report_key");
			mCheckBoxPreferenceDiagnosticsReport.setOnPreferenceChangeListener(this);
			mCheckBoxPreferenceDiagnosticsReport.setOnPreferenceClickListener(this);
			// The box starts from the stored service state, not from the preference's own saved
			// value.
			mCheckBoxPreferenceDiagnosticsReport.setChecked(sHelper.isServiceON(getApplicationContext()));
			
			mPreferenceSendDiagnostics = findPreference("send_diagnostics_key");
			mPreferenceSendDiagnostics.setOnPreferenceChangeListener(this);
			mPreferenceSendDiagnostics.setOnPreferenceClickListener(this);
			
			// The summary shows the stored network choice, with the WLAN label replacing Wi-Fi
			// when GetWiFiCharacter gives "WLAN".
			if(!sHelper.isWifiOnly(getApplicationContext())) {
				mPreferenceSendDiagnostics.setSummary(R.string.send_diag_dialog_any_network);
			} else {
				mPreferenceSendDiagnostics.setSummary(R.string.send_diag_dialog_wifi);
				if (PropHandler.GetWiFiCharacter(this,"Wi-Fi").equals("WLAN")) {
				  mPreferenceSendDiagnostics.setSummary(R.string.send_diag_dialog_wlan);	
				}
			}
			mPreferencePrivacyStatement = findPreference("privacy_statement_key");
			mPreferencePrivacyStatement.setOnPreferenceChangeListener(this);
			mPreferencePrivacyStatement.setOnPreferenceClickListener(this);
			
            SharedPreferences settings = getApplicationContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
            String status = null;
            if (null != settings) {
                status = settings.getString("UPLOAD_SERVICE_STATUS", "noset");
            } 
            // A missing status reads as "noset", so the checkbox and the stored setting are both
            // forced on. Any other stored value is left alone.
            if (null == status || "noset".equals(status)  ) {
                mCheckBoxPreferenceDiagnosticsReport.setChecked(true);
                sHelper.updateSettings(getApplicationContext(), "on");
            }
            
			// The complete button reports "OK" to the wizard and closes the page.
			mButtonCom.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra ("result","OK");
					setResult (Activity.RESULT_OK,intent);
					finish();
				}				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mLineartitle = findViewById(R.id.LLtitle);
		mTitle = findViewById(R.id.TVtitle);
		mAline = findViewById(R.id.aline);
		
		// A light setting theme gives a filled title bar, light title text and no separator. Any
		// other theme colors only the title text and shows the separator.
		String SettingTheme = ThemeControl.GetSettingTheme(this.getApplicationContext());
		
		if(ThemeControl.UseLightTheme(SettingTheme)){
			mLineartitle.setBackgroundColor(Color.parseColor("#394165"));
            mTitle.setTextColor(Color.parseColor("#f1f1f1"));
            mAline.setVisibility(View.GONE);
		}else{
			mTitle.setTextColor(Color.parseColor("#ff33b5e5"));
			mAline.setVisibility(View.VISIBLE);
		}
		

	}

	/**
	 * Returns true for the three known keys and false for any other key.
	 */
	public boolean onPreferenceClick(Preference preference)
	{
		boolean bAction = true;

		if (preference.getKey().equals("send_diagnostics_key"))
		{
			// removeDialog forces onCreateDialog to run again, so the dialog starts from the
			// current stored setting.
			removeDialog(1);
			showDialog(1);
		} 
		else if (preference.getKey().equals("diagnostics_report_key"))
		{
			//...skip
		}
		else if(preference.getKey().equals("privacy_statement_key")) {
			Intent intent = new Intent();
			intent.setClass(this, PrivacyActivity.class);
			startActivity(intent);			
		}
		else {
			bAction = false;
		}

		return bAction;
	}

	/**
	 * Only the diagnostics checkbox is stored, as "on" or "off". Other keys return false, so their
	 * change is rejected.
	 */
	public boolean onPreferenceChange(Preference pref, Object newValue) {
	    SharedPrefHelper sHelper = new SharedPrefHelper();
		boolean bAction = pref.getKey().equals("diagnostics_report_key");

		try {
			if (bAction) {
				boolean bCheck = ((Boolean) newValue).booleanValue();
				if (bCheck) {
		            sHelper.updateSettings(getApplicationContext(), "on");
				} else { 
		            sHelper.updateSettings(getApplicationContext(), "off");
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// return false will not save value as system default;
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        SharedPrefHelper sHelper = new SharedPrefHelper();
        
		// Builds dialog 1; any other id yields null.
		switch (id) {
		case 1:
			int indexNum = 0;
			String strWifi = (String) getResources().getText(R.string.send_diag_dialog_wifi);
			if (PropHandler.GetWiFiCharacter(this,"Wi-Fi").equals("WLAN")) {
				strWifi = (String) getResources().getText(R.string.send_diag_dialog_wlan);
			}
			NetworkSetting = new String[] { (String) getResources().getText(R.string.send_diag_dialog_any_network),
					strWifi };
			// The initial radio item and selectedNumber follow the stored Wi-Fi-only flag. For
			// example, false gives index 0, so OK without a tap reapplies any network.
			if (!sHelper.isWifiOnly(getApplicationContext())) {
				indexNum = 0;
                selectedNumber = 0;
			} else {
				indexNum = 1;
                selectedNumber = 1;
			}

			AlertDialog.Builder dialogSetting = new AlertDialog.Builder(this);
			dialogSetting.setTitle(R.string.send_diag_dialog_title);
			dialogSetting.setSingleChoiceItems(NetworkSetting, indexNum,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Taps are only remembered until OK.
							selectedNumber = which;
						}
					});

			dialogSetting.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							updateUserSelectedNumber(selectedNumber,
									NetworkSetting[selectedNumber]);

						}
					});

			dialogSetting.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							/* User clicked Cancel */
						}
					});

			dialog = dialogSetting.create();
            // Outside touches no longer dismiss the dialog.
            dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Applies a network choice. 0 stores Wi-Fi-only false, 1 stores true and shows the Wi-Fi or
	 * WLAN summary, and any other value changes nothing. selectedSetting is not read.
	 */
	protected void updateUserSelectedNumber(int which, String selectedSetting) {
        SharedPrefHelper sHelper = new SharedPrefHelper();
		if (which == 0) { // anywhere == which
			mPreferenceSendDiagnostics.setSummary(R.string.send_diag_dialog_any_network);
            sHelper.updateWifiOnly(getApplicationContext(), false);
		} else if (which == 1) { // Wi-Fi == which
			mPreferenceSendDiagnostics.setSummary(R.string.send_diag_dialog_wifi);
			if (PropHandler.GetWiFiCharacter(this,"Wi-Fi").equals("WLAN")) {
				mPreferenceSendDiagnostics.setSummary(R.string.send_diag_dialog_wlan);
			}
            sHelper.updateWifiOnly(getApplicationContext(), true);
		}
	}
	
    /**
     * Back still returns RESULT_OK, marked "NG" in the extra, instead of the default cancel
     * result.
     */
    @Override
    public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra ("result","NG");
		setResult (Activity.RESULT_OK,intent);
    	finish();
        return;
    }
}
