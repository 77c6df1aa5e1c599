/*
 * Computes the bearings from a wave source at which a robot can still be met by the wave, given
 * the robot's position at a start time, a top speed of Rules.MAX_VELOCITY and the battlefield
 * shrunk by 18 units on each side. The constructor checks the start with feasible and sets the
 * centre bearing toward the start. It takes the widest offset either way from a closed-form angle,
 * then narrows each side by bisection over radialRange. radialRange gives, for one ray, the
 * distances where the wave arrives no earlier than the robot can; pointAt and contains build on
 * it. Bearings follow the Robocode convention, with sin giving x and cos giving y.
 */
package oog.mega.saguaro.info.learning.rule;

import oog.mega.saguaro.math.MathUtils;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Bearings from a wave source at which a robot starting at {@code start} and
 * moving at most 8 units per tick can meet the wave, kept inside the
 * battlefield bounds.
 */
public final class WaveReachability {

    public record Position(double x, double y, double time) { }

    public record RadialRange(double lower, double upper) { }

    public final double bearing;
    public final double minOffset;
    public final double maxOffset;

    private final double sourceX;
    private final double sourceY;
    private final double speed;
    private final double fireTime;
    private final double width;
    private final double height;
    /**
     * Wave radius at the start time, clamped to zero if start precedes fireTime.
     */
    private final double radius;
    private final Position start;
    private final double kSquared;

    public static boolean feasible(double sourceX, double sourceY, double speed,
                                   double fireTime, Position position) {
        // A wave no faster than the robot is never feasible; this also keeps the quadratic's
        // leading coefficient 1 - kSquared positive.
        if (speed <= Rules.MAX_VELOCITY) {
            return false;
        }
        double elapsed = Math.max(0.0, position.time() - fireTime);
        return MathUtils.hypot(position.x() - sourceX, position.y() - sourceY)
                > speed * elapsed;
    }

    public WaveReachability(double sourceX, double sourceY, double speed,
                            double fireTime, Position start,
                            double width, double height) {
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.speed = speed;
        this.fireTime = fireTime;
        this.start = start;
        this.width = width;
        this.height = height;
        this.radius = Math.max(0.0, (start.time() - fireTime) * speed);
        // Squared ratio of the maximum robot speed to the wave speed.
        this.kSquared = Rules.MAX_VELOCITY * Rules.MAX_VELOCITY / (speed * speed);

        double startDistance = MathUtils.hypot(start.x() - sourceX,
                                               start.y() - sourceY);
        if (!feasible(sourceX, sourceY, speed, fireTime, start)) {
            throw new IllegalArgumentException(
                    "Wave must still be ahead of the crossing anchor");
        }

        bearing = Math.atan2(start.x() - sourceX, start.y() - sourceY);
        // Cosine of the widest reachable offset. With radius 0 and speed 14, kSquared is 64/196,
        // about 0.327, so ratio is sqrt(0.673), about 0.821, and the offset is acos(0.821), about
        // 0.608 rad, which equals asin(8/14).
        double ratio = (kSquared * radius
                + Math.sqrt((1.0 - kSquared)
                            * (startDistance * startDistance
                               - kSquared * radius * radius)))
                / startDistance;
        double offset = Math.acos(Math.max(-1.0, Math.min(1.0, ratio)));
        minOffset = clippedExtent(-offset);
        maxOffset = clippedExtent(offset);
    }

    /** Shrinks the offset by bisection until its bearing has a valid radial range. */
    private double clippedExtent(double requested) {
        if (radialRange(bearing + requested) != null) {
            return requested;
        }
        double lower = 0.0;
        double upper = requested;
        // lower holds the largest offset found valid and upper the smallest found invalid; 32
        // halvings leave a gap of requested/2^32.
        for (int i = 0; i < 32; ++i) {
            double middle = 0.5 * (lower + upper);
            if (radialRange(bearing + middle) != null) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        return lower;
    }

    public Position pointAt(double angle) {
        return pointAt(angle, Double.NaN);
    }

    public Position pointAt(double angle, double startProjection) {
        double dx = Math.sin(angle);
        double dy = Math.cos(angle);
        RadialRange range = radialRange(dx, dy);
        if (range == null) {
            return null;
        }
        // A NaN or infinite projection means the caller gave none, so the start's own projection
        // onto the ray is used.
        if (!Double.isFinite(startProjection)) {
            startProjection = (start.x() - sourceX) * dx
                    + (start.y() - sourceY) * dy;
        }
        // Picks the reachable distance closest to the start's projection, and the time the wave
        // gets there.
        double distance = Math.max(range.lower(),
                                   Math.min(range.upper(), startProjection));
        return new Position(sourceX + dx * distance,
                            sourceY + dy * distance,
                            fireTime + distance / speed);
    }

    public RadialRange radialRange(double angle) {
        return radialRange(Math.sin(angle), Math.cos(angle));
    }

    /**
     * Distances along the ray from the source at which the wave can be met,
     * from the reachability quadratic, clipped to the battlefield.
     */
    public RadialRange radialRange(double dx, double dy) {
        // For point source + d*u, the robot needs |start - point| <= k*(d - radius). Squaring
        // gives (1-k^2)d^2 + 2d(O.u + k^2*radius) + |O|^2 - k^2*radius^2 <= 0 with O = source -
        // start, which is exactly a, b and c.
        double ox = sourceX - start.x();
        double oy = sourceY - start.y();
        double a = 1.0 - kSquared;
        double b = 2.0 * (ox * dx + oy * dy + kSquared * radius);
        double c = ox * ox + oy * oy - kSquared * radius * radius;
        double discriminant = b * b - 4.0 * a * c;
        double tolerance = 1e-12 * Math.max(1.0, b * b + Math.abs(4.0 * a * c));
        if (discriminant < -tolerance) {
            return null;
        }

        double root = Math.sqrt(Math.max(0.0, discriminant));
        // Since a is positive, valid distances lie between the roots, and d must not be below
        // radius, or the point would be met before the start time.
        double lower = Math.max(radius, (-b - root) / (2.0 * a));
        double upper = (-b + root) / (2.0 * a);

        double[] horizontal = rayClip(sourceX, dx,
                                      18.0,
                                      width - 18.0);
        double[] vertical = rayClip(sourceY, dy,
                                    18.0,
                                    height - 18.0);
        if (horizontal == null || vertical == null) {
            return null;
        }
        lower = Math.max(lower, Math.max(horizontal[0], vertical[0]));
        upper = Math.min(upper, Math.min(horizontal[1], vertical[1]));
        // The small slack keeps near-tangent rays whose interval has collapsed to a point.
        if (lower > upper + 1e-8 || upper < 0.0) {
            return null;
        }
        return new RadialRange(lower, Math.max(lower, upper));
    }

    private static double[] rayClip(double origin, double direction,
                                    double minimum, double maximum) {
        // A ray parallel to an axis never crosses that pair of bounds, so every distance passes
        // when the origin lies between them, and none otherwise.
        if (Math.abs(direction) < 1e-14) {
            return origin >= minimum - 1e-9 && origin <= maximum + 1e-9
                    ? new double[] {
                        Double.NEGATIVE_INFINITY,
                        Double.POSITIVE_INFINITY
                    }
                    : null;
        }
        // For origin 100, direction 0.5, bounds 18 and 782, this gives -164 and 1364.
        double first = (minimum - origin) / direction;
        double second = (maximum - origin) / direction;
        return new double[] {Math.min(first, second), Math.max(first, second)};
    }

    public boolean contains(double absoluteBearing) {
        // Normalising to (-pi, pi] lets bearings on either side of the wrap compare against the
        // offsets.
        double offset = Utils.normalRelativeAngle(absoluteBearing - bearing);
        return offset >= minOffset
                && offset <= maxOffset
                && pointAt(absoluteBearing) != null;
    }
}
