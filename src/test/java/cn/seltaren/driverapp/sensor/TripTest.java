package cn.seltaren.driverapp.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.iot.AliyunIotManager;
import cn.seltaren.driverapp.testing.Phone;
import cn.seltaren.driverapp.util.DrivingStateNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TripTest {

    @Test
    public void aDrivingResultWithHeadingAndSpeedStartsTheTripAndThreeQuietMinutesEndIt() throws Exception {
        Phone.reset();
        Phone.grantLocation();
        AliyunIotManager iot = AliyunIotManager.getInstance();
        iot.setProductKey("a1ProductKey");
        iot.setDeviceName("driver-001");
        iot.setDeviceSecret("deviceSecret");
        AMapManager.getInstance().startBackgroundLocation();
        Phone.fix(90, 10f);

        DrivingStateCalculator calculator = DrivingStateCalculator.getInstance();
        Samples.shaking(calculator);
        calculator.start();
        assertTrue(Phone.waitFor(calculator::isDriving, 10000));
        assertEquals("行程开始，请系好安全带！", Phone.notificationText(DrivingStateNotification.NOTIFY_ID));
        assertEquals(1, Phone.postedCount("trip_start"));

        Samples.still(calculator);
        long threeMinutesAgo = new Date().getTime() - 3 * 60 * 1000 - 1000;
        assertTrue(Phone.waitFor(() -> {
            calculator.timestamp = threeMinutesAgo;
            return !calculator.isDriving();
        }, 5000));
        assertTrue(Phone.waitFor(() -> Phone.posted().contains("deinit"), 2000));
        assertEquals("行程结束，请关好车门！", Phone.notificationText(DrivingStateNotification.NOTIFY_ID));
        assertEquals(1, Phone.postedCount("trip_end"));
        assertEquals(1, Phone.postedCount("trip_start"));
    }
}
