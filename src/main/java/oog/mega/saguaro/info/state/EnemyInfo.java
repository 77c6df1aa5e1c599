/*
 * Tracks one robot across observations that may come at irregular times, with every lateral and
 * distance value measured from the observer position given to each update. update folds an
 * observation into per-tick deltas, motion counters, a smoothed lateral velocity and a short
 * history of path length. predictPositionAtTime extrapolates from the latest observation, and
 * getDistanceLastTicks reads that history. Both rely on at least one update having been made.
 */
package oog.mega.saguaro.info.state;

import java.util.ArrayDeque;
import java.util.Deque;

import oog.mega.saguaro.math.MathUtils;

import robocode.util.Utils;

/**
 * A robot tracked from its observations as seen from an observer: the enemy from our scans, or
 * ourselves as the enemy sees us.
 */
public final class EnemyInfo {
    /** Weight of the newest lateral velocity in the momentum average. */
    private static final double MOMENTUM = 0.2;
    /**
     * With one observation per tick, 21 entries reach back exactly 20 ticks, the longest window
     * getDistanceLastTicks is asked for.
     */
    private static final int HISTORY = 21;
    /**
     * Half of a 36-pixel robot body; predicted centres are clamped this far from each wall.
     */
    private static final double HALF_BODY = 18.0;

    public boolean alive = true;
    public boolean seenThisRound;
    public long lastScanTime = -1L;
    public double x;
    public double y;
    public double heading;
    public double velocity;
    public double energy;
    /** Distance from the observer. */
    public double distance;
    private double headingDelta;
    private double velocityDelta;
    private int accelerationSign;
    private int ticksSinceVelocityReversal;
    private int ticksSinceDecel;
    /**
     * Start at +1, so a robot not yet seen moving counts as moving clockwise and forward.
     */
    private int lastNonZeroLateralDirectionSign = 1;
    private int lastNonZeroVelocitySign = 1;
    private double momentumLateralVelocity;
    /** Time and distance travelled since the first observation, newest first. */
    private final Deque<double[]> travelled = new ArrayDeque<>();

    /** What the tracked robot is expected to be doing at a given time. */
    public static final class PredictedPosition {
        public final double x;
        public final double y;
        public final double heading;
        public final double velocity;
        public final int accelerationSign;
        public final int ticksSinceVelocityReversal;
        public final int ticksSinceDecel;
        public final int lastNonZeroLateralDirectionSign;
        public final double momentumLateralVelocity;
        public final int momentumDirectionSign;

        PredictedPosition(double x, double y, double heading, double velocity, int accelerationSign,
                          int ticksSinceVelocityReversal, int ticksSinceDecel,
                          int lastNonZeroLateralDirectionSign, double momentumLateralVelocity,
                          int momentumDirectionSign) {
            this.x = x;
            this.y = y;
            this.heading = heading;
            this.velocity = velocity;
            this.accelerationSign = accelerationSign;
            this.ticksSinceVelocityReversal = ticksSinceVelocityReversal;
            this.ticksSinceDecel = ticksSinceDecel;
            this.lastNonZeroLateralDirectionSign = lastNonZeroLateralDirectionSign;
            this.momentumLateralVelocity = momentumLateralVelocity;
            this.momentumDirectionSign = momentumDirectionSign;
        }
    }

    /** Takes one observation; deltas are per tick over the time since the previous one. */
    public void update(double x, double y, double heading, double velocity, double energy, long time,
                       double observerX, double observerY) {
        // The first observation, or a repeated or earlier time, leaves the deltas as they were, so
        // nothing is divided by zero ticks.
        if (seenThisRound && time > lastScanTime) {
            long ticks = time - lastScanTime;
            headingDelta = Utils.normalRelativeAngle(heading - this.heading) / ticks;
            velocityDelta = (velocity - this.velocity) / ticks;
            double speedChange = Math.abs(velocity) - Math.abs(this.velocity);
            accelerationSign = (int) Math.signum(speedChange);
            // Resets only when speed falls: 8 to 6 over one tick gives 0; otherwise the count
            // grows by the ticks elapsed.
            ticksSinceDecel = speedChange < 0 ? 0 : ticksSinceDecel + (int) ticks;
            ticksSinceVelocityReversal += (int) ticks;
        }
        // Zero velocity keeps the old sign, so 8, 0, -2 resets the reversal count only when -2
        // arrives.
        if (velocity != 0) {
            int sign = velocity > 0 ? 1 : -1;
            if (sign != lastNonZeroVelocitySign) {
                ticksSinceVelocityReversal = 0;
            }
            lastNonZeroVelocitySign = sign;
        }
        // Velocity times the sine of heading less the bearing from the observer, so clockwise
        // motion around the observer is positive.
        double lateral = velocity * Math.sin(heading - Math.atan2(x - observerX, y - observerY));
        if (lateral != 0) {
            lastNonZeroLateralDirectionSign = lateral > 0 ? 1 : -1;
        }
        // Exponential average: from 0, two observations of lateral 8 give 1.6, then 2.88.
        momentumLateralVelocity = (1 - MOMENTUM) * momentumLateralVelocity + MOMENTUM * lateral;
        double step = travelled.isEmpty() ? 0 : MathUtils.hypot(x - this.x, y - this.y);
        // Entries hold time and cumulative path length, the first being 0, so a window's length is
        // a difference of two entries.
        travelled.addFirst(new double[]{time, travelled.isEmpty() ? 0 : travelled.peekFirst()[1] + step});
        if (travelled.size() > HISTORY) {
            travelled.removeLast();
        }
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.velocity = velocity;
        this.energy = energy;
        this.distance = MathUtils.hypot(x - observerX, y - observerY);
        lastScanTime = time;
        seenThisRound = true;
    }

    /** Extrapolates the last observation in a straight line, kept inside the field. */
    public PredictedPosition predictPositionAtTime(long time, double width, double height) {
        // A time before the last observation is clamped to zero ticks, returning that observation
        // instead of stepping backwards.
        long ticks = Math.max(0, time - lastScanTime);
        // Each axis is clamped on its own: width 800, x 790, heading pi/2, velocity 8, 2 ticks
        // gives 806, clamped to 782.
        double px = Math.max(HALF_BODY, Math.min(width - HALF_BODY, x + Math.sin(heading) * velocity * ticks));
        double py = Math.max(HALF_BODY, Math.min(height - HALF_BODY, y + Math.cos(heading) * velocity * ticks));
        // Follows the momentum's sign, falling back to the last lateral sign when the momentum is
        // exactly zero.
        int momentumSign = momentumLateralVelocity > 0 ? 1 : momentumLateralVelocity < 0 ? -1
                : lastNonZeroLateralDirectionSign;
        // Counters advance by the extrapolated ticks, as if the motion stayed unchanged.
        return new PredictedPosition(px, py, heading, velocity, accelerationSign,
                ticksSinceVelocityReversal + (int) ticks, ticksSinceDecel + (int) ticks,
                lastNonZeroLateralDirectionSign, momentumLateralVelocity, momentumSign);
    }

    public double getPredictedHeadingDelta() {
        return headingDelta;
    }

    public double getPredictedVelocityDelta() {
        return velocityDelta;
    }

    /** Path length over the last n ticks, or over all kept observations when they span less. */
    public double getDistanceLastTicks(int n) {
        if (travelled.isEmpty()) {
            return 0;
        }
        double newest = travelled.peekFirst()[1];
        double[] start = travelled.peekFirst();
        // Walks from newest to oldest and stops at the first entry at or before lastScanTime minus
        // n, ending on the oldest if none is: entries at times 100 down to 80 with n = 10 stop at
        // time 90.
        for (double[] entry : travelled) {
            start = entry;
            if (entry[0] <= lastScanTime - n) {
                break;
            }
        }
        return newest - start[1];
    }
}
