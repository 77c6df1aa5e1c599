package oog.mega.saguaro.info.wave;

import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;
import oog.mega.saguaro.math.MathUtils;

import robocode.Bullet;
import robocode.Rules;

/**
 * A bullet's circle, ours or the enemy's, from its fire position and time. Guess factors are in
 * the raw frame: bearing offset from the fire-time bearing to the target over the max escape
 * angle, clockwise positive.
 */
public final class Wave {
    private static final double HALF_BODY = 18.0;

    public final boolean isEnemy;
    /** Every wave this robot makes stands for a real bullet, and each may train the models. */
    public final boolean isVirtual = false;
    public final boolean allowTargetingModelUpdate = true;
    public final boolean allowMovementObservationLogging = true;
    public final boolean allowMovementModelUpdate = true;
    public final double originX;
    public final double originY;
    public final long fireTime;
    public final double speed;
    /** The bullet's heading, NaN while unknown, as for enemy waves. */
    public final double heading;
    public final WaveContext fireTimeContext;
    /** Set when the bullet met a bullet; the wave still runs on to the target. */
    public boolean bulletCollided;
    /** Our own bullet, null for enemy waves. */
    public Bullet bullet;
    /** Lowest and highest guess factor that the target's body covered so far. */
    public final double[] span = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
    private final double power;
    private final double referenceBearing;
    private final double mea;

    public Wave(boolean isEnemy, double originX, double originY, long fireTime, double power,
                double heading, WaveContext fireTimeContext) {
        this.isEnemy = isEnemy;
        this.originX = originX;
        this.originY = originY;
        this.fireTime = fireTime;
        this.power = power;
        this.speed = Rules.getBulletSpeed(power);
        this.heading = heading;
        this.fireTimeContext = fireTimeContext;
        referenceBearing = fireTimeContext == null ? Double.NaN : Math.atan2(
                fireTimeContext.targetX - originX, fireTimeContext.targetY - originY);
        mea = MathUtils.maxEscapeAngle(speed);
    }

    public double getFirepower() {
        return power;
    }

    /** Distance the wave has travelled by the given time. */
    public double radius(long time) {
        return (time - fireTime) * speed;
    }

    /** Guess factor of a point on this wave. */
    public double gf(double x, double y) {
        return bearingGf(Math.atan2(x - originX, y - originY));
    }

    /** Guess factor of an absolute bearing from the source, such as a bullet heading. */
    public double bearingGf(double bearing) {
        return MathUtils.angleToGf(referenceBearing, bearing, mea);
    }

    /**
     * Widens {@code into} by the guess factors of the body corners at (x, y) that the wave front
     * has reached at this time. Returns true once the front had passed every corner a tick
     * earlier, so the crossing is complete.
     */
    public boolean cross(double x, double y, long time, double[] into) {
        double reached = radius(time);
        boolean passed = true;
        for (int corner = 0; corner < 4; corner++) {
            double cornerX = x + (corner < 2 ? -HALF_BODY : HALF_BODY);
            double cornerY = y + (corner % 2 == 0 ? -HALF_BODY : HALF_BODY);
            double distance = MathUtils.hypot(cornerX - originX, cornerY - originY);
            if (distance <= reached) {
                double gf = gf(cornerX, cornerY);
                into[0] = Math.min(into[0], gf);
                into[1] = Math.max(into[1], gf);
            }
            passed &= distance <= reached - speed;
        }
        return passed;
    }
}
