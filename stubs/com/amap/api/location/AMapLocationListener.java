package com.amap.api.location;

/**
 * Replacement for AMap's location listener: gets each fix, or an error as a fix with a code.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
