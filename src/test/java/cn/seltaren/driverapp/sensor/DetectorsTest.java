/*
 * Drives DrivingStateCalculator's PMML, TensorFlow and CSV detectors, and HarshTypeCalculator's
 * yaw and azimuth checks, without any real sensors. Samples fills the IMU windows, and moving
 * writes heading and speed into AMapManager's location array. Rewinding the timestamp fields
 * stands in for minutes passing. The detectors keep whether a trip is on between calls, so the
 * order of calls matters: the first driving result reports StartDriving, and the following ones
 * report Driving. Likewise, an end reports EndDriving once and then NotDriving.
 */
package cn.seltaren.driverapp.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator.DrivingStatus;
import cn.seltaren.driverapp.sensor.HarshTypeCalculator.HarshType;
import cn.seltaren.driverapp.testing.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {

    /**
     * Four minutes is past the three quiet minutes the tests expect before a trip ends.
     */
    private static final long FOUR_MINUTES = 4 * 60 * 1000;

    /**
     * A fresh singleton in each test, because setUp resets before calling getInstance.
     */
    private DrivingStateCalculator calculator;

    @Before
    public void setUp() {
        Phone.reset();
        calculator = DrivingStateCalculator.getInstance();
    }

    @Test
    public void pmmlStartsOnLabel5WithHeadingAndSpeedAndEndsAfterThreeQuietMinutes() {
        // With empty windows and no heading or speed, the first check reports no driving.
        assertEquals(DrivingStatus.NotDriving, calculator.checkDrivingStausByPMML());
        moving(1.0, 10.0);
        Samples.shaking(calculator);
        assertEquals(DrivingStatus.StartDriving, calculator.checkDrivingStausByPMML());
        // Label "5" is the driving class, and the property string starts with the class
        // probabilities: 0.0 for label 0 and 1.0 for label 5.
        assertEquals("5", calculator.getStatus());
        assertTrue(calculator.getProperty(), calculator.getProperty().startsWith("[0=0.0, 5=1.0]"));
        assertEquals(DrivingStatus.Driving, calculator.checkDrivingStausByPMML());

        // A still window gives label "0", yet the state stays Driving until the quiet period has
        // passed.
        Samples.still(calculator);
        assertEquals(DrivingStatus.Driving, calculator.checkDrivingStausByPMML());
        assertEquals("0", calculator.getStatus());
        // Setting timestamp four minutes back makes it look as if the last driving result came
        // more than three minutes ago.
        calculator.timestamp = new Date().getTime() - FOUR_MINUTES;
        assertEquals(DrivingStatus.EndDriving, calculator.checkDrivingStausByPMML());
        assertEquals(DrivingStatus.NotDriving, calculator.checkDrivingStausByPMML());
    }

    @Test
    public void pmmlNeedsAHeadingAboveZeroAndMoreThan7Point2KilometresAnHour() {
        // The window shakes throughout, so only heading and speed decide each result here.
        Samples.shaking(calculator);
        moving(0.0, 10.0);
        assertEquals(DrivingStatus.NotDriving, calculator.checkDrivingStausByPMML());
        moving(1.0, 7.2);
        assertEquals(DrivingStatus.NotDriving, calculator.checkDrivingStausByPMML());
        moving(1.0, 7.3);
        assertEquals(DrivingStatus.StartDriving, calculator.checkDrivingStausByPMML());
    }

    @Test
    public void tensorFlowStartsOnClass0AndEndsThreeMinutesAfterTheLastDrivingResult() {
        calculator.timestampForTensorFlow = new Date().getTime() - FOUR_MINUTES;
        Samples.shaking(calculator);
        assertEquals(DrivingStatus.StartDriving, calculator.checkDrivingStausByTensorFlow());
        assertEquals(DrivingStatus.Driving, calculator.checkDrivingStausByTensorFlow());

        Samples.still(calculator);
        // A still window gives NotDriving for this call, while isDriving stays true until three
        // minutes after the last driving result.
        assertEquals(DrivingStatus.NotDriving, calculator.checkDrivingStausByTensorFlow());
        assertTrue(calculator.isDriving());
        calculator.timestampForTensorFlow = new Date().getTime() - FOUR_MINUTES;
        // With the last driving result rewound four minutes back, the next non-driving result ends
        // the trip and clears isDriving.
        assertEquals(DrivingStatus.EndDriving, calculator.checkDrivingStausByTensorFlow());
        assertTrue(!calculator.isDriving());
    }

    @Test
    public void aDetectorReadsWholeWindowsWhileTheRecorderSaves() throws Exception {
        Samples.shaking(calculator);
        AtomicBoolean saving = new AtomicBoolean(true);
        Thread recorder = new Thread(() -> {
            while (saving.get()) {
                Samples.still(calculator);
            }
        });
        recorder.start();
        try {
            for (int i = 0; i < 50; i++) {
                calculator.checkDrivingStausByTensorFlow();
            }
        } finally {
            // Done in finally so the writer stops and is joined whether the loop passes or throws.
            saving.set(false);
            recorder.join();
        }
    }

    @Test
    public void tensorFlowClassifiesEachRowOfTheCsv() {
        // The CSV results come only through the log: each message containing "WithCSV" ends with
        // the class after its last space, and the test expects four rows classed 0, 1, 0, 1.
        calculator.checkDrivingStausByTensorFlowWithCSV();
        List<String> results = ShadowLog.getLogsForTag("DrivingStateCalculator").stream()
                .map(item -> item.msg).filter(msg -> msg.contains("WithCSV")).collect(Collectors.toList());
        assertEquals(Arrays.asList("0", "1", "0", "1"),
                results.stream().map(msg -> msg.substring(msg.lastIndexOf(' ') + 1)).collect(Collectors.toList()));
    }

    @Test
    public void yawCheckTellsHarshBehaviourFromItsOwnAverages() {
        // A new instance rather than getInstance, so its windows hold only these samples.
        HarshTypeCalculator harsh = new HarshTypeCalculator();
        // Ten samples of 3.5 forward fill the 10-sample average window.
        for (int i = 0; i < 10; i++) {
            HarshTypeCalculatorTest.save(harsh, 0, 3.5);
        }
        // The test expects the yaw check to report nothing for four calls and acceleration on the
        // fifth, with no new samples in between.
        for (int i = 0; i < 4; i++) {
            assertEquals(HarshType.HarshTypeNone, harsh.checkHarshBehavior());
        }
        assertEquals(HarshType.HarshTypeAcceleration, harsh.checkHarshBehavior());

        HarshTypeCalculator turning = new HarshTypeCalculator();
        HarshType type = null;
        for (int i = 0; i < 15; i++) {
            // Each sample is 5 sideways, and the last argument grows by 0.25 per step, from 0 to
            // 3.5. The check runs after every save, and the final result must be cornering right.
            turning.saveToLocalWithAccelerationArray(new ArrayList<>(Arrays.asList(5.0, 0.0, 9.8)),
                    new ArrayList<>(Arrays.asList(1.0, 0.0, 0.0, 0.0)), 0.25 * i);
            type = turning.checkHarshBehavior();
        }
        assertEquals(HarshType.HarshTypeCorneringRight, type);
    }

    @Test
    public void azimuthStatusStartsOnForwardForceWithVarianceAndEndsWhenStill() {
        HarshTypeCalculator harsh = new HarshTypeCalculator();
        // A nonzero heading, as a heading of exactly 0 is skipped by the azimuth checks.
        AMapManager.getInstance().getLocation()[2] = 1e-9;
        // Alternating 0 and 3.0 forward gives a mean of 1.5 with a large variance, the moving
        // case.
        for (int i = 0; i < 200; i++) {
            HarshTypeCalculatorTest.save(harsh, 0, i % 2 == 0 ? 0.0 : 3.0);
        }
        // Three NotDriving results come before the start, so the start needs repeated checks on
        // the same window.
        for (int i = 0; i < 3; i++) {
            assertEquals(DrivingStatus.NotDriving, harsh.checkDrivingStatusByAzimuth());
        }
        assertEquals(DrivingStatus.StartDriving, harsh.checkDrivingStatusByAzimuth());

        // A flat 0.05 forward has no variance, which ends the trip on the next check.
        for (int i = 0; i < 200; i++) {
            HarshTypeCalculatorTest.save(harsh, 0, 0.05);
        }
        assertEquals(DrivingStatus.EndDriving, harsh.checkDrivingStatusByAzimuth());
    }

    /**
     * Index 2 of the shared location array takes the heading in radians, and index 3 the speed in
     * km/h.
     */
    private static void moving(double bearingRadians, double speedKmh) {
        AMapManager.getInstance().getLocation()[2] = bearingRadians;
        AMapManager.getInstance().getLocation()[3] = speedKmh;
    }
}
