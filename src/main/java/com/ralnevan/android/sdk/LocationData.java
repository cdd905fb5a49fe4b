package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Snapshot of cell, wifi and GPS readings plus device identity, serialized to XML through
 * getLabel.
 */
class LocationData implements Comparer.Similar, Labeled {

    /**
     * Serialized and part of equality, so changing it makes snapshots unequal to older ones.
     */
    private int version = 3;
    private List<SimilarItem> cellTowers;
    private List<WifiAccessPoint> wifiAccessPoints;
    private GeoLocation towerLookup;
    private GeoLocation wifiLookup;
    private GeoLocation gpsLookup;
    private List<String> subscribedCpIds;
    private String xKey;
    private String deviceId;
    private long clientTimestamp;
    private String clientStatus;
    private String provider;

    /**
     * Empty strings and empty lists keep getLabel from emitting these elements until they are set.
     */
    public LocationData() {
        xKey = "";
        deviceId = "";
        clientTimestamp = 0;
        clientStatus = "";
        provider = "";
        cellTowers = new ArrayList<SimilarItem>();
        wifiAccessPoints = new ArrayList<WifiAccessPoint>();
    }

    /**
     * Picks one of two fixes, within a 5-minute window (300000 ms). A fix with accuracy wins over
     * one without, unless the one without is at least 5 minutes newer. When both have accuracy,
     * the smaller value wins unless the other is more than 5 minutes newer. Example: accuracy 20
     * at 400000 beats accuracy 50 at 0. When neither has accuracy, the newer wins, and a tie goes
     * to a. A null argument yields the other one.
     */
    private GeoLocation choosePreferred(GeoLocation a, GeoLocation b) {
        GeoLocation result;

        if (a == null) {
            result = b;
        } else if (b == null) {
            result = a;
        } else if (a.hasAccuracy() || b.hasAccuracy()) {
            if (!a.hasAccuracy()) {
                if ((a.getTimestamp() - b.getTimestamp() < 5 * 60 * 1000)) {
                    result = b;
                } else {
                    result = a;
                }
            } else if (!b.hasAccuracy()) {
                if (b.getTimestamp() - a.getTimestamp() < 5 * 60 * 1000) {
                    result = a;
                } else {
                    result = b;
                }
            } else {
                GeoLocation most;
                GeoLocation least;
                if (a.getAccuracy() < b.getAccuracy()) {
                    most = a;
                    least = b;
                } else {
                    most = b;
                    least = a;
                }
                if ((least.getTimestamp() - most.getTimestamp()) <= 5 * 60 * 1000) {
                    result = most;
                } else {
                    result = least;
                }
            }
        } else if (a.getTimestamp() < b.getTimestamp()) {
            result = b;
        } else {
            result = a;
        }

        return result;
    }

    /**
     * Emits the label as is, with no wrapping element. Null gives an empty string.
     */
    public static String xmlElement(Labeled value) {
        return (value==null) ? "" : value.getLabel();
    }

    public static String xmlElement(String name, Labeled value) {
        return (value==null) ? "" : "<" + name + ">" + value.getLabel() + "</" + name + ">";
    }

    public static String xmlElement(String name, Boolean value) {
        return (value==null) ? "" : "<" + name + ">" + value.toString() + "</" + name + ">";
    }

    public static String xmlElement(String name, Double value) {
        return (value==null || Double.isNaN(value)) ? "" : "<" + name + ">" + Double.toString(value) + "</" + name + ">";
    }

    public static String xmlElement(String name, Float value) {
        return (value==null || Float.isNaN(value)) ? "" : "<" + name + ">" + Float.toString(value) + "</" + name + ">";
    }

    public static String xmlElement(String name, Integer value) {
        // MIN_VALUE is treated as "no value" and omitted. Zero is still emitted, so an unset
        // clientTimestamp of 0 appears as 0.
        return (value==null || Integer.MIN_VALUE==value) ? "" : "<" + name + ">" + Integer.toString(value) + "</" + name + ">";
    }

    public static String xmlElement(String name, Long value) {
        return (value==null || Long.MIN_VALUE==value) ? "" : "<" + name + ">" + Long.toString(value) + "</" + name + ">";
    }

    public static String xmlElement(String name, String value) {
        // Null and empty strings are both omitted, so an empty field leaves no element at all.
        return (value==null || "".equals(value)) ? "" : "<" + name + ">" + value + "</" + name + ">";
    }

    private static String subscribedCpIdsXml(List<String> list) {
        StringBuilder xml = new StringBuilder();
        if (null != list) {
            for (String cpId : list) {
                xml.append(xmlElement("cpId", cpId));
            }
        }
        return xml.toString();
    }

    public int getVersion() {
        return version;
    }

    public void setClientTimestamp(long clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    public void setTowerLookup(GeoLocation towerLookup) {
        this.towerLookup = towerLookup;
    }

    public void setXKey(String xKey) {
        this.xKey = xKey;
    }

    public void setSubscribedCpIds(List<String> subscribedCpIds) {
        this.subscribedCpIds = subscribedCpIds;
    }

    @Override
    public String getLabel() {
        final StringBuilder xml = new StringBuilder();

        // location
        xml.append(xmlElement("version", getVersion()));
        xml.append(xmlElement("xKey", getXKey()));
        xml.append(xmlElement("DeviceId", getDeviceId()));
        xml.append(xmlElement("ClientStatus", getClientStatus()));
        xml.append(xmlElement("Clientts", getClientTimestamp()));
        xml.append(xmlElement("Provider", getProvider()));

        for(SimilarItem tower : cellTowers){
            xml.append(xmlElement(tower));
        }
        xml.append(xmlElement("towerLookup", towerLookup));
        for(WifiAccessPoint wap : wifiAccessPoints){
            xml.append(xmlElement(wap));
        }
        xml.append(xmlElement("wifiLookup", wifiLookup));
        xml.append(xmlElement("gps", gpsLookup));
        xml.append(xmlElement("subscribedCpIds", subscribedCpIdsXml(subscribedCpIds)));

        // Wrapped through the String overload. The version element is always present, so LD is
        // never empty.
        return xmlElement("LD", xml.toString());
    }

    public void setWifiLookup(GeoLocation wifiLookup) {
        this.wifiLookup = wifiLookup;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getXKey() {
        return xKey;
    }

    public void setGpsLookup(GeoLocation gpsLookup) {
        this.gpsLookup = gpsLookup;
    }

    public void setClientStatus(String clientStatus) {
        this.clientStatus = clientStatus;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getClientTimestamp() {
        return clientTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (!(o instanceof LocationData)) {
            result = false;
        } else {
            LocationData ld = (LocationData) o;
            // Equality compares only the primary tower and access point, the three lookups, device
            // id, xKey and version. Timestamp, status, provider and non-primary entries are
            // ignored.
            result =
                    Comparer.areEqual(findPrimaryCellTower(), ld.findPrimaryCellTower())
                            && Comparer.areEqual(findPrimaryWifiAccessPoint(), ld.findPrimaryWifiAccessPoint())
                            && Comparer.areEqual(getTowerLookup(), ld.getTowerLookup())
                            && Comparer.areEqual(getWifiLookup(), ld.getWifiLookup())
                            && Comparer.areEqual(getGpsLookup(), ld.getGpsLookup())
                            && Comparer.areEqual(getDeviceId(), ld.getDeviceId())
                            && Comparer.areEqual(getXKey(), ld.getXKey())
                            && Comparer.areEqual(getVersion(), ld.getVersion());
        }

        return result;
    }

    public String getClientStatus() {
        return clientStatus;
    }

    public String getProvider() {
        return provider;
    }

    public List<SimilarItem> getCellTowers() {
        return cellTowers;
    }

    public GeoLocation getTowerLookup() {
        return towerLookup;
    }

    @Override
    public boolean isSimilar(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (!(o instanceof LocationData)) {
            result = false;
        } else {
            LocationData ld = (LocationData) o;
            // Same fields as equals, but the readings and lookups need only be similar. Identity
            // fields must still match exactly.
            result =
                    Comparer.areSimilar(findPrimaryCellTower(), ld.findPrimaryCellTower())
                            && Comparer.areSimilar(findPrimaryWifiAccessPoint(), ld.findPrimaryWifiAccessPoint())
                            && Comparer.areSimilar(getTowerLookup(), ld.getTowerLookup())
                            && Comparer.areSimilar(getWifiLookup(), ld.getWifiLookup())
                            && Comparer.areSimilar(getGpsLookup(), ld.getGpsLookup())
                            && Comparer.areEqual(getDeviceId(), ld.getDeviceId())
                            && Comparer.areEqual(getXKey(), ld.getXKey())
                            && Comparer.areEqual(getVersion(), ld.getVersion());
        }

        return result;
    }

    public List<WifiAccessPoint> getWifiAccessPoints() {
        return wifiAccessPoints;
    }

    public GeoLocation getWifiLookup() {
        return wifiLookup;
    }

    public GeoLocation getGpsLookup() {
        return gpsLookup;
    }

    /**
     * Returns the first entry marked primary, or null if none is.
     */
    public SimilarItem findPrimaryCellTower() {
        for (SimilarItem existing : cellTowers) {
            if (existing.getConnected()) {
                return existing;
            }
        }

        return null;
    }

    public WifiAccessPoint findPrimaryWifiAccessPoint() {
        for (WifiAccessPoint existing : wifiAccessPoints) {
            if (existing.getConnected()) {
                return existing;
            }
        }

        return null;
    }

    public GeoLocation getPreferredFix() {
        GeoLocation gl;

        String preferredSource = getPreferredSource();
        // "gps" is matched case-sensitively and the others ignore case. getPreferredSource only
        // returns lowercase values.
        if ("gps".equals(preferredSource)) {
            gl = getGpsLookup();
        } else if ("wifi".equalsIgnoreCase(preferredSource)) {
            gl = getWifiLookup();
        } else if ("cell".equalsIgnoreCase(preferredSource)) {
            gl = getTowerLookup();
        } else {
            gl = null;
        }

        return gl;
    }

    public String getPreferredSource() {
        String result;
        GeoLocation towerLookup = getTowerLookup();
        GeoLocation wifiLookup = getWifiLookup();
        GeoLocation gpsLookup = getGpsLookup();

        // newest fix sorts first
        SortedSet<GeoLocation> ordered = new TreeSet<GeoLocation>(new Comparator<GeoLocation>() {
            @Override
            public int compare(GeoLocation a, GeoLocation b) {
                return -a.getTimestamp().compareTo(b.getTimestamp());
            }
        });

        if (towerLookup != null) {
            ordered.add(towerLookup);
        }
        if (wifiLookup != null) {
            ordered.add(wifiLookup);
        }
        if (gpsLookup != null) {
            ordered.add(gpsLookup);
        }

        // With no lookups set, the result is an empty string.
        if (ordered.size() < 1) {
            result = "";
        } else {
            GeoLocation first = null;
            GeoLocation next;

            // Compares the oldest fix against each newer one. If a newer one is preferred, the
            // oldest is dropped and the scan restarts. The loop ends when the oldest fix survives
            // every comparison, and that fix is chosen.
            while (!ordered.last().equals(first)) {
                first = ordered.last();
                SortedSet<GeoLocation> headSet = ordered.headSet(first);

                while (headSet.size() > 0) {
                    next = headSet.last();
                    GeoLocation preferred = choosePreferred(first, next);
                    if (preferred != null && !first.equals(preferred)) {
                        ordered.remove(first);
                        break;
                    }
                    headSet = ordered.headSet(next);
                }
            }

            // Maps the surviving fix back to its source by equals.
            if (towerLookup != null && first.equals(towerLookup)) {
                result = "cell";
            } else if (wifiLookup != null && first.equals(wifiLookup)) {
                result = "wifi";
            } else if (gpsLookup != null && first.equals(gpsLookup)) {
                result = "gps";
            } else {
                result = "";
            }
        }

        return result;
    }

}
