/*
 * Checks that PlanAudit's report text is unchanged by a wave fired and resolved in a round with no
 * shot plan.
 */
package oog.mega.saguaro.mode.scoremax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oog.mega.saguaro.info.wave.Wave;

class PlanAuditTest {

    @Test
    void aShotWithoutAPlanThisRoundIsNotAudited() {
        PlanAudit.startRound();
        String before = PlanAudit.report();
        Wave wave = new Wave(false, 400, 100, 5, 2.0, 0, null);
        PlanAudit.onMyWaveFired(wave);
        PlanAudit.onMyWaveResolved(wave, true);
        assertEquals(before, PlanAudit.report());
    }
}
