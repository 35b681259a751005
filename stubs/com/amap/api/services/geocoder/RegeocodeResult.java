package com.amap.api.services.geocoder;

/**
 * Replacement for AMap's reverse-geocoding result.
 */
public class RegeocodeResult {

    /**
     * Unlike AMap's, keeps no query.
     */
    private final RegeocodeAddress regeocodeAddress;

    public RegeocodeResult(RegeocodeAddress regeocodeAddress) {
        this.regeocodeAddress = regeocodeAddress;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return regeocodeAddress;
    }
}
