package com.ralnevan.android.sdk;

import android.location.Location;

/**
 * A point of a physical location delivered by the location provider.
 */
class GeoLocation implements Comparer.Similar, Labeled {

    private Double latitude;
	private Double longitude;
	private Float altitude;
	private Float accuracy;
	private Long timestamp;
	private Float speed;
	private Float bearing;

	/**
	 * Default constructor.
	 */
    public GeoLocation() {
	}

    /**
     * Converts a location instance to an internal geo
     * location class instance. 
     * 
     * @param location - the location to be converted
     */
	private GeoLocation(Location location) {
	    this.latitude = location.getLatitude();
	    this.longitude = location.getLongitude();
	    
	    // Missing optional readings are kept as null rather than zero.
	    this.altitude = (location.hasAltitude() ? (float) location.getAltitude() : null);
	    this.accuracy = (location.hasAccuracy() ? location.getAccuracy() : null);
	    
	    this.timestamp = location.getTime();
	    
	    this.speed = (location.hasSpeed() ? location.getSpeed() : null);
	    this.bearing = (location.hasBearing() ? location.getBearing() : null);
	}

	/**
	 * Distance between two locations in meters.
	 */
	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
	    // Haversine great circle distance. Example: 0.001 degrees of latitude gives about 111 m.
	    double R = 6371000; // radius of the earth in metres
	    
	    // calculate difference in rads
	    double dlat = Math.toRadians(lat2 - lat1), dlon = Math.toRadians(lon2 - lon1);

	    // haversine formula
	    double a = Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlon/2)
	        * Math.sin(dlon/2) + Math.sin(dlat/2) * Math.sin(dlat/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    
	    // return distance in metres
	    return R * c;
	}

	/**
	 * Creates a geocode location from an Android System location.
	 * 
	 * @param location The location to convert to geo coordinates. May be null.
	 * @return The location in internal geo coordinates, or null for a null location.
	 */
	public static GeoLocation fromLocation(Location location) {
		return location == null ? null : new GeoLocation(location);
	}

	/**
	 * Gets the accuracy radius of the location in meters. 
	 * @return The accuracy radius in meters.
	 */
	public Float getAccuracy() {
		return accuracy;
	}

	/**
	 * Gets the XML fragment describing the current element.
	 */
	@Override
	public String getLabel() {
		return LocationData.xmlElement("Lat", getLatitude())
		+ LocationData.xmlElement("Long", getLongitude())
		+ LocationData.xmlElement("Alt", getAltitude()) 
		+ LocationData.xmlElement("Accuracy", getAccuracy()) 
		+ LocationData.xmlElement("Timestamp", getTimestamp()) 
		+ LocationData.xmlElement("Speed", getSpeed()) 
		+ LocationData.xmlElement("Bearing", getBearing())
		;
	}

	/**
	 * Gets a value indicating whether there is accuracy information present.
	 * 
	 * @return Whether there is an accuracy radius present.
	 */
	public boolean hasAccuracy() {
		return accuracy != null;
	}

	/**
	 * Gets the altitude (Z coordinate) in meters above the WGS84 reference ellipsoid.
	 * @return The alititude in meters.
	 */
	public Float getAltitude() {
		return altitude;
	}

	/**
	 * Gets the latitude (X coordinate) coordinate in degrees.
	 * @return The latitude coordinate in degrees.
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * Compares two Android system locations for equality.
	 * @param o The other object to compare to.
	 * @return Whether other is logically equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GeoLocation)) return false;
		GeoLocation other = (GeoLocation) o;

		// Speed, bearing and timestamp do not take part in equality.
		return 
         Comparer.areDoublesClose(getLatitude(), other.getLatitude(), 1e-9)
			&& Comparer.areDoublesClose(getLongitude(), other.getLongitude(), 1e-9)
			&& Comparer.areFloatsClose(getAltitude(), other.getAltitude(), 1e-6f)
			&& Comparer.areFloatsClose(getAccuracy(), other.getAccuracy(), 1e-6f)
			;
	}

	/**
	 * Gets the longitude (Y coordinate) in degrees.
	 * @return the longitude in degrees.
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * Gets the timestamp of the moment when the recorded reading was cast.
	 */
	public Long getTimestamp() {
		return timestamp;
	}

	public Float getSpeed() {
		return speed;
	}

	public Float getBearing() {
		return bearing;
	}

	@Override
	public boolean isSimilar(Object o) {
		if (this == o) return true;
		if (!(o instanceof GeoLocation)) return false;
		GeoLocation other = (GeoLocation) o;

		// With no accuracy on either side the points must lie within 155 m; otherwise the
		// allowance is 90% of the summed radii. Example: accuracies 50 and 30 give 72 m.
		double allowance = 155;
		
		if (hasAccuracy() || other.hasAccuracy()) {
			allowance = 0;

			if (hasAccuracy())
				allowance += getAccuracy();
		   
			if (other.hasAccuracy())
				allowance += other.getAccuracy();

			allowance *= 0.9;
		}
		
		double distance = distanceMeters(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude()); 
       
		// Strict comparison: a zero allowance never counts as similar.
		return distance < allowance;
	}

	@Override
	public String toString() {
		return "[latitude: " + latitude + ", longitude: " + longitude + ", altitude: " + altitude + ", accuracy: " + accuracy 
		+ ", timestamp: " + timestamp + ", speed: "	+ speed + ", bearing: " + bearing + "]";
	}
}
