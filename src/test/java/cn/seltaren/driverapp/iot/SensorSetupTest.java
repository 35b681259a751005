/*
 * Checks that initialising the IoT native module, fetched by name as JavaScript finds it,
 * registers four sensor listeners. It also checks that the module leaves device info behind, so a
 * later manager init brings the device online. Finally it checks that the recorder starts filling
 * its accelerometer window with millisecond-stamped copies of each sample.
 */
package cn.seltaren.driverapp.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;

import cn.seltaren.driverapp.sensor.SensorDataRecorder;
import cn.seltaren.driverapp.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SensorSetupTest {

    @Test
    public void initKeepsTheDeviceRegistersTheSensorsAndStartsRecording() throws Exception {
        // Clears the app's singletons so init builds everything against this test's Application.
        Phone.reset();
        // The sensors must exist before init, since init registers its listeners on them.
        Phone.addSensors();
        ((IotModule) Phone.module("AliyunIot")).init("a1ProductKey", "productSecret", "driver-001", "deviceSecret");
        // The test expects one listener for each of the four sensor types added above.
        assertEquals(4, shadowOf(Phone.sensorManager()).getListeners().size());

        // the device info is kept for the IoT connection
        AliyunIotManager.getInstance().init();
        assertTrue(AliyunIotManager.getInstance().isDeviceOnline());

        // the recorder samples the sensors every 50 ms, one copy a sample, stamped to the millisecond
        Phone.sense(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f);
        // The event's own timestamp is System.nanoTime(), so finding first[3] between these two
        // wall-clock reads shows the recorder stamps entries itself, in milliseconds.
        long before = System.currentTimeMillis();
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
        long after = System.currentTimeMillis();
        ArrayList<double[]> window = SensorDataRecorder.getInstance().getPreviousAccelerometerArray();
        // Two entries while the sensor still reads 1,2,3 means the recorder has sampled at least
        // twice from the same event.
        assertTrue(Phone.waitFor(() -> window.size() >= 2, 3000));
        Phone.sense(Sensor.TYPE_ACCELEROMETER, 4f, 5f, 6f);
        // Once the newest entry shows the second event, the oldest must still hold 1,2,3, which is
        // only true if each entry is its own copy rather than a shared array.
        assertTrue(Phone.waitFor(() -> window.get(window.size() - 1)[0] == 4.0, 3000));
        double[] first = window.get(0);
        // A delta of 0.0 works because 1f, 2f and 3f convert to doubles exactly.
        assertArrayEquals(new double[]{1.0, 2.0, 3.0}, new double[]{first[0], first[1], first[2]}, 0.0);
        assertTrue(first[3] + " outside " + before + ".." + after, first[3] >= before && first[3] <= after);
    }
}
