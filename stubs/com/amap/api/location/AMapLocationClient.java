package com.amap.api.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Replacement for AMap's location client, handing on to Android's LocationManager: GPS fixes at
 * the option's interval, each with the address Android's Geocoder gives for it; a once-option stops
 * after the first fix. When Android refuses the request, the listener gets a fix with an error code.
 */
public class AMapLocationClient {

    private final Context context;
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private int backgroundNotificationId;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.isOnceLocation()) {
                stopLocation();
            }
            AMapLocation fix = new AMapLocation(location);
            fix.setAddress(addressOf(location));
            if (listener != null) {
                listener.onLocationChanged(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        try {
            // Asks only Android's GPS provider, at the option's interval and with no minimum
            // distance. AMap's client also uses network positioning, which this replacement never
            // does.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0,
                    androidListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, e.getMessage());
        } catch (RuntimeException e) {
            fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION, e.getMessage());
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(androidListener);
    }

    /**
     * Shows the given notification under the given id while the client runs in the background.
     */
    public void enableBackgroundLocation(int notificationId, Notification notification) {
        // Only posts the notification. AMap's client also runs its location service in the
        // foreground with it, and this replacement does not.
        if (notification != null) {
            backgroundNotificationId = notificationId;
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Leaves the background mode, removing its notification when asked.
     */
    public void disableBackgroundLocation(boolean removeNotification) {
        if (removeNotification && backgroundNotificationId != 0) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(backgroundNotificationId);
        }
        backgroundNotificationId = 0;
    }

    private void fail(int errorCode, String errorInfo) {
        if (listener != null) {
            listener.onLocationChanged(new AMapLocation(errorCode, errorInfo));
        }
    }

    private String addressOf(Location location) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
