package com.torroza.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;

import com.torroza.android.internal.TorrozaLog;

public class DefaultDeviceLocationImplementation implements DeviceLocation {

	static public final int LOC_PRECISION = 4;
	
	LocationManager locationManager;

    public DefaultDeviceLocationImplementation(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public Location getLocation() {

        TorrozaLog.d("getCoordinates start");

        Location coordinates = null;

        // gather all coordinates using last known location API call
        float leastInaccuracy = Float.MAX_VALUE;
        // Any real fix time is later than this starting value.
        long leastStaleness = Long.MIN_VALUE;

        for (String provider : locationManager.getAllProviders()) {
            // get the location information
        	if (!provider.equals(LocationManager.GPS_PROVIDER)) {
        	}
        	else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
        	}
            // A provider the app lacks the permission for is skipped.
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location != null) {
                float fillInaccuracy = location.getAccuracy();
                long fillStaleness = location.getTime();
                // A GPS time in the future loses 86,400,000 ms, so it wins only through better
                // accuracy.
                if (fillStaleness > System.currentTimeMillis() && provider.equals(LocationManager.GPS_PROVIDER)) {
                    // we get a bogus GPS time, so apply a 24 hour staleness penalty.
                    // this provider will only be selected if its accuracy is better
                    fillStaleness -= DateUtils.DAY_IN_MILLIS;
                }
                // Ties keep the provider seen first.
                if (fillInaccuracy < leastInaccuracy) {
                    // greatest priority: better accuracy
                    TorrozaLog.d("getCoordinates 1: " + provider);
                    leastInaccuracy = fillInaccuracy;
                    leastStaleness = fillStaleness;
                    coordinates = location;
                } else if (leastInaccuracy == Float.MAX_VALUE &&
                        fillStaleness > leastStaleness) {
                    // no location with a usable accuracy yet:
                    // choose the fresher location
                    TorrozaLog.d("getCoordinates 2: " + provider);
                    coordinates = location;
                    leastStaleness = fillStaleness;
                }
            }
        }
        
        // Null when no provider has a last known location.
        return coordinates;
	}
}
