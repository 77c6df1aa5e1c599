package oog.mega.saguaro.info;

import java.util.ArrayList;
import java.util.List;

import oog.mega.saguaro.info.state.EnemyInfo;
import oog.mega.saguaro.info.wave.Wave;

import robocode.AdvancedRobot;

/** What the robot knows in one round: the enemy and our waves. */
public final class Info {
    /** Robocode keeps static fields for all rounds of a battle. */
    private static int ourShotsFiredThisBattle;

    private final AdvancedRobot robot;
    private final EnemyInfo enemy = new EnemyInfo();
    private final List<Wave> myWaves = new ArrayList<>();
    private boolean lastMyWaveHit;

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

    public int getOurShotsFiredThisBattle() {
        return ourShotsFiredThisBattle;
    }
}
