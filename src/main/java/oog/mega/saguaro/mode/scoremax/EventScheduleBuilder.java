package oog.mega.saguaro.mode.scoremax;

import java.util.ArrayList;
import java.util.List;

import oog.mega.saguaro.info.Info;
import oog.mega.saguaro.info.learning.rule.HorizonCalibration;
import oog.mega.saguaro.info.learning.rule.RuleProfile;
import oog.mega.saguaro.info.state.EnemyInfo;
import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.math.GuessFactorDistribution;
import oog.mega.saguaro.math.MathUtils;
import oog.mega.saguaro.movement.PathWaveIntersection;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.util.Utils;

/** Timing of shots, the enemy waves' chances against our paths, and the movement they drive. */
public final class EventScheduleBuilder {

    /** Gun heat lost per tick, Robocode's default. */
    private static final double GUN_COOLING_RATE = 0.1;
    private static final double PREFERRED_DISTANCE = 450.0;
    /** How far ahead the travel direction must stay inside the field. */
    private static final double WALL_STICK = 140.0;
    private static final double HALF_BODY = 18.0;
    /** Longer than any wave takes to cross the field. */
    private static final int MAX_PATH_TICKS = 100;
    /** The paths tried: circling either way, and stopping. */
    private static final int[] ORBITS = {1, -1, 0};

    private final Info info;
    /** +1 to circle the enemy clockwise, -1 counter-clockwise. */
    private int direction = 1;

    public EventScheduleBuilder(final Info info) {
        this.info = info;
    }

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
        return hitChance(distribution(intersection), intersection);
    }

    private static double hitChance(final GuessFactorDistribution distribution,
            final PathWaveIntersection intersection) {
        if (distribution == null) {
            return Math.max(0, Math.min(1, intersection.maxGF) - Math.max(-1, intersection.minGF)) / 2;
        }
        return distribution.integrate(intersection.minGF, intersection.maxGF);
    }

    /**
     * Drives the path on which the enemy waves in the air are least likely to hit us, or a plain
     * orbit at range while there are none. The chosen path's chances go to the horizon calibration,
     * uncorrected as it learns its correction from them, and with the gun's plan to the audit.
     */
    public void onTick(final ShotPlanner.ShotSelection selection) {
        final AdvancedRobot robot = info.getRobot();
        final long now = robot.getTime();
        int orbit = direction;
        List<PathWaveIntersection> chosen = List.of();
        if (!info.getEnemyWaves().isEmpty()) {
            double lowest = Double.POSITIVE_INFINITY;
            for (final int candidate : ORBITS) {
                final List<PathWaveIntersection> path = predict(candidate, now);
                double score = 0;
                for (final PathWaveIntersection intersection : path) {
                    score += waveHitProbability(selection, intersection);
                }
                if (score < lowest) {
                    lowest = score;
                    orbit = candidate;
                    chosen = path;
                }
            }
        }
        for (final PathWaveIntersection intersection : chosen) {
            HorizonCalibration.INSTANCE.notePlanned(intersection.wave, intersection.firstContactTime - now,
                    hitChance(HorizonCalibration.uncorrected(distribution(intersection)), intersection));
        }
        PlanAudit.recordPlan(now, selection, chosen, robot.getGunHeat() == 0 ? selection.power : 0);
        if (orbit != 0) {
            direction = orbit;
        }
        final double[] control = control(orbit, robot.getX(), robot.getY(), robot.getHeadingRadians());
        robot.setTurnRightRadians(control[0]);
        robot.setAhead(Math.signum(control[1]) * 100);
    }

    /** Our path from now on the given orbit, and where each enemy wave in the air crosses it. */
    private List<PathWaveIntersection> predict(final int orbit, final long now) {
        final AdvancedRobot robot = info.getRobot();
        final double[] state = {robot.getX(), robot.getY(), robot.getHeadingRadians(), robot.getVelocity()};
        final List<Wave> waves = new ArrayList<>(info.getEnemyWaves());
        final double[][] spans = new double[waves.size()][];
        final long[] contact = new long[waves.size()];
        for (int i = 0; i < spans.length; i++) {
            spans[i] = new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        }
        final List<PathWaveIntersection> intersections = new ArrayList<>();
        for (long time = now + 1; time <= now + MAX_PATH_TICKS && intersections.size() < waves.size(); time++) {
            final double[] control = control(orbit, state[0], state[1], state[2]);
            step(state, control[0], control[1]);
            for (int i = 0; i < spans.length; i++) {
                if (spans[i] == null) {
                    continue;
                }
                final boolean passed = waves.get(i).cross(state[0], state[1], time, spans[i]);
                if (contact[i] == 0 && spans[i][0] <= spans[i][1]) {
                    contact[i] = time;
                }
                if (passed) {
                    intersections.add(new PathWaveIntersection(waves.get(i), now, contact[i], spans[i][0], spans[i][1]));
                    spans[i] = null;
                }
            }
        }
        return intersections;
    }

    /**
     * One tick of Robocode's movement rules on {x, y, heading, velocity}: the heading turns by at
     * most the turn rate of the current speed, then the velocity speeds up by 1 or brakes by 2
     * towards the goal, and the robot moves along the new heading.
     */
    static void step(final double[] state, final double turn, final double goal) {
        final double maxTurn = Rules.getTurnRateRadians(Math.abs(state[3]));
        state[2] += Math.max(-maxTurn, Math.min(maxTurn, turn));
        state[3] = goal < 0 || goal == 0 && state[3] < 0 ? -accelerate(-state[3], -goal) : accelerate(state[3], goal);
        state[0] += Math.sin(state[2]) * state[3];
        state[1] += Math.cos(state[2]) * state[3];
    }

    /** The next velocity towards a goal of at least 0. */
    private static double accelerate(final double velocity, final double goal) {
        if (velocity >= 0) {
            return Math.max(velocity - Rules.DECELERATION, Math.min(goal, velocity + Rules.ACCELERATION));
        }
        // Braking out of reverse takes part of the tick; the rest of it speeds up forwards.
        final double braking = Math.min(1, -velocity / Rules.DECELERATION);
        return Math.min(goal, velocity + braking * Rules.DECELERATION + (1 - braking) * Rules.ACCELERATION);
    }

    /**
     * The turn and the velocity to head for that circle the enemy in the given direction, leaning
     * away when closer than the preferred distance and turned off the walls; both 0 to stop.
     */
    private double[] control(final int orbit, final double x, final double y, final double heading) {
        if (orbit == 0) {
            return new double[]{0, 0};
        }
        final EnemyInfo enemy = info.getEnemy();
        final double lean = Math.max(-0.5, Math.min(0.5,
                (PREFERRED_DISTANCE - MathUtils.hypot(x - enemy.x, y - enemy.y)) / PREFERRED_DISTANCE));
        double travel = Math.atan2(x - enemy.x, y - enemy.y) + orbit * (Math.PI / 2 - lean);
        // Turning the way we circle turns towards the enemy, away from the wall ahead.
        for (int i = 0; i < 60 && !inField(x + Math.sin(travel) * WALL_STICK, y + Math.cos(travel) * WALL_STICK); i++) {
            travel += orbit * 0.05;
        }
        final double turn = Utils.normalRelativeAngle(travel - heading);
        // Backing up is the shorter turn when the travel direction lies behind us.
        return Math.abs(turn) > Math.PI / 2
                ? new double[]{Utils.normalRelativeAngle(turn + Math.PI), -Rules.MAX_VELOCITY}
                : new double[]{turn, Rules.MAX_VELOCITY};
    }

    private boolean inField(final double x, final double y) {
        return x > HALF_BODY && y > HALF_BODY
                && x < info.getBattlefieldWidth() - HALF_BODY && y < info.getBattlefieldHeight() - HALF_BODY;
    }
}
