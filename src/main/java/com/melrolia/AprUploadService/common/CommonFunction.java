/*
 * Keeps running totals of device time and sleep time across reboots in shared preferences, and
 * reads system properties through reflection. updateUpTime reads the stored record and derives new
 * base, total and delta values from the boot clocks. It then writes all eight values back in one
 * call. clearUpTime zeroes that record, so the next update takes the first-init path. The upload
 * buffer in preferences gains each delta when bAddBufUpTime is false, and is added to the delta
 * when it is true.
 */
package com.melrolia.AprUploadService.common;

import android.content.Context;
import android.os.SystemClock;

import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.lang.reflect.Method;

public class CommonFunction {    
	/**
	 * Reset uptime
	 * @param context
	 */
	public static void clearUpTime(Context context)
	{
   		// Writing zeros to both base and total is what makes the next updateUpTime treat the
   		// record as first init.
   		SharedPrefHelper sHelper = new SharedPrefHelper();
   		
   		sHelper.updateUpTime(context, 0, 0, 0, 0, 0, 0, 0, 0);
	}
	
    /**
     * Update the stored up time and sleep time
     * @param context
     * @param bReboot
     * @param szServiceStartValue
     * @param bAddBufUpTime
     */
	public static void updateUpTime(Context context, boolean bReboot, String szServiceStartValue, boolean bAddBufUpTime)
	{
     	try
     	{
	   		SharedPrefHelper sHelper = new SharedPrefHelper();
	   		boolean bFirstInit = false;
	   		long baseUpTime_temp;
	   		long totalUpTime_temp;
	   		long lastUpTime_temp;
	   		long lastActualUpTime_temp;

			long baseSleepTime_temp;
			long totalSleepTime_temp;
			long lastSleepTime_temp;
			long lastActualSleepTime_temp;
			
	     	// Both clocks are cut to whole seconds. elapsedRealtime counts time since boot
	     	// including deep sleep and uptimeMillis leaves it out, so their difference is the
	     	// seconds slept since boot.
	     	long currentElapseRealTime = SystemClock.elapsedRealtime()/1000;
	     	long currentUptime = SystemClock.uptimeMillis()/1000;
	   		long currentSleepTime = currentElapseRealTime-currentUptime;
			
	   		SharedPrefHelper.TotalTime sharePref = sHelper.getTotalTime(context);
	   		
	   		// A record with both base and total at zero counts as never initialized, so the totals
	   		// start from the current boot alone.
	   		if((sharePref.BaseTime == 0) && (sharePref.TotalTime == 0))
	   			bFirstInit = true;
	   		
	   		long lastElapseTime = sharePref.ElapseTime;
	   		long lastSleepTime = sharePref.LastSleepTime;

	   		if(bReboot)
	   		{
	   			// The base is the total before this boot; the seconds since boot are added to
	   			// it only in the total, as every later update does.
	   			if(!bFirstInit)
	   			{
	   				baseUpTime_temp = sharePref.TotalTime; 
	   				totalUpTime_temp = sharePref.TotalTime + currentElapseRealTime; 

	   				baseSleepTime_temp = sharePref.TotalSleepTime;
	   				totalSleepTime_temp = sharePref.TotalSleepTime + currentSleepTime;
	   			}
	   			else
	   			{
	   				baseUpTime_temp = 0;
	   				totalUpTime_temp = currentElapseRealTime;

	   				baseSleepTime_temp = 0;
	   				totalSleepTime_temp = currentSleepTime;
	   			}
	   		}
	   		else
	   		{
	   			if(!bFirstInit)
	   			{
	   				// Without a reboot the base stays the one saved at boot and the total is
	   				// rebuilt from it, so repeated calls in one boot don't add the same seconds
	   				// twice; example: stored base 1000, total 1500 and 600 seconds elapsed give a
	   				// total of 1600.
	   				baseUpTime_temp = sharePref.BaseTime;
	   				totalUpTime_temp = sharePref.BaseTime + currentElapseRealTime; 

	   				baseSleepTime_temp = sharePref.BaseSleepTime;
	   				totalSleepTime_temp = sharePref.BaseSleepTime + currentSleepTime; 
	   			}
	   			else
	   			{
	   				baseUpTime_temp = 0;
	   				totalUpTime_temp = currentElapseRealTime; 

	   				baseSleepTime_temp = 0;
	   				totalSleepTime_temp = currentSleepTime; 
	   			}
	   		}
	   		
	   		lastUpTime_temp = currentElapseRealTime;
	   		lastSleepTime_temp = currentSleepTime;

	   		// The delta is the new total minus the stored one: 1600 - 1500 = 100 in the example
	   		// above, and 30 after a reboot with a stored total of 1500 and 30 seconds elapsed. A
	   		// total lower than the stored one gives a delta of 0 and leaves the buffer untouched.
	   		if(totalUpTime_temp >= sharePref.TotalTime)
	   		{
	   			lastActualUpTime_temp = totalUpTime_temp - sharePref.TotalTime;
	   			// With bAddBufUpTime the buffered seconds are folded into the reported delta
	   			// without being cleared here; otherwise the delta is added to the buffer.
	   			if(bAddBufUpTime)
	   			{
		   			lastActualUpTime_temp = lastActualUpTime_temp + sHelper.getUploadBufferTime(context);
	   			}
	   			else
	   			{
	   				sHelper.addUploadBufferTime(context, lastActualUpTime_temp);
	   			}
	   			
	   		}
	   		else
	   		{
	   			lastActualUpTime_temp = 0;
	   		}

	   		// Sleep time follows the same delta and buffer rules as up time, using its own buffer.
	   		if(totalSleepTime_temp >= sharePref.TotalSleepTime)
	   		{
	   			lastActualSleepTime_temp = totalSleepTime_temp - sharePref.TotalSleepTime;
	   			if(bAddBufUpTime)
	   			{
	   				lastActualSleepTime_temp = lastActualSleepTime_temp + sHelper.getUploadBufferSleepTime(context);
	   			}
	   			else
	   			{
	   				sHelper.addUploadBufferSleepTime(context, lastActualSleepTime_temp);
	   			}
	   		}
	   		else
	   		{
	   			lastActualSleepTime_temp = 0;
	   		}
	   		
	   		sHelper.updateUpTime(context, baseUpTime_temp, 
	   									 totalUpTime_temp, 
	   									 lastUpTime_temp, 
	   									 lastActualUpTime_temp,
	   									 baseSleepTime_temp, 
	   									 totalSleepTime_temp, 
	   									 lastSleepTime_temp, 
	   									 lastActualSleepTime_temp);
     	}
     	catch(Exception e)
     	{
     		// A failure anywhere above skips the final write, so the stored record keeps its
     		// previous values.
     		e.printStackTrace();
     	}
	}
	
	/** 
	  * Get System Property
	  * @param key 
	  * @param defaultValue
	  * @return String
	  */
	public static String getSystemProperty(String key, final Object defaultValue) 
	{
		String result = "";
		// Reflection is used because android.os.SystemProperties may be unavailable; any failure yields ""
		try 
		{
			Class sysClass;
			sysClass = Class.forName("android.os.SystemProperties");
			Class[] sysClassGetParams = new Class[2];
			sysClassGetParams[0] = String.class;
			sysClassGetParams[1] = String.class;
			Method sysGetMethod = sysClass.getMethod("get", sysClassGetParams);
			// The static get(String, String) is invoked with a null receiver; a defaultValue that
			// isn't a String makes invoke throw IllegalArgumentException, which also ends in "".
			result = (String) sysGetMethod.invoke(null, key, defaultValue);
		} 
		catch (Exception MNFE) 
		{
			MNFE.printStackTrace();
		}
		return result;
	}
}
