/*
 * Every helper reaches the app through Robolectric's Application. Sensor events and GPS fixes
 * travel through the system services' shadows to whatever listeners the app registered, and what
 * the app posts to the IoT platform is read back from the "LinkKit" log tag. Tests call reset
 * first. addSensors must come before module init, so there are sensors to register on.
 * grantLocation comes before the app starts location, and the app starts location before fix.
 */
package cn.seltaren.driverapp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.iot.AliyunIotManager;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.sensor.HarshTypeCalculator;
import cn.seltaren.driverapp.sensor.SensorDataManager;
import cn.seltaren.driverapp.sensor.SensorDataRecorder;
import cn.seltaren.driverapp.util.BackgroundLocationNotification;
import cn.seltaren.driverapp.util.DrivingStateNotification;
import cn.seltaren.driverapp.util.PermissionUtil;

import com.aliyun.alink.linkkit.api.LinkKit;
import com.facebook.react.bridge.NativeModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The phone as Robolectric gives it: permissions, fixes through the location service, events
 * through the sensor service, and what the app shows and posts.
 */
public final class Phone {

    /**
     * Every fix carries these coordinates, and tests compare posted values against them.
     */
    public static final double LONGITUDE = 121.4737;
    public static final double LATITUDE = 31.2304;

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A native module as JavaScript finds it: by name, from MainApplication's React packages. */
    public static NativeModule module(String name) {
        // The cast requires the test Application to be MainApplication.
        return ((MainApplication) app()).getReactNativeHost().getNativeModule(name);
    }

    /**
     * A new process for each test: Robolectric makes a new Application, so the app's singletons and
     * the services its notifications cached go.
     */
    public static void reset() {
        // Nulling each singleton makes the next getInstance build a new one bound to the current
        // Application.
        AMapManager.sInstance = null;
        AliyunIotManager.sInstance = null;
        DrivingStateCalculator.sInstance = null;
        HarshTypeCalculator.sInstance = null;
        SensorDataManager.sInstance = null;
        SensorDataRecorder.sInstance = null;
        PermissionUtil.sInstance = null;
        // The deinit shows up in posted as a "deinit" line, which TripTest counts.
        LinkKit.getInstance().deinit();
        // Both notification classes cache the manager and a channel-created flag in static fields.
        // Clearing them makes the next notification fetch the new Application's manager and create
        // its channel again.
        for (Class<?> notification : new Class<?>[]{DrivingStateNotification.class, BackgroundLocationNotification.class}) {
            ReflectionHelpers.setStaticField(notification, "notificationManager", null);
            ReflectionHelpers.setStaticField(notification, "isCreatedChannel", false);
        }
    }

    public static void grantLocation() {
        // Includes background location as well as fine and coarse.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix a second later than the last, as the 1000 ms interval asks. */
    public static void fix(double bearingDegrees, float speedMetresPerSecond) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(LONGITUDE);
        location.setLatitude(LATITUDE);
        // Location takes the bearing in degrees, unlike the radians tests write straight into
        // AMapManager's array.
        location.setBearing((float) bearingDegrees);
        // In metres per second, so 10f is 36 km/h.
        location.setSpeed(speedMetresPerSecond);
        location.setTime(System.currentTimeMillis());
        // Read after the clock advance, so it moves forward with each fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers to the registered listeners, and idle then runs any callbacks they posted to
        // the main looper before fix returns.
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** What the Geocoder knows of the place the fixes give. */
    public static Address address() {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "上海市黄浦区南京东路100号");
        address.setCountryName("中国");
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        address.setThoroughfare("南京东路街道");
        address.setPremises("和平饭店");
        return address;
    }

    public static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    public static void addSensors() {
        // The four types the app's listeners use; without them, getDefaultSensor in sense finds
        // nothing.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    public static void sense(int type, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build(), sensor);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Device info given and LinkKit initialised, as a trip start does. */
    public static void connectIot() {
        // All four device fields are set before init, unlike TripTest's movingCar, which leaves
        // out the product secret.
        AliyunIotManager iot = AliyunIotManager.getInstance();
        iot.setProductKey("a1ProductKey");
        iot.setProductSecret("productSecret");
        iot.setDeviceName("driver-001");
        iot.setDeviceSecret("deviceSecret");
        iot.init();
    }

    /** The properties posted to the IoT platform, "name = value", in order. */
    public static List<String> posted() {
        // Keeps the log's order, so tests can take the first match.
        return ShadowLog.getLogsForTag("LinkKit").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    public static long postedCount(String property) {
        // The " = " suffix keeps "harsh" from also counting "harsh_time" lines.
        return posted().stream().filter(line -> line.startsWith(property + " = ")).count();
    }

    public static void allowNotifications(boolean allowed) {
        // IMPORTANCE_NONE is how a test turns the app's notifications off.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .setImportance(allowed ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_NONE);
    }

    public static String notificationText(int id) {
        NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(id);
        // Null when nothing is posted under the id; otherwise the EXTRA_TEXT string.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Polls every 50 ms and returns true as soon as the condition holds.
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition that turns true right at the end still
        // counts; otherwise false, without throwing.
        return condition.getAsBoolean();
    }
}
