package oog.mega.saguaro.mode.scoremax;

import oog.mega.saguaro.info.learning.rule.HorizonCalibration;
import oog.mega.saguaro.info.learning.rule.RuleProfile;
import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.math.GuessFactorDistribution;
import oog.mega.saguaro.movement.PathWaveIntersection;

import robocode.Rules;

/** Timing of shots and the enemy waves' chances against our paths. */
final class EventScheduleBuilder {

    /** Gun heat lost per tick, Robocode's default. */
    private static final double GUN_COOLING_RATE = 0.1;

    private EventScheduleBuilder() {}

    /** Ticks from one shot at this power to the next: the gun heat it leaves, cooled away. */
    static double continuationCadenceTicks(final double power) {
        // The small slack keeps 1.6 / 0.1 from rounding up to 17.
        return Math.ceil(Rules.getGunHeat(power) / GUN_COOLING_RATE - 1e-9);
    }

    /**
     * The enemy's movement-model distribution for the wave, corrected for the ticks until it
     * reaches us; null while the model has too few observations.
     */
    private static GuessFactorDistribution distribution(final PathWaveIntersection intersection) {
        final Wave wave = intersection.wave;
        final GuessFactorDistribution base = RuleProfile.INSTANCE.createMovementDistribution(wave.fireTimeContext);
        return HorizonCalibration.INSTANCE.distribution(base, wave,
                intersection.firstContactTime - intersection.startTime);
    }

    /**
     * Chance that the intersection's wave hits us on that path: the distribution's mass over the
     * guess factors our body covers. Without a distribution the enemy's aim counts as uniform over
     * [-1, 1]. The shot selection does not change the enemy's aim and may be null.
     */
    static double waveHitProbability(final ShotPlanner.ShotSelection selection,
            final PathWaveIntersection intersection) {
        final GuessFactorDistribution distribution = distribution(intersection);
        if (distribution == null) {
            return Math.max(0, Math.min(1, intersection.maxGF) - Math.max(-1, intersection.minGF)) / 2;
        }
        return distribution.integrate(intersection.minGF, intersection.maxGF);
    }
}
