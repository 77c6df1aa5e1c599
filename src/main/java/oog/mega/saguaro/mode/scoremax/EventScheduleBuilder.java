package oog.mega.saguaro.mode.scoremax;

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
        final GuessFactorDistribution distribution = distribution(intersection);
        if (distribution == null) {
            return Math.max(0, Math.min(1, intersection.maxGF) - Math.max(-1, intersection.minGF)) / 2;
        }
        return distribution.integrate(intersection.minGF, intersection.maxGF);
    }

    /** Drives this tick's movement: a plain orbit of the enemy at range. */
    public void onTick(final ShotPlanner.ShotSelection selection) {
        final AdvancedRobot robot = info.getRobot();
        final double[] control = control(direction, robot.getX(), robot.getY(), robot.getHeadingRadians());
        robot.setTurnRightRadians(control[0]);
        robot.setAhead(Math.signum(control[1]) * 100);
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
