/*
 * Plain holder for four device identifier strings, each defaulting to the text "null".
 */
package com.melrolia.AprUploadService.data;

public class DeviceID {
    public String Imei = "null";
    public String Imei2 = "null";
    public String Meid = "null";
    public String Meid2 = "null";
}
