/*
 * Checks EventScheduleBuilder's fire cadence and its one-tick movement step on a state of x, y,
 * heading and velocity.
 */
package oog.mega.saguaro.mode.scoremax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import robocode.Rules;

class EventScheduleBuilderTest {

    @Test
    void cadenceIsTheGunHeatCooledAwayInWholeTicks() {
        // Firing adds 1 + power / 5 gun heat, which cools 0.1 per tick: power 3 gives 1.6, or 16
        // ticks, and power 0.1 gives 1.02, rounded up to 11.
        assertEquals(16, EventScheduleBuilder.continuationCadenceTicks(3.0));
        assertEquals(11, EventScheduleBuilder.continuationCadenceTicks(0.1));
    }

    @Test
    void pathStepsFollowRobocodesMovementRules() {
        double[] state = {400, 300, 0, 0};
        EventScheduleBuilder.step(state, Math.PI, 8);
        assertEquals(Rules.MAX_TURN_RATE_RADIANS, state[2], 1e-12);
        assertEquals(1, state[3], 1e-12);
        state = new double[]{400, 300, 0, 8};
        EventScheduleBuilder.step(state, -1, 0);
        // At speed 8 the turn cap is 10 - 0.75 * 8 = 4 degrees and braking takes 2 off the speed.
        // The position then moves by the new speed along the new heading.
        assertEquals(-Math.toRadians(4), state[2], 1e-12);
        assertEquals(6, state[3], 1e-12);
        assertEquals(300 + 6 * Math.cos(state[2]), state[1], 1e-9);
        // From 1 forwards, half the tick brakes to 0 and the other half speeds up backwards.
        state = new double[]{400, 300, 0, 1};
        EventScheduleBuilder.step(state, 0, -8);
        assertEquals(-0.5, state[3], 1e-12);
        state = new double[]{400, 300, 0, -1};
        EventScheduleBuilder.step(state, 0, 0);
        assertEquals(0, state[3], 1e-12);
    }
}
