/*
 * Parses a notification IQ in two stages. parseIQ walks the outer packet until the closing
 * notification tag. The text of messageContent is itself an XML document, so it goes to a fresh
 * KXmlParser and is read by parseMessageXml, which hands the onClick block to parseOnClick. All
 * three fill the same NotificationIq, and each loop ends only on its own closing tag.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;
import java.io.StringReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NotificationIQProvider implements IQProvider
{
	/**
	 * Reads the inner message XML until </messageXml>.
	 */
	public void parseMessageXml(XmlPullParser parser, NotificationIq result) throws XmlPullParserException, IOException 
	{
		boolean done = false;
		
		while (!done)
		{
			int type = parser.next();
			// Read for every event; non-tag events give a null name, which the literal-first
			// equals calls handle.
			String name = parser.getName();
					
			// The checks are separate ifs, but the name is fixed for each event, so at most one
			// branch runs.
			if (type == XmlPullParser.START_TAG) 
			{
				if ("notificationId".equals(name))
				{
					result.setReceivedNotificationId(parser.nextText());
				}
				
				if ("promotionSubject".equals(name))
				{
					result.setTitle(parser.nextText());
				}
				
				if ("promotionBody".equals(name))
				{
					String promotion = parser.nextText();
					// The same promotion text is stored as both ticker and details.
					result.setTicker(promotion);
					result.setDetails(promotion);
				}				
				
				if ("groupId".equals(name))
				{
					String groupId = parser.nextText();
					
					try
					{
						// Non-numeric group ids fall back to their string hash, so the group id can be
						// any int.
						result.setGroupId(Integer.parseInt(groupId));
					}
					catch (NumberFormatException nfe)
					{
						result.setGroupId(groupId.hashCode());
					}
				}				
				
				if ("onClick".equals(name))
				{
					// Consumes events up to the closing onClick tag, so its children never reach
					// this loop.
					parseOnClick(parser, result);
				}
				
				if ("cpId".equals(name))
				{
					result.setCpId(parser.nextText());
				}
				
				if ("showThumbs".equals(name))
				{
					// parseBoolean gives true only for "true" in any letter case; any other text
					// gives false.
					result.setShowThumbs(Boolean.parseBoolean(parser.nextText()));
				}
				
				if ("locationLat".equals(name))
				{
					// Non-numeric text throws NumberFormatException, which leaves this method and
					// reaches the caller of parseIQ.
					result.setLatitude(Double.parseDouble(parser.nextText()));
				}				
				
				if ("locationLong".equals(name))
				{
					result.setLongitude(Double.parseDouble(parser.nextText()));
				}				
			}
			else if (type == XmlPullParser.END_TAG)
			{
				if ("messageXml".equals(name))
				{
					done = true;
				}
			}
		}
	}
	
	/**
	 * Reads the click action fields until the closing onClick tag and expects the parser to sit
	 * just past the onClick start tag.
	 */
	public void parseOnClick(XmlPullParser parser, NotificationIq result) throws XmlPullParserException, IOException
	{
		boolean done = false;
		
		while (!done)
		{
			int type = parser.next();
			// The name may be null for text events, which the literal-first comparisons tolerate.
			String name = parser.getName();
			
			if (type == XmlPullParser.START_TAG) 
			{
				if ("url".equals(name))
				{
					result.setUrl(parser.nextText());
				}

				if ("component".equals(name))
				{
					result.setActionComponent(parser.nextText());
				}
				
				if ("label".equals(name))
				{
					result.setActionLabel(parser.nextText());
				}
				
				if ("action".equals(name))
				{
					result.setActionName(parser.nextText());
				}
				
				if ("categories".equals(name))
				{
					result.setActionCategories(parser.nextText());
				}
				
				if ("data".equals(name))
				{
					result.setActionData(parser.nextText());
				}				
			}
			else if (type == XmlPullParser.END_TAG)
			{
				if ("onClick".equals(name))
				{
					done = true;
				}
			}
		}
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception 
	{
		NotificationIq result = new NotificationIq();
		boolean done = false;
		
		while (!done)
		{
			int type = parser.next();
			
			if (type == XmlPullParser.START_TAG) 
			{
				if ("messageContent".equals(parser.getName()))
				{
					// The nested XML arrives as text, so it needs its own parser, and the outer
					// parser carries on after messageContent.
					String messageXML = parser.nextText();
					
					/* now parse messageXML string */
					XmlPullParser messageParser = new KXmlParser();
               // With namespace processing on, getName returns local names without prefixes, which
               // the tag checks compare against.
               messageParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
               messageParser.setInput(new StringReader(messageXML));
               
               parseMessageXml(messageParser, result);
				}
			}
			else if (type == XmlPullParser.END_TAG)
			{
				if ("notification".equals(parser.getName()))
				{
					done = true;
				}
			}
		}
		
		return result;
	}
}
