package oog.mega.saguaro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import oog.mega.saguaro.info.Info;
import oog.mega.saguaro.info.learning.rule.HorizonCalibration;
import oog.mega.saguaro.info.learning.rule.RoundWinCalibration;
import oog.mega.saguaro.info.learning.rule.RuleProfile;
import oog.mega.saguaro.mode.scoremax.EventScheduleBuilder;
import oog.mega.saguaro.mode.scoremax.PlanAudit;
import oog.mega.saguaro.mode.scoremax.ShotPlanner;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.RobocodeFileOutputStream;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/** The robot Robocode loads: it starts the models each round and hands them every event. */
public class Saguaro extends AdvancedRobot {
    /** The learned record in the robot's data folder: the record's version, then the record. */
    private static final String RECORD = "rules.dat";

    /**
     * The models' report at the end of the last round. Robocode drops much of what a robot prints
     * after a round's last turn, so it is printed when the next round starts, or the battle ends.
     */
    private static String[] report;

    private Info info;

    @Override
    public void run() {
        printReport();
        info = new Info(this);
        RuleProfile profile = RuleProfile.INSTANCE;
        profile.bind(info);
        if (getRoundNum() == 0) {
            profile.startBattle();
            profile.startBattlePersistence();
            loadRecord();
        }
        profile.startRound();
        HorizonCalibration.INSTANCE.startRound();
        RoundWinCalibration.INSTANCE.startRound();
        PlanAudit.startRound();
        ShotPlanner gun = new ShotPlanner(info);
        EventScheduleBuilder movement = new EventScheduleBuilder(info);
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
        while (true) {
            info.onTick();
            if (info.getEnemy().seenThisRound && info.getEnemy().alive) {
                ShotPlanner.ShotSelection selection = gun.select();
                movement.onTick(selection);
                gun.fire(selection);
            }
            execute();
        }
    }

    /**
     * Hands the saved record to RuleProfile, which ignores another version. No file, or a record
     * cut short or damaged, leaves a fresh start.
     */
    private void loadRecord() {
        try (DataInputStream input = new DataInputStream(new FileInputStream(getDataFile(RECORD)))) {
            RuleProfile.INSTANCE.loadPersisted(input.readInt(), input.readAllBytes());
        } catch (IOException | IllegalStateException exception) {
            // Nothing usable was saved: the models start as they are.
        }
    }

    /**
     * Saves what this battle learned, with what an earlier record carried, if the quota allows,
     * then prints the last round's report.
     */
    @Override
    public void onBattleEnded(BattleEndedEvent event) {
        RuleProfile profile = RuleProfile.INSTANCE;
        byte[] record = profile.hasPersistedData()
                ? profile.persistedPayload((int) Math.min(Integer.MAX_VALUE, getDataQuotaAvailable() - Integer.BYTES), true)
                : null;
        if (record != null) {
            try (DataOutputStream output = new DataOutputStream(new RobocodeFileOutputStream(getDataFile(RECORD)))) {
                output.writeInt(RuleProfile.PERSISTENCE_VERSION);
                output.write(record);
            } catch (IOException exception) {
                out.println("The learned record was not saved: " + exception);
            }
        }
        printReport();
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        info.onScannedRobot(event);
        // Twice the remaining turn keeps the radar sweeping past the enemy, so it stays locked.
        setTurnRadarRightRadians(2 * Utils.normalRelativeAngle(
                getHeadingRadians() + event.getBearingRadians() - getRadarHeadingRadians()));
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        info.onBulletHit(event.getBullet());
        ShotPlanner.score(Rules.getBulletDamage(event.getBullet().getPower()), 0);
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        info.onBulletHitBullet(event.getBullet(), event.getHitBullet());
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        info.onHitByBullet(event.getBullet());
        ShotPlanner.score(0, Rules.getBulletDamage(event.getBullet().getPower()));
    }

    @Override
    public void onHitRobot(HitRobotEvent event) {
        info.onHitRobot();
    }

    @Override
    public void onRobotDeath(RobotDeathEvent event) {
        info.onRobotDeath();
    }

    /**
     * Closes the round in the race calibrations and takes the models' report of themselves.
     * Robocode hands this event on before the win event, so the win is read off the field.
     */
    @Override
    public void onRoundEnded(RoundEndedEvent event) {
        boolean won = getOthers() == 0 && getEnergy() > 0;
        if (won) {
            PlanAudit.onWin();
        }
        double enemyEnergy = info.getEnemy().alive ? info.getEnemy().energy : 0;
        RoundWinCalibration.INSTANCE.endRound(won, getEnergy(), enemyEnergy);
        PlanAudit.finishRound(getEnergy(), enemyEnergy);
        ShotPlanner.score(won ? 60 : 0, won ? 0 : 60);
        RuleProfile profile = RuleProfile.INSTANCE;
        report = new String[]{profile.diagnostics(), profile.costs(), profile.weightDiagnostics(),
                profile.dodgeDiagnostics(), profile.reachDiagnostics(), profile.recordDiagnostics(),
                HorizonCalibration.INSTANCE.diagnostics(), RoundWinCalibration.INSTANCE.diagnostics(),
                PlanAudit.report(), PlanAudit.raceReport(), PlanAudit.raceCalibration()};
    }

    /** Prints the report of the round that ended last, once. */
    private void printReport() {
        if (report != null) {
            for (String line : report) {
                out.println(line);
            }
            report = null;
        }
    }
}
