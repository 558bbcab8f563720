/*
 * Shows a consent dialog that stays up until the user presses one of its two buttons. While it is
 * shown, the status bar and home are disabled through StatusBarManager, reached by reflection, and
 * outside touches and the back key do not close it. The detail button opens SettingPage in a new
 * task. The confirm button writes "on" through SharedPrefHelper.updateSettings. Both buttons
 * release the lock before finishing, and onDestroy releases it again whenever it was taken.
 */
package com.melrolia.AprUploadService.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.melrolia.AprUploadService.R;
import com.melrolia.AprUploadService.helper.ThemeControl;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.lang.reflect.Method;

public class ActivityDialog extends Activity {
    private String Tag = "com.melrolia.AprUploadService.activity";
    private Button mDetail;
    private Button mConfirm;
    private boolean lock_state = false;

    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window is built with it.
        super.setTheme(ThemeControl.GetTheme(this.getApplicationContext(),"ActivityDialog"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_dialog);
        // lock_state records that the lock was taken, so onDestroy knows it must clear it.
        setSystemUILock(true);
        lock_state = true;
        setFinishOnTouchOutside(false);
        
        mDetail = findViewById(R.id.detail);
        mDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClassName("com.melrolia.AprUploadService","com.melrolia.AprUploadService.activity.SettingPage");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Unlock before finishing so the status bar and home work again in SettingPage.
                setSystemUILock(false);
                finish();
            }
        });

        mConfirm = findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPrefHelper sHelper = new SharedPrefHelper();
                sHelper.updateSettings(getApplicationContext(), "on");
                setSystemUILock(false);
                finish();
            }
        });
    }
    
    /**
     * Looks up the "statusbar" service and calls its disable(int) method reflectively. true passes
     * the combined mask and false passes 0, which clears every flag. Failures are only logged, so
     * on a device lacking the class or permission the dialog still shows, just without the lock.
     */
    private void setSystemUILock(boolean isLock) {
        try {
            Object service = getSystemService("statusbar");
            if (null != service) {
                Class<?> statusbar = Class.forName("android.app.StatusBarManager");
                Method method = statusbar.getMethod("disable", int.class);
                int DISABLE_HOME_AND_STATUSBAR = (0x01210000);
                if (isLock) {
                    method.invoke(service, DISABLE_HOME_AND_STATUSBAR);
                } else {
                    method.invoke(service, 0);
                }
            }
        } catch (ClassNotFoundException e) {
            Log.i(Tag, "No Such Class Found Exception");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(Tag, " Exception occur");
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers every way the activity can end, not only the two buttons.
        if (lock_state) {
            setSystemUILock(false);
        }
    }

    /**
     * Back skips super.onKeyDown, so the default back handling does not start from here. Every
     * other key goes through super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
