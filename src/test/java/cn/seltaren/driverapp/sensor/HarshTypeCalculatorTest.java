/*
 * Each case builds a fresh calculator and saves ten identical car-frame samples through save. It
 * then writes each given heading into AMapManager's location array in turn, calling the azimuth
 * check once per heading and keeping only the last result. The cases set the thresholds by pairs
 * just inside and just outside them. Sideways force together with the heading change separates
 * lane changes from corners, and whether the heading rises or falls separates right from left.
 */
package cn.seltaren.driverapp.sensor;

import static org.junit.Assert.assertEquals;

import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.sensor.HarshTypeCalculator.HarshType;
import cn.seltaren.driverapp.testing.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules of the tick's harsh check: the car-frame acceleration averaged over 10 samples, and
 * the heading's change over its last 4 values.
 */
@RunWith(RobolectricTestRunner.class)
public class HarshTypeCalculatorTest {

    /** A heading so near 0 that the car's frame is the phone's; exactly 0 is skipped. */
    private static final double NORTH = 1e-9;

    @Before
    public void setUp() {
        // Resets AMapManager too, so the location array written below starts fresh.
        Phone.reset();
    }

    @Test
    public void forwardAccelerationTellsAccelerationAndBrake() {
        // Forward 3.0 is acceleration and 2.9 is not; -4.5 is braking and -4.4 is not, so both
        // bounds include their edge value.
        assertEquals(HarshType.HarshTypeAcceleration, check(0, 3.0, NORTH, NORTH, NORTH, NORTH));
        assertEquals(HarshType.HarshTypeBrake, check(0, -4.5, NORTH, NORTH, NORTH, NORTH));
        assertEquals(HarshType.HarshTypeNone, check(0, 2.9, NORTH, NORTH, NORTH, NORTH));
        assertEquals(HarshType.HarshTypeNone, check(0, -4.4, NORTH, NORTH, NORTH, NORTH));
    }

    @Test
    public void sidewaysAccelerationTellsLaneChangeAndCorneringByHeadingChangeAndItsSign() {
        // A heading rising by 0.49 over the four checks is a right lane change, and the same
        // change falling is a left one.
        assertEquals(HarshType.HarshTypeChangeLanesRight, check(5, 0, 0.01, 0.15, 0.3, 0.5));
        assertEquals(HarshType.HarshTypeChangeLanesLeft, check(5, 0, 0.5, 0.3, 0.15, 0.01));
        // With more sideways force (8) and a heading change of 0.99, both larger than in the lane
        // cases, the result is cornering.
        assertEquals(HarshType.HarshTypeCorneringRight, check(8, 0, 0.01, 0.3, 0.6, 1.0));
        assertEquals(HarshType.HarshTypeCorneringLeft, check(8, 0, 1.0, 0.6, 0.3, 0.01));
        // too little sideways force, or too little heading change for a lane change (a bump on a
        // straight road)
        assertEquals(HarshType.HarshTypeNone, check(3.9, 0, 0.01, 0.15, 0.3, 0.5));
        // Enough sideways force but only 0.19 of heading change gives nothing.
        assertEquals(HarshType.HarshTypeNone, check(4.5, 0, 0.01, 0.05, 0.1, 0.2));
        // With no heading change at all, sideways force alone gives nothing.
        assertEquals(HarshType.HarshTypeNone, check(4.5, 0, NORTH, NORTH, NORTH, NORTH));
    }

    @Test
    public void theCheckWaitsForFullWindowsAndSkipsAZeroHeading() {
        // A new instance, not the singleton, so no samples are left from other tests.
        HarshTypeCalculator calculator = new HarshTypeCalculator();
        AMapManager.getInstance().getLocation()[2] = NORTH;
        // Nine samples are one short of the window: forward 5 would be acceleration, but the check
        // still reports nothing.
        for (int i = 0; i < 9; i++) {
            save(calculator, 0, 5);
        }
        assertEquals(HarshType.HarshTypeNone, calculator.checkHarshBehaviorByAzimuth());
        save(calculator, 0, 5);
        // After the tenth sample the test still expects nothing for three checks. Acceleration
        // comes at the fourth nonzero-heading check, and the zero heading in between does not
        // count toward it.
        for (int i = 0; i < 3; i++) {
            assertEquals(HarshType.HarshTypeNone, calculator.checkHarshBehaviorByAzimuth());
        }
        AMapManager.getInstance().getLocation()[2] = 0.0;
        assertEquals(HarshType.HarshTypeNone, calculator.checkHarshBehaviorByAzimuth());
        AMapManager.getInstance().getLocation()[2] = NORTH;
        assertEquals(HarshType.HarshTypeAcceleration, calculator.checkHarshBehaviorByAzimuth());
    }

    /** Ten samples of (sideways, forward) acceleration, then a check at each heading. */
    private static HarshType check(double sideways, double forward, double... headings) {
        // A fresh calculator for each case, so cases never share windows or headings.
        HarshTypeCalculator calculator = new HarshTypeCalculator();
        for (int i = 0; i < 10; i++) {
            save(calculator, sideways, forward);
        }
        HarshType type = null;
        for (double heading : headings) {
            AMapManager.getInstance().getLocation()[2] = heading;
            type = calculator.checkHarshBehaviorByAzimuth();
        }
        return type;
    }

    static void save(HarshTypeCalculator calculator, double sideways, double forward) {
        // Axes are sideways, forward, then 9.8 for gravity, with a fixed quaternion and 0 as the
        // last argument.
        calculator.saveToLocalWithAccelerationArray(new ArrayList<>(Arrays.asList(sideways, forward, 9.8)),
                new ArrayList<>(Arrays.asList(1.0, 0.0, 0.0, 0.0)), 0);
    }
}
