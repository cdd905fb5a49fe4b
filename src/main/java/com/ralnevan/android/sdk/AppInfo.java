/*
 * Holds one app's details and writes them out as an XML app element through an XmlPull serializer.
 * The setters fill the fields, and serialize emits a child element only for values that are set,
 * so a partly known app can still be described.
 */
package com.ralnevan.android.sdk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

class AppInfo
{
	private String packageName;
	private String title;
	private String version;
	/**
	 * -1 marks "not set"; serialize then leaves out the matching element.
	 */
	private long installedTime = -1;
	private long uninstalledTime = -1;
	private Integer sdkVersion;
	private boolean usingSdk = false;
	
	public void setPackageName(final String packageName)
	{
		this.packageName = packageName;
	}
	
	public String getPackageName()
	{
		return packageName;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}
	
	public void setVersion(final String version)
	{
		this.version = version;
	}
	
	public void setInstalledTime(final long installedTime)
	{
		this.installedTime = installedTime;
	}
	
	public void setUninstalledTime(final long uninstalledTime)
	{
		this.uninstalledTime = uninstalledTime;
	}
	
	public void setSdkVersion(final Integer sdkVersion)
	{
		this.sdkVersion = sdkVersion;
	}
	
	public void setUsingSdk(final boolean usingSdk)
	{
		this.usingSdk = usingSdk;
	}
	
	/**
	 * Writes only tags and text, so the caller must have started the document before this call and
	 * must end it afterwards.
	 */
	public void serialize(final XmlSerializer serializer, final String namespace) throws IllegalArgumentException, IllegalStateException, IOException
	{
		String tag = "app";
		serializer.startTag(namespace, tag); 
		
		Map<String,String> values = new HashMap<String,String>();
		
		values.put("title", title);
		values.put("packageName", packageName);
		values.put("version", version);
		// Example: installedTime 1000 gives installed with text 1000, while the default -1 maps to
		// null and no element is written.
		values.put("installed", (installedTime == -1) ? null : Long.toString(installedTime));
		values.put("uninstalled", (uninstalledTime == -1) ? null : Long.toString(uninstalledTime));
		// A false flag is left out rather than written as "false".
		values.put("isUsingRalnevanSDK", (!usingSdk) ? null : Boolean.toString(usingSdk));
		values.put("sdkVersion", (sdkVersion == null) ? null : Integer.toString(sdkVersion));
		
		// Iterates in HashMap order, so the child elements do not come out in the order of the
		// puts.
		for (String key : values.keySet()) 
		{
			String value = values.get(key);
			if (value != null)
			{
				serializer.startTag(namespace, key); 
				serializer.text(value); 
				serializer.endTag(namespace, key); 
			}
		}
		serializer.endTag(namespace, tag);
	}
}
