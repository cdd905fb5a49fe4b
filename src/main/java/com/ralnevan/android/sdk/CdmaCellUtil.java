package com.ralnevan.android.sdk;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

/**
 * Holds the CDMA lookups apart so that the class load below fails fast where CdmaCellLocation is
 * absent, instead of failing inside a caller.
 */
class CdmaCellUtil {

    static {
        try {
            // Forces the class to resolve at static init, so a platform without CDMA support
            // throws RuntimeException when this class is first used.
            Class.forName("android.telephony.cdma.CdmaCellLocation");
        } catch (final ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }   

    /**
     * Get the CDMA specific networkId, or null if the location is not a CDMA location.
     * @param location the cell location.
     * @return the networkId or null if it's not found.
     */
    public static Integer getCdmaNetworkId(CellLocation location) {
        // instanceof is false for null, so a null location also returns null.
        if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation)location;
            return cdmaLocation.getNetworkId();
        } else
            return null;
    }

    /**
     * Get the CDMA specific systemId, or null if the location is not a CDMA location.
     * @param location the cell location.
     * @return the systemId or null if it's not found.
     */
    public static Integer getCdmaSystemId(CellLocation location) {
        if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation)location;
            return cdmaLocation.getSystemId();
        } else
            return null;
    }


    /**
     * Gets the CDMA base station id.
     * 
     * @param location the location.
     * @return the base station id or null if it is not found.
     */
    public static Integer getCdmaBaseStationId(CellLocation location) {
        if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
            return cdmaLocation.getBaseStationId();
        } else
            return null;
    }


    /**
     * Build.VERSION.SDK is a string, so it is parsed here; a non-numeric value throws
     * NumberFormatException.
     */
    public static boolean isSdkVersionAtLeast5() {
        return Integer.parseInt(Build.VERSION.SDK) >= 5;
    }
}
