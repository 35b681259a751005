package cn.seltaren.driverapp.amap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;

import cn.seltaren.driverapp.MainActivity;
import cn.seltaren.driverapp.RequestPermissionActivity;
import cn.seltaren.driverapp.app.AppModule;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.testing.Phone;
import cn.seltaren.driverapp.testing.RecordingPromise;
import cn.seltaren.driverapp.testing.ShadowGeocoderWithAddresses;
import cn.seltaren.driverapp.util.BackgroundLocationNotification;
import cn.seltaren.driverapp.util.PermissionUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderWithAddresses.class)
public class LocationTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.reset();
        ShadowGeocoderWithAddresses.addresses.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void backgroundLocationAsksThenRunsEverySecondAndFillsTheLocation() {
        ((AppModule) Phone.module("AndroidApp")).startBackgroundLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionUtil.PERMISSION_REQUEST_CODE, request.requestCode);
        assertTrue(shadowOf(Phone.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        Phone.grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted(request.requestedPermissions.length));
        List<LocationRequest> running = shadowOf(Phone.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1000, running.get(0).getIntervalMillis());
        assertEquals("为了准确记录行程，正在后台持续运行", Phone.notificationText(BackgroundLocationNotification.NOTIFY_ID));
        assertEquals(RequestPermissionActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(notificationManager()).getNotification(BackgroundLocationNotification.NOTIFY_ID).contentIntent.isImmutable());

        Phone.fix(90, 10f);
        assertArrayEquals(new double[]{Phone.LONGITUDE, Phone.LATITUDE, Math.PI / 2, 36.0}, AMapManager.getInstance().getLocation(), 1e-5);

        AMapManager.getInstance().stopBackgroundLocation();
        assertTrue(shadowOf(Phone.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(notificationManager()).getNotification(BackgroundLocationNotification.NOTIFY_ID));
    }

    @Test
    public void belowAndroid10TheFineLocationGrantStartsLocation() {
        Phone.grantLocation();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            activity.onRequestPermissionsResult(PermissionUtil.PERMISSION_REQUEST_CODE,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, granted(2));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(shadowOf(Phone.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aDeniedAnswerStartsNoLocationButStillLeadsToTheGuidePage() {
        ((AppModule) Phone.module("AndroidApp")).startBackgroundLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied(request.requestedPermissions.length));
        assertTrue(shadowOf(Phone.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(RequestPermissionActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationOnceResolvesLongitudeLatitudeAndAddress() {
        ShadowGeocoderWithAddresses.addresses.add(Phone.address());
        Phone.grantLocation();
        RecordingPromise promise = new RecordingPromise();
        ((AMapModule) Phone.module("AMap")).getLocationOnce(promise);
        Phone.fix(90, 10f);
        Phone.fix(90, 10f);

        assertEquals(1, promise.settled);
        assertEquals(String.valueOf(Phone.LONGITUDE), promise.value.getString("longitude"));
        assertEquals(String.valueOf(Phone.LATITUDE), promise.value.getString("latitude"));
        assertEquals("上海市黄浦区南京东路100号", promise.value.getString("address"));
    }

    @Test
    public void locationOnceRejectsWithTheFixErrorCode() {
        RecordingPromise promise = new RecordingPromise();
        ((AMapModule) Phone.module("AMap")).getLocationOnce(promise);
        // Robolectric's location service refuses nothing, so the refusal comes as the fix would
        AMapLocationListener listener = ReflectionHelpers.getField(PermissionUtil.getInstance(), "aMapOnceLocationListener");
        listener.onLocationChanged(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission"));
        assertEquals(1, promise.settled);
        assertEquals("12", promise.rejectCode);
    }

    @Test
    public void addressOfAPointResolvesItsParts() {
        ShadowGeocoderWithAddresses.addresses.add(Phone.address());
        RecordingPromise promise = new RecordingPromise();
        ((AMapModule) Phone.module("AMap")).getAddress(Phone.LATITUDE, Phone.LONGITUDE, promise);
        Phone.idle();

        assertEquals("上海市黄浦区南京东路100号", promise.value.getString("formattedAddress"));
        assertEquals("中国", promise.value.getString("country"));
        assertEquals("上海市", promise.value.getString("province"));
        assertEquals("黄浦区", promise.value.getString("district"));
        assertEquals("南京东路街道", promise.value.getString("township"));
        assertEquals("和平饭店", promise.value.getString("building"));
    }

    @Test
    public void addressOfAPointRejectsWithTheSearchCodeWhenNoneIsFound() {
        RecordingPromise promise = new RecordingPromise();
        ((AMapModule) Phone.module("AMap")).getAddress(Phone.LATITUDE, Phone.LONGITUDE, promise);
        Phone.idle();
        assertEquals(1, promise.settled);
        assertEquals("1901", promise.rejectCode);
    }

    @Test
    public void whileDrivingEveryThirdFixIsKeptUpToFortyAndEvery120thPostsTheTrack() {
        Phone.grantLocation();
        Phone.connectIot();
        AMapManager.getInstance().startBackgroundLocation();
        DrivingStateCalculator.getInstance().setDrivingStatus(DrivingStateCalculator.DrivingStatus.Driving);
        DrivingStateCalculator.getInstance().checkDrivingStausByHuMan();

        for (int i = 0; i < 119; i++) {
            Phone.fix(90, 10f);
        }
        assertEquals(0, Phone.postedCount("loc"));
        Phone.fix(90, 10f);
        assertEquals(1, Phone.postedCount("loc"));
        String track = Phone.posted().stream().filter(line -> line.startsWith("loc = ")).findFirst().get();
        assertEquals(40, track.split(",").length);
        assertTrue(track.startsWith("loc = " + Phone.LONGITUDE + "|" + Phone.LATITUDE + "|"));

        for (int i = 0; i < 6; i++) {
            Phone.fix(90, 10f);
        }
        assertEquals(40, AMapManager.getInstance().getLocationArray().size());
        assertEquals(40, AMapManager.getInstance().getLocationTimeStampArray().size());

        DrivingStateCalculator.getInstance().setDrivingStatus(DrivingStateCalculator.DrivingStatus.NotDriving);
        DrivingStateCalculator.getInstance().checkDrivingStausByHuMan();
        Phone.fix(90, 10f);
        assertTrue(AMapManager.getInstance().getLocationArray().isEmpty());
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int[] granted(int count) {
        int[] results = new int[count];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        return results;
    }

    private static int[] denied(int count) {
        int[] results = new int[count];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        return results;
    }
}
