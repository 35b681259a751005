package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Replacement for AMap's reverse-geocoding query: the point to name. Android's Geocoder takes no
 * radius or coordinate type, so those are not kept.
 */
public class RegeocodeQuery {

    private final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
