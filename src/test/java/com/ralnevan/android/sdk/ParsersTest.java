package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.io.KXmlParser;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The providers that turn the server's IQ children into the SDK's packets, as Smack hands them over. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Smack gives a provider a parser that stands on the child's start tag, so next() runs twice:
     * once onto <iq>, once onto the child.
     */
    private static IQ parse(IQProvider provider, String childXml) throws Exception {
        XmlPullParser parser = new KXmlParser();
        // With namespaces on, xmlns is read as the child's namespace, not as a plain attribute.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<iq type=\"result\" id=\"1\">" + childXml + "</iq>"));
        parser.next();
        parser.next();
        return provider.parseIQ(parser);
    }

    @Test
    public void notificationMessageXmlMapsToTheFieldsTheListenerReads() throws Exception {
        String message = "<messageXml><notificationId>n7</notificationId><promotionSubject>Sale</promotionSubject>"
                + "<promotionBody>Body</promotionBody><groupId>spring</groupId>"
                + "<onClick><url>http://example.com/</url><component>notification</component><label>Go</label>"
                + "<action>com.example.GO</action><categories>a;b</categories><data>42</data></onClick>"
                + "<cpId>cp1</cpId><showThumbs>true</showThumbs><locationLat>1.5</locationLat>"
                + "<locationLong>-2.25</locationLong></messageXml>";
        // messageContent carries the message as escaped text, not child elements. The message has
        // no '&', so escaping only the angle brackets is enough.
        NotificationIq iq = (NotificationIq) parse(new NotificationIQProvider(),
                "<notification xmlns=\"ralnevan:iq:notification\"><messageContent>"
                + message.replace("<", "&lt;").replace(">", "&gt;") + "</messageContent></notification>");

        assertEquals("n7", iq.getReceivedNotificationId());
        assertEquals("Sale", iq.getTitle());
        // promotionBody feeds both the ticker and the details.
        assertEquals("Body", iq.getTicker());
        assertEquals("Body", iq.getDetails());
        // The group id is the String hashCode of groupId.
        assertEquals(Integer.valueOf("spring".hashCode()), iq.getGroupId());
        assertEquals("http://example.com/", iq.getUrl());
        assertEquals("notification", iq.getActionComponent());
        assertEquals("Go", iq.getActionLabel());
        assertEquals("com.example.GO", iq.getActionName());
        assertEquals("a;b", iq.getActionCategories());
        assertEquals("42", iq.getActionData());
        assertEquals("cp1", iq.getCpId());
        assertTrue(iq.isShowThumbs());
        assertEquals(1.5, iq.getLatitude(), 0);
        assertEquals(-2.25, iq.getLongitude(), 0);
    }

    @Test
    public void repliesParseIntoThePacketsTheSendersWaitFor() throws Exception {
        RegistrationResponse refused = (RegistrationResponse) parse(new RegistrationIQProvider(),
                "<registration xmlns=\"ralnevan:iq:registration\"><registrationSuccesful>false</registrationSuccesful>"
                + "<errorCode>2003</errorCode><errorMessage>  </errorMessage></registration>");
        assertFalse(refused.isSuccess());
        // errorCode is read as an int. A whitespace-only errorMessage gives a null longer message.
        assertEquals(2003, refused.getErrorCode());
        assertNull(refused.getLongerMsg());

        LocationUpdatePacket location = (LocationUpdatePacket) parse(new LocationUpdateIQProvider(),
                "<locationupdate xmlns=\"ralnevan:iq:locationupdate\"><response>r-9</response></locationupdate>");
        assertEquals("r-9", location.getRequestId());

        assertTrue(parse(new NotificationStatisticsProvider(), "<notificationstatistics "
                + "xmlns=\"ralnevan:iq:notificationstatistics\"><response>r-10</response></notificationstatistics>")
                instanceof NotificationStatisticsIq);
    }
}
