package com.amap.api.location;

/**
 * Replacement for AMap's location options. The client reads the interval and the once flag;
 * Android's GPS provider serves every mode and purpose here.
 */
public class AMapLocationClientOption {

    public enum AMapLocationPurpose {
        Transport
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private long interval = 2000;
    private boolean onceLocation;

    public void setLocationCacheEnable(boolean enable) {
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setLocationPurpose(AMapLocationPurpose purpose) {
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setGpsFirst(boolean gpsFirst) {
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }
}
