/*
 * Checks that ShotPlanner.share is our score over the battle total, read after calls to the static
 * score.
 */
package oog.mega.saguaro.mode.scoremax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oog.mega.saguaro.TestRobot;
import oog.mega.saguaro.info.Info;

class ShotPlannerTest {

    @Test
    void shareIsOursOfTheBattleScoreAndEvenBeforeAny() {
        ShotPlanner planner = new ShotPlanner(new Info(new TestRobot()));
        // With nothing scored yet, the share is an even 0.5.
        assertEquals(0.5, planner.share(), 1e-12);
        ShotPlanner.score(15, 0);
        ShotPlanner.score(0, 60);
        // 15 out of 15 + 60 points is 0.2.
        assertEquals(0.2, planner.share(), 1e-12);
    }
}
