/*
 * Keeps one shared location tracker. A continuous AMap client fires roughly once a second and runs
 * in background mode, and a second client serves single fixes. Each successful fix overwrites a
 * four-slot array (longitude, latitude, bearing, speed). While DrivingStateCalculator reports
 * driving, every third fix is added to a rolling history and every 120th fix triggers
 * AliyunIotManager.reportLocation; when not driving, the history is cleared. The getters return
 * the live array and lists, not copies, and the listener changes them without locking.
 */
package cn.seltaren.driverapp.amap;

import android.util.Log;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.iot.AliyunIotManager;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.util.BackgroundLocationNotification;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.Date;

public class AMapManager {
    private final static String TAG = "AMapManager";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    public volatile static AMapManager sInstance;

    /**
     * Changed in place by each fix, so a caller holding this reference sees later values.
     */
    private double[] location = new double[4];
    /**
     * Runs parallel to locationTimeStampArray: entry i there is the time of entry i here, and both
     * are added to and trimmed together.
     */
    private ArrayList<double[]> locationArray = new ArrayList<double[]>();
    private ArrayList<Long> locationTimeStampArray = new ArrayList<Long>();

    /**
     * Wall-clock milliseconds of the latest successful fix; 0 before the first.
     */
    private long locationTimeStamp;

    private AMapLocationClient locationClient;

    private AMapLocationClient onceLocationClient;

    public static AMapManager getInstance() {

        if (sInstance == null) {
            synchronized (AMapManager.class) {
                if (sInstance == null) {
                    sInstance = new AMapManager();
                }
            }
        }

        return sInstance;
    }

    public double[] getLocation() {
        return location;
    }

    public ArrayList<double[]> getLocationArray() {
        return locationArray;
    }

    public ArrayList<Long> getLocationTimeStampArray() {
        return locationTimeStampArray;
    }

    public long getLocationTimeStamp() {
        return locationTimeStamp;
    }

    /**
     * Cap on history entries: adding a 41st drops the oldest, so at most 40 remain.
     */
    int GPS_COUNT = 40;
    /**
     * Both counters advance only on driving fixes and are reset only when they reach their limit,
     * so a partial count carries over between driving spells.
     */
    int timeoutTag = 0;
    int collectorTag = 0;

    AMapLocationListener locationListener = aMapLocation -> {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                locationTimeStamp = new Date().getTime();

                // Rounds to six decimals, e.g. 116.4073959 becomes 116407395.9, rounds to
                // 116407396, then 116.407396.
                double longitude = Math.round(aMapLocation.getLongitude() * 1000000) / 1000000.0;
                double latitude = Math.round(aMapLocation.getLatitude() * 1000000) / 1000000.0;
                // bearing in radians, speed in km/h
                double orientation = aMapLocation.getBearing() * Math.PI / 180;
                // Converts metres per second to km/h, e.g. 10 × 3.6 = 36.
                double speed = aMapLocation.getSpeed() * 3.6;

                location[0] = longitude;
                location[1] = latitude;
                location[2] = orientation;
                location[3] = speed;

                if (DrivingStateCalculator.getInstance().isDriving()) {
                    collectorTag++;
                    // With the 1000 ms interval this is about every 3 seconds.
                    if (collectorTag == 3) {
                        collectorTag = 0;
                        Log.d(TAG, "3 秒保存一次数据。。。。。。。");
                        // A new array is stored, so later changes to location do not alter the
                        // history.
                        locationArray.add(new double[]{longitude, latitude, orientation, speed});
                        // Timestamp is taken again, so it can differ slightly from
                        // locationTimeStamp.
                        locationTimeStampArray.add(new Date().getTime());
                        if (locationArray.size() > GPS_COUNT) {
                            locationArray.remove(0);
                            locationTimeStampArray.remove(0);
                        }
                    }
                    timeoutTag++;
                    // 120 driving fixes at the 1000 ms interval is about two minutes.
                    if (timeoutTag == 120) {
                        timeoutTag = 0;
                        Log.d(TAG, "上报数据。。。。。。。");
                        AliyunIotManager.getInstance().reportLocation();
                    }
                } else {
                    // Stopping driving drops the whole history at once.
                    if (locationArray.size() > 0) {
                        locationArray.clear();
                        locationTimeStampArray.clear();
                    }
                }

            } else {
                // A failed fix leaves location and locationTimeStamp at their previous values; a
                // null fix is ignored.
                Log.e(TAG, "location Error");
                Log.e(TAG, "location Error Code: " + aMapLocation.getErrorCode());
                Log.e(TAG, "location Error Info: " + aMapLocation.getErrorInfo());
            }
        }
    };

    /**
     * Reuses the client across calls; stopLocation before startLocation restarts a running session
     * with the fresh option and listener.
     */
    public void startBackgroundLocation() {
        if (null == this.locationClient) {
            this.locationClient = new AMapLocationClient(MainApplication.getInstance());
        }

        AMapLocationClientOption locationOption = getDefaultOption();

        this.locationClient.setLocationOption(locationOption);
        this.locationClient.setLocationListener(locationListener);
        this.locationClient.stopLocation();
        this.locationClient.startLocation();
        // Background mode shows the notification from BackgroundLocationNotification under
        // NOTIFY_ID.
        this.locationClient.enableBackgroundLocation(BackgroundLocationNotification.NOTIFY_ID, BackgroundLocationNotification.build());
    }

    /**
     * Does nothing if startBackgroundLocation was never called.
     */
    public void stopBackgroundLocation() {
        if (null != this.locationClient) {
            this.locationClient.stopLocation();
            // Ends the background mode that startBackgroundLocation enabled, and its notification.
            this.locationClient.disableBackgroundLocation(true);
        }
    }


    /**
     * Uses its own client so a single fix does not replace the continuous client's listener or
     * options; the result goes only to the caller's listener, not into location.
     */
    public void startOnceLocation(AMapLocationListener locationListener) {
        if (null == this.onceLocationClient) {
            this.onceLocationClient = new AMapLocationClient(MainApplication.getInstance());
        }
        AMapLocationClientOption locationOption = getDefaultOption();
        // Overrides the false set in getDefaultOption.
        locationOption.setOnceLocation(true);
        this.onceLocationClient.setLocationOption(locationOption);
        this.onceLocationClient.setLocationListener(locationListener);
        this.onceLocationClient.stopLocation();
        this.onceLocationClient.startLocation();
    }

    /**
     * 根据默认参数获取一个定位客户端参数
     */
    private AMapLocationClientOption getDefaultOption() {
        // The 1000 ms interval set here is what the fix counts in locationListener are based on.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationCacheEnable(true);
        //可选，设置是否单次定位，默认是false
        mOption.setOnceLocation(false);
        // 可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
        mOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(false);
        mOption.setInterval(1000);
        return mOption;
    }
}
