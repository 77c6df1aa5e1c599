/*
 * Keeps separate hit-rate corrections for waves planned 10 to 19 ticks ahead and for those planned
 * 20 or more ticks ahead, and applies a blend of the two to guess-factor distributions.
 * notePlanned holds a predicted hit rate per wave, keyed by object identity, until onResolved
 * trains the matching HitCalibration or onCollided discards it. distribution interpolates shift
 * and tilt by travel time and wraps the base in Corrected. startRound drops only pending waves,
 * while startBattle also resets both maps and their priors.
 */
package oog.mega.saguaro.info.learning.rule;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.math.GuessFactorDistribution;

/**
 * Runtime horizon calibration for a returned guess-factor distribution.
 */
public final class HorizonCalibration {
    /** Shared runtime; per-map state is split by ticks to targeting. */
    public static final HorizonCalibration INSTANCE = new HorizonCalibration();
    private static final int NEAR = 10;
    private static final int FAR = 20;

    private final HitCalibration nearMap = new HitCalibration();
    private final HitCalibration farMap = new HitCalibration();
    private final Map<Wave, double[]> pending = new IdentityHashMap<>();
    static final int EXPORTED_LENGTH = 4;

    private HorizonCalibration() {}

    public void startRound() {
        pending.clear();
    }

    void startBattle() {
        nearMap.clearPrior();
        farMap.clearPrior();
        pending.clear();
    }

    double[] exportCorrections() {
        double[] near = nearMap.exportCorrection();
        double[] far = farMap.exportCorrection();
        return new double[] {near[0], near[1], far[0], far[1]};
    }

    /**
     * Expects the four-value layout of exportCorrections; each half is then checked for finiteness
     * on its own, so one map may accept its values while the other keeps its own.
     */
    void importCorrections(double[] values) {
        if (values == null || values.length != EXPORTED_LENGTH) return;
        nearMap.importCorrection(new double[] {values[0], values[1]});
        farMap.importCorrection(new double[] {values[2], values[3]});
    }

    /** Records a planned hit rate until the wave resolves or collides. */
    public void notePlanned(Wave wave, long ticks, double hitRate) {
        // Plans under 10 ticks never train either map. Slot 0 holds the near prediction and slot 1
        // the far one; a later call in the same band overwrites its slot, and a slot left NaN is
        // skipped on resolve.
        if (ticks < NEAR || !Double.isFinite(hitRate)) return;
        pending.computeIfAbsent(wave, ignored -> new double[] {Double.NaN, Double.NaN})
                [ticks >= FAR ? 1 : 0] = hitRate;
    }

    /** Trains only maps represented by the recorded prediction. */
    public void onResolved(Wave wave, boolean hit) {
        double[] predictions = pending.remove(wave);
        if (predictions == null) return;
        if (Double.isFinite(predictions[0])) nearMap.observe(predictions[0], hit);
        if (Double.isFinite(predictions[1])) farMap.observe(predictions[1], hit);
    }

    public void onCollided(Wave wave) {
        pending.remove(wave);
    }

    /** Applies the correction interpolated for the passed travel duration. */
    public GuessFactorDistribution distribution(GuessFactorDistribution base,
                                                Wave wave,
                                                double durationTicks) {
        // A null base, a wave without fire-time context, or a zero, negative or NaN duration
        // returns the base unchanged.
        if (base == null || wave.fireTimeContext == null || !(durationTicks > 0)) return base;
        double[] nearCorrection = nearMap.exportCorrection();
        double[] farCorrection = farMap.exportCorrection();
        double shift;
        double tilt;
        // Up to 10 ticks the near correction grows linearly from zero, so 5 ticks applies half of
        // it; between 10 and 20 ticks it moves linearly toward the far correction, and 15 ticks
        // gives their average; from 20 ticks on, the far correction is used alone.
        if (durationTicks <= NEAR) {
            double blend = durationTicks / NEAR;
            shift = blend * nearCorrection[0];
            tilt = blend * nearCorrection[1];
        } else if (durationTicks < FAR) {
            double blend = (durationTicks - NEAR) / (FAR - NEAR);
            shift = nearCorrection[0] + blend * (farCorrection[0] - nearCorrection[0]);
            tilt = nearCorrection[1] + blend * (farCorrection[1] - nearCorrection[1]);
        } else {
            shift = farCorrection[0];
            tilt = farCorrection[1];
        }
        if (shift == 0 && tilt == 0) return base;
        return new Corrected(base, RuleProfile.bodyWidth(wave.fireTimeContext), shift, tilt);
    }

    public static GuessFactorDistribution uncorrected(GuessFactorDistribution distribution) {
        // Unwraps one Corrected layer and hands back its base; any other distribution passes
        // through.
        return distribution instanceof Corrected corrected ? corrected.base : distribution;
    }

    public String diagnostics() {
        double[] near = nearMap.exportCorrection();
        double[] far = farMap.exportCorrection();
        return String.format(Locale.ROOT,
                "horizon map %d ticks a=%.2f b=%.2f | %d+ ticks a=%.2f b=%.2f",
                NEAR, nearMap.intercept(), nearMap.slope(),
                FAR, farMap.intercept(), farMap.slope())
                + String.format(Locale.ROOT, " (c,d near %.2f,%.2f far %.2f,%.2f)",
                near[0], near[1], far[0], far[1]);
    }

    /**
     * Piecewise-constant density over RuleModel.BINS cells; each cell spans half a spacing on
     * either side of its grid point, clipped to [-1, 1].
     */
    private static final class Corrected implements GuessFactorDistribution {
        private static final int BINS = RuleModel.BINS;
        private static final double SPACING = 2.0 / (BINS - 1);
        final GuessFactorDistribution base;
        private final double[] density = new double[BINS];

        Corrected(GuessFactorDistribution base, double floor, double shift, double tilt) {
            this.base = base;
            double epsilon = Math.max(1e-3, floor);
            for (int bin = 0; bin < BINS; bin++) {
                double width = cellUpper(bin) - cellLower(bin);
                // Averages the base density over the cell, scales it by the floor (at least 1e-3)
                // into a rate capped at 0.999, corrects that rate, and divides the floor back out.
                // With floor 0.1, shift 0.5 and tilt 0, an average density of 0.5 gives 0.05,
                // which is corrected to about 0.080 and stored as 0.80. Cells are not rescaled
                // afterwards, so their total area can differ from the base's.
                double probability = base.integrate(cellLower(bin), cellUpper(bin)) / width;
                density[bin] = probability > 0
                        ? HitCalibration.map(Math.min(0.999, probability * epsilon), shift, tilt) / epsilon
                        : 0;
            }
        }

        private static double cellLower(int bin) {
            return Math.max(-1, RuleModel.gridPoint(bin) - SPACING * .5);
        }

        private static double cellUpper(int bin) {
            return Math.min(1, RuleModel.gridPoint(bin) + SPACING * .5);
        }

        /**
         * Nearest cell by uniform spacing from -1, clamped to 0..BINS-1.
         */
        private static int cellOf(double guessFactor) {
            return (int) Math.max(0, Math.min(BINS - 1,
                    Math.round((guessFactor + 1) / SPACING)));
        }

        @Override
        public double density(double guessFactor) {
            return guessFactor >= -1 && guessFactor <= 1 ? density[cellOf(guessFactor)] : 0;
        }

        @Override
        public double integrate(double from, double to) {
            // Bounds are ordered and clipped to [-1, 1], so reversed arguments give the same
            // non-negative area and a range outside the domain gives 0.
            double lower = Math.max(-1, Math.min(from, to));
            double upper = Math.min(1, Math.max(from, to));
            if (!(upper > lower)) return 0;
            double area = 0;
            for (int bin = cellOf(lower); bin <= cellOf(upper); bin++) {
                double width = Math.min(upper, cellUpper(bin))
                        - Math.max(lower, cellLower(bin));
                if (width > 0) area += density[bin] * width;
            }
            return area;
        }

        @Override
        public double findPeakGF() {
            return base.findPeakGF();
        }

        @Override
        public double findValleyGF() {
            return base.findValleyGF();
        }
    }
}
