/*
 * Holds two string settings; the boolean-like field is stored as text "false".
 */
package com.melrolia.AprUploadService.data;

public class PropertyInfo {

	public String WiFi_Wlan_Str = "Wi-Fi";
	public String isCTAMode = "false";
}
