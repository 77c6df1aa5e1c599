/*
 * Upper bounds on how far a Robocode robot can travel along one direction in a given time, braking
 * first when its velocity points away.
 */
package oog.mega.saguaro.info.learning.rule;

import oog.mega.saguaro.math.MathUtils;

import robocode.Rules;

/** Displacement bounds from Robocode's acceleration, braking and speed limits. */
public final class PhysicalReach {
    private PhysicalReach() {}

    /**
     * Distance over the given ticks, starting at start and rising by step each tick until cap;
     * ramp counts the ticks below cap. With start 0, step 1, cap 8 and 10 ticks: ramp is 7, giving
     * 28 + 3·8 = 52.
     */
    private static double rampSum(double start, double step, double cap,
                                   long ticks) {
        if (ticks <= 0) return 0;
        long ramp = step > 0
                ? (long) Math.max(0, Math.min(ticks,
                        Math.ceil((cap - start) / step) - 1))
                : ticks;
        return ramp * start + step * ramp * (ramp + 1) * .5
                + (ticks - ramp) * cap;
    }

    /** Maximum forward displacement within the given time from the given signed velocity. */
    public static double maxDisplacement(double speed, double turns) {
        if (!Double.isFinite(speed) || !Double.isFinite(turns)) {
            throw new IllegalArgumentException("Finite velocity and turns required");
        }
        if (!(turns > 0)) return 0;
        double velocity = Math.max(-Rules.MAX_VELOCITY,
                Math.min(Rules.MAX_VELOCITY, speed));
        long full = (long) Math.floor(turns);
        double residual = turns - full;
        // Negative velocity is braked at DECELERATION per tick, the ramp accelerates from where
        // braking leaves off, and a fractional last tick counts at full speed. Velocity -3 over
        // 2.5 turns: two braking ticks give -6 + 6 = 0, no ramp ticks, then 0.5·8 = 4.
        long braking = velocity < 0
                ? (long) Math.min(full,
                        Math.ceil(-velocity / Rules.DECELERATION))
                : 0;
        return braking * velocity
                + Rules.DECELERATION * braking * (braking + 1) * .5
                + rampSum(velocity + Rules.DECELERATION * braking,
                        Rules.ACCELERATION,
                        Rules.MAX_VELOCITY, full - braking)
                + residual * Rules.MAX_VELOCITY;
    }

    /** Reachability test for a vector target within a maximum arrival time. */
    public static boolean reachable(double x, double y, double vx, double vy,
                                     double turns) {
        double distance = MathUtils.hypot(x, y);
        if (distance <= 1e-9) return true;
        // Only the velocity component toward the target counts; a zero-length vector is always
        // reachable.
        return distance <= maxDisplacement((vx * x + vy * y) / distance, turns)
                + 1e-9;
    }
}
