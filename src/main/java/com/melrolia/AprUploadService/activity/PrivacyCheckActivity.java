/*
 * Asks the user to agree to diagnostics and reports the answer by broadcast. Pressing done sends
 * the agree action with a User_Agree boolean equal to the checkbox state, then finishes. Tapping
 * the statement text opens PrivacyActivity. Nothing is stored here.
 */
package com.melrolia.AprUploadService.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.melrolia.AprUploadService.R;

public class PrivacyCheckActivity extends Activity {
    private Button mDoneButton;
    private CheckBox mCheckBoxEnableAPR;
    private View mPrivateView;
    /**
     * The three views share this listener and are told apart by identity. Checkbox clicks do
     * nothing because its state is only read when done is pressed.
     */
    private View.OnClickListener ClickListener = new View.OnClickListener(){
        public void onClick(View v)
        {
            if(v == mDoneButton) {
                try{
                    boolean isAgreed = false;
                    if (mCheckBoxEnableAPR.isChecked()) isAgreed = true;
                    // isAgreed mirrors the box, so an unchecked box sends false rather than
                    // sending nothing.
                    Intent itAgree = new Intent("com.melrolia.agree.userinfo");
                    itAgree.putExtra("User_Agree", isAgreed);
                    sendBroadcast(itAgree);
                    finish();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if (v == mCheckBoxEnableAPR) {

            }
            else if(v == mPrivateView){
                try{
                    Intent intent = new Intent();
                    intent.setClass(PrivacyCheckActivity.this, PrivacyActivity.class);
                    startActivity(intent);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_check);
        mCheckBoxEnableAPR = findViewById(R.id.cbx_diagnostic_confirmation);
        mCheckBoxEnableAPR.setOnClickListener(ClickListener);
        
        mDoneButton  = findViewById(R.id.btn_privacy_check_down);
        mDoneButton.setOnClickListener(ClickListener);
        mDoneButton.setEnabled(true);

        mPrivateView = findViewById(R.id.tv_privacy_statement);
        mPrivateView.setOnClickListener(ClickListener);
        // Checked by default, so pressing done without touching the box sends true.
        mCheckBoxEnableAPR.setChecked(true);
    }
   
    protected void onResume() {
        super.onResume();
    }
}
