/*
 * Feeds EnemyInfo a short track of sightings and checks the motion counters and the straight-line
 * predictor built from them.
 */
package oog.mega.saguaro.info.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnemyInfoTest {

    @Test
    void motionCountersFollowTheObservations() {
        EnemyInfo robot = new EnemyInfo();
        // Observed from the south, moving east (clockwise) at full speed, then braking and reversing.
        double[] velocities = {8, 8, 8, 6, 4, 2, 0, -1, -2};
        for (int tick = 0; tick < velocities.length; tick++) {
            robot.update(100 + tick * 8, 300, Math.PI / 2, velocities[tick], 50, tick, 100, 100);
        }
        // The last velocity step was from -1 to -2.
        assertEquals(-1.0, robot.getPredictedVelocityDelta(), 1e-12);
        EnemyInfo.PredictedPosition now = robot.predictPositionAtTime(8, 800, 600);
        // Speed rose from 1 to 2, which counts as accelerating. The last braking tick was 6 (2 to
        // 0), two ticks before 8, and the sign flip came at tick 7.
        assertEquals(1, now.accelerationSign);
        assertEquals(1, now.ticksSinceVelocityReversal);
        assertEquals(2, now.ticksSinceDecel);
        // Moving west relative to a southern observer is counter-clockwise.
        assertEquals(-1, now.lastNonZeroLateralDirectionSign);
        assertEquals(1, now.momentumDirectionSign);
        assertEquals(5 * 8.0, robot.getDistanceLastTicks(5), 1e-9);
        // The nine sightings hold only 8 steps of 8 px, so asking for 20 ticks yields 64.
        assertEquals(8 * 8.0, robot.getDistanceLastTicks(20), 1e-9);
    }

    @Test
    void predictionRunsStraightOnAndStopsAtTheWall() {
        EnemyInfo robot = new EnemyInfo();
        robot.update(700, 300, Math.PI / 2, 8, 50, 10, 100, 300);
        EnemyInfo.PredictedPosition soon = robot.predictPositionAtTime(15, 800, 600);
        assertEquals(740, soon.x, 1e-9);
        assertEquals(5, soon.ticksSinceDecel);
        // Straight-line travel stops at 782, which is 18 px (half a robot's width) short of the
        // 800 px east wall.
        assertEquals(782, robot.predictPositionAtTime(40, 800, 600).x, 1e-9);
    }
}
