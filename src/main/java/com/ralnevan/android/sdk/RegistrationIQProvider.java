/*
 * Parses a registration response IQ up to the closing registration tag, filling the success flag,
 * error code and error message from child elements.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class RegistrationIQProvider implements IQProvider
{
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception 
	{
		RegistrationResponse result = new RegistrationResponse();
		boolean done = false;
		
		while (!done)
		{
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) 
			{								
				if ("registrationSuccesful".equals(parser.getName()))
				{
					// Only "true" in any letter case counts as success.
					result.setRegistrationSuccessful(Boolean.parseBoolean(parser.nextText()));
				}
				
				if ("errorCode".equals(parser.getName()))
				{
					// Non-numeric text throws NumberFormatException out of parseIQ.
					result.setErrorCode(Integer.parseInt(parser.nextText()));
				}
				
				if ("errorMessage".equals(parser.getName()))
				{
					String error = parser.nextText();
					if (error != null)
					{
						error = error.trim();
						// Blank messages become null; for example, "  " reads as no message.
						if (error.length() <= 0) error = null;
					}
					result.setErrorMessage(error);
				}
			}
			else if (type == XmlPullParser.END_TAG)
			{
				if ("registration".equals(parser.getName()))
				{
					done = true;
				}
			}
		}
		
		return result;
	}
}
