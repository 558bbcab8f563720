/*
 * Holds one file's original and upload names plus two upload flags.
 */
package com.melrolia.AprUploadService.data;

public class UploadFileInfo {
	
	public boolean isForceUpload = false;
	
	public boolean isResend = true;
	
	public String oriFileName = "";

	public String uploadFileName = "";
}
