package com.torroza.android;

import android.location.Location;

/**
 * Supplies the device location that targeting and the ad URL macros use. Set one with
 * {@link TorrozaAdManager#setLocationAwareness(DeviceLocation)}, for example a
 * {@link DefaultDeviceLocationImplementation}.
 */
public interface DeviceLocation {

	/**
	 * @return the current location, or null when none is known.
	 */
	public Location getLocation();
}
