/*
 * Chooses an activity theme resource id that follows the light or dark look of the system Settings
 * app. GetSettingTheme reads and caches the entry name of the Settings app's theme, and
 * UseLightTheme classifies that name by prefix. GetTheme maps that result plus a style type to a
 * platform style, looked up by reflection on android.R.style with a directly referenced fallback.
 */
package com.melrolia.AprUploadService.helper;

import android.R;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

public class ThemeControl {
    /**
     * Cached Settings theme name; once set, including to "UNKNOWN" after a failure, the lookup
     * never runs again in this process.
     */
    private static String m_strSettingTheme = null;
    
    /**
     * Synchronized, so concurrent first calls do the lookup once and later callers see the cached
     * value.
     */
    public static synchronized String GetSettingTheme(Context context)
    {
        if(m_strSettingTheme == null)
        {
            try
            {
                PackageManager objPackageManager = context.getPackageManager();
                String strSettingPackageName = "com.android.settings";
                Resources objResource = objPackageManager.getResourcesForApplication(strSettingPackageName);
                PackageInfo packageInfo = objPackageManager.getPackageInfo(strSettingPackageName, PackageManager.GET_META_DATA);
                // A theme id of 0 in the Settings manifest makes this lookup throw, and the catch
                // below then caches "UNKNOWN".
                m_strSettingTheme = objResource.getResourceEntryName(packageInfo.applicationInfo.theme);
                if(m_strSettingTheme == null)
                    m_strSettingTheme = "UNKNOWN";
                Log.d("com.melrolia.AprUploadService.helper.ThemeControl", 
                    "GetSettingTheme() - " + strSettingPackageName + ": " + m_strSettingTheme);
            }
            catch(Exception ex)
            {
                m_strSettingTheme = "UNKNOWN";
                Log.d("com.melrolia.AprUploadService.helper.ThemeControl", 
                    "GetSettingTheme() - exception: " + ex.getMessage());
            }
        }
        return m_strSettingTheme;
    }
    
    /**
     * Counts a name as light when it starts, ignoring case, with one of four prefixes; null, empty
     * and "UNKNOWN" count as dark. For example, "Theme.Holo.Light.DarkActionBar" is light and
     * "Theme.Material" is dark.
     */
    public static boolean UseLightTheme(String strThemeName)
    {
        boolean bResult = true;
        
        if(strThemeName == null || strThemeName.equals(""))
        {
            bResult = false;
        }else
        {
            String strLowerTheme = strThemeName.toLowerCase();
            if(strLowerTheme.startsWith("Theme.DeviceDefault.Light".toLowerCase()) == false &&
                strLowerTheme.startsWith("Theme.Holo.Light".toLowerCase()) == false &&
                strLowerTheme.startsWith("Theme.Light".toLowerCase()) == false &&
                strLowerTheme.startsWith("Settings.Theme".toLowerCase()) == false)
            {
                bResult = false;
            }
        }
        return bResult;
    }
    
    // strStyleType: "ActivityDialog", "SetupWizardSettingPage", etc...
    public static int GetTheme(Context context, String strStyleType)
    {
        // Each branch starts from a directly referenced style, then tries a reflective field
        // lookup for the style-type variant; a missing field keeps the starting value.
        int nTheme;
        String strSettingTheme = GetSettingTheme(context);
        
        if(UseLightTheme(strSettingTheme))
        {
            nTheme = android.R.style.Theme_DeviceDefault_Light_DarkActionBar;
            if(strStyleType.equals("ActivityDialog"))
            {
                try
                {
                    nTheme = R.style.class.getField("Theme_DeviceDefault_Light_Dialog").getInt(null);
                }
                catch(Exception ex)
                {
                }
            }else if(strStyleType.equals("SetupWizardSettingPage"))
            {
                try
                {
                    nTheme = R.style.class.getField("Theme_DeviceDefault_Light_NoActionBar").getInt(null);
                }
                catch(Exception ex)
                {
                }
            }else
            {
                try
                {
                	nTheme = R.style.class.getField("Theme_DeviceDefault_Light_DarkActionBar").getInt(null);
                }
                catch(Exception ex)
                {
                }
            }
        }else
        {
            nTheme = android.R.style.Theme_Holo;
            if(strStyleType.equals("ActivityDialog"))
            {
                try
                {
                	nTheme = R.style.class.getField("Theme_Holo_Dialog").getInt(null);
                }
                catch(Exception ex)
                {
                }
            }else if(strStyleType.equals("SetupWizardSettingPage"))
            {
                try
                {
                	nTheme = R.style.class.getField("Theme_Holo_NoActionBar").getInt(null);
                }
                catch(Exception ex)
                {
                }
            }else
            {
                try
                {
                    // For other style types the dark branch uses the Settings theme name itself as
                    // the field name; a name that is not an android.R.style field keeps
                    // Theme_Holo.
                    nTheme = R.style.class.getField(strSettingTheme).getInt(null);
                }
                catch(Exception ex)
                {
                }
            }
        }
        
        return nTheme;
    }
}
