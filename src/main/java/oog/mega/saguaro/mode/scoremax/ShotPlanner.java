package oog.mega.saguaro.mode.scoremax;

import oog.mega.saguaro.info.Info;
import oog.mega.saguaro.info.learning.rule.RuleProfile;
import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;
import oog.mega.saguaro.math.GuessFactorDistribution;
import oog.mega.saguaro.math.MathUtils;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/** Aims the gun at the peak of the targeting model and fires when it is cool and on target. */
public final class ShotPlanner {

    private static final double POWER = 1.9;
    private static final double HALF_BODY = 18.0;

    /** One tick's aim: where the gun points, at what power, and the chance that it hits. */
    public static final class ShotSelection {
        final double angle;
        final double power;
        /** Calibrated chance that the shot hits; NaN while the gun has no distribution. */
        final double hitProbability;
        /** The distribution's own chance over the body width, before calibration. */
        final double baseChance;
        final WaveContext context;

        ShotSelection(final double angle, final double power, final double hitProbability,
                final double baseChance, final WaveContext context) {
            this.angle = angle;
            this.power = power;
            this.hitProbability = hitProbability;
            this.baseChance = baseChance;
            this.context = context;
        }
    }

    private final Info info;

    public ShotPlanner(final Info info) {
        this.info = info;
    }

    /**
     * The aim for this tick: the peak of the gun distribution for the current context, head-on
     * while there is none. Needs the enemy seen this round.
     */
    public ShotSelection select() {
        final double power = POWER;
        final RuleProfile profile = RuleProfile.INSTANCE;
        final WaveContext context = profile.nowContext(Rules.getBulletSpeed(power));
        final GuessFactorDistribution gun = profile.createGunDistribution(context);
        final double gf = gun == null ? 0 : gun.findPeakGF();
        final double halfBody = RuleProfile.bodyWidth(context) / 2;
        final double baseChance = gun == null ? Double.NaN : gun.integrate(gf - halfBody, gf + halfBody);
        final double bearing = Math.atan2(context.targetX - context.sourceX, context.targetY - context.sourceY);
        return new ShotSelection(bearing + gf * MathUtils.maxEscapeAngle(context.bulletSpeed), power,
                profile.chosenShotChance(baseChance), baseChance, context);
    }

    /**
     * Fires when the gun is cool and already points within half a body of the aim, then turns
     * the gun to the aim.
     */
    public void fire(final ShotSelection selection) {
        final AdvancedRobot robot = info.getRobot();
        final double turn = Utils.normalRelativeAngle(selection.angle - robot.getGunHeadingRadians());
        if (robot.getGunHeat() == 0 && robot.getEnergy() > selection.power
                && Math.abs(turn) < Math.atan2(HALF_BODY, info.getEnemy().distance)) {
            RuleProfile.INSTANCE.notePlannedShot(robot.getTime(), selection.baseChance);
            final Bullet bullet = robot.setFireBullet(selection.power);
            if (bullet != null) {
                final Wave wave = new Wave(false, robot.getX(), robot.getY(), robot.getTime(),
                        selection.power, robot.getGunHeadingRadians(), selection.context);
                wave.bullet = bullet;
                info.onMyWaveFired(wave);
            }
        }
        robot.setTurnGunRightRadians(turn);
    }
}
