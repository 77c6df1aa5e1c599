package oog.mega.saguaro.info;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oog.mega.saguaro.info.learning.rule.HorizonCalibration;
import oog.mega.saguaro.info.learning.rule.RuleProfile;
import oog.mega.saguaro.info.state.EnemyInfo;
import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.info.wave.WaveContextFeatures;
import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;
import oog.mega.saguaro.math.MathUtils;
import oog.mega.saguaro.mode.scoremax.PlanAudit;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;

/**
 * What the robot knows in one round: the enemy, ourselves as the enemy sees us, and both sides'
 * waves, which it resolves into the models as they hit, meet a bullet or pass.
 */
public final class Info {
    /** Robocode keeps static fields for all rounds of a battle. */
    private static int ourShotsFiredThisBattle;

    private final AdvancedRobot robot;
    private final EnemyInfo enemy = new EnemyInfo();
    private final EnemyInfo self = new EnemyInfo();
    private final List<Wave> myWaves = new ArrayList<>();
    private final List<Wave> enemyWaves = new ArrayList<>();
    private boolean lastMyWaveHit;
    private boolean lastEnemyWaveHit;
    private int enemyShotsFired;
    /** Enemy energy change since the last scan that bullets and rams explain. */
    private double explainedEnemyEnergy;

    public Info(AdvancedRobot robot) {
        this.robot = robot;
    }

    public AdvancedRobot getRobot() {
        return robot;
    }

    public EnemyInfo getEnemy() {
        return enemy;
    }

    public double getBattlefieldWidth() {
        return robot.getBattleFieldWidth();
    }

    public double getBattlefieldHeight() {
        return robot.getBattleFieldHeight();
    }

    public boolean didLastMyWaveHitOpponent() {
        return lastMyWaveHit;
    }

    /** Our waves in the air. */
    public List<Wave> getMyWaves() {
        return myWaves;
    }

    /** Enemy waves in the air. */
    public List<Wave> getEnemyWaves() {
        return enemyWaves;
    }

    public int getOurShotsFiredThisBattle() {
        return ourShotsFiredThisBattle;
    }

    /**
     * The context of an enemy wave from the source at us, as RuleProfile builds ours at the enemy,
     * with our own motion tracked by the same rules.
     */
    public WaveContext contextAgainstUs(double sourceX, double sourceY, double bulletSpeed, long time) {
        double width = getBattlefieldWidth();
        double height = getBattlefieldHeight();
        EnemyInfo.PredictedPosition target = self.predictPositionAtTime(time, width, height);
        return WaveContextFeatures.createWaveContext(
                sourceX, sourceY, bulletSpeed, time,
                target.x, target.y, target.heading, target.velocity,
                self.getPredictedHeadingDelta(), self.getPredictedVelocityDelta(),
                target.accelerationSign, target.ticksSinceVelocityReversal, target.ticksSinceDecel,
                self.getDistanceLastTicks(10), self.getDistanceLastTicks(20), lastEnemyWaveHit,
                target.lastNonZeroLateralDirectionSign, target.momentumLateralVelocity,
                target.momentumDirectionSign, width, height, enemyWaves, null, enemyShotsFired);
    }

    /**
     * An energy drop of 0.1 to 3 that our hits, rams and a wall hit do not explain is a shot, fired
     * a tick ago from where the enemy stood then.
     */
    public void onScannedRobot(ScannedRobotEvent event) {
        long time = robot.getTime();
        double bearing = robot.getHeadingRadians() + event.getBearingRadians();
        double x = robot.getX() + Math.sin(bearing) * event.getDistance();
        double y = robot.getY() + Math.cos(bearing) * event.getDistance();
        if (enemy.seenThisRound) {
            double drop = enemy.energy + explainedEnemyEnergy - event.getEnergy();
            if (Math.abs(enemy.velocity) - Math.abs(event.getVelocity()) > Rules.DECELERATION && nearWall(x, y)) {
                drop -= Rules.getWallHitDamage(enemy.velocity);
            }
            if (drop >= Rules.MIN_BULLET_POWER - 1e-9 && drop <= Rules.MAX_BULLET_POWER + 1e-9) {
                onEnemyFired(drop, time - 1);
            }
        }
        explainedEnemyEnergy = 0;
        enemy.update(x, y, event.getHeadingRadians(), event.getVelocity(), event.getEnergy(), time,
                robot.getX(), robot.getY());
    }

    private boolean nearWall(double x, double y) {
        double margin = 18.0 + 1.0;
        return x < margin || y < margin
                || x > getBattlefieldWidth() - margin || y > getBattlefieldHeight() - margin;
    }

    private void onEnemyFired(double power, long fireTime) {
        Wave wave = new Wave(true, enemy.x, enemy.y, fireTime, power, Double.NaN,
                contextAgainstUs(enemy.x, enemy.y, Rules.getBulletSpeed(power), fireTime));
        RuleProfile.INSTANCE.onEnemyFired(self.distance, enemy.energy, robot.getEnergy(), power);
        enemyWaves.add(wave);
        enemyShotsFired++;
    }

    /** Our bullet just fired, with the context it was aimed in. */
    public void onMyWaveFired(Wave wave) {
        myWaves.add(wave);
        ourShotsFiredThisBattle++;
        RuleProfile.INSTANCE.onMyWaveFired(wave);
        PlanAudit.onMyWaveFired(wave);
    }

    /** Tracks ourselves and resolves the waves that have passed their target. Once a tick. */
    public void onTick() {
        long time = robot.getTime();
        self.update(robot.getX(), robot.getY(), robot.getHeadingRadians(), robot.getVelocity(),
                robot.getEnergy(), time, enemy.x, enemy.y);
        for (Iterator<Wave> it = myWaves.iterator(); it.hasNext(); ) {
            Wave wave = it.next();
            if (enemy.seenThisRound && wave.cross(enemy.x, enemy.y, time, wave.span)) {
                it.remove();
                resolveMine(wave, false, time);
            }
        }
        for (Iterator<Wave> it = enemyWaves.iterator(); it.hasNext(); ) {
            Wave wave = it.next();
            if (wave.cross(robot.getX(), robot.getY(), time, wave.span)) {
                it.remove();
                lastEnemyWaveHit = false;
                RuleProfile.INSTANCE.onEnemyWaveResolved(wave, false, false, Double.NaN,
                        wave.span[0], wave.span[1], time);
                HorizonCalibration.INSTANCE.onResolved(wave, false);
                PlanAudit.onEnemyWaveResolved(wave, false);
            }
        }
    }

    private void resolveMine(Wave wave, boolean hit, long time) {
        lastMyWaveHit = hit;
        RuleProfile.INSTANCE.onMyWaveResolved(wave, hit, wave.span[0], wave.span[1], time);
        PlanAudit.onMyWaveResolved(wave, hit);
    }

    private Wave myWave(Bullet bullet) {
        for (Wave wave : myWaves) {
            if (bullet.equals(wave.bullet)) {
                return wave;
            }
        }
        return null;
    }

    /** The enemy wave of this power whose front stands nearest the bullet. */
    private Wave enemyWave(Bullet bullet) {
        long time = robot.getTime();
        Wave best = null;
        double bestError = Double.POSITIVE_INFINITY;
        for (Wave wave : enemyWaves) {
            double error = Math.abs(MathUtils.hypot(bullet.getX() - wave.originX, bullet.getY() - wave.originY)
                    - wave.radius(time));
            if (Math.abs(wave.getFirepower() - bullet.getPower()) < 0.01 && error < bestError) {
                best = wave;
                bestError = error;
            }
        }
        return best;
    }

    /** Our bullet hit the enemy: the wave resolves as a hit over the body it met. */
    public void onBulletHit(Bullet bullet) {
        explainedEnemyEnergy -= Rules.getBulletDamage(bullet.getPower());
        Wave wave = myWave(bullet);
        if (wave != null) {
            myWaves.remove(wave);
            double gf = wave.gf(bullet.getX(), bullet.getY());
            wave.span[0] = Math.min(wave.span[0], gf);
            wave.span[1] = Math.max(wave.span[1], gf);
            wave.cross(enemy.x, enemy.y, robot.getTime(), wave.span);
            resolveMine(wave, true, robot.getTime());
        }
    }

    /** Our bullet met an enemy bullet: ours rides on as a wave, theirs resolves as a collision. */
    public void onBulletHitBullet(Bullet ours, Bullet theirs) {
        Wave mine = myWave(ours);
        if (mine != null) {
            mine.bulletCollided = true;
        }
        Wave wave = enemyWave(theirs);
        if (wave != null) {
            enemyWaves.remove(wave);
            RuleProfile.INSTANCE.onEnemyWaveResolved(wave, true, true,
                    wave.bearingGf(theirs.getHeadingRadians()), Double.NaN, Double.NaN, robot.getTime());
            HorizonCalibration.INSTANCE.onCollided(wave);
            PlanAudit.onEnemyWaveCollided(wave);
        }
    }

    /** An enemy bullet hit us: the enemy regains three times its power. */
    public void onHitByBullet(Bullet bullet) {
        explainedEnemyEnergy += 3 * bullet.getPower();
        Wave wave = enemyWave(bullet);
        if (wave != null) {
            enemyWaves.remove(wave);
            lastEnemyWaveHit = true;
            RuleProfile.INSTANCE.onEnemyWaveResolved(wave, true, false,
                    wave.bearingGf(bullet.getHeadingRadians()), Double.NaN, Double.NaN, robot.getTime());
            HorizonCalibration.INSTANCE.onResolved(wave, true);
            PlanAudit.onEnemyWaveResolved(wave, true);
        }
    }

    public void onHitRobot() {
        explainedEnemyEnergy -= Rules.ROBOT_HIT_DAMAGE;
    }

    public void onRobotDeath() {
        enemy.alive = false;
    }
}
