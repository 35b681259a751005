/*
 * Checks NumberUtil's statistics and number formatting on values whose answers can be worked out
 * by hand. It also checks TransformNewOrientationUtil's rotation by right angles, and that the
 * three log helpers write a time-stamped CSV into the Seltaren folder with the expected header and
 * first row.
 */
package cn.seltaren.driverapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.seltaren.driverapp.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void statisticsOfKnownValues() {
        // (1+2+3+4)/4 = 2.5.
        assertEquals(2.5, NumberUtil.mean(new double[]{1, 2, 3, 4}), 1e-12);
        // Deviations from 2.5 are ±0.5 and ±1.5, whose squares sum to 5; 5/4 = 1.25, so var
        // divides by n, not n-1.
        assertEquals(1.25, NumberUtil.var(new double[]{1, 2, 3, 4}), 1e-12);
        // Sorted to 1,2,3,4, the even count averages the middle two: (2+3)/2.
        assertEquals(2.5, NumberUtil.median(new double[]{4, 1, 3, 2}), 1e-12);
        assertEquals(2.0, NumberUtil.median(new double[]{3, 1, 2}), 1e-12);
        // The median is 3 and the absolute deviations are 2,1,0,1,97, whose median is 1, so the
        // outlier 100 has no effect.
        assertEquals(1.0, NumberUtil.mad(new double[]{1, 2, 3, 4, 100}), 1e-12);
        assertEquals(7.0, NumberUtil.max(new double[]{3, 7, -2}), 1e-12);
        assertEquals(-2.0, NumberUtil.min(new double[]{3, 7, -2}), 1e-12);
        // 4.5 equals 6.75 minus 2.25, the quartiles found by interpolating at positions (n+1)/4
        // and 3(n+1)/4 of the sorted eight values.
        assertEquals(4.5, NumberUtil.iqr(new double[]{1, 2, 3, 4, 5, 6, 7, 8}), 1e-12);
        // The default format gives "1.1", not padded decimals.
        assertEquals("1.1", NumberUtil.float2Str(1.1f));
        // With zero decimals, 2.5 gives "2", so the rounding does not round halves up.
        assertEquals("2", NumberUtil.float2Str(2.5f, 0));
        // The default is six decimals, with no grouping or exponent: …1234567 rounds to …123457.
        assertEquals("1234567.123457", NumberUtil.double2Str(1234567.1234567));
        assertEquals("1234567.1", NumberUtil.double2Str(1234567.1234567, 1));
    }

    @Test
    public void newOrientationTurnsTheAccelerationByTheAnglesInRadians() {
        float halfPi = (float) (Math.PI / 2);
        // Angles in radians: a half turn of π/2 on the first angle takes (1,0,0) to (0,-1,0).
        assertArrayEquals(new float[]{0f, -1f, 0f},
                TransformNewOrientationUtil.getNewAcc(new float[]{halfPi, 0f, 0f}, new float[]{1f, 0f, 0f}), 1e-6f);
        // π/2 on the second angle takes (0,1,0) to (0,0,1).
        assertArrayEquals(new float[]{0f, 0f, 1f},
                TransformNewOrientationUtil.getNewAcc(new float[]{0f, halfPi, 0f}, new float[]{0f, 1f, 0f}), 1e-6f);
        // Zero angles leave the vector unchanged.
        assertArrayEquals(new float[]{1f, 2f, 3f},
                TransformNewOrientationUtil.getNewAcc(new float[]{0f, 0f, 0f}, new float[]{1f, 2f, 3f}), 1e-6f);
    }

    @Test
    public void logHelpersWriteATimeStampedCsvWithHeaderAndRowsInTheSeltarenFolder() throws Exception {
        Phone.reset();
        // Values set before start appear in the first row. Speeds are never set, so they print as
        // 0.0, and the time 123 prints as 123.0.
        BearingLogHelper.getInstance().setBearing(1.5f);
        BearingLogHelper.getInstance().setBearingTime(123L);
        // The fifth element becomes the row's time column: the row lists elementArray1, then the
        // first four of this array, then 99.0.
        RotationLogHelper.getInstance().setElementArray(new float[]{0.1f, 0.2f, 0.3f, 0.4f, 99f});
        RotationLogHelper.getInstance().setElementArray1(new float[]{1f, 2f, 3f, 4f});
        SensorLogHelper.getInstance().start();
        BearingLogHelper.getInstance().start();
        RotationLogHelper.getInstance().start();
        // 300 ms lets each helper write at least one row, and the 200 ms after stop lets writing
        // finish before the files are read.
        Thread.sleep(300);
        SensorLogHelper.getInstance().stop();
        BearingLogHelper.getInstance().stop();
        RotationLogHelper.getInstance().stop();
        Thread.sleep(200);

        // External storage when it is mounted, else the app's files directory, each with a
        // Seltaren subfolder.
        File folder = new File(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory() : Phone.app().getFilesDir(), "Seltaren");
        List<String> status = lines(folder, "driver_app_status_log");
        assertEquals("time,lon,lat,loc_created_time,acc_x,acc_y,acc_z,acc_created_time,gyro_x,gyro_y,gyro_z,gyro_created_time,"
                + "mag_meter_x,mag_meter_y,mag_meter_z,mag_created_time,status,property,RadianDifference", status.get(0));
        // A limit of -1 keeps trailing empty fields, so a row with blank values still splits into
        // 19.
        assertEquals(19, status.get(1).split(",", -1).length);
        List<String> bearing = lines(folder, "driver_app_bearing_log");
        assertEquals("speed1,speed2,bearing,time", bearing.get(0));
        assertEquals("0.0,0.0,1.5,123.0", bearing.get(1));
        List<String> rotation = lines(folder, "driver_app_Rotation_log");
        assertEquals("q1_0,q1_1,q1_2,q1_3,q_0,q_1,q_2,q_3,time", rotation.get(0));
        assertEquals("1.0,2.0,3.0,4.0,0.1,0.2,0.3,0.4,99.0", rotation.get(1));
    }

    private static List<String> lines(File folder, String prefix) throws Exception {
        // Matches the prefix and a yyyy-MM-dd_HH-mm-ss.csv stamp, and the test expects exactly one
        // such file per prefix.
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.matches(".*\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        // A header plus at least one row.
        assertTrue(lines.size() >= 2);
        return lines;
    }
}
