/*
 * An IQ packet whose child element carries device statistics. The statistics are written as a full
 * XML document with Android's XmlSerializer, wrapped in CDATA, and placed inside a
 * devicestatistics element in its own namespace.
 */
package com.ralnevan.android.sdk;

import android.util.Xml;

import org.jivesoftware.smack.packet.IQ;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class DeviceStatisticsIq extends IQ {

    private DeviceStatistics statistics;

    public DeviceStatisticsIq() {
    }
    
    public DeviceStatisticsIq(DeviceStatistics statistics) {
        this.statistics = statistics;
    }

    /**
     * On a serializer exception, returns whatever was written before the failure, possibly an
     * empty string. statistics must be set: the no-arg constructor leaves it null, and the
     * resulting NullPointerException is not caught here.
     */
    private String buildXmlPayload() {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);

            xmlSerializer.startDocument("UTF-8", true);

            statistics.serialize(xmlSerializer, "");

            xmlSerializer.endDocument();
        }
        catch (IllegalArgumentException e) {
            // Serialization failed
        }
        catch (IllegalStateException e) {
            // Serialization failed
        }
        catch (IOException e) {
            // Serialization failed
        }

        return writer.toString();
    }

    @Override
    public String getChildElementXML() {
        String xml = buildXmlPayload();

        // The CDATA wrapper lets the nested document, XML declaration included, travel as text
        // instead of as parsed child elements.
        xml = "<![CDATA[" + xml + "]]>";

        xml = "<" + "devicestatistics" + " xmlns=\"" + "ralnevan:iq:devicestatistics" + "\">" + xml + "</" + "devicestatistics" + ">";

        return xml;
    }
}
