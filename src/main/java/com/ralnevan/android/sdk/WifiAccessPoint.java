package com.ralnevan.android.sdk;

/**
 * Represents a wireless access point, as delivered by the location provider.
 */
class WifiAccessPoint extends ConnectionState implements Comparer.Similar, Labeled {

    private String wifiId;

    /**
     * Default constructor.
     */
    public WifiAccessPoint() {
    }

    /**
     * Compares two access point objects by the base similarity.
     */
    private boolean matchesWifi(WifiAccessPoint ap) {
    	// Similarity uses only the base connection state and ignores the wifi id.
    	return super.isSimilar(ap);
    }

    /**
     * Determine equality by the base equality and the device Id.
     * 
     * @param ap - an object to compare for equality
     * @return true when the two access points are the same
     */
    private boolean equalsWifi(WifiAccessPoint ap) {
    	// Equality also requires matching wifi ids, so access points may be similar without being
    	// equal.
    	return super.equals(ap) && Comparer.areEqual(getWifiId(), ap.getWifiId());
    }

    /**
     * Set the wireless AP identification.
     */
    public void setWifiId(String id) {
    	wifiId = id;
    }

    /**
     * Gets the wireless AP label XML fragment.
     * @return The wireless AP label XML fragment.
     */
    @Override
    public String getLabel() {
		return LocationData.xmlElement("wifi",	
				super.getLabel() + 
				LocationData.xmlElement("APId", wifiId));
    }

    /**
     * Gets the wireless network device id.
     * @return the wireless network device id.
     */
    public String getWifiId() {
    	return wifiId;
    }

    @Override
	public boolean equals(Object o) {
 		if (this == o) return true;
		if (!(o instanceof WifiAccessPoint)) return false;
		WifiAccessPoint other = (WifiAccessPoint) o;
		return equalsWifi(other);
	}

	@Override
	public boolean isSimilar(Object o) {
 		if (this == o) return true;
		if (!(o instanceof WifiAccessPoint)) return false;
		WifiAccessPoint other = (WifiAccessPoint) o;
		return matchesWifi(other);
	}

	@Override
	public String toString() {
		String superValue = super.toString();
		// The base text is followed by a comma only when it is not empty.
		return (superValue != null && superValue.length() >= 1 ? superValue + ", " : "") +
				"wifiId: " + wifiId;
	}
}
