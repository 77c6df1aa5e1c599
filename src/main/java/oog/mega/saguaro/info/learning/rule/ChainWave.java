package oog.mega.saguaro.info.learning.rule;

import oog.mega.saguaro.info.wave.WaveContextFeatures;
import oog.mega.saguaro.math.MathUtils;

/**
 * Geometry helpers for a single wave.
 *
 * <p>Bearings and guess factors are converted in the wave's own mirror
 * convention, derived from the momentum direction of its context.
 */
final class ChainWave {
    /** Context the wave was built from. */
    final WaveContextFeatures.WaveContext context;
    /** Shared source x coordinate. */
    final double originX;
    /** Shared source y coordinate. */
    final double originY;
    /** Shared bullet speed. */
    final double speed;
    /** Time at which the wave was fired. */
    final long fireTime;
    /** Heading supplied when the wave was created. */
    final double heading;
    /** Absolute bearing from fire source to target. */
    final double referenceBearing;
    /** Maximum escape angle for the wave bullet speed. */
    final double mea;
    /** Whether the wave's guess-factor convention is mirrored. */
    final boolean mirror;

    ChainWave(WaveContextFeatures.WaveContext context, long fireTime, double heading) {
        this.context = context;
        this.originX = context.sourceX;
        this.originY = context.sourceY;
        this.speed = context.bulletSpeed;
        this.fireTime = fireTime;
        this.heading = heading;
        // atan2 takes the x difference first, so bearing zero points along +y and grows clockwise,
        // as Robocode headings do.
        this.referenceBearing = Math.atan2(context.targetX - context.sourceX, context.targetY - context.sourceY);
        this.mea = MathUtils.maxEscapeAngle(context.bulletSpeed);
        // A negative normalized momentum sign mirrors the wave, so both movement directions share
        // one guess-factor convention.
        this.mirror = WaveContextFeatures.normalizeDirectionSign(context.momentumDirectionSign) < 0;
    }

    /**
     * Converts an absolute bearing to the wave's native guess factor.
     */
    double gf(double bearing) {
        double gf = MathUtils.angleToGf(referenceBearing, bearing, mea);
        return mirror ? -gf : gf;
    }

    /**
     * Converts a native guess factor back to an absolute bearing.
     */
    double angle(double nativeGuessFactor) {
        // Undoes the negation applied in gf, then scales by mea around the reference bearing.
        return referenceBearing + (mirror ? -nativeGuessFactor : nativeGuessFactor) * mea;
    }

    /** Bin index (0..46) for an absolute bearing. */
    int cell(double angle) {
        double gf = Math.max(-1, Math.min(1, gf(angle)));
        // Clamped guess factors map linearly onto 47 bins: -1 gives 0, 0 gives 23 and 1 gives 46.
        return (int) Math.round((gf + 1) * (RuleModel.BINS - 1) / 2.0);
    }

    /** Position, heading and velocity of a moving robot. */
    record Mover(double x, double y, double heading, double velocity) {}

    /**
     * Distance the wave has travelled. It is zero at fireTime and negative before it.
     */
    double radius(long time) {
        return (time - fireTime) * speed;
    }
}
