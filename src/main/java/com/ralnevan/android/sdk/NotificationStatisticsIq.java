/*
 * An IQ packet that reports notification statistics. buildXmlPayload writes, by hand, one
 * notification element per record with its cpId, its id and an actions list of name and timestamp
 * pairs. getChildElementXML wraps that text in CDATA inside a notificationstatistics element in
 * its own namespace.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class NotificationStatisticsIq extends IQ {
    private String cpId;
    private List<NotificationRecord> notificationRecords;

    public NotificationStatisticsIq() {
    }
    
    /**
     * The no-arg constructor leaves the list null, and buildXmlPayload would then throw when it
     * loops over it.
     */
    public NotificationStatisticsIq(List<NotificationRecord> notificationRecords) {
        this.notificationRecords = notificationRecords;
    };

    private String buildXmlPayload() {

        StringBuilder sb = new StringBuilder();
        final String notificationStatistics = "notificationStatistics";
        final String notification = "notification";
        final String actions = "actions";
        final String action = "action";

        sb.append("<").append(notificationStatistics).append(">");

        // Write the contents of the notifications
        for (NotificationRecord notificationRecord : notificationRecords ){

            sb.append("<").append(notification).append(">");

            // This local cpId, taken from each record, shadows the field; the field set by setCpId
            // is not written into the payload.
            String cpId = notificationRecord.getCpId();
            String notificationId = notificationRecord.getNotificationId();
            List<ActionRecord> actionRecords = notificationRecord.getActions();

            // The two fields go through a HashMap, so cpId and id appear in the map's iteration
            // order, not in the order they were put in.
            Map<String, String> notificationFields = new HashMap<String, String>();

            notificationFields.put("cpId", cpId);
            notificationFields.put("id", notificationId);

            Iterator fieldIterator = notificationFields.keySet().iterator();
            while (fieldIterator.hasNext()) {
                String fieldName = (String) fieldIterator.next();
                String fieldValue = notificationFields.get(fieldName);
                
                // A null value becomes an empty element, e.g. a record with no id writes <id/>.
                if(fieldValue == null) {
                    sb.append("<").append(fieldName).append("/>");
                } else {
                sb.append("<").append(fieldName).append(">");

                sb.append(fieldValue);
                sb.append("</").append(fieldName).append(">");
                }
            }
            
            sb.append("<").append(actions).append(">");

            // An empty action list gives <actions></actions>; each timestamp is appended in its
            // string form.
            for (ActionRecord actionRecord : actionRecords) {

                sb.append("<").append(action).append(">");

                sb.append("<").append("name").append(">");

                sb.append(actionRecord.getName());

                sb.append("</").append("name").append(">");

                sb.append("<").append("timestamp").append(">");

                sb.append(actionRecord.getTimestamp());

                sb.append("</").append("timestamp").append(">");

                sb.append("</").append(action).append(">");
            }
            sb.append("</").append(actions).append(">");


            sb.append("</").append(notification).append(">");
        }

        // Write the end of the xml
        sb.append("</").append(notificationStatistics).append(">");

        return sb.toString();
    }
    
    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    @Override
    public String getChildElementXML() {

        // One record with cpId c1, id n1 and no actions yields
        // <notificationStatistics><notification><cpId>c1</cpId><id>n1</id><actions></actions></notification></notificationStatistics>,
        // with cpId and id in map order.
        String xml = buildXmlPayload();

        xml = "<![CDATA[" + xml + "]]>";

        xml = "<" + "notificationstatistics" + " xmlns=\""
                + "ralnevan:iq:notificationstatistics" + "\">" + xml + "</"
                + "notificationstatistics" + ">";

        return xml;
    }

}
