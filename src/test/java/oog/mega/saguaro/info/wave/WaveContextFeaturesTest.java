/*
 * Checks the features that WaveContextFeatures.createWaveContext derives from a wave source, the
 * target's position and motion, the battlefield size and the earlier waves. The helper fixes the
 * source at (400, 100), bullets at 14 px per tick, the target at (400, 400) and an 800 by 600
 * field, and passes 0 for most other inputs.
 */
package oog.mega.saguaro.info.wave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;

class WaveContextFeaturesTest {

    /** Source at (400, 100), target 300 px north, heading and velocity as given. */
    private static WaveContext context(double heading, double velocity, int direction, List<Wave> waves, long time) {
        return WaveContextFeatures.createWaveContext(400, 100, 14.0, time, 400, 400, heading, velocity,
                0, 0, 0, 0, 0, 0, 0, false, direction, 0, direction, 800, 600, waves, null, 0);
    }

    @Test
    void velocityIsSplitAcrossAndTowardsTheSource() {
        // Heading east across a northward line of sight puts all 8 px per tick into lateral
        // velocity. The flight time is 300 px over 14 px per tick.
        WaveContext east = context(Math.PI / 2, 8, 1, List.of(), 0);
        assertEquals(8.0, east.lateralVelocity, 1e-9);
        assertEquals(0.0, east.advancingVelocity, 1e-9);
        assertEquals(300.0 / 14.0, east.flightTicks, 1e-9);
        // Heading north at -8 means moving south, straight at the source, and that counts as
        // positive advancing velocity.
        WaveContext reversingSouth = context(0, -8, 1, List.of(), 0);
        assertEquals(8.0, reversingSouth.advancingVelocity, 1e-9);
    }

    @Test
    void wallRoomAheadFollowsTheLateralDirection() {
        // 300 px from a source at x 740 near the east wall, the target can go far west but not east.
        WaveContext clockwise = WaveContextFeatures.createWaveContext(740, 100, 14.0, 0, 740, 400, 0, 0,
                0, 0, 0, 0, 0, 0, 0, false, 1, 0, 1, 800, 600, List.of(), null, 0);
        WaveContext counter = WaveContextFeatures.createWaveContext(740, 100, 14.0, 0, 740, 400, 0, 0,
                0, 0, 0, 0, 0, 0, 0, false, -1, 0, -1, 800, 600, List.of(), null, 0);
        // Counter-clockwise is west here, so the two directions swap their ahead and reverse room.
        // The east wall, 60 px from the target, keeps the clockwise room ahead below 0.3.
        assertEquals(1.0, clockwise.wallReverse, 1e-9);
        assertEquals(clockwise.wallAhead, counter.wallReverse, 1e-9);
        assertEquals(1.0, counter.wallAhead, 1e-9);
        assertTrue(clockwise.wallAhead < 0.3);
    }

    @Test
    void earlierWavesGiveTimingAndTheTargetsGuessFactor() {
        WaveContext aimed = context(0, 0, 1, List.of(), 0);
        Wave older = new Wave(false, 400, 100, 0, 2.0, 0, aimed);
        Wave newer = new Wave(false, 400, 100, 10, 2.0, 0, aimed);
        // Target now 100 px clockwise of where the waves were aimed.
        WaveContext now = WaveContextFeatures.createWaveContext(400, 100, 14.0, 15, 500, 400, 0, 0,
                0, 0, 0, 0, 0, 0, 0, false, 1, 0, 1, 800, 600, List.of(older, newer), null, 0);
        // At tick 15 the newer wave, fired at tick 10, is the previous one.
        assertEquals(5, now.ticksSincePreviousWave);
        // The older wave has run 15 * 14 = 210 of the 316 px to the target: 8 more ticks.
        assertEquals(8, now.ticksToNearestArrival);
        // currentGF is the bearing of the 100 px offset, atan2(100, 300), divided by the maximum
        // escape angle for 14 px per tick.
        assertEquals(Math.atan2(100, 300) / Math.asin(8 / 14.0), now.currentGF, 1e-9);
        WaveContext alone = context(0, 0, 1, List.of(), 15);
        // With no earlier waves, both timing features fall back to -1.
        assertEquals(-1, alone.ticksSincePreviousWave);
        assertEquals(-1, alone.ticksToNearestArrival);
    }
}
