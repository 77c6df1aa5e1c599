package oog.mega.saguaro.mode.scoremax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EventScheduleBuilderTest {

    @Test
    void cadenceIsTheGunHeatCooledAwayInWholeTicks() {
        assertEquals(16, EventScheduleBuilder.continuationCadenceTicks(3.0));
        assertEquals(11, EventScheduleBuilder.continuationCadenceTicks(0.1));
    }
}
