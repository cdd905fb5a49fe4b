package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    private static final long NOW = 1300000000000L;

    private static GeoLocation fix(double lat, Float accuracy, long ageSeconds) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(19.0);
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        location.setTime(NOW - ageSeconds * 1000);
        return GeoLocation.fromLocation(location);
    }

    private static LocationData data(GeoLocation tower, GeoLocation wifi, GeoLocation gps) {
        LocationData data = new LocationData();
        data.setTowerLookup(tower);
        data.setWifiLookup(wifi);
        data.setGpsLookup(gps);
        return data;
    }

    @Test
    public void preferredFixWeighsAccuracyAgainstAge() {
        assertNull(new LocationData().getPreferredFix());
        // a fix with accuracy beats a newer one without, unless that one is 5 minutes newer
        GeoLocation accurate = fix(47.1, 30f, 60);
        assertSame(accurate, data(accurate, null, fix(47.2, null, 0)).getPreferredFix());
        GeoLocation vague = fix(47.2, null, 0);
        assertSame(vague, data(fix(47.1, 30f, 360), null, vague).getPreferredFix());
        // the more accurate fix wins unless the other is more than 5 minutes newer
        GeoLocation close = fix(47.3, 20f, 240);
        assertSame(close, data(null, close, fix(47.4, 50f, 0)).getPreferredFix());
        GeoLocation coarse = fix(47.4, 50f, 0);
        assertSame(coarse, data(null, fix(47.3, 20f, 360), coarse).getPreferredFix());
        // without accuracy the newer wins
        GeoLocation newer = fix(47.5, null, 0);
        assertSame(newer, data(newer, fix(47.6, null, 60), null).getPreferredFix());
        // the oldest fix is kept when it beats every newer one
        GeoLocation wifi = fix(47.7, 20f, 120);
        assertSame(wifi, data(fix(47.8, 500f, 0), wifi, fix(47.9, null, 30)).getPreferredFix());
    }

    @Test
    public void historyReportsRepeatsBeforeStreaks() {
        RecentItemHistory history = new RecentItemHistory();
        // fixes a few metres apart are similar but not equal: a streak, state 2 after three
        for (int i = 0; i < 3; i++) {
            history.add(data(null, null, fix(47.0 + i * 0.0001, null, 0)));
            assertEquals(0, history.getState());
        }
        history.add(data(null, null, fix(47.0003, null, 0)));
        assertEquals(2, history.getState());
        // the same data over and over is repeating, which wins over the streak
        LocationData same = data(null, null, fix(47.5, null, 0));
        for (int i = 0; i < 5; i++) {
            history.add(same);
        }
        assertEquals(1, history.getState());
        assertSame(same, history.getLast());
        // data far away ends both
        history.add(data(null, null, fix(48.0, null, 0)));
        assertEquals(0, history.getState());
    }
}
