package com.ralnevan.android.sdk;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ that sends serialized location data along with version, user agent and hash values.
 */
class LocationUpdatePacket extends IQ {

    private String locationData;
    private String ralnevanVersion;
    private String userAgent;
    private String ralnevanHash;

    private String requestId;

    public LocationUpdatePacket() {
        // empty constructor
    }

    public LocationUpdatePacket(String locationData, String ralnevanVersion, String userAgent, String ralnevanHash) {
        this.locationData = locationData;
        this.ralnevanVersion = ralnevanVersion;
        this.userAgent = userAgent;
        this.ralnevanHash = ralnevanHash;
    }

    @Override
    public String getChildElementXML() {
        final StringBuilder buf = new StringBuilder();
        Map<String, String> xmlNameMappings = new HashMap<String, String>();
        // locationData is wrapped in CDATA so its embedded XML stays text, not child elements. A
        // null value still produces a CDATA section holding "null", never an empty element. The
        // other values are appended without escaping.
        xmlNameMappings.put("locationData", "<![CDATA[" + locationData + "]]>");
        xmlNameMappings.put("ralnevanHash", ralnevanHash);
        xmlNameMappings.put("ralnevanVersion", ralnevanVersion);
        xmlNameMappings.put("userAgent", userAgent);
        buf.append("<locationupdate xmlns=\"ralnevan:iq:locationupdate\">");
        // HashMap iteration order is not fixed, so the order of child elements may vary.
        for (String xmlName : xmlNameMappings.keySet()) {
            String value = xmlNameMappings.get(xmlName);
            // A null value becomes a self-closing element, so the element is always present.
            if (value == null) {
                buf.append("<").append(xmlName).append("/>");
            } else {
                buf.append("<").append(xmlName).append(">");
                buf.append(value);
                buf.append("</").append(xmlName).append(">");
            }
        }
        return buf.append("</locationupdate>").toString();
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }


}
