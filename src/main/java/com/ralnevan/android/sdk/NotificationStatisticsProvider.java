/*
 * Turns a notificationstatistics IQ into a NotificationStatisticsIq by pulling parser events until
 * that element's end tag. The text of a response element becomes the report's cp id.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parsing the xml to NotificationStatisticsIq
 */
class NotificationStatisticsProvider implements IQProvider {

	/**
	 * Reads the text of the response element until the closing
	 * notificationstatistics tag.
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		NotificationStatisticsIq report = new NotificationStatisticsIq();

		boolean parsingComplete = false;

		while (!parsingComplete) {
			int event = parser.next();

			if (event == XmlPullParser.START_TAG) {
				if ("response".equals(parser.getName())) {
					// nextText consumes up to the response end tag. If several response elements
					// appear, the last one wins.
					String cpId = parser.nextText();
					report.setCpId(cpId);
				}
			}

			if (event == XmlPullParser.END_TAG) {
				if ("notificationstatistics".equals(parser.getName())) {
					parsingComplete = true;
				}
			}
		}

		return report;
	}

}
