/*
 * Shows the privacy statement with a done button that closes the screen. The text is chosen on
 * every resume: when PropHandler.GetWiFiCharacter returns "WLAN" for the "Wi-Fi" key, the WLAN
 * wording is used, otherwise the Wi-Fi wording.
 */
package com.melrolia.AprUploadService.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.AprUploadService.R;
import com.melrolia.AprUploadService.helper.PropHandler;
import com.melrolia.AprUploadService.helper.ThemeControl;

public class PrivacyActivity extends Activity {
    private Button mDoneButton;
    private TextView mTextPrivacy;
    /**
     * Only the done button acts; it finishes the activity, so the user returns to the screen that
     * opened it.
     */
    private View.OnClickListener ClickListener = new View.OnClickListener(){
        public void onClick(View v)
        {
        	if(v == mDoneButton){
                try{
                    finish();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void onCreate(Bundle savedInstanceState)
    {
        super.setTheme(ThemeControl.GetTheme(getApplicationContext(),"PrivacyActivity"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_layout);
        mTextPrivacy = findViewById(R.id.privacy_context_text);
        mDoneButton = findViewById(R.id.go_button);
        mDoneButton.setOnClickListener(ClickListener);
        mDoneButton.setEnabled(true);
    }
    /**
     * Choosing the text here rather than in onCreate re-reads the property each time the screen
     * comes to the front.
     */
    protected void onResume() {
        super.onResume();
		if (PropHandler.GetWiFiCharacter(this,"Wi-Fi").equals("WLAN")) {
      	    mTextPrivacy.setText(R.string.privacy_context_wlan);		}
		else {
			mTextPrivacy.setText(R.string.privacy_context_wifi);
		}
    }
}
