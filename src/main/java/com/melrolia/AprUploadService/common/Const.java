/*
 * Builds the out_log folder path under external storage, with a trailing slash.
 */
package com.melrolia.AprUploadService.common;

import android.os.Environment;

import java.io.File;

public class Const 
{
	public static String getOUTUploadFolder() 
	{
		File sdcard = Environment.getExternalStorageDirectory();		
		return sdcard.getPath()+"/out_log/" ;
	}
}
