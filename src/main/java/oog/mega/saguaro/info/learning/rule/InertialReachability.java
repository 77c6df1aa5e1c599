/*
 * Narrows a wave's reachable bearing interval with an extra reachability region. initialConstraint
 * builds that region from a short inertial prediction, or returns null when the prediction covers
 * less than one tick. The constructor intersects the outer interval with the constraint's
 * interval, then searches the overlap for one bearing where both radial ranges meet and bisects
 * from there toward each end. Offsets are left NaN when no such bearing exists, and isEmpty
 * reports that case. pointAt uses the same intersected radial range.
 */
package oog.mega.saguaro.info.learning.rule;

import oog.mega.saguaro.math.MathUtils;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Wave reachability narrowed by an optional inertial constraint.
 *
 * <p>The reachable bearing interval is the intersection of the outer
 * {@link WaveReachability} and the constraint, clipped to bearings where the
 * two radial ranges overlap.</p>
 */
public final class InertialReachability {
    /**
     * Evaluates to about 2.10 under Robocode's turn rate of 10 - 0.75|v| degrees per tick; it caps
     * how fast uncertainty grows.
     */
    public static final double ACCELERATION_BOUND = Math.sqrt(4
            + maximumSpeedTurnProduct(0) * maximumSpeedTurnProduct(1));

    public final double bearing;
    public final double minOffset;
    public final double maxOffset;
    private final double sx;
    private final double sy;
    private final double speed;
    private final double fireTime;
    private final WaveReachability.Position anchor;
    private final WaveReachability outer;
    private final WaveReachability constraint;

    /**
     * Maximizes (v + drift) times the turn rate at v over speeds 0..MAX_VELOCITY; the product is
     * quadratic in v, so arrivalSpeed is its clamped vertex. Drift 0 gives v ≈ 6.67 and a product
     * of about 0.58, and drift 1 gives v ≈ 6.17 and about 0.67.
     */
    private static double maximumSpeedTurnProduct(double drift) {
        double firstTurnRate = Rules.getTurnRateRadians(0);
        double turnRateSpread = firstTurnRate - Rules.getTurnRateRadians(1);
        double arrivalSpeed = Math.max(0,
                Math.min(Rules.MAX_VELOCITY,
                        (firstTurnRate - drift * turnRateSpread)
                                / (2 * turnRateSpread)));
        return (arrivalSpeed + drift) * Rules.getTurnRateRadians(arrivalSpeed);
    }

    /**
     * Takes the smaller of a quadratic bound and a ramp bound, which accelerates from drift for up
     * to floor(MAX_VELOCITY - drift) ticks, then runs at full speed, and adds drift on every tick.
     * With drift 2 and 4 ticks, the ramp bound is 26 and the quadratic about 20.96.
     */
    private static double uncertainty(double drift, int ticks) {
        double rampTicks = Math.min(ticks, Math.max(0,
                Math.floor((Rules.MAX_VELOCITY - drift)
                        / Rules.ACCELERATION)));
        return Math.min(ACCELERATION_BOUND * ticks * (ticks + 1) * .5,
                rampTicks * drift
                        + Rules.ACCELERATION
                        * rampTicks * (rampTicks + 1) * .5
                        + Rules.MAX_VELOCITY
                        * (ticks - rampTicks)
                        + drift * ticks);
    }

    /**
     * Physical time interval consistent with a predicted mover position,
     * the walls and the distance to another predicted position.
     */
    public static WaveReachability initialConstraint(double sx, double sy,
                                                      double speed, double fireTime,
                                                      WaveReachability.Position anchor,
                                                      double forwardX, double forwardY,
                                                      double predictedX, double predictedY,
                                                      double battleWidth, double battleHeight) {
        // firstHit is the number of ticks until the wave front and a mover running at full speed
        // toward the source could close the gap at the anchor.
        double anchorRadius = (anchor.time() - fireTime) * speed;
        double firstHit = (MathUtils.hypot(anchor.x() - sx, anchor.y() - sy)
                - anchorRadius) / (speed + Rules.MAX_VELOCITY);
        // Ticks until the anchor, moving at full speed, could come within 18 units of a wall.
        double wall = Math.min(
                Math.min(anchor.x() - 18.0,
                        battleWidth - 18.0 - anchor.x()),
                Math.min(anchor.y() - 18.0,
                        battleHeight - 18.0 - anchor.y()))
                / Rules.MAX_VELOCITY;
        // Ticks until the two predicted positions, each closing at full speed, come within 36·√2
        // of each other.
        double closing = (MathUtils.hypot(anchor.x() - predictedX,
                anchor.y() - predictedY) - 36.0 * Math.sqrt(2))
                / (2 * Rules.MAX_VELOCITY);
        // The smallest limit, capped at 6 and floored; a limit under one tick yields 0, and then
        // there is no constraint.
        int lastTick = (int) Math.floor(Math.max(0,
                Math.min(6.0, Math.min(firstHit, Math.min(wall, closing)))));
        if (lastTick == 0) return null;
        double drift = MathUtils.hypot(forwardX, forwardY);
        int bestTicks = Math.min(lastTick, Math.max(1, (int)
                Math.round((Rules.MAX_VELOCITY + drift)
                        / ACCELERATION_BOUND - .5)));
        double bestUncertainty = uncertainty(drift, bestTicks);
        double lastUncertainty = uncertainty(drift, lastTick);
        // Keeps the longer horizon only if it scores higher as travelled distance minus
        // uncertainty. With drift 2, bestTicks is round(10 / 2.0955 - 0.5) = 4, which scores about
        // 40 - 20.96 = 19.04; a lastTick of 6 scores about 60 - 44.01 = 15.99, so 4 stays.
        if ((Rules.MAX_VELOCITY + drift) * lastTick - lastUncertainty
                > (Rules.MAX_VELOCITY + drift) * bestTicks - bestUncertainty) {
            bestTicks = lastTick;
            bestUncertainty = lastUncertainty;
        }
        // The anchor is pushed along the drift vector, and its time is advanced by bestTicks less
        // the uncertainty in full-speed ticks; in the example above, that is about 4 - 2.62 = 1.38
        // ticks.
        WaveReachability.Position point = new WaveReachability.Position(
                anchor.x() + forwardX * bestTicks,
                anchor.y() + forwardY * bestTicks,
                anchor.time() + bestTicks - bestUncertainty / Rules.MAX_VELOCITY);
        return new WaveReachability(sx, sy, speed, fireTime, point,
                battleWidth, battleHeight);
    }

    public InertialReachability(double sx, double sy, double speed, double fireTime,
                                 WaveReachability.Position anchor,
                                 double battleWidth, double battleHeight,
                                 WaveReachability constraint) {
        this.sx = sx;
        this.sy = sy;
        this.speed = speed;
        this.fireTime = fireTime;
        this.anchor = anchor;
        outer = new WaveReachability(sx, sy, speed, fireTime, anchor, battleWidth, battleHeight);
        this.constraint = constraint;
        this.bearing = outer.bearing;

        if (constraint == null) {
            minOffset = outer.minOffset;
            maxOffset = outer.maxOffset;
            return;
        }

        // Rebases the constraint's bearing onto the outer one, wrapped into [-π, π), so that both
        // offset intervals share a frame.
        double localConstraintBearing = Utils.normalRelativeAngle(constraint.bearing - bearing);
        double lo = Math.max(outer.minOffset, localConstraintBearing + constraint.minOffset);
        double hi = Math.min(outer.maxOffset, localConstraintBearing + constraint.maxOffset);
        if (lo > hi) {
            minOffset = Double.NaN;
            maxOffset = Double.NaN;
            return;
        }

        double common = Double.NaN;
        double tolerance = 1e-8;
        // Cheap probes come first: zero and the constraint's centre, both clamped into [lo, hi],
        // then the midpoint and both ends. The first probe whose ranges meet within 1e-8 becomes
        // the seed.
        for (double probe : new double[] {
                Math.max(lo, Math.min(hi, 0)),
                Math.max(lo, Math.min(hi, localConstraintBearing)),
                0.5 * (lo + hi),
                lo,
                hi
        }) {
            if (radialGap(bearing + probe) <= tolerance) {
                common = probe;
                break;
            }
        }
        if (!Double.isFinite(common)) {
            // Ternary search for the offset with the smallest radial gap.
            double left = lo;
            double right = hi;
            // Each pass keeps two thirds of the interval, so 40 passes narrow it to about 9e-8 of
            // its width.
            for (int i = 0; i < 40; i++) {
                double leftThird = (2 * left + right) / 3;
                double rightThird = (left + 2 * right) / 3;
                if (radialGap(bearing + leftThird) < radialGap(bearing + rightThird)) {
                    right = rightThird;
                } else {
                    left = leftThird;
                }
            }
            double candidate = .5 * (left + right);
            if (radialGap(bearing + candidate) <= tolerance) common = candidate;
        }
        if (!Double.isFinite(common)) {
            minOffset = Double.NaN;
            maxOffset = Double.NaN;
            return;
        }

        minOffset = clip(lo, common);
        maxOffset = clip(hi, common);
    }

    private double radialGap(double absoluteBearing) {
        WaveReachability.RadialRange range = range(
                Math.sin(absoluteBearing), Math.cos(absoluteBearing));
        // A non-positive gap means the intersected radial range is non-empty; an undefined range
        // counts as infinitely far apart.
        return range == null ? Double.POSITIVE_INFINITY
                : range.lower() - range.upper();
    }

    /**
     * Radial interval along the ray (x = sin, y = cos) from the source, intersected with the
     * constraint's interval; it may return lower above upper, and it is null when either region
     * has none.
     */
    private WaveReachability.RadialRange range(double sin, double cos) {
        WaveReachability.RadialRange result = outer.radialRange(sin, cos);
        if (result == null) return null;
        double lo = result.lower();
        double hi = result.upper();
        if (constraint != null) {
            WaveReachability.RadialRange current = constraint.radialRange(sin, cos);
            if (current == null) return null;
            lo = Math.max(lo, current.lower());
            hi = Math.min(hi, current.upper());
        }
        return new WaveReachability.RadialRange(lo, hi);
    }

    // Bisects between a feasible offset and the endpoint to find the feasible boundary.
    private double clip(double endpoint, double common) {
        double tolerance = 1e-8;
        if (radialGap(bearing + endpoint) <= tolerance) return endpoint;
        double value = common;
        double invalid = endpoint;
        // 32 halvings leave the boundary within 2^-32 of the seed-to-endpoint distance, and value
        // always stays on the side where the ranges meet.
        for (int i = 0; i < 32; i++) {
            double probe = .5 * (value + invalid);
            if (radialGap(bearing + probe) <= tolerance) value = probe;
            else invalid = probe;
        }
        return value;
    }

    public boolean isEmpty() {
        return !Double.isFinite(minOffset);
    }

    public WaveReachability.Position pointAt(double angle) {
        if (constraint == null) return outer.pointAt(angle);
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        WaveReachability.RadialRange range = range(sin, cos);
        if (range == null) return null;
        double lo = range.lower();
        double hi = range.upper();
        if (lo > hi + 1e-8) return null;
        // Projects the anchor onto the ray and clamps that radius into the range, so lo wins
        // within the 1e-8 slack. The time is when the wave reaches that radius.
        double radius = Math.max(lo, Math.min(hi,
                (anchor.x() - sx) * sin + (anchor.y() - sy) * cos));
        return new WaveReachability.Position(sx + sin * radius,
                sy + cos * radius, fireTime + radius / speed);
    }
}
