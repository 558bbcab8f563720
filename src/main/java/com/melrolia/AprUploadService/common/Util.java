/*
 * Helpers for the upload service: deciding whether a log may be uploaded, resolving the server
 * location, locating the app-private upload folder, sending Messenger messages, appending files to
 * a zip archive, and decoding the power-on cause. The per-file isAllowedUpload asks the upload
 * database first and falls back to the connectivity check only when the file isn't forced.
 * addFilesToZip runs isNormalZipFile first, and that check deletes an archive it can't read
 * through, so appends happen only to archives that pass. CheckPowerOnCause reads a single line
 * from /proc/poweroncause and turns its hex bits into comma-joined cause names using the private
 * bit fields.
 */
package com.melrolia.AprUploadService.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.helper.PropHandler;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Util {
		
	// Kernel / modem / powerkey(pwron) ; power off (shutdown flag)
	public static String MODEM_PANIC = "Modem_Panic";                    
    public static String EVENT_WDOG_PWR_ON = "PM_PWR_ON_EVENT_WDOG";
    public static String KERNEL_PANIC = "Kernel_Panic";              
    public static String POWER_CUT = "Power_Cut";
    public static String UNKNOWN_RESET = "Unknown_Reset";  
    public static String FRAMEWORK_REBOOT = "Framework_Reboot";
    public static String ABNORMAL_POWER_RESET = "abnormal_power_reset";
    public static String REBOOT_PANIC = "reboot_panic";
    public static String POWER_OFF_PANIC = "power_off_panic";

    public static String RAM_DUMP_SUCCESS = "ram_dump_success";
    public static String RAM_DUMP_FAIL = "ram_dump_fail";

    /**
     * Power-on event bits as single-bit masks. CheckPowerOnCause tests only the nine placed in its
     * table, each paired by index with one of the name strings above.
     */
    private long PM_PWR_ON_EVENT_KEYPAD			  = (1L << 0);	/* Power Key */
    private long PM_PWR_ON_EVENT_RTC              = (1L << 1);	/* Power on due to RTC pulse */
	private long PM_PWR_ON_EVENT_CABLE            = (1L << 2);	/* OPEN_CABLE ? */	
	private long PM_PWR_ON_EVENT_SMPL             = (1L << 3);	/* Power on due to SMPL */	
	private long PM_PWR_ON_EVENT_WDOG             = (1L << 4);	/* Power on due to WDOG */	
	private long PM_PWR_ON_EVENT_USB_CHG          = (1L << 5);	/* Power on due to USB CHG */	
	private long PM_PWR_ON_EVENT_WALL_CHG         = (1L << 6);	/* Power on due to WALL CHG */	
	private long FIH_PWR_ON_EVENT_SD_RAM_DUMP_SUCCESS = (1L << 16);	   /* Sign Nv when dump successful */
	private long FIH_PWR_ON_EVENT_SD_RAM_DUMP_FAIL    = (1L << 17);	   /* Sign Nv when dump fail */
	
	private long PM_PWR_ON_EVENT_CHARGING         = (1L << 20);	   // Wakeup by USB /Wall charger from power-off charging
	private long FIH_PWR_ON_EVENT_SD_RAM_DUMP_TRIGGER = (1L << 21);	/* Sign Nv when switch to DUMP_TRIGGER mode for ram dump */
	private long PWR_ON_EVENT_ABNORMAL_POWER_RESET  = (1L << 25);
	
	
	private long PM_PWR_ON_EVENT_ARM9_FATAL            = (1L << 28);	/* Power on due to FATAL INT */	
	private long PM_PWR_ON_EVENT_ARM11_PANIC           = (1L << 29);	/* Power on due to PANIC */	
	private long PM_ABNORMAL_POWER_CUT                 = (1L << 24);	/* Power Cut */
	private long PM_UNKNOW_HW_RESET                    = (1L << 30);	   /* Unknow HW reset */
	
	
	private long FIH_PWR_ON_SYSTEM_EXCEPTION           = (1L << 31);
	/**
	 * Is allowed upload AP-Report log file to APRS. 
	 * If select wifi only, then will not check mobile data connection.
	 * 
	 * @param context
	 * @return boolean  	True -> allowed upload, False -> not allowed
	 */
	public final boolean isAllowedUpload(Context context){
        SharedPrefHelper sHelper = new SharedPrefHelper();
		boolean result_AllowedUploadToAPRS = false;
        
		boolean isWifiAvailable = false;
    	boolean isMobileAvailable = false;
    	
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    	// A network counts only when it is connected. Its type name is matched case-insensitively
    	// against WIFI and MOBILE, and one match of either type is enough.
    	for (NetworkInfo ni : netInfo) {
    		if ((ni.getTypeName().equalsIgnoreCase("WIFI"))
    				&&(ni.isConnected())) { isWifiAvailable = true; }
    	 
    		if ((ni.getTypeName().equalsIgnoreCase("MOBILE"))
    				&& (ni.isConnected())) { isMobileAvailable = true; }
    	}
		// The wifi-only preference discards a connected mobile network, so with it set only wifi
		// can allow the upload.
		if(sHelper.isWifiOnly(context)) isMobileAvailable=false;

		Log.i("com.melrolia.AprUploadService.common.util", "haveConnectedWifi || haveConnectedMobile:"+(isWifiAvailable || isMobileAvailable));
		
		/**
		 * If Mobile availables or wifi availables, then can upload AP-Report
		 */
		if ( isWifiAvailable || isMobileAvailable )	
			result_AllowedUploadToAPRS = true;

		return result_AllowedUploadToAPRS;
	}
	
	/**
	 * Is upload AP-REPORT LOG allowed to APRS 
	 * @param context
	 * @param FileName		AP-Report log file.
	 * @return boolean 		True -> allowed upload, False -> not allowed
	 */
	public final boolean isAllowedUpload( Context context, String FileName ) {
		boolean result_AllowedUploadToAPRS = false;

		UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
		
		boolean isForceUpload = false;
		
		  try {
			  // If the lookup throws, isForceUpload stays false and the decision falls to the
			  // connectivity check below; the database is closed in either case.
			  isForceUpload =  dbHelper.isForceUploadFile( FileName );
		  } catch (Exception ex) {
			   Log.i("com.melrolia.AprUploadService.common.util", "isAllowedUpload: Msg: "+ ex.toString() );
		  }
		finally  {	
		     if (dbHelper != null)
		      dbHelper.close();
		  }
		
		/**
		 * Is allowed upload AP-Report when FileName file in list is isForceUpload=1, 
		 * or isAllowedUpload() return true, then allow upload AP-Report.
		 */
		if ( isForceUpload ) 
			result_AllowedUploadToAPRS = true;
		else
			result_AllowedUploadToAPRS = isAllowedUpload(context);

		return result_AllowedUploadToAPRS;
	}
	
	/**
	 * Get APRS Server URL from system properties or local settings.
	 */
	static public String GetSocketServerLocation(Context context)
	{
        SharedPrefHelper sHelper = new SharedPrefHelper();
        String szSocketServerLocation = sHelper.getServerUrl(context);
        boolean bServerUrlSetByCra = sHelper.checkServerUrlSetting(context);

        // When checkServerUrlSetting reports the URL as already set, the stored value is returned
        // unchanged and no property is read.
        if(!bServerUrlSetByCra)
        {
            try
            {
                String szCDASocketServerLocation = PropHandler.GetAPRServerLocation(context, szSocketServerLocation);
                int index1 = szCDASocketServerLocation.indexOf("aprlog/");
                if (index1 > 0)
                    szCDASocketServerLocation = szCDASocketServerLocation.substring(0, index1);

                if(szCDASocketServerLocation.indexOf("http://")>=0)
                {
                	szCDASocketServerLocation = szCDASocketServerLocation.substring(7);
                }
                index1 = szCDASocketServerLocation.indexOf("/");
                if (index1 > 0)
                    szCDASocketServerLocation = szCDASocketServerLocation.substring(0, szCDASocketServerLocation.length() - 1 );
                // Only a non-empty result replaces and persists the URL, so an empty value keeps
                // the stored one.
                if(!szCDASocketServerLocation.equals(""))
                {
                	szSocketServerLocation = szCDASocketServerLocation;
                	sHelper.updateServerURL(context, szSocketServerLocation);
                }
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
		return szSocketServerLocation;
	}

	public static File getUploadFolder(Context context)
	{
		File sdCard = Util.getFileFolder(context) ;
	 	// The upload folder lives under the app's private files directory and is created on first
	 	// use.
	 	File tmpUploadFolder = new File(sdCard, "upload");
	 	if (!tmpUploadFolder.exists()) {  
	 		tmpUploadFolder.mkdirs();    
	    }
		 return tmpUploadFolder;
	}
	
	public static File getFileFolder(Context context)
	{
		ContextWrapper cw = new ContextWrapper(context);
		return cw.getFilesDir();
	}


	public static File[] getUploadFiles(Context context)
	{
	 	File tmpUploadFolder = getUploadFolder( context );
        // listFiles returns null when the folder can't be listed, so callers have to handle a null
        // array.
        return tmpUploadFolder.listFiles();
	}
	
	public static void deliverMessage(Messenger messenger, int MsgType, Bundle data, ParcelFileDescriptor pipe) 
	{
		if (messenger != null) 
		{
			// arg1 and arg2 are always 0. The bundle travels in the message data and the pipe in
			// obj, and a RemoteException from a receiver that is gone is only printed.
			Message msg = Message.obtain(null, MsgType, 0, 0);
			  try 
			  {
			      if (data != null) 
			      {
			    	  msg.setData(data);
			      }
			      if (pipe != null) 
			      {
			    	  msg.obj = pipe;
			      }
			      messenger.send(msg);
			    } 
			  catch (RemoteException e) 
			  {
			      e.printStackTrace();
			  }
		}
	}
	
	public void addFilesToZip(File source, File[] files) 
	{
		//Judge if normal zip file
		if(isNormalZipFile(source))
		{
			try 
			{
				// The temp file is created only to get a unique name and is deleted at once, so
				// that renameTo can move the source onto that path; if the rename fails, nothing
				// happens.
				File tmpZip = File.createTempFile(source.getName(), null);
				tmpZip.delete();
				if (source.renameTo(tmpZip)) 
				{
					byte[] buffer = new byte[1024];
					ZipInputStream zin = new ZipInputStream(
							new FileInputStream(tmpZip));
					ZipOutputStream out = new ZipOutputStream(
							new FileOutputStream(source));
		
					ZipEntry ze = null;
					HashSet<String> fileNames = new HashSet<String>();
		
					// Every existing entry is copied into a fresh archive written at the original
					// path, and its name is recorded so that duplicates can be skipped.
					while ((ze = zin.getNextEntry()) != null) 
					{
						fileNames.add(ze.getName());
		
						out.putNextEntry(ze);
						for (int read = zin.read(buffer); read > -1; read = zin.read(buffer)) 
							out.write(buffer, 0, read);
		
						out.closeEntry();
					}
		
					zin.closeEntry();
					zin.close();
		
					// A file whose name matches an existing entry is skipped, so the archived copy
					// wins; new entries take only the file name, not its path.
					for (int i = 0; i < files.length; i++) 
					{
						if (!fileNames.contains(files[i].getName())) 
						{
							InputStream in = new FileInputStream(files[i]);
							out.putNextEntry(new ZipEntry(files[i].getName()));
		
							for (int read = in.read(buffer); read > -1; 
									read = in.read(buffer)) 
							{
								out.write(buffer, 0, read);
							}
							out.closeEntry();
							in.close();
						}
					}
					out.close();
					tmpZip.delete();
				}
			} 
			catch (Exception e) 
			{
				// Any failure while rebuilding deletes the source archive, since the archive at
				// that path may be only partly written.
				source.delete();
				e.printStackTrace();
			}
		}
	}
	
	private boolean isNormalZipFile(File source)
	{
		// The archive counts as normal when every entry can be read to its end; a file in which
		// getNextEntry finds no entry passes as well.
		boolean bNormalFile = true;
		ZipInputStream zin = null;
		try {
			byte[] buffer = new byte[1024];
			int nReadErrorCount = 0;
			zin = new ZipInputStream(new FileInputStream(source));

			ZipEntry ze = null;
			while ( bNormalFile && ((ze = zin.getNextEntry()) != null)) 
			{
				for (int read = zin.read(buffer); read > -1; read = zin.read(buffer)) 
				{
					// Reads returning 0 bytes are counted across all entries, and more than 2000
					// marks the file broken and stops the scan.
					if( 0== read)
					{
						nReadErrorCount++;
					}
					if ( nReadErrorCount > 2000 )
					{
						bNormalFile = false;    // to avoid dead loop when the file have error and very big
						break;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception while opening or reading marks the file broken.
			bNormalFile = false;
			
		}
		finally
		{
			try 
			{
				if( null != zin)
				{
					if(bNormalFile)
						zin.closeEntry();
					zin.close();
				}
			} 
			catch (Exception e){}
			// A broken file is deleted here, so after a false result the file no longer exists.
			if(!bNormalFile)
			{
				source.delete();
			}
		}	
		return bNormalFile;
	}
	

	/**
	 * Check the device power on cause
	 * @return -- Power on cause String
	 */
	public String CheckPowerOnCause()
	{
		String mSPoweronCause = "";
		try
		{
			// The two arrays are parallel: the bit at index i is reported with the name at index
			// i, and matched names are joined with commas in table order.
			long PowerOnCauseTable[] = {PM_PWR_ON_EVENT_ARM9_FATAL,PM_PWR_ON_EVENT_WDOG,PM_PWR_ON_EVENT_ARM11_PANIC,PM_ABNORMAL_POWER_CUT,PM_UNKNOW_HW_RESET,
	    						FIH_PWR_ON_SYSTEM_EXCEPTION,FIH_PWR_ON_EVENT_SD_RAM_DUMP_SUCCESS,FIH_PWR_ON_EVENT_SD_RAM_DUMP_FAIL,
	    						PWR_ON_EVENT_ABNORMAL_POWER_RESET};
	    	
	    	
	    	String PowerOnCauseTableStr[] = {MODEM_PANIC,EVENT_WDOG_PWR_ON,
	    				KERNEL_PANIC,POWER_CUT,
	    				UNKNOWN_RESET,FRAMEWORK_REBOOT,
	    				RAM_DUMP_SUCCESS,RAM_DUMP_FAIL,
	    				ABNORMAL_POWER_RESET};
	    	
	    	String sPoweronCause_ID = "/proc/poweroncause";
	    	File mFile = new File(sPoweronCause_ID);
			if(true == mFile.exists())
			{
				if(true == mFile.isFile())
				{
					BufferedReader inReader = new BufferedReader(new FileReader(mFile));
					String mFlagForCompare="";
					// Only the first line is read. A missing line or a line shorter than two
					// characters throws, and the catch turns that into an empty result.
					String mPowerOnFlag = inReader.readLine();
					inReader.close();
					
					// "0x00" means no cause. Any other value must start with 0x, otherwise the
					// result stays empty.
					if(mPowerOnFlag.equals("0x00"))
						mSPoweronCause="";
					else if((String.valueOf(mPowerOnFlag.charAt(0)).equals("0")) && String.valueOf(mPowerOnFlag.charAt(1)).equals("x"))
					{
						// Everything after the 0x prefix is collected into one hex string.
						for(int idd=2;idd<mPowerOnFlag.length();idd++)
						{
							if(idd==2)
								mFlagForCompare = String.valueOf(mPowerOnFlag.charAt(idd));
							else
								mFlagForCompare = mFlagForCompare + String.valueOf(mPowerOnFlag.charAt(idd));
						}
						//If the length of PowerOnFlag is not zero, it need be to detect the power on cause
						if(!mFlagForCompare.equals(""))
						{
							//Parse the flag and Get the Power on cause
							for(int idd=0;idd<PowerOnCauseTable.length;idd++)
					    	{
					    		// A bit is set when OR-ing it in leaves the value unchanged.
					    		// Example: 0x10 parses to 16 = 1L << 4, so only the WDOG bit
					    		// matches and the result is PM_PWR_ON_EVENT_WDOG followed by a
					    		// newline. Text that isn't valid hex throws on the first parse,
					    		// leaving the result empty.
					    		if(Long.parseLong(mFlagForCompare, 16) == ( Long.parseLong(mFlagForCompare,16) | PowerOnCauseTable[idd]))
					    		{
					    			if(!mSPoweronCause.equals(""))
					    					mSPoweronCause = mSPoweronCause + "," +PowerOnCauseTableStr[idd];
					    			else
					    					mSPoweronCause =  PowerOnCauseTableStr[idd] ;
					    		}
					    	}
						}
						// A non-empty result ends with a newline; a value with none of the table's
						// bits set returns "".
						if(!mSPoweronCause.equals(""))
							mSPoweronCause = mSPoweronCause + "\n"; 
					}
				}
	    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mSPoweronCause;
	}
}
