package com.amap.api.location;

import android.location.Location;

/**
 * Replacement for AMap's fix: an Android Location with an error code (0 for a fix), the error's
 * text and the address Android's Geocoder found for it.
 */
public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    /** Android refused the request for want of a location permission. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    /** Android refused the request for another reason, such as no GPS provider. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 13;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = address;
    }
}
