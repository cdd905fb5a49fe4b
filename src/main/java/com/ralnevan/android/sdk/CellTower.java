package com.ralnevan.android.sdk;

/**
 * Represents a single cell tower. Not much is known about the cell tower itself.
 * Identification is possible using the unique SystemId (SID), NetworkId (NID), and BaseStationId (BID).
 */
class CellTower extends SimilarItem implements Comparer.Similar, Labeled {

    private Integer sid;
    private Integer nid;
    private Integer bid;

    /**
     * Default constructor.
     */
    public CellTower() {
    }

    /**
     * Constructor setting all identification properties.
     * 
     * @param sid - System Identification Number
     * @param nid - Network Identification Number
     * @param bid - Base Station Identification Number
     */
    public CellTower(Integer sid, Integer nid, Integer bid) {
        this.sid = sid;
        this.nid = nid;
        this.bid = bid;
    }

    /**
     * Get the XML fragment referring to the current object.
     */
    @Override
    public String getLabel() {
		// The tower element wraps the base label followed by sid, nid and bid.
		return LocationData.xmlElement("tower", 
				super.getLabel() + 
				LocationData.xmlElement("sid", sid) +
				LocationData.xmlElement("nid", nid) +
				LocationData.xmlElement("bid", bid));
    }

    @Override
	public String toString() {
		String superValue = super.toString();
		// The base text is followed by a comma only when it is not empty.
		return (superValue != null && superValue.length() >= 1 ? superValue + ", " : "") +
				"sid: " + sid + 
				", nid: " + nid +
				", bid: " + bid;
	}
}
