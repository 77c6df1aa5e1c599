/*
 * Checks Saguaro through its console diagnostics in real battles against sample.Walls. fight
 * deletes the saved record and runs one three-round battle before any test, collecting the console
 * into a shared buffer, and the first three tests only read that buffer and its results. Most
 * assertions pull the number a regex captures from the last matching diagnostic and require it to
 * be positive. The last test runs two more two-round battles: one on the record the first battle
 * left, and one after overwriting that record with a few bytes.
 */
package oog.mega.saguaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.BattleResults;

/** Saguaro in a real battle against a sample robot that shoots back, read from its console. */
class SaguaroBattleTest {
    /** Where the robot keeps its learned record between battles. */
    private static final Path RECORD = Path.of("target", "classes", "oog", "mega", "saguaro", "Saguaro.data", "rules.dat");
    private static final StringBuilder console = new StringBuilder();
    private static BattleResults[] results;

    @BeforeAll
    static void fight() throws Exception {
        // Without the delete, a record from an earlier run would be loaded and the check that the
        // first battle reports zero battles learned would fail.
        Files.deleteIfExists(RECORD);
        results = Battle.run("sample.Walls", 3, console::append);
    }

    /** The number the pattern captures in the last round's diagnostics. */
    private static double last(String pattern) {
        return last(pattern, console);
    }

    /**
     * Keeps the first group of the final match, so "n=3] ... n=7]" gives 7. With no match it stays
     * NaN, and NaN > 0 is false, so a missing diagnostic fails the assertion.
     */
    private static double last(String pattern, CharSequence console) {
        Matcher matcher = Pattern.compile(pattern).matcher(console);
        double value = Double.NaN;
        while (matcher.find()) {
            value = Double.parseDouble(matcher.group(1));
        }
        return value;
    }

    @Test
    void robotStartsAimsFiresAndLearnsFromBothSidesWaves() {
        // The sorted results hold one entry per robot, Saguaro and the opponent, not one per
        // round.
        assertEquals(2, results.length);
        assertFalse(console.toString().contains("Exception"), console.toString());
        assertTrue(last("gun=(\\d+) calls") > 0, "gun distributions asked for");
        assertTrue(last("targeting\\[.*? n=(\\d+)\\]") > 0, "our waves resolved into the targeting model");
        assertTrue(last("audit ours\\[.*? all (\\d+):") > 0, "our shots audited");
        assertTrue(last("enemyPower\\[.*? n=(\\d+)") > 0, "enemy shots detected");
        assertTrue(last("dodgeSelf map\\[.*? all (\\d+):") > 0, "enemy waves resolved");
    }

    @Test
    void movesByTheChancesOfTheEnemyWavesOnItsPaths() {
        assertTrue(last("movement=(\\d+) calls") > 0, "paths scored by the movement distribution");
        assertTrue(last("theirs0-9\\[.*? all (\\d+):") > 0, "planned chances of enemy waves audited");
    }

    @Test
    void firesThePowerTheRaceTablePicksAndCalibratesRoundWins() {
        assertTrue(console.toString().contains("race fresh round win="), "race table swept");
        assertTrue(last("race power table=[\\d.]+ fired=[\\d.]+ n=(\\d+)") > 0, "table powers fired");
        // Fired powers are the table's, but where our energy or Robocode's limits cut them.
        assertEquals(last("race power table=([\\d.]+)"), last("race power table=[\\d.]+ fired=([\\d.]+)"), 0.1);
        assertTrue(last("calibration \\(.*?\\) \\[(\\d+):") > 0, "race outcomes sampled");
        assertTrue(last("roundWin map .*? rounds=(\\d+)") > 0, "round-win calibration fitted");
    }

    @Test
    void nextBattleStartsFromTheSavedRecordAndADamagedOneLeavesAFreshStart() throws Exception {
        assertEquals(0, last("record battlesLearned=(\\d+)"));
        StringBuilder second = new StringBuilder();
        Battle.run("sample.Walls", 2, second::append);
        assertEquals(1, last("record battlesLearned=(\\d+)", second), second.toString());
        // The damaged record must be read without an exception and count as no battles learned,
        // while the targeting model still learns afresh.
        Files.write(RECORD, new byte[]{0, 0, 0, 109, 1, 2});
        StringBuilder damaged = new StringBuilder();
        Battle.run("sample.Walls", 2, damaged::append);
        assertFalse(damaged.toString().contains("Exception"), damaged.toString());
        assertEquals(0, last("record battlesLearned=(\\d+)", damaged));
        assertTrue(last("targeting\\[.*? n=(\\d+)\\]", damaged) > 0, "learns after a damaged record");
    }
}
