/*
 * Resolves device settings (the Wi-Fi/WLAN label, the APR log server and a per-profile key/value
 * map) from system properties and from XML text held in resource values. GetNodeList and
 * GetOTANodeList parse the APR and OTA settings XML into element lists. GetWiFiCharacter and
 * GetPropertyInfo try system properties first, then those lists, then the one-image profile.
 * getOneImageConfiguration fills the static sProfileMap and sets mIsOneImage and mIsOneImageRead,
 * which the fallbacks read; the fallbacks trigger that read only until one read has completed.
 */
package com.melrolia.AprUploadService.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.melrolia.AprUploadService.R;
import com.melrolia.AprUploadService.data.PropertyInfo;
import com.melrolia.AprUploadService.sharedPref.SharedPrefHelper;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PropHandler {
	
	/**
	 * Holds the Brand, Carrier and Locale texts from the profile-info XML; a field stays null when
	 * its tag is absent.
	 */
	static class ProfileInfo
	{
		String strBrand;
		String strCarrier;
		String strLocale;
	}
	
    /**
     * Calls android.os.SystemProperties.get(key, "") through reflection, so a missing property
     * yields "". Any reflection failure prints the stack trace and also yields "".
     */
    public static String GetSystemProperty(String strKey)
    {
        String strValue = "";
        try
        {
            Class<?> classSystemProperties = Class.forName("android.os.SystemProperties");
            Method method = classSystemProperties.getMethod("get", new Class[]{String.class,String.class});
            strValue = (String)method.invoke(null, new Object [] {strKey, ""});             
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        return strValue;
    }
    
    /**
     * Maps each tag of the selected profile XML to its text; stays null until parserProfile runs,
     * and is replaced, not merged, on each run.
     */
    private static HashMap<String,String> sProfileMap = null;
    /**
     * True only when the last getOneImageConfiguration call read the one-image validity value as
     * "true"; the fallbacks consult sProfileMap only then.
     */
    private static boolean mIsOneImage = false;
    /**
     * Set at the end of getOneImageConfiguration, so later fallbacks skip re-reading the one-image
     * resources after one completed read, even when that read found no one-image setup.
     */
    private static boolean mIsOneImageRead = false;

    private PropHandler()
    {

    }
    
    /**
     * Returns the elements named strTagName anywhere under the root of the APR settings XML. It
     * does so only when the validity resource coerces to "true" and the settings text is
     * non-blank. Otherwise, or on any exception such as a missing resource or malformed XML, it
     * returns null, so callers must null-check.
     */
    protected static NodeList GetNodeList(Context context, String strTagName)
    {
    	NodeList objResult = null;
    	
    	try
    	{
    		Resources objResources = context.getResources();
    		TypedValue outValue = new TypedValue();
    		objResources.getValue("@FIHCDA@isCDAValid", outValue, false);
    		if(outValue.coerceToString().equals("true"))
    		{
    			objResources.getValue("@FIHCDA@getAPRSettings", outValue, false);
    			String stringXml = outValue.coerceToString().toString();
            	if(stringXml != null && !stringXml.trim().equals(""))
            	{
            		DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance() ;
            		DocumentBuilder objBuilder = objFactory.newDocumentBuilder();
            		Document objDoc = objBuilder.parse(new InputSource( new StringReader( stringXml ) ) );
            		Element objRoot = objDoc.getDocumentElement();
            		objResult = objRoot.getElementsByTagName(strTagName);
            	}
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return objResult;
    }
    
    /**
     * Same flow as GetNodeList but reads the OTA settings resource; callers query it before
     * GetNodeList, so an OTA value takes precedence.
     */
    protected static NodeList GetOTANodeList(Context context, String strTagName)
    {
    	NodeList objResult = null;
    	
    	try
    	{
    		Resources objResources = context.getResources();
    		TypedValue outValue = new TypedValue();
    		objResources.getValue("@FIHCDA@isCDAValid", outValue, false);
    		if(outValue.coerceToString().equals("true"))
    		{
    			objResources.getValue("@FIHCDA@getOTASettings", outValue, false);
    			String stringXml = outValue.coerceToString().toString();
            	if(stringXml != null && !stringXml.trim().equals(""))
            	{
            		DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance() ;
            		DocumentBuilder objBuilder = objFactory.newDocumentBuilder();
            		Document objDoc = objBuilder.parse(new InputSource( new StringReader( stringXml ) ) );
            		Element objRoot = objDoc.getDocumentElement();
            		objResult = objRoot.getElementsByTagName(strTagName);
            	}
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return objResult;
    }
        
    /**
     * A stored preference takes priority over every other source. Otherwise it tries, in order,
     * the ro.otaupdate.wifi.wapi property, the wifi.wapi.supported property, the OTA settings, the
     * APR settings and the one-image profile, and stores what the first available source produced.
     */
    public static String GetWiFiCharacter(Context context, String strDefault)
    {
    	String strResult = strDefault;
    	
		SharedPrefHelper sHelper = new SharedPrefHelper();
		if (sHelper.checkWiFiWlanStrSetting(context))
		{
			strResult = sHelper.getWiFiWlanStr(context);
		}
		else
		{
	        String strWiFiCharacter = GetSystemProperty("ro.otaupdate.wifi.wapi").trim().toLowerCase();
	        if(!strWiFiCharacter.isEmpty())
	        {
	            // A non-empty value that is neither "true" nor "false", such as "1", leaves
	            // strDefault in place, and that default is still stored.
	            if(strWiFiCharacter.equals("false"))
	                strResult = "Wi-Fi";
	            else if(strWiFiCharacter.equals("true"))
	                strResult = "WLAN";
	            sHelper.updateWiFiWlanStr(context, strResult);
	        }else
	        {
	        	strWiFiCharacter = GetSystemProperty("wifi.wapi.supported").trim().toLowerCase();
	        	if(!strWiFiCharacter.isEmpty()){
		            if(strWiFiCharacter.equals("false"))
		                strResult = "Wi-Fi";
		            else if(strWiFiCharacter.equals("true"))
		                strResult = "WLAN";
		            sHelper.updateWiFiWlanStr(context, strResult);
	        	}else
	        	{
		    		NodeList otaObjNode = GetOTANodeList(context, "OTA-wifi-character");
		    		// The element must have a child node; an empty element falls through to the
		    		// next source.
		    		if(otaObjNode != null && otaObjNode.getLength() > 0 && otaObjNode.item(0).getFirstChild() != null)
		    		{
		    			strResult = otaObjNode.item(0).getFirstChild().getNodeValue().trim();
		                sHelper.updateWiFiWlanStr(context, strResult);
		    		}else
		    		{
			    		NodeList objNode = GetNodeList(context, "OTA-wifi-character");
			    		if(objNode != null && objNode.getLength() > 0 && objNode.item(0).getFirstChild() != null)
			    	    {
			        	    strResult = objNode.item(0).getFirstChild().getNodeValue().trim();
			                sHelper.updateWiFiWlanStr(context, strResult);
			    	    }else
			    	    {
			    	    	//fall back to the OEM profile of the one-image configuration
			    	        if (!mIsOneImageRead) {
			    	        	PropHandler.getOneImageConfiguration(context);
			    	        }
			    	        // Without a one-image profile strResult stays strDefault; a profile
			    	        // lacking the Wifi-character key makes get return null, and null is
			    	        // then stored.
			    	        if (mIsOneImage && null != sProfileMap) {
				     	        strResult = sProfileMap.get("Wifi-character");
			    	        }
			    	        //remember the result
			    	        sHelper.updateWiFiWlanStr(context, strResult);
			    	    }
		    		}	
	        	}
	        }
		}
		
        return strResult;
    }
    
    /**
     * Uses the same source order as GetWiFiCharacter, but neither reads nor writes the stored
     * preference and has no default, so the fields keep PropertyInfo's initial values when no
     * source applies. Only the one-image profile sets isCTAMode, from its CTA-Mode entry.
     */
    public static PropertyInfo GetPropertyInfo(Context context)
    {
    	PropertyInfo propInfo = new PropertyInfo();
    	
        String strWiFiCharacter = GetSystemProperty("ro.otaupdate.wifi.wapi").trim().toLowerCase();
        if(!strWiFiCharacter.isEmpty())
        {
            if(strWiFiCharacter.equals("false"))
            	propInfo.WiFi_Wlan_Str = "Wi-Fi";
            else if(strWiFiCharacter.equals("true"))
            	propInfo.WiFi_Wlan_Str = "WLAN";
        }else
        {
        	strWiFiCharacter = GetSystemProperty("wifi.wapi.supported").trim().toLowerCase();
        	if(!strWiFiCharacter.isEmpty())
        	{
	            if(strWiFiCharacter.equals("false"))
	            	propInfo.WiFi_Wlan_Str = "Wi-Fi";
	            else if(strWiFiCharacter.equals("true"))
	            	propInfo.WiFi_Wlan_Str = "WLAN";
        	}else
        	{
	    		NodeList otaObjNode = GetOTANodeList(context, "OTA-wifi-character");
	    		if(otaObjNode != null && otaObjNode.getLength() > 0 && otaObjNode.item(0).getFirstChild() != null)
	    		{
	    			String strResult = otaObjNode.item(0).getFirstChild().getNodeValue().trim();
	    			propInfo.WiFi_Wlan_Str = strResult;
	    		}else
	    		{
		    		NodeList objNode = GetNodeList(context, "OTA-wifi-character");
		    		if(objNode != null && objNode.getLength() > 0 && objNode.item(0).getFirstChild() != null)
		    	    {
		        	    String strResult = objNode.item(0).getFirstChild().getNodeValue().trim();
		    	        propInfo.WiFi_Wlan_Str = strResult;
		    	    }else
		    	    {
		    	    	//fall back to the OEM profile of the one-image configuration
		    	        if (!mIsOneImageRead) {
		    	        	PropHandler.getOneImageConfiguration(context);
		    	        }
		    	        if (mIsOneImage && null != sProfileMap) {
		    	        	propInfo.WiFi_Wlan_Str = sProfileMap.get("Wifi-character");
		    	        	propInfo.isCTAMode = sProfileMap.get("CTA-Mode");
		    	        }   
		    	    }
	    		}	
        	}
        }
        
        return propInfo;
    }
    
    /**
     * Returns the text of the first APR-log-server element, or strDefault when the settings are
     * unavailable, lack that element or leave it empty.
     */
    public static String GetAPRServerLocation(Context context, String strDefault)
    {
    	String strResult = strDefault;
    	
		NodeList objNode = GetNodeList(context, "APR-log-server");
		if(objNode != null && objNode.getLength() > 0 && objNode.item(0).getFirstChild() != null)
		{
			// Only the first child node's value is taken, without trimming.
			strResult = objNode.item(0).getFirstChild().getNodeValue();
			strResult.toLowerCase();
		}
        return strResult;
    }
    
    /**
     * Sets mIsOneImage from the one-image CDA flag and, when it is true, loads the matching
     * profile into sProfileMap. It parses Brand/Carrier/Locale, picks a file name from
     * R.xml.profile by locale, and resolves it as "<package>:xml/<name>". For example,
     * com.melrolia.AprUploadService and profile_0001 give
     * "com.melrolia.AprUploadService:xml/profile_0001".
     */
    public static void getOneImageConfiguration(Context context)
	{
	    TypedValue outValue = new TypedValue();
	    Resources objResources = context.getResources();
	    try {
	        // A missing resource is caught and clears mIsOneImage; the checks below then set the
	        // flag from whatever outValue holds.
	        objResources.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);
	    } catch (Exception e) {
	    	mIsOneImage = false;
	    }
	    if(outValue.equals(null))
	    	mIsOneImage = false;
	    else if(outValue.coerceToString() == null)
	    	mIsOneImage = false;
	    else if(outValue.coerceToString().equals("true"))
	    	mIsOneImage = true;
	    else
	    	mIsOneImage = false;
	    	
		if(true == mIsOneImage)
		{
		    // This read and the steps after it are outside any try here, so an exception from them
		    // leaves the method before mIsOneImageRead is set.
		    objResources.getValue("@FIHCDAOneImage@getProfileInfo", outValue, false);
		    ProfileInfo profInfo = parserProfileInfoWithPullParser(outValue.coerceToString().toString());
		    // A null profInfo, or one without a Locale, makes getProfileName fail inside its own
		    // try and return null, which becomes the text "null" in resString.
		    String fileName = getProfileName(context, profInfo);
		    String resString = context.getPackageName() + ":xml/"+ fileName;
		    int resXml = objResources.getIdentifier(resString, null, null);
		    // No profile name gives no resource (0), and then no profile is loaded.
		    if(resXml != 0)
		    	parserProfile(context, resXml);
		}
		
		mIsOneImageRead = true;
	}
    
    /**
     * Pull-parses the profile-info text. At each Brand, Carrier or Locale end tag, matched
     * ignoring case, it stores the most recent text event. Null or empty input gives a ProfileInfo
     * with all fields null, and any parse error gives null. For example,
     * <p><Brand>X</Brand><Locale>en</Locale></p> yields strBrand "X", strLocale "en" and
     * strCarrier null.
     */
    private static ProfileInfo parserProfileInfoWithPullParser(String xmlstr)
    {
    	ProfileInfo profileInfo = new ProfileInfo();
    	
    	int eventType;
    	XmlPullParserFactory factory;
    	XmlPullParser xpp;

    	String xmlTag = "";
    	String xmlText = "";

    	try
    	{
    		if((null == xmlstr) || ("".equals(xmlstr)))
    			return profileInfo;
    		
    		factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		xpp = factory.newPullParser();
    		xpp.setInput(new StringReader(xmlstr));
    		eventType = xpp.getEventType();
    		// XmlResourceParser inherits these event constants from XmlPullParser, so they match
    		// xpp's events.
    		while (eventType != XmlResourceParser.END_DOCUMENT)
    		{
    			if (eventType == XmlResourceParser.TEXT)
	    		{
    				xmlText = xpp.getText();
	    		}
    			else if (eventType == XmlResourceParser.END_TAG)
	    		{
    				 xmlTag = xpp.getName();
    				 if (xmlTag.compareToIgnoreCase("Brand") == 0)
    					 profileInfo.strBrand = xmlText;
    				 else if (xmlTag.compareToIgnoreCase("Carrier") == 0)
    					 profileInfo.strCarrier = xmlText;
    				 else if (xmlTag.compareToIgnoreCase("Locale") == 0)
    					 profileInfo.strLocale = xmlText;
	    		}
	    		eventType = xpp.next();
    		}
    	}
    	catch (XmlPullParserException e)
    	{
    		profileInfo = null;
    	}
    	catch (IOException eIO)
    	{
    		profileInfo = null;
    		Log.i(PropHandler.class.getName(), "parser exception:", eIO);
    	}
    	catch (Exception e)
    	{
    		profileInfo = null;
    		Log.i(PropHandler.class.getName(), "parser exception:", e);
    	}
    	return  profileInfo;
    }
    
    /**
     * Scans R.xml.profile for Profile-Info elements, each with a Locale attribute and a file name
     * as text, and returns the text of the first one whose Locale matches profInfo.strLocale. If
     * Profile-Info elements exist but none match, the result is "profile_0001". With none present
     * it returns "", and on any error it returns null. For example, entries en_US→profile_0002 and
     * zh_TW→profile_0003 with strLocale "zh_tw" return "profile_0003".
     */
    private static String getProfileName(Context context, ProfileInfo profInfo)
	{
    	String strFileName = "";
		XmlResourceParser xrp = context.getResources().getXml(R.xml.profile);
		String xmlTag = "";
		String xmlText = "";
		String attrLocaleVal = "";
		int eventType = -1;
		 
		try
		{
			eventType = xrp.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT)
	    	{
	    		if (eventType == XmlResourceParser.START_TAG)
		   		{
	    			xmlTag = xrp.getName();
	    			if (xmlTag.compareToIgnoreCase("Profile-Info") == 0)
	    			{
	    				// The Locale attribute is read only when the element has at least three
	    				// attributes; otherwise attrLocaleVal keeps the previous element's value.
	    				if (xrp.getAttributeCount() >= 3) 
	    				{
	    					xrp.getAttributeValue(null, "Brand");
	    					xrp.getAttributeValue(null, "Carrier");
	    					attrLocaleVal = xrp.getAttributeValue(null, "Locale");
	    				}
	    			}
		   		}
	    		else if (eventType == XmlResourceParser.TEXT)
		   		{
	    			xmlText = xrp.getText();
		   		}
	    		else if (eventType == XmlResourceParser.END_TAG)
		   		{
	    			if (xmlTag.compareToIgnoreCase("Profile-Info") == 0)
	    			{
						// Case-insensitive, so a Locale of "EN_us" matches an attribute "en_US";
						// xmlText here is the latest text event seen.
						if (profInfo.strLocale.compareToIgnoreCase(attrLocaleVal) == 0) 
						{
							strFileName = xmlText;
							break;
						}
						else
						{
							// default profile when the locale does not match
							strFileName = "profile_0001";
						}
	    			}
		   		}
		   		eventType = xrp.next();
	    	}
		}
		catch (IOException eIO)
		{
			strFileName = null;
			Log.i(PropHandler.class.getName(), "parser exception:", eIO);
		}
		catch (Exception e)
		{
			strFileName = null;
			Log.i(PropHandler.class.getName(), "parser exception:", e);
		}
		finally 
		{
			// Runs in finally, so the parser is also closed after the break above or after an
			// error.
			if (xrp != null)
				xrp.close();
    	}
		return strFileName;
	}
    
    /**
     * Maps each element name of a flat profile XML to its text. An element with no text event
     * between its start and end tags maps to "", and a later duplicate name overwrites an earlier
     * one. For <Wifi-character>WLAN</Wifi-character><CTA-Mode/>, the map becomes
     * {Wifi-character=WLAN, CTA-Mode=""}.
     */
    private static void parserProfile(Context context, int resXml)
    {
    	// The map is assigned before parsing, so an error partway through is only logged and
    	// leaves the entries added so far visible to readers.
    	sProfileMap = new HashMap<String, String>();
    	XmlResourceParser xrp = context.getResources().getXml(resXml);
    	String xmlTag = "";
		String xmlText = "";
		int eventType = -1;
		boolean blHaveValue = false;
		
		try
		{
	    	eventType = xrp.getEventType();
	    	while (eventType != XmlResourceParser.END_DOCUMENT)
	    	{
	    		if (eventType == XmlResourceParser.START_TAG)
	    		{
	    			xmlTag = xrp.getName();
	    			blHaveValue = false;
	    		}
	    		else if (eventType == XmlResourceParser.TEXT)
	    		{
	    			xmlText = xrp.getText();
	    			blHaveValue = true;
	    		}
	    		else if (eventType == XmlResourceParser.END_TAG)
	    		{
	    			// An element with no text is recorded under its end-tag name with an empty
	    			// value.
	    			if(blHaveValue == false)
	            	{
	    				xmlTag = xrp.getName();
	    				xmlText = "";
	                	sProfileMap.put(xmlTag, xmlText);
	            	}
	    			else if (!TextUtils.isEmpty(xmlTag)) 
	    			{
	    				sProfileMap.put(xmlTag, xmlText);
					}
	    		}
	    		eventType = xrp.next();
	    	}
		}
		catch (IOException eIO)
    	{
			Log.i(PropHandler.class.getName(), "parser exception:", eIO);
    	}
		catch (Exception e)
    	{
    		Log.i(PropHandler.class.getName(), "parser exception:", e);
    	}
		finally 
		{
			if (xrp != null)
			{
				xrp.close();
			}
    	}
    }
}
