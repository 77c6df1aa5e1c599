package oog.mega.saguaro.mode.scoremax;

import oog.mega.saguaro.info.Info;
import oog.mega.saguaro.info.learning.rule.RoundWinCalibration;
import oog.mega.saguaro.info.learning.rule.RuleProfile;
import oog.mega.saguaro.info.state.EnemyInfo;
import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;
import oog.mega.saguaro.math.GuessFactorDistribution;
import oog.mega.saguaro.math.MathUtils;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Aims the gun at the peak of the targeting model and fires when it is cool and on target, at the
 * power the energy race table picks from what the models predict.
 */
public final class ShotPlanner implements EnergyRaceTable.Inputs {

    private static final double HALF_BODY = 18.0;
    /** Cells of the race table refreshed each tick, a whole sweep in about 24 ticks. */
    private static final int CELLS_PER_TICK = 40;
    /** Robocode keeps static fields for all rounds of a battle: the table and the score with them. */
    private static final EnergyRaceTable TABLE = new EnergyRaceTable();
    /** Bullet damage plus 60 for each round won, as the race table values a win. */
    private static double ourScore;
    private static double theirScore;

    /** One tick's aim: where the gun points, at what power, and the chance that it hits. */
    public static final class ShotSelection {
        final double angle;
        final double power;
        /** The race table's power before it was fitted to what Robocode and our energy allow. */
        final double tablePower;
        /** Calibrated chance that the shot hits; NaN while the gun has no distribution. */
        final double hitProbability;
        /** The distribution's own chance over the body width, before calibration. */
        final double baseChance;
        final WaveContext context;

        ShotSelection(final double angle, final double power, final double tablePower,
                final double hitProbability, final double baseChance, final WaveContext context) {
            this.angle = angle;
            this.power = power;
            this.tablePower = tablePower;
            this.hitProbability = hitProbability;
            this.baseChance = baseChance;
            this.context = context;
        }
    }

    private final Info info;
    /** The latest aim, whose chance ourHit scales to other powers. */
    private ShotSelection last;

    public ShotPlanner(final Info info) {
        this.info = info;
    }

    /** Adds to the battle's score: bullet damage, or 60 for a round won. */
    public static void score(final double ours, final double theirs) {
        ourScore += ours;
        theirScore += theirs;
    }

    @Override
    public double enemyPower(final double enemyEnergy, final double ourEnergy) {
        return RuleProfile.INSTANCE.predictEnemyPower(info.getEnemy().distance, enemyEnergy, ourEnergy, Double.NaN);
    }

    /** Our latest shot's chance, scaled by how much easier a bullet of this power is to land. */
    @Override
    public double ourHit(final double power) {
        return last == null ? Double.NaN : last.hitProbability * RuleProfile.INSTANCE.reachRatio(power);
    }

    /**
     * The enemy's chance against us at this power, if we stand where its gun is least likely to
     * aim: the movement distribution's mass over our body width at its valley.
     */
    @Override
    public double enemyHit(final double power) {
        final EnemyInfo enemy = info.getEnemy();
        final WaveContext context = info.contextAgainstUs(enemy.x, enemy.y, Rules.getBulletSpeed(power),
                info.getRobot().getTime());
        final GuessFactorDistribution movement = RuleProfile.INSTANCE.createMovementDistribution(context);
        if (movement == null) {
            return Double.NaN;
        }
        final double valley = movement.findValleyGF();
        final double halfBody = RuleProfile.bodyWidth(context) / 2;
        return movement.integrate(valley - halfBody, valley + halfBody);
    }

    @Override
    public double share() {
        return ourScore + theirScore > 0 ? ourScore / (ourScore + theirScore) : 0.5;
    }

    /**
     * Keeps the race table fresh, samples the race outcome for the round-win calibration and the
     * audit, and returns the table's power for the current energies.
     */
    private double racePower() {
        if (!TABLE.isBuilt()) {
            TABLE.build(this);
        } else {
            TABLE.advance(this, CELLS_PER_TICK);
        }
        final AdvancedRobot robot = info.getRobot();
        final EnemyInfo enemy = info.getEnemy();
        final double energy = robot.getEnergy();
        final EnergyRaceTable.Outcome outcome = TABLE.outcome(energy, enemy.energy);
        final double[] position = RoundWinCalibration.position(robot.getX(), robot.getY(), enemy.x, enemy.y,
                info.getBattlefieldWidth(), info.getBattlefieldHeight());
        final RoundWinCalibration calibration = RoundWinCalibration.INSTANCE;
        calibration.sample(robot.getTime(), outcome.winProbability, position, outcome.ourDamage,
                outcome.enemyDamage, energy, enemy.energy);
        PlanAudit.recordRace(robot.getTime(), new EnergyRaceTable.Outcome(
                calibration.calibrate(outcome.winProbability, position), calibration.ourDamage(outcome.ourDamage),
                calibration.theirDamage(outcome.enemyDamage)), energy, enemy.energy);
        return TABLE.chosenPower(energy, enemy.energy);
    }

    /**
     * The aim for this tick: the peak of the gun distribution for the current context, head-on
     * while there is none. Needs the enemy seen this round.
     */
    public ShotSelection select() {
        final double tablePower = racePower();
        final double power = Math.max(Rules.MIN_BULLET_POWER, Math.min(Rules.MAX_BULLET_POWER,
                Math.min(tablePower, info.getRobot().getEnergy())));
        final RuleProfile profile = RuleProfile.INSTANCE;
        final WaveContext context = profile.nowContext(Rules.getBulletSpeed(power));
        final GuessFactorDistribution gun = profile.createGunDistribution(context);
        final double gf = gun == null ? 0 : gun.findPeakGF();
        final double halfBody = RuleProfile.bodyWidth(context) / 2;
        final double baseChance = gun == null ? Double.NaN : gun.integrate(gf - halfBody, gf + halfBody);
        final double bearing = Math.atan2(context.targetX - context.sourceX, context.targetY - context.sourceY);
        last = new ShotSelection(bearing + gf * MathUtils.maxEscapeAngle(context.bulletSpeed), power, tablePower,
                profile.chosenShotChance(baseChance), baseChance, context);
        return last;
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
                PlanAudit.recordPower(selection.tablePower, selection.power);
            }
        }
        robot.setTurnGunRightRadians(turn);
    }
}
