package cn.seltaren.driverapp.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.iot.IotModule;
import cn.seltaren.driverapp.testing.Phone;
import cn.seltaren.driverapp.util.DrivingStateNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HarshDrivingTest {

    private static long firstTick;

    @Test
    public void aRightLaneChangeWhileDrivingIsNotifiedPostedAndItsImuWindowUploadedTwice() throws Exception {
        Phone.reset();
        Phone.addSensors();
        Phone.grantLocation();
        IotModule iot = (IotModule) Phone.module("AliyunIot");
        // the harsh check's tick runs 6 s after init, then every 500 ms
        firstTick = System.currentTimeMillis() + 6000;
        iot.init("a1ProductKey", "productSecret", "driver-001", "deviceSecret");
        Phone.connectIot();
        AMapManager.getInstance().startBackgroundLocation();
        iot.startTrip();
        DrivingStateCalculator.getInstance().checkDrivingStausByHuMan();

        // Turning right into the next lane: 6 m/s² sideways in the car's frame while the heading
        // turns from 65° by 20° a second (30° between the four headings the check compares).
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; System.currentTimeMillis() < end && Phone.postedCount("harsh") == 0; i++) {
            sample(i);
        }
        assertEquals("发生右急变道，请谨慎驾驶！", Phone.notificationText(DrivingStateNotification.NOTIFY_ID));
        String harsh = Phone.posted().stream().filter(line -> line.startsWith("harsh = ")).findFirst().get();
        assertTrue(harsh, harsh.startsWith("harsh = 6|" + Phone.LONGITUDE + "|" + Phone.LATITUDE + "|"));
        long windowsPosted = Phone.postedCount("harsh_time");
        assertTrue(windowsPosted > 0);
        assertTrue(HarshTypeCalculator.getInstance().isProcessingHarsh());

        // 100 samples later the recorder posts the whole 200-sample window again, in 5 chunks
        end = System.currentTimeMillis() + 10000;
        for (int i = 1000; System.currentTimeMillis() < end && Phone.postedCount("harsh_time") < windowsPosted + 5; i++) {
            sample(i);
        }
        assertTrue(Phone.postedCount("harsh_time") >= windowsPosted + 5);
    }

    private static void sample(int i) throws InterruptedException {
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 0f, 6f, 9.8f);
        Phone.sense(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0.1f);
        Phone.sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, -40f);
        Phone.sense(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f);
        if (i % 5 == 0) {
            // from half a second before the first tick, up to 135°
            double turned = Math.max(0, System.currentTimeMillis() - firstTick + 500) * 0.02;
            Phone.fix(65 + Math.min(turned, 70), 15f);
        }
        Thread.sleep(50);
    }
}
