package cn.seltaren.driverapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.service.notification.StatusBarNotification;

import cn.seltaren.driverapp.MainActivity;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.testing.Phone;
import cn.seltaren.driverapp.testing.ShadowGeocoderWithAddresses;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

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

    @Test
    public void run() throws Exception {
        Application app = Phone.app();
        System.out.println("application: " + app.getClass().getName());
        Robolectric.buildActivity(MainActivity.class).setup();

        // The phone: location allowed, four sensors, an address for the place, a charged battery.
        Phone.grantLocation();
        Phone.allowNotifications(true);
        Phone.addSensors();
        ShadowGeocoderWithAddresses.addresses.add(Phone.address());
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);

        call("AndroidApp", "startBackgroundLocation");
        printNotifications(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started activity: " + (started == null ? "none" : started.getComponent().getClassName()));
        Phone.fix(90, 12f);

        call("AMap", "getLocationOnce", new PrintingPromise("AMap.getLocationOnce"));
        Phone.fix(90, 12f);
        call("AMap", "getAddress", Phone.LATITUDE, Phone.LONGITUDE, new PrintingPromise("AMap.getAddress"));
        Phone.idle();

        // The car moves: shaking acceleration at 20 Hz and a fix a second, until the trip starts.
        call("AliyunIot", "init", "a1ProductKey", "productSecret", "driver-001", "deviceSecret");
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; System.currentTimeMillis() < end && Phone.postedCount("trip_start") == 0; i++) {
            float shake = (float) (2 * Math.sin(i * 0.7));
            Phone.sense(Sensor.TYPE_ACCELEROMETER, shake, 1.5f + shake, 9.8f - shake);
            Phone.sense(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.05f * shake);
            Phone.sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, -40f);
            Phone.sense(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0.38f, 0.92f);
            if (i % 20 == 0) {
                Phone.fix(90, 12f);
            }
            Thread.sleep(50);
        }
        System.out.println("automatic trip: driving = " + DrivingStateCalculator.getInstance().isDriving());
        printNotifications(app);

        call("AliyunIot", "startTrip");
        System.out.println("manual trip status: " + DrivingStateCalculator.getInstance().checkDrivingStausByHuMan());
        call("AliyunIot", "stopTrip");
        System.out.println("manual trip status: " + DrivingStateCalculator.getInstance().checkDrivingStausByHuMan());

        System.out.println("properties posted to the IoT platform:");
        for (String line : Phone.posted()) {
            System.out.println("  " + line);
        }
    }

    /** As the bridge calls a module's @ReactMethod: found by module name and method name. */
    private static void call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = Phone.module(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                System.out.println("call " + moduleName + "." + methodName);
                method.invoke(module, args);
                Phone.idle();
                return;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    private static void printNotifications(Application app) {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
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
