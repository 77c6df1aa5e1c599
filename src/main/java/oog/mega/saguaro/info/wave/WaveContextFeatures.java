package oog.mega.saguaro.info.wave;

import java.util.List;

import oog.mega.saguaro.math.MathUtils;

/** Builds the situation a wave is fired in, from the shooter's and the target's point of view. */
public final class WaveContextFeatures {
    private WaveContextFeatures() {
    }

    /** Snapshot of a wave's situation at fire time. Angles in radians, distances in pixels. */
    public static final class WaveContext {
        public final double sourceX;
        public final double sourceY;
        public final double bulletSpeed;
        public final long battleTime;
        public final double targetX;
        public final double targetY;
        /** Robocode heading of the target body. */
        public final double targetHeading;
        /** Signed velocity, negative when reversing, in -8..8. */
        public final double targetVelocity;
        /** Heading change per tick. */
        public final double targetHeadingDelta;
        /** Velocity change per tick, in -2..1. */
        public final double targetVelocityDelta;
        public final int ticksSinceVelocityReversal;
        public final int ticksSinceDecel;
        /** Distance the target travelled over the last 10 and 20 ticks. */
        public final double distanceLast10;
        public final double distanceLast20;
        /** +1 when the target last moved clockwise around the source, -1 otherwise. */
        public final int lateralDirectionSign;
        /** Smoothed lateral velocity, clockwise positive. */
        public final double momentumLateralVelocity;
        public final int momentumDirectionSign;
        public final double battlefieldWidth;
        public final double battlefieldHeight;
        /** Velocity across the line from the source, clockwise positive. */
        public final double lateralVelocity;
        /** Velocity towards the source. */
        public final double advancingVelocity;
        /** Target heading less the bearing from the source to the target. */
        public final double relativeHeading;
        /** Ticks the bullet takes to reach the target's distance. */
        public final double flightTicks;
        /** Share of the max escape angle the target can go ahead, and back, inside the field. */
        public final double wallAhead;
        public final double wallReverse;
        /** Ticks since the latest earlier wave was fired, or -1 without one. */
        public final int ticksSincePreviousWave;
        /** Ticks until the next earlier wave reaches the target, or -1 without one. */
        public final int ticksToNearestArrival;
        /** The target's guess factor on the latest earlier wave, 0 without one. */
        public final double currentGF;

        private WaveContext(double sourceX, double sourceY, double bulletSpeed, long battleTime,
                            double targetX, double targetY, double targetHeading, double targetVelocity,
                            double targetHeadingDelta, double targetVelocityDelta,
                            int ticksSinceVelocityReversal, int ticksSinceDecel,
                            double distanceLast10, double distanceLast20, int lateralDirectionSign,
                            double momentumLateralVelocity, int momentumDirectionSign,
                            double battlefieldWidth, double battlefieldHeight, List<Wave> waves, Wave exclude) {
            this.sourceX = sourceX;
            this.sourceY = sourceY;
            this.bulletSpeed = bulletSpeed;
            this.battleTime = battleTime;
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetHeading = targetHeading;
            this.targetVelocity = targetVelocity;
            this.targetHeadingDelta = targetHeadingDelta;
            this.targetVelocityDelta = targetVelocityDelta;
            this.ticksSinceVelocityReversal = ticksSinceVelocityReversal;
            this.ticksSinceDecel = ticksSinceDecel;
            this.distanceLast10 = distanceLast10;
            this.distanceLast20 = distanceLast20;
            this.lateralDirectionSign = lateralDirectionSign;
            this.momentumLateralVelocity = momentumLateralVelocity;
            this.momentumDirectionSign = momentumDirectionSign;
            this.battlefieldWidth = battlefieldWidth;
            this.battlefieldHeight = battlefieldHeight;
            double distance = MathUtils.hypot(targetX - sourceX, targetY - sourceY);
            relativeHeading = MathUtils.normalizeAngle(
                    targetHeading - Math.atan2(targetX - sourceX, targetY - sourceY));
            lateralVelocity = targetVelocity * Math.sin(relativeHeading);
            advancingVelocity = -targetVelocity * Math.cos(relativeHeading);
            flightTicks = distance / bulletSpeed;
            double[] room = MathUtils.inFieldMaxEscapeGfRange(sourceX, sourceY, targetX, targetY,
                    bulletSpeed, battlefieldWidth, battlefieldHeight);
            wallAhead = lateralDirectionSign < 0 ? -room[0] : room[1];
            wallReverse = lateralDirectionSign < 0 ? room[1] : -room[0];
            Wave previous = null;
            int nearest = -1;
            if (waves != null) {
                for (Wave wave : waves) {
                    if (wave == exclude || wave.fireTime > battleTime) {
                        continue;
                    }
                    if (previous == null || wave.fireTime > previous.fireTime) {
                        previous = wave;
                    }
                    double ticks = (MathUtils.hypot(targetX - wave.originX, targetY - wave.originY)
                            - wave.radius(battleTime)) / wave.speed;
                    if (ticks >= 0 && (nearest < 0 || ticks < nearest)) {
                        nearest = (int) Math.ceil(ticks);
                    }
                }
            }
            ticksToNearestArrival = nearest;
            ticksSincePreviousWave = previous == null ? -1 : (int) (battleTime - previous.fireTime);
            currentGF = previous == null ? 0.0 : previous.gf(targetX, targetY);
        }
    }

    /** Direction signs are +1 or -1; zero counts as +1. */
    public static int normalizeDirectionSign(int sign) {
        return sign < 0 ? -1 : 1;
    }

    /**
     * The context of a wave from the source at the target. accelerationSign, lastShotHit and
     * shotsFired are taken as the callers hold them; no feature reads them. exclude is a wave of
     * the list to leave out, or null.
     */
    public static WaveContext createWaveContext(double sourceX, double sourceY, double bulletSpeed,
                                                long battleTime, double targetX, double targetY,
                                                double targetHeading, double targetVelocity,
                                                double targetHeadingDelta, double targetVelocityDelta,
                                                int accelerationSign, int ticksSinceVelocityReversal,
                                                int ticksSinceDecel, double distanceLast10,
                                                double distanceLast20, boolean lastShotHit,
                                                int lateralDirectionSign, double momentumLateralVelocity,
                                                int momentumDirectionSign, double battlefieldWidth,
                                                double battlefieldHeight, List<Wave> waves, Wave exclude,
                                                int shotsFired) {
        return new WaveContext(sourceX, sourceY, bulletSpeed, battleTime, targetX, targetY,
                targetHeading, targetVelocity, targetHeadingDelta, targetVelocityDelta,
                ticksSinceVelocityReversal, ticksSinceDecel, distanceLast10, distanceLast20,
                lateralDirectionSign, momentumLateralVelocity, momentumDirectionSign,
                battlefieldWidth, battlefieldHeight, waves, exclude);
    }
}
