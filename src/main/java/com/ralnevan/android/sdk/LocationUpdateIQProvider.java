/*
 * Parses a location update IQ into a packet. It reads events until the closing locationupdate tag
 * and takes the text of a response element as the request id; if several appear, the last one
 * wins.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class LocationUpdateIQProvider implements IQProvider
{
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception 
	{
		LocationUpdatePacket result = new LocationUpdatePacket();
		boolean done = false;
		
		while (!done)
		{
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) 
			{
				if ("response".equals(parser.getName()))
				{
					result.setRequestId(parser.nextText());
				}
			}
			else if (type == XmlPullParser.END_TAG)
			{
				if ("locationupdate".equals(parser.getName()))
				{
					done = true;
				}
			}
		}
		
		return result;
	}
}
