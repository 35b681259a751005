package cn.seltaren.driverapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import cn.seltaren.driverapp.MainActivity;
import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.testing.ShadowGeocoderWithAddresses;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Locale;

/**
 * The start: Robolectric stands in for the phone. It creates MainApplication from the manifest and
 * opens MainActivity; the example then does the JavaScript host's part, taking the native modules
 * from MainApplication's React packages by name and calling them, while it feeds sensor events
 * and location fixes through Robolectric's sensor and location services. It prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderWithAddresses.class)
public class DriverAppExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(DriverAppExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private LocationManager locationManager;
    private SensorManager sensorManager;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Robolectric.buildActivity(MainActivity.class).setup();

        // The phone: location allowed, four sensors, GPS, an address for the place, a battery.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "上海市黄浦区南京东路100号");
        address.setCountryName("中国");
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        address.setThoroughfare("南京东路街道");
        ShadowGeocoderWithAddresses.addresses.add(address);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);

        ReactNativeHost host = ((MainApplication) app).getReactNativeHost();

        call(host, "AndroidApp", "startBackgroundLocation");
        idle();
        printNotifications();
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started activity: " + (started == null ? "none" : started.getComponent().getClassName()));
        fix(12.0f);

        call(host, "AMap", "getLocationOnce", new PrintingPromise("AMap.getLocationOnce"));
        fix(12.0f);
        call(host, "AMap", "getAddress", 31.2304, 121.4737, new PrintingPromise("AMap.getAddress"));
        idle();

        // The phone moves: shaking acceleration at 20 Hz and a fix a second, until the trip starts.
        call(host, "AliyunIot", "init", "a1ProductKey", "productSecret", "driver-001", "deviceSecret");
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; System.currentTimeMillis() < end && !DrivingStateCalculator.getInstance().isDriving(); i++) {
            float shake = (float) (2 * Math.sin(i * 0.7));
            sense(Sensor.TYPE_ACCELEROMETER, shake, 1.5f + shake, 9.8f - shake);
            sense(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.05f * shake);
            sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, -40f);
            sense(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0.38f, 0.92f);
            if (i % 20 == 0) {
                fix(12.0f);
            }
            Thread.sleep(50);
        }
        System.out.println("automatic trip: driving = " + DrivingStateCalculator.getInstance().isDriving());
        printNotifications();

        call(host, "AliyunIot", "startTrip");
        System.out.println("after AliyunIot.startTrip: " + DrivingStateCalculator.getInstance().checkDrivingStausByHuMan());
        call(host, "AliyunIot", "stopTrip");
        System.out.println("after AliyunIot.stopTrip: " + DrivingStateCalculator.getInstance().checkDrivingStausByHuMan());

        System.out.println("properties posted to the IoT platform:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LinkKit")) {
            System.out.println("  " + item.msg);
        }
    }

    /** As the bridge calls a module's @ReactMethod: found by module name and method name. */
    private static void call(ReactNativeHost host, String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = host.getNativeModule(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                System.out.println("call " + moduleName + "." + methodName);
                method.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /** A fix a second, as the 1000 ms interval asks. */
    private void fix(float speedMetresPerSecond) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(121.4737);
        location.setLatitude(31.2304);
        location.setBearing(90);
        location.setSpeed(speedMetresPerSecond);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private void sense(int type, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build(), sensor);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printNotifications() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("notification " + shown.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static class PrintingPromise implements Promise {
        private final String call;

        PrintingPromise(String call) {
            this.call = call;
        }

        @Override
        public void resolve(Object value) {
            System.out.println(call + " resolved: " + value);
        }

        @Override
        public void reject(String code, String message) {
            System.out.println(call + " rejected: " + code + " " + message);
        }
    }
}
