/*
 * Checks MathUtils' guess factor conversions against the maximum escape angle for 14 px per tick
 * bullets. It also checks that MirroredGuessFactorDistribution reflects density, integrals, peak
 * and valley through zero.
 */
package oog.mega.saguaro.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MathUtilsTest {
    private static final double MEA = MathUtils.maxEscapeAngle(14.0);

    @Test
    void guessFactorsRunClockwiseAndWrapAroundNorth() {
        // A guess factor is the bearing offset from the reference angle divided by MEA, with
        // clockwise positive.
        assertEquals(0.5, MathUtils.angleToGf(0.0, 0.5 * MEA, MEA), 1e-12);
        assertEquals(-0.5, MathUtils.angleToGf(0.0, -0.5 * MEA, MEA), 1e-12);
        // From just west of north to just east of north is a small clockwise step, not a turn.
        assertEquals(0.2 / MEA, MathUtils.angleToGf(2 * Math.PI - 0.1, 0.1, MEA), 1e-12);
    }

    @Test
    void inFieldEscapeRangeIsCutOnlyOnTheWallSide() {
        double[] open = MathUtils.inFieldMaxEscapeGfRange(400, 100, 400, 400, 14.0, 800, 600);
        assertEquals(-1.0, open[0], 1e-12);
        assertEquals(1.0, open[1], 1e-12);
        // Target close to the east wall: clockwise from the source to its north goes east.
        double[] walled = MathUtils.inFieldMaxEscapeGfRange(740, 100, 740, 400, 14.0, 800, 600);
        assertEquals(-1.0, walled[0], 1e-12);
        assertEquals(Math.asin(42.0 / 300.0) / MEA, walled[1], 0.011);
    }

    @Test
    void mirroredDistributionReflectsThroughZero() {
        GuessFactorDistribution base = new GuessFactorDistribution() {
            @Override public double density(double gf) { return gf > 0 ? 1.5 : 0.5; }
            @Override public double integrate(double from, double to) {
                return 0.5 * (Math.min(to, 0) - Math.min(from, 0)) + 1.5 * (Math.max(to, 0) - Math.max(from, 0));
            }
            @Override public double findPeakGF() { return 0.7; }
            @Override public double findValleyGF() { return -0.4; }
        };
        GuessFactorDistribution mirrored = new MirroredGuessFactorDistribution(base);
        // Density at 0.3 is read from the base at -0.3, and the integral over -0.3 to -0.1 is the
        // base integral over 0.1 to 0.3.
        assertEquals(0.5, mirrored.density(0.3), 1e-12);
        assertEquals(1.5 * 0.2, mirrored.integrate(-0.3, -0.1), 1e-12);
        assertEquals(-0.7, mirrored.findPeakGF(), 1e-12);
        assertEquals(0.4, mirrored.findValleyGF(), 1e-12);
    }
}
