package oog.mega.saguaro.mode.scoremax;

import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;

/** Aims and fires our gun. */
public final class ShotPlanner {

    /** One tick's aim: where the gun points, at what power, and the chance that it hits. */
    public static final class ShotSelection {
        final double angle;
        final double power;
        /** Calibrated chance that the shot hits; NaN while the gun has no distribution. */
        final double hitProbability;
        /** The distribution's own chance over the body width, before calibration. */
        final double baseChance;
        final WaveContext context;

        ShotSelection(final double angle, final double power, final double hitProbability,
                final double baseChance, final WaveContext context) {
            this.angle = angle;
            this.power = power;
            this.hitProbability = hitProbability;
            this.baseChance = baseChance;
            this.context = context;
        }
    }
}
