/*
 * Drives the shared RuleProfile.INSTANCE through battles against a scripted enemy and checks what
 * it learns and what it persists. Each scenario binds the profile to a fresh Info, then calls
 * startBattle and startRound before any enemy update. Waves go in through onMyWaveFired and
 * onMyWaveResolved, and createGunDistribution is then queried with nowContext. The profile is a
 * singleton, so what one scenario learns stays until the next startBattle; the persistence check
 * relies on this after calling learnedPeak.
 */
package oog.mega.saguaro.info.learning.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import oog.mega.saguaro.TestRobot;
import oog.mega.saguaro.info.Info;
import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;
import oog.mega.saguaro.math.GuessFactorDistribution;

import robocode.Rules;

class RuleProfileTest {

    /**
     * Our waves at an enemy that always ends up at the given raw guess factor teach the gun to aim
     * there, whichever way the enemy circles.
     */
    private static double learnedPeak(double direction, double crossedGF) {
        TestRobot robot = new TestRobot();
        Info info = new Info(robot);
        RuleProfile profile = RuleProfile.INSTANCE;
        profile.bind(info);
        profile.startBattle();
        profile.startRound();
        double speed = Rules.getBulletSpeed(2.0);
        for (int shot = 0; shot < 12; shot++) {
            // Shots are 40 ticks apart and each resolves 25 ticks after firing, so the twelve
            // waves, fired at ticks 0 to 440, never overlap.
            robot.time = shot * 40L;
            // The enemy circles us 300 px to the north, seen on consecutive ticks.
            for (long tick = robot.time - 2; tick <= robot.time; tick++) {
                // The three updates end at x 400 on the firing tick, stepping 8 px per tick along
                // the heading: direction 1 gives 384, 392, 400 heading east, and -1 gives 416,
                // 408, 400 heading west.
                info.getEnemy().update(400 + direction * 8 * (tick - robot.time), 450, direction * Math.PI / 2, 8,
                        100, tick, robot.x, robot.y);
            }
            WaveContext context = profile.nowContext(speed);
            Wave wave = new Wave(false, robot.x, robot.y, robot.time, 2.0, 0.0, context);
            info.getMyWaves().add(wave);
            profile.onMyWaveFired(wave);
            info.getMyWaves().remove(wave);
            // The crossed span is a band 0.1 wide around crossedGF, so 0.6 is reported as 0.55 to
            // 0.65.
            profile.onMyWaveResolved(wave, false, crossedGF - 0.05, crossedGF + 0.05, robot.time + 25);
        }
        robot.time += 40;
        info.getEnemy().update(400, 450, direction * Math.PI / 2, 8, 100, robot.time, robot.x, robot.y);
        GuessFactorDistribution gun = profile.createGunDistribution(profile.nowContext(speed));
        assertNotNull(gun);
        return gun.findPeakGF();
    }

    @Test
    void gunAimsWhereOurWavesFoundTheEnemy() {
        assertEquals(0.6, learnedPeak(1, 0.6), 0.1);
        assertEquals(-0.6, learnedPeak(-1, -0.6), 0.1);
    }

    @Test
    void noGunDistributionBeforeTwoCrossings() {
        TestRobot robot = new TestRobot();
        Info info = new Info(robot);
        RuleProfile.INSTANCE.bind(info);
        RuleProfile.INSTANCE.startBattle();
        RuleProfile.INSTANCE.startRound();
        info.getEnemy().update(400, 450, 0, 8, 100, 0, robot.x, robot.y);
        assertNull(RuleProfile.INSTANCE.createGunDistribution(RuleProfile.INSTANCE.nowContext(14)));
    }

    @Test
    void aRecordOfAnotherVersionOrCutShortIsNotLoaded() {
        learnedPeak(1, 0.6);
        RuleProfile profile = RuleProfile.INSTANCE;
        byte[] record = profile.persistedPayload(10_000, true);
        profile.startBattle();
        profile.startBattlePersistence();
        profile.loadPersisted(RuleProfile.PERSISTENCE_VERSION + 1, record);
        // A record tagged with another version is skipped without an exception, and the battle
        // count stays zero.
        assertEquals(0, profile.battlesLearned());
        assertThrows(IllegalStateException.class,
                () -> profile.loadPersisted(RuleProfile.PERSISTENCE_VERSION, Arrays.copyOf(record, 20)));
        assertEquals(0, profile.battlesLearned());
        profile.loadPersisted(RuleProfile.PERSISTENCE_VERSION, record);
        assertEquals(1, profile.battlesLearned());
    }
}
