/*
 * Watches the phone's data connection and asks the service to resume its connection whenever the
 * state becomes connected; other states are ignored.
 */
package com.ralnevan.android.sdk;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class ServicePhoneStateListener extends PhoneStateListener 
{
	final MainService service;
	
	ServicePhoneStateListener(MainService service)
	{
		super();
		this.service = service;	
	}
	
	@Override
	public void onDataConnectionStateChanged(int state) 
	{
		super.onDataConnectionStateChanged(state);

		if (state == TelephonyManager.DATA_CONNECTED)
		{
			service.resumeConnection();
		}
	}
}
