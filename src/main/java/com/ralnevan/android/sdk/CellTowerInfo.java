/*
 * Holds one cell tower's cell id, location area code, mobile country code and mobile network code,
 * and compares towers on top of the parent's own checks. isSimilar leaves out the cell id, so
 * neighbouring cells of one area and network match; equals needs all four codes to agree. toString
 * gives readable text after the parent's text, and getLabel gives a tower XML element that holds
 * the parent's label.
 */
package com.ralnevan.android.sdk;

class CellTowerInfo extends SimilarItem implements Comparer.Similar, Labeled {
    public CellTowerInfo() {}

    private Integer cellId;
    private Integer locAreaCode;
    private Integer mobileCountryCode;
    private Integer mobileNetworkCode;

    public Integer getCellId() {
        return cellId;
    }
    public void setCellId(Integer cellId) {
        this.cellId = cellId;
    }
    
    public Integer getLocAreaCode() {
        return locAreaCode;
    }
    public void setLocAreaCode(Integer locAreaCode) {
        this.locAreaCode = locAreaCode;
    }
    
    public Integer getMobileCountryCode() {
        return mobileCountryCode;
    }
    public void setMobileCountryCode(Integer mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }
    
    public Integer getMobileNetworkCode() {
        return mobileNetworkCode;
    }
    public void setMobileNetworkCode(Integer mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    /**
     * Needs the parent's similarity check plus equal area, country and network codes; the cell id
     * is not compared, so towers 101 and 102 in the same area and network are similar but not
     * equal.
     */
    private boolean matchesSimilar(CellTowerInfo other) {
        return super.isSimilar(other) &&
                Comparer.areEqual(getLocAreaCode(), other.getLocAreaCode()) &&
                Comparer.areEqual(getMobileCountryCode(), other.getMobileCountryCode()) &&
                Comparer.areEqual(getMobileNetworkCode(), other.getMobileNetworkCode());
    }

    /**
     * Full match: the parent's equals plus all four codes, the cell id included.
     */
    private boolean matchesEqual(CellTowerInfo other) {
        return super.equals(other) &&
                Comparer.areEqual(getCellId(), other.getCellId()) &&
                Comparer.areEqual(getLocAreaCode(), other.getLocAreaCode()) &&
                Comparer.areEqual(getMobileCountryCode(), other.getMobileCountryCode()) &&
                Comparer.areEqual(getMobileNetworkCode(), other.getMobileNetworkCode());
    }

    @Override
    public boolean isSimilar(Object other) {
        if (this == other) {
            return true;
        }

        // instanceof is false for null as well as for other types, so both return false before the
        // cast.
        if (!(other instanceof CellTowerInfo)) {
            return false;
        }

        return matchesSimilar((CellTowerInfo)other);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof CellTowerInfo)) {
            return false;
        }

        return matchesEqual((CellTowerInfo)other);
    }

    @Override
    public String toString() {
        String piece = super.toString();
        StringBuilder sb = new StringBuilder();
        // The parent's text and its ", " separator are added only when that text is non-empty;
        // otherwise the result starts at "cellId: ". A null code is appended as the text null.
        if (piece != null && piece.length() >= 1) {
            sb.append(piece);
            sb.append(", ");
        }

        sb.append("cellId: ");
        sb.append(cellId);

        sb.append(", locAreaCode: ");
        sb.append(locAreaCode);
        
        sb.append(", mobileCountryCode: ");
        sb.append(mobileCountryCode);
        
        sb.append(", mobileNetworkCode: ");
        sb.append(mobileNetworkCode);

        return sb.toString();
    }

    @Override
    public String getLabel() {
        StringBuilder result = new StringBuilder();

        result.append(super.getLabel());
        // Child elements follow the parent's label in the fixed order CellId, LAC, MCC, MNC, and
        // the whole run becomes the content of one tower element.
        result.append(LocationData.xmlElement("CellId", cellId));
        result.append(LocationData.xmlElement("LAC", locAreaCode));
        result.append(LocationData.xmlElement("MCC", mobileCountryCode));
        result.append(LocationData.xmlElement("MNC", mobileNetworkCode));

        return LocationData.xmlElement("tower", result.toString());
    }

}
