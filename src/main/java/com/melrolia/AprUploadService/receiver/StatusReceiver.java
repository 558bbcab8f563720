/*
 * Reacts to system and app broadcasts by choosing a task from the intent action. On boot it
 * records up-time, resets stored values when the software version changes, fills in defaults, may
 * open a first-run dialog, turns on an app-error setting by reflection, and removes database rows
 * whose files are gone. On a connectivity change it starts or stops UploadSubService. The two OUT
 * actions copy or delete upload files on a background thread. The secret-code action opens
 * SettingPage, and shutdown records up-time.
 */
package com.melrolia.AprUploadService.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.melrolia.AprUploadService.activity.SettingPage;
import com.melrolia.AprUploadService.common.CommonFunction;
import com.melrolia.AprUploadService.common.Const;
import com.melrolia.AprUploadService.common.Util;
import com.melrolia.AprUploadService.data.PropertyInfo;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.helper.DUTInfoGenerator;
import com.melrolia.AprUploadService.helper.PropHandler;
import com.melrolia.AprUploadService.service.UploadSubService;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class StatusReceiver extends BroadcastReceiver {
	
	private final String TAG =  "com.melrolia.AprUploadService.receiver";
	private final String ACTION_CONNECTION_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private final String ACTION_DMC_SET_VALUE = "com.melrolia.action.DMC.NewValueSet";
    private final String ACTION_DMC_REPORT_VALUE = "com.melrolia.action.DMC.Request.ReportValue";
    private final String ACTION_DMC_RETURN_REPORT_VALUE = "com.melrolia.action.AP.intent.DMC.ReportValue";
    
   	private final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";
   	private final String ACTION_OUT_MOVE_LOG = "com.melrolia.action.OUT.move.log";
   	private final String ACTION_OUT_DELETE_LOG = "com.melrolia.action.OUT.delete.log";
   	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			doBootComplete(context);
		} else if (ACTION_CONNECTION_CHANGE.equals(action)) {
			doConnectionChange(context);
		} else if(ACTION_DMC_SET_VALUE.equals(action) ||
				  ACTION_DMC_REPORT_VALUE.equals(action)) {
			// DMC actions are ignored
		} else if (SECRET_CODE_ACTION.equals(action)) {
			Intent intent1 = new Intent(Intent.ACTION_MAIN);
			intent1.setClass(context, SettingPage.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
		} else if (ACTION_OUT_MOVE_LOG.equals(action)) {
			RunOUTMoveLog log = new RunOUTMoveLog();
			log.context = context;
			new Thread(log).start();
		} else if (ACTION_OUT_DELETE_LOG.equals(action)) {
			RunOUTDeleteLog log = new RunOUTDeleteLog();
			log.context = context;
			new Thread(log).start();
		} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
			doShutdown(context);
		}
	}

	@SuppressLint("NewApi")
	private void doBootComplete(Context context) {
		
		String sPowerOnCause;
		String szRebootTimeType;
		
		SharedPrefHelper spHelper = new SharedPrefHelper();
		Util util = new Util();
		
		sPowerOnCause = util.CheckPowerOnCause();
		szRebootTimeType = CommonFunction.getSystemProperty("ro.panic.reboot.time", "0");
	
		// The first argument to updateUpTime is false only when the power-on cause contains
		// FRAMEWORK_REBOOT and ro.panic.reboot.time is "1". Every other boot passes true.
		if (sPowerOnCause.indexOf(Util.FRAMEWORK_REBOOT) >= 0 && szRebootTimeType.equals("1")) {
			CommonFunction.updateUpTime(context, false, "StatusReceiver", false);
		} 
		else 
			CommonFunction.updateUpTime(context, true, "StatusReceiver", false);

		String logSwVersion = spHelper.getLogSwVersion(context);
		String currSwVersion = DUTInfoGenerator.getSWVerInfo();
		// Any difference from the stored software version clears the up-time data and then stores
		// the current version. The next boot on the same build skips this step.
		if(!logSwVersion.equals(currSwVersion))
		{
			CommonFunction.clearUpTime(context);
			spHelper.updateLogSwVersion(context, currSwVersion);
		}

		boolean hasSetServerURL = spHelper.checkServerUrlSetting(context);
		if(hasSetServerURL == false)
		{
			String serverURL = Util.GetSocketServerLocation(context);
			spHelper.updateServerURL(context, serverURL);
		}

		boolean isPropSetting = spHelper.checkIsPropertySetting(context);
		if(isPropSetting == false)
		{
			PropertyInfo propInfo = PropHandler.GetPropertyInfo(context);
			spHelper.setPropertyInfo(context, propInfo);
		}

		SharedPreferences settings;
		String status=null;
		
		// If the status key is missing, the default "noset" is used, and status also stays null if
		// no preferences object comes back.
		settings = context.getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS |Context.MODE_PRIVATE);
	
		if (settings != null){
			status = settings.getString("UPLOAD_SERVICE_STATUS", "noset");
		}

		int enabled = Settings.Global.getInt(context.getContentResolver(),Settings.Global.DEVICE_PROVISIONED, 0);
		
		// The dialog opens only on a provisioned device (DEVICE_PROVISIONED equal to 1) whose
		// upload status was never set.
		if(enabled == 1) {		
			if (status == null || "noset".equals(status)){
				Intent intent = new Intent();
				intent.setClassName("com.melrolia.AprUploadService","com.melrolia.AprUploadService.activity.ActivityDialog");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);    
			}
		}

		// Look up Settings.Global.SEND_ACTION_APP_ERROR by reflection and switch it on if present
		try {
			String fieldname = null;
			String className="android.provider.Settings";
			// Searches the nested classes of Settings for one named Global, then for a public
			// field SEND_ACTION_APP_ERROR. The field's value becomes the settings key. If the
			// field is absent, fieldname stays null and nothing is written. The key is set to 1
			// only when it currently reads 0. Any reflection or settings failure is logged and
			// does not stop the boot work.
			Class<?> c1 = Class.forName(className);
			Class<?>[] classes = c1.getClasses();
			int i;
			for(i =0;i<classes.length;i++) {
				if(classes[i].getSimpleName().equals("Global")) {
					Field[] f = classes[i].getFields();
					for(int j =0;j<f.length;j++) {
						if ("SEND_ACTION_APP_ERROR".equals(f[j].getName())) {
							fieldname = f[j].get(c1).toString();
							break;
						}
					}
				}
			}
			
			if (fieldname != null) {
				int rpt_enabled = Settings.Global.getInt(context.getContentResolver(), fieldname, 0);
				if(rpt_enabled == 0){
					Settings.Global.putInt(context.getContentResolver(), fieldname, 1);
				}
			} 
		} catch(Exception ex) {
			Log.i(TAG, "Exception: " + ex.toString());
		}

		// Runs last, so each boot ends with the upload table matching the files present in the
		// upload folder.
		doClearDataBase(context);
	}

	private void doConnectionChange(Context context) {
		
		SharedPrefHelper spHelper = new SharedPrefHelper();
		// In CTA mode, a connectivity change neither starts nor stops the upload service.
		if(spHelper.isCTAMode(context))
		{
			return;
		}
		
		Util util             = new Util();
		boolean hasForce      = false;
		UploadLogDBHelper helper = new UploadLogDBHelper(context);
		
		try{
			hasForce = helper.hasForceUploadFile();
		}catch(Exception ex){
			Log.i(TAG,"doConnectionChange Exception: dbHelper.hasForceUploadFile: " + ex.toString() );
		}
		// Closed after the try block, so the helper is released even when hasForceUploadFile
		// throws; hasForce then stays false.
		helper.close();

		// The service starts only when uploading is allowed or a forced file exists, and at least
		// one upload file is found. If it is allowed but there are no files, nothing is started or
		// stopped. If it is not allowed and nothing is forced, the service is stopped.
		if(util.isAllowedUpload(context) || hasForce){ 
			File[] uploadFiles    = Util.getUploadFiles(context);
			if( uploadFiles != null){
				if(uploadFiles.length > 0){
					Intent service = new Intent(context,UploadSubService.class);
					context.startService(service);
				}
			}						
		} else {
			context.stopService(new Intent(context, UploadSubService.class));
		}
	}
	
	private void doOUTMoveLog(Context context) {
		File outUploadFolder = new File(Const.getOUTUploadFolder());
		
		if(!outUploadFolder.exists()) 
			outUploadFolder.mkdirs();
		
		File uploadFolder = Util.getUploadFolder(context); 
		File[] uploadFiles = uploadFolder.listFiles();
						
		try {
			// Copies each file and leaves the originals and the database alone. The first
			// exception, including one from a null file listing, ends the loop, and later files
			// are not copied.
			for (File uploadFile : uploadFiles) {
				copyFile(uploadFile, new File(outUploadFolder, uploadFile.getName()));
			}
		}catch(Exception ex) {
			Log.i(TAG, "doOUTMoveLog() Msg: " + ex.toString());
		}	

	}

	private void doOUTDeleteLog(Context context) {
		UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
		File uploadFolder = Util.getUploadFolder(context); 
		File[] uploadFiles = uploadFolder.listFiles();
						
		try {
			// Deletes each file and then its database row by name. An exception stops the
			// remaining deletions, and the helper is closed in the finally block either way.
			for (File uploadFile : uploadFiles) {
				uploadFile.delete();
				dbHelper.deleteUploadFile(uploadFile.getName());
			}
		}catch(Exception ex) {
			Log.i(TAG, "doOUTDeleteLog() Msg: " + ex.toString());
		}	
		finally {
			if(dbHelper != null)
				dbHelper.close();
		}
	}

	private void copyFile(File copyFrom, File copyTo) {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		// A missing source file is skipped, and no destination file is created.
		if(!copyFrom.exists()) 
			return;

		try {
			fis = new FileInputStream(copyFrom);
			fos = new FileOutputStream(copyTo);

			streamCopy(fis, fos, copyFrom.length());
		}catch(Exception ex) {
			Log.i(TAG, "copyFile() Msg: " + ex.toString());
		}
		finally {
			try {
				fis.close();
				fos.close();
			}catch(Exception ex) {
				Log.i(TAG, "copyFile() finally Msg: " + ex.toString());
			}
		}
	}

	private void streamCopy( InputStream in, OutputStream out,Long fileSize) throws IOException {
		// copy until fileSize bytes have been read
		int count = 0;
		byte[] buffer = new byte[256];
		// Reads in 256-byte chunks until the running count reaches the expected size. For example,
		// with a 600-byte file, reads returning 256, 256 and 88 bytes bring count to 256, 512 and
		// then 600, which ends the loop.
		while (count < fileSize) {
			int readSize = in.read(buffer);
			count += readSize;
			out.write(buffer, 0, readSize);
		}
		
	}

	private void doClearDataBase(Context context) {
		UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
		ArrayList<String> uploadFiles = dbHelper.getUploadFileList();
		File UploadFolder = Util.getUploadFolder(context);
		for(String uploadFileName: uploadFiles){
			File uploadFile = null;
			// When the upload folder is null, no row is removed. Otherwise each listed name
			// without a matching file loses its row.
			if(UploadFolder != null){
				uploadFile = new File(UploadFolder, uploadFileName);
				if(!uploadFile.exists()){
					dbHelper.deleteUploadFile(uploadFileName);	
				}
			}
		}
		dbHelper.close();
	}
	
	private void doShutdown(Context context) {
		CommonFunction.updateUpTime(context, false, "StatusReceiver", false);
	}

	/**
	 * The receiver sets context after construction and before the thread starts. A null context
	 * makes run do nothing.
	 */
	private class RunOUTMoveLog implements Runnable {
		public Context context = null;
		public void run() {
			if (context != null)
				doOUTMoveLog(context);
		}
	}

	private class RunOUTDeleteLog implements Runnable {
		private Context context = null;
		public void run() {
			if (context != null)
				doOUTDeleteLog(context);
		}
	}
}
