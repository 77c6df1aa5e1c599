/*
 * Gathers calibration statistics comparing predicted chances with what happened, held in static
 * state that persists across rounds. Hit chances for our planned shots and for enemy waves are
 * stored per wave when a plan is made, then tallied into chance buckets when the wave resolves;
 * enemy waves are also split by how far ahead of contact the prediction was made. Race-table
 * samples taken during a round are binned by predicted win chance in finishRound. startRound
 * clears pending samples and predictions but keeps the tallies, which report and raceCalibration
 * format.
 */
package oog.mega.saguaro.mode.scoremax;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.movement.PathWaveIntersection;

public final class PlanAudit {

    // Bucket edges over the predicted hit chance.
    private static final double[] EDGES = {0.02, 0.05, 0.10, 0.20, 0.40};
    private static final String[] BANDS = {"20+", "10-19", "0-9"}; // ticks from the planned shot to first contact
    private PlanAudit() {}

    /**
     * Keyed by wave identity; each enemy wave holds one slot per band, NaN until a plan in that
     * band fills it, and a later plan in the same band overwrites it.
     */
    private static final Map<Wave, double[]> enemyPredictions = new IdentityHashMap<>();
    private static final Map<Wave, Double> shotPredictions = new IdentityHashMap<>();
    /**
     * Time and chance of the last plan with a shot, matched against our next fired wave.
     */
    private static long plannedShotTime = Long.MIN_VALUE;
    private static double plannedShotChance = Double.NaN;

    private static final int[][] enemyCount = new int[BANDS.length][EDGES.length + 1];
    private static final int[][] enemyHits = new int[BANDS.length][EDGES.length + 1];
    private static final double[][] enemyPredicted = new double[BANDS.length][EDGES.length + 1];
    private static final int[] shotCount = new int[EDGES.length + 1];
    private static final int[] shotHits = new int[EDGES.length + 1];
    private static final double[] shotPredicted = new double[EDGES.length + 1];

    // Race table predictions per sample, compared against the round's outcome.
    private static final List<double[]> raceSamples = new ArrayList<>();
    private static long lastRaceSample = Long.MIN_VALUE;
    private static boolean roundWon;
    /**
     * Ten bins of predicted win chance in tenths, filled by finishRound.
     */
    private static final int[] raceCount = new int[10];
    private static final int[] raceWins = new int[10];
    private static final double[] racePredicted = new double[10];
    private static final double[] raceOurPredicted = new double[10];
    private static final double[] raceOurActual = new double[10];
    private static final double[] raceTheirPredicted = new double[10];
    private static final double[] raceTheirActual = new double[10];
    private static double tablePowerSum; // the race table's chosen power, at samples
    private static double firedPowerSum;
    private static int powerSamples;

    /**
     * Only pairs where both powers are positive count toward the averages.
     */
    static void recordPower(final double tablePower, final double firedPower) {
        if (tablePower > 0 && firedPower > 0) {
            tablePowerSum += tablePower;
            firedPowerSum += firedPower;
            powerSamples++;
        }
    }

    static void recordRace(final long time, final EnergyRaceTable.Outcome outcome,
            final double ourEnergy, final double theirEnergy) {
        if (outcome == null) {
            return;
        }
        // At most one sample per 10 ticks: after 100, time 105 is skipped and 110 is taken; a time
        // earlier than the last sample is taken.
        if (lastRaceSample != Long.MIN_VALUE && time >= lastRaceSample && time - lastRaceSample < 10) {
            return;
        }
        lastRaceSample = time;
        raceSamples.add(new double[]{outcome.winProbability, outcome.ourDamage, outcome.enemyDamage,
                ourEnergy, theirEnergy});
    }

    public static void onWin() {
        roundWon = true;
    }

    public static boolean roundWon() {
        return roundWon;
    }

    public static void finishRound(final double ourEnergy, final double theirEnergy) {
        for (final double[] sample : raceSamples) {
            // 0.95 goes to bin 9; a prediction of exactly 1 would give 10 and is clamped to 9.
            final int bin = Math.max(0, Math.min(9, (int) (sample[0] * 10)));
            raceCount[bin]++;
            racePredicted[bin] += sample[0];
            // Every sample of the round is scored against the same round result.
            if (roundWon) {
                raceWins[bin]++;
            }
            raceOurPredicted[bin] += sample[1];
            // Actual values are each side's energy change from the sample to the round's end.
            raceOurActual[bin] += ourEnergy - sample[3];
            raceTheirPredicted[bin] += sample[2];
            raceTheirActual[bin] += theirEnergy - sample[4];
        }
        raceSamples.clear();
    }

    public static String raceCalibration() {
        final StringBuilder builder = new StringBuilder(String.format(Locale.ROOT,
                "race power table=%.2f fired=%.2f n=%d; calibration (n: predicted win/realised | our damage predicted/actual | theirs)",
                powerSamples == 0 ? 0 : tablePowerSum / powerSamples,
                powerSamples == 0 ? 0 : firedPowerSum / powerSamples, powerSamples));
        for (int i = 0; i < 10; i++) {
            if (raceCount[i] == 0) {
                continue;
            }
            final double n = raceCount[i];
            builder.append(String.format(Locale.ROOT,
                    " [%d: %.2f/%.2f | %.0f/%.0f | %.0f/%.0f]", raceCount[i], racePredicted[i] / n,
                    raceWins[i] / n, raceOurPredicted[i] / n, raceOurActual[i] / n,
                    raceTheirPredicted[i] / n, raceTheirActual[i] / n));
        }
        return builder.toString();
    }

    public static void startRound() {
        raceSamples.clear();
        lastRaceSample = Long.MIN_VALUE;
        roundWon = false;
        enemyPredictions.clear();
        shotPredictions.clear();
        plannedShotTime = Long.MIN_VALUE;
    }

    // Records each real enemy wave's predicted hit chance by band, and the planned
    // shot's hit chance when a shot is planned.
    static void recordPlan(final long time, final ShotPlanner.ShotSelection selection,
            final List<PathWaveIntersection> intersections, final double scoredPower) {
        if (intersections != null) {
            for (final PathWaveIntersection intersection : intersections) {
                if (intersection == null || intersection.wave == null || !intersection.wave.isEnemy
                        || intersection.wave.isVirtual) {
                    continue;
                }
                // Ticks from the planned shot until the wave first reaches us.
                final long ticksToContact = intersection.firstContactTime - time;
                // Contact already under way (negative ticks) also lands in band 2.
                final int band = ticksToContact >= 20 ? 0 : ticksToContact >= 10 ? 1 : 2;
                final double[] slots = enemyPredictions.computeIfAbsent(
                        intersection.wave, wave -> new double[]{Double.NaN, Double.NaN, Double.NaN});
                slots[band] = EventScheduleBuilder.waveHitProbability(selection, intersection);
            }
        }
        // Only a plan that fires with a finite hit chance arms the matching in onMyWaveFired.
        if (scoredPower > 0 && selection != null && Double.isFinite(selection.hitProbability)) {
            plannedShotTime = time;
            plannedShotChance = selection.hitProbability;
        }
    }

    public static void onMyWaveFired(final Wave wave) {
        // Matches a wave fired on the planned tick or one tick later; before any plan the time is
        // Long.MIN_VALUE, and adding 1 to it does not overflow.
        if (wave.fireTime <= plannedShotTime + 1 && wave.fireTime >= plannedShotTime) {
            shotPredictions.put(wave, plannedShotChance);
        }
    }

    public static void onMyWaveResolved(final Wave wave, final boolean hit) {
        final Double predicted = shotPredictions.remove(wave);
        // Waves marked bulletCollided are dropped without being counted.
        if (predicted == null || wave.bulletCollided) {
            return;
        }
        final int bucket = bucket(predicted);
        shotCount[bucket]++;
        shotPredicted[bucket] += predicted;
        if (hit) {
            shotHits[bucket]++;
        }
    }

    public static void onEnemyWaveResolved(final Wave wave, final boolean hit) {
        final double[] predictions = enemyPredictions.remove(wave);
        if (predictions == null) {
            return;
        }
        // One wave can count in up to three bands, once for each band holding a prediction.
        for (int band = 0; band < BANDS.length; band++) {
            if (!Double.isFinite(predictions[band])) {
                continue;
            }
            final int bucket = bucket(predictions[band]);
            enemyCount[band][bucket]++;
            enemyPredicted[band][bucket] += predictions[band];
            if (hit) {
                enemyHits[band][bucket]++;
            }
        }
    }

    /**
     * Drops the wave's predictions without counting them.
     */
    public static void onEnemyWaveCollided(final Wave wave) {
        enemyPredictions.remove(wave);
    }

    /**
     * Example: 0.07 passes the edges 0.02 and 0.05 but not 0.10, giving bucket 2; 0.40 or more
     * gives bucket 5.
     */
    private static int bucket(final double chance) {
        int bucket = 0;
        while (bucket < EDGES.length && chance >= EDGES[bucket]) {
            bucket++;
        }
        return bucket;
    }

    public static String raceReport() {
        return EnergyRaceTable.lastPass;
    }

    /**
     * Output reads audit ours[...] theirs20+[...] theirs10-19[...] theirs0-9[...], each bracket
     * written by append.
     */
    public static String report() {
        final StringBuilder builder = new StringBuilder("audit ours");
        append(builder, shotCount, shotPredicted, shotHits);
        for (int band = 0; band < BANDS.length; band++) {
            builder.append(" theirs").append(BANDS[band]);
            append(builder, enemyCount[band], enemyPredicted[band], enemyHits[band]);
        }
        return builder.toString();
    }

    // Per bucket: count:predicted hit chance/realised hit rate.
    private static void append(final StringBuilder builder, final int[] counts,
            final double[] predicted, final int[] hits) {
        // Totals over all buckets feed the closing all entry; empty buckets print zeros instead of
        // dividing by zero.
        int n = 0, hit = 0;
        double predictedSum = 0;
        builder.append('[');
        for (int bucket = 0; bucket < counts.length; bucket++) {
            if (bucket > 0) {
                builder.append(' ');
            }
            builder.append(String.format(Locale.ROOT, "%d:%.3f/%.3f", counts[bucket],
                    counts[bucket] == 0 ? 0 : predicted[bucket] / counts[bucket],
                    counts[bucket] == 0 ? 0 : (double) hits[bucket] / counts[bucket]));
            n += counts[bucket];
            hit += hits[bucket];
            predictedSum += predicted[bucket];
        }
        builder.append(String.format(Locale.ROOT, " all %d:%.3f/%.3f]", n,
                n == 0 ? 0 : predictedSum / n, n == 0 ? 0 : (double) hit / n));
    }
}
