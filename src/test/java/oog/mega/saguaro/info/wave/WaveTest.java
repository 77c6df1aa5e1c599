/*
 * Checks how Wave.cross widens a guess factor span as the front sweeps over the 36 px body at
 * (400, 400), and when it reports the crossing done.
 */
package oog.mega.saguaro.info.wave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WaveTest {

    @Test
    void crossingSpansTheBodyCornersTheFrontHasReached() {
        // Aimed 300 px north: the near corners are 282.6 px away, the far ones 318.5 px.
        Wave wave = new Wave(true, 400, 100, 0, 2.0, Double.NaN, WaveContextFeatures.createWaveContext(
                400, 100, 14, 0, 400, 400, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 0, 1, 800, 600, null, null, 0));
        // The span starts empty as an inverted min/max pair, so the first corners reached set both
        // ends.
        double[] span = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        assertFalse(wave.cross(400, 400, 20, span));
        assertEquals(Double.POSITIVE_INFINITY, span[0]);
        assertFalse(wave.cross(400, 400, 21, span));
        double nearEdge = Math.atan2(18, 282) / Math.asin(8 / 14.0);
        assertEquals(-nearEdge, span[0], 1e-9);
        assertEquals(nearEdge, span[1], 1e-9);
        assertFalse(wave.cross(400, 400, 23, span));
        assertTrue(wave.cross(400, 400, 24, span));
        // The far corners sit at a narrower angle than the near ones, so they leave the span
        // unchanged.
        assertEquals(nearEdge, span[1], 1e-9);
    }
}
