/*
 * Runs the detector's own tick against a car moving east while the phone shakes, and watches the
 * effects. Those effects are the properties LinkKit logs (read through Phone.posted), the
 * driving-state notification, and isDriving. The first test covers a start followed by an end
 * after three quiet minutes. The second gives no device secret, so the IoT init fails, yet the
 * trip must still start, and only once.
 */
package cn.seltaren.driverapp.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.iot.AliyunIotManager;
import cn.seltaren.driverapp.testing.Phone;
import cn.seltaren.driverapp.util.DrivingStateNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TripTest {

    @Test
    public void aDrivingResultWithHeadingAndSpeedStartsTheTripAndThreeQuietMinutesEndIt() throws Exception {
        DrivingStateCalculator calculator = movingCar("deviceSecret");
        // The tick runs in the background, so the test polls for up to ten seconds.
        assertTrue(Phone.waitFor(() -> Phone.postedCount("trip_start") == 1, 10000));
        assertTrue(calculator.isDriving());
        assertEquals("行程开始，请系好安全带！", Phone.notificationText(DrivingStateNotification.NOTIFY_ID));

        Samples.still(calculator);
        // One second beyond three minutes, so the quiet period has passed strictly.
        long threeMinutesAgo = new Date().getTime() - 3 * 60 * 1000 - 1000;
        // the end posts trip_end, then deinits (the first "deinit" is Phone.reset's)
        assertTrue(Phone.waitFor(() -> {
            calculator.timestamp = threeMinutesAgo;
            return Collections.frequency(Phone.posted(), "deinit") == 2;
        }, 5000));
        assertFalse(calculator.isDriving());
        assertEquals("行程结束，请关好车门！", Phone.notificationText(DrivingStateNotification.NOTIFY_ID));
        // Each of trip_start and trip_end is posted exactly once across the whole trip.
        assertEquals(1, Phone.postedCount("trip_end"));
        assertEquals(1, Phone.postedCount("trip_start"));
    }

    @Test
    public void aFailedIotInitStillStartsTheTripOnce() throws Exception {
        // A null device secret makes the IoT init fail, which logs "device info incomplete".
        DrivingStateCalculator calculator = movingCar(null);
        assertTrue(Phone.waitFor(calculator::isDriving, 10000));
        // two more driving results neither start the trip again nor retry the init
        Thread.sleep(3500);
        assertTrue(calculator.isDriving());
        // Exactly one log line shows the init was tried on the first driving result only.
        assertEquals(1, ShadowLog.getLogsForTag("DrivingStateCalculator").stream()
                .filter(item -> item.msg.equals("device info incomplete")).count());
    }

    /** A car moving east at 36 km/h and shaking the phone; the detector's tick started. */
    private static DrivingStateCalculator movingCar(String deviceSecret) {
        Phone.reset();
        Phone.grantLocation();
        AliyunIotManager iot = AliyunIotManager.getInstance();
        // Sets product key, device name and secret, but no product secret.
        iot.setProductKey("a1ProductKey");
        iot.setDeviceName("driver-001");
        iot.setDeviceSecret(deviceSecret);
        // Location starts before the fix, so the fix reaches the app's listener.
        AMapManager.getInstance().startBackgroundLocation();
        // A bearing of 90° at 10 m/s (36 km/h) clears the heading and 7.2 km/h bounds
        // DetectorsTest pins.
        Phone.fix(90, 10f);

        DrivingStateCalculator calculator = DrivingStateCalculator.getInstance();
        // The window shakes before start, so the first tick already sees driving.
        Samples.shaking(calculator);
        calculator.start();
        return calculator;
    }
}
