package com.amap.api.services.geocoder;

/**
 * Replacement for AMap's forward-geocoding result; this app asks for none.
 */
public class GeocodeResult {
}
