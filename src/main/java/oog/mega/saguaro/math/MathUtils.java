package oog.mega.saguaro.math;

import robocode.Rules;
import robocode.util.Utils;

/** Geometry shared by the models, in Robocode's frame: 0 is north (+y), angles grow clockwise. */
public final class MathUtils {
    private static final double HALF_BODY = 18.0;
    /** Angular step of the in-field escape search, as a share of the max escape angle. */
    private static final int ESCAPE_STEPS = 100;

    private MathUtils() {
    }

    public static double hypot(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Widest bearing offset a robot at full speed can reach before a bullet of this speed. */
    public static double maxEscapeAngle(double bulletSpeed) {
        return Math.asin(Rules.MAX_VELOCITY / bulletSpeed);
    }

    /** Bearing offset from the reference bearing over the max escape angle, clockwise positive. */
    public static double angleToGf(double referenceBearing, double bearing, double mea) {
        return normalizeAngle(bearing - referenceBearing) / mea;
    }

    /** Relative angle in [-π, π). */
    public static double normalizeAngle(double angle) {
        return Utils.normalRelativeAngle(angle);
    }

    /**
     * Lowest and highest guess factor, clockwise positive, whose point at the target's distance
     * from the source stays inside the field by half a body all the way from GF 0. Both are 0 when
     * even the target's own point is outside.
     */
    public static double[] inFieldMaxEscapeGfRange(double sourceX, double sourceY,
                                                   double targetX, double targetY,
                                                   double bulletSpeed, double width, double height) {
        double distance = hypot(targetX - sourceX, targetY - sourceY);
        double bearing = Math.atan2(targetX - sourceX, targetY - sourceY);
        double mea = maxEscapeAngle(bulletSpeed);
        double[] range = new double[2];
        for (int side = 0; side < 2; side++) {
            double direction = side == 0 ? -1.0 : 1.0;
            for (int step = 0; step <= ESCAPE_STEPS; step++) {
                double gf = direction * step / (double) ESCAPE_STEPS;
                double x = sourceX + Math.sin(bearing + gf * mea) * distance;
                double y = sourceY + Math.cos(bearing + gf * mea) * distance;
                if (x < HALF_BODY || x > width - HALF_BODY || y < HALF_BODY || y > height - HALF_BODY) {
                    break;
                }
                range[side] = gf;
            }
        }
        return range;
    }
}
