package com.amap.api.services.geocoder;

import android.location.Address;

/**
 * Replacement for AMap's address, read from an Android Address: the first address line is the
 * formatted address, admin area the province, locality the city, sub-locality the district,
 * thoroughfare the township (street level), feature name the neighbourhood, premises the building.
 */
public class RegeocodeAddress {

    private final Address address;

    public RegeocodeAddress(Address address) {
        this.address = address;
    }

    public String getFormatAddress() {
        return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
    }

    public String getCountry() {
        return address.getCountryName();
    }

    public String getProvince() {
        return address.getAdminArea();
    }

    public String getDistrict() {
        return address.getSubLocality();
    }

    public String getCity() {
        return address.getLocality();
    }

    public String getBuilding() {
        return address.getPremises();
    }

    public String getNeighborhood() {
        return address.getFeatureName();
    }

    public String getTownship() {
        return address.getThoroughfare();
    }
}
