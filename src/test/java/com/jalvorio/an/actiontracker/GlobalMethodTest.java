/*
 * Checks GlobalMethod's unit conversions, distance and calorie strings, and its zero check
 * directly. No screen or back end is involved.
 */
package com.jalvorio.an.actiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: distance, calories, unit conversions and zero checks. */
@RunWith(RobolectricTestRunner.class)
public class GlobalMethodTest {
    /**
     * Built from the Robolectric application context, so the unit settings written here are stored
     * in that application's preferences.
     */
    GlobalMethod gm = new GlobalMethod(RuntimeEnvironment.getApplication());

    @Test
    public void distanceFollowsTheDistanceUnitAndCaloriesDoNot() {
        gm.setUnit("distance_unit", "km");
        // 10000 steps at a 0.8 m stride give 8000 m, shown as 8.00 km with two decimals.
        assertEquals("8.00", gm.getDistance(10000, 0.8));
        gm.setUnit("distance_unit", "miles");
        // 8000 m / 1609.34 gives 4.97 miles. The calories below are expected to be the same
        // whichever distance unit is set.
        assertEquals("4.97", gm.getDistance(10000, 0.8));
        assertEquals("365.6", gm.getCalories(10000, 0.8, 70));
    }

    @Test
    public void unitConversionsGoBothWays() {
        // "to" converts pounds to kilograms and "from" converts back. 150 lb is 68.0388 kg.
        assertEquals(68.0388, Double.parseDouble(gm.poundKG("to", "150")), 1e-9);
        assertEquals(150, Double.parseDouble(gm.poundKG("from", "68.0388")), 1e-9);
        // Inches to centimetres and back: 70 in is 177.8 cm.
        assertEquals(177.8, Double.parseDouble(gm.inchCM("to", "70")), 1e-9);
        assertEquals(70, Double.parseDouble(gm.inchCM("from", "177.8")), 1e-9);
        assertEquals(1.0, Double.parseDouble(gm.milesMeter("from", "1609.34")), 1e-9);
        assertEquals(1609.34, Double.parseDouble(gm.milesMeter("to", "1")), 1e-9);
    }

    @Test
    public void zeroIsRefusedWithOrWithoutDecimals() {
        // A value counts as zero whether or not it has trailing decimals. Any non-zero fraction
        // passes.
        assertTrue(gm.checkZero("0"));
        assertTrue(gm.checkZero("0.00"));
        assertFalse(gm.checkZero("0.5"));
        assertFalse(gm.checkZero("10"));
    }
}
