/*
 * Estimates how a one-on-one firefight will end from the two energies alone. It keeps a grid of
 * cells every 4 energy up to 120 and stores, per cell, the win chance, the damage we still deal,
 * the damage we still take, the enemy's assumed power and the best-scoring power. A pass sweeps
 * cells by ascending total energy, and each cell blends its shot outcomes from neighbouring cells
 * by bilinear interpolation, so repeated passes let values settle. build runs four passes at once,
 * while advance spreads the same work over calls with a cell budget; chosenPower and outcome read
 * the finished tables.
 */
package oog.mega.saguaro.mode.scoremax;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import robocode.Rules;

final class EnergyRaceTable {

    private static final double CELL = 4.0;
    private static final double MAX_ENERGY = 120.0;
    private static final int N = (int) Math.ceil(MAX_ENERGY / CELL) + 1;

    /**
     * Candidates in ascending order; solve stops at the first power above our energy, and
     * passOurHit is indexed in step with this array.
     */
    private static final double[] POWERS = {0.2, 0.4, 0.7, 1.0, 1.4, 1.9, 2.5, 3.0};

    /**
     * ourDamage is the damage we are expected to still deal and enemyDamage the damage we still
     * take, as read by lookup.
     */
    static final class Outcome {
        final double winProbability;
        final double ourDamage;
        final double enemyDamage;
        Outcome(final double winProbability, final double ourDamage, final double enemyDamage) {
            this.winProbability = winProbability;
            this.ourDamage = ourDamage;
            this.enemyDamage = enemyDamage;
        }
    }

    /**
     * Models sampled at the start of each pass: enemy power for (enemy energy, our energy), hit
     * chance per power for each side, and the share weighing damage taken against dealt; chances
     * and share are clamped to [0, 1].
     */
    interface Inputs {
        double enemyPower(double enemyEnergy, double ourEnergy);
        double ourHit(double power);
        double enemyHit(double power);
        double share();
    }

    private final double[][] win = new double[N][N];
    private final double[][] ours = new double[N][N];
    private final double[][] theirs = new double[N][N];
    private final double[][] enemyPower = new double[N][N];
    private final double[][] bestPower = new double[N][N];

    private boolean built;

    boolean isBuilt() {
        return built;
    }

    /**
     * One advance call with N * N cells covers a whole pass, since a pass visits the N * N - 1
     * cells with a positive total and returns when cursorTotal wraps to 1.
     */
    void build(final Inputs inputs) {
        reset();
        final int cellsPerPass = N * N;
        for (int pass = 0; pass < 4; pass++) {
            do {
                advance(inputs, cellsPerPass);
            } while (cursorTotal != 1);
        }
    }

    /**
     * cursorTotal is i + j of the anti-diagonal being solved and cursorI the offset along it; a
     * null passOurHit means the next cell must start a new pass.
     */
    private int cursorTotal = 1;
    private int cursorI;
    private double[] passOurHit;
    private double passShare;
    private DoubleUnaryOperator passEnemyHit;

    void reset() {
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                // Prior in proportion to our share of total energy, e.g. i = 10, j = 30 gives
                // 0.25.
                win[i][j] = i + j == 0 ? 0.5 : i / (double) (i + j);
                ours[i][j] = 0;
                theirs[i][j] = 0;
            }
        }
        cursorTotal = 1;
        cursorI = 0;
        passOurHit = null;
        built = true;
    }

    static String lastPass = "race none";

    /**
     * Solves up to maxCells cells and keeps its place between calls; it returns as soon as a pass
     * completes, so the next call samples fresh inputs.
     */
    void advance(final Inputs inputs, final int maxCells) {
        if (!built) {
            reset();
        }
        for (int processed = 0; processed < maxCells; processed++) {
            if (passOurHit == null) {
                startPass(inputs);
            }
            // With N = 31 and cursorTotal = 35, i runs from 5 to 30 while j falls from 30 to 5.
            final int i = Math.max(0, cursorTotal - (N - 1)) + cursorI;
            final int j = cursorTotal - i;
            final double power = inputs.enemyPower(j * CELL, i * CELL);
            // The enemy cannot fire more than its own energy, and a non-finite model value counts
            // as not firing.
            enemyPower[i][j] = Double.isFinite(power) ? Math.min(power, j * CELL) : 0;
            solve(i, j, passOurHit, passEnemyHit, passShare);
            cursorI++;
            final int rowFirst = Math.max(0, cursorTotal - (N - 1));
            final int rowLast = Math.min(N - 1, cursorTotal);
            if (rowFirst + cursorI > rowLast) {
                cursorI = 0;
                cursorTotal++;
                if (cursorTotal > 2 * (N - 1)) {
                    cursorTotal = 1;
                    // Index N * 100 / 120 truncates to 25, the cell at 100 energy, matching the
                    // lookup at 100 for both sides.
                    final double[] fresh = lookup(100, 100);
                    lastPass = String.format(Locale.ROOT,
                            "race fresh round win=%.3f ourDamage=%.1f theirDamage=%.1f share=%.2f enemyPower=%.2f ourHit=%s",
                            fresh[0], fresh[1], fresh[2], passShare,
                            enemyPower[N * 100 / 120][N * 100 / 120],
                            Arrays.toString(Arrays.stream(passOurHit).map(v -> Math.round(v * 1000) / 1000.0).toArray()));
                    passOurHit = null;
                    return;
                }
            }
        }
    }

    private void startPass(final Inputs inputs) {
        passOurHit = new double[POWERS.length];
        for (int k = 0; k < POWERS.length; k++) {
            passOurHit[k] = clamp01(inputs.ourHit(POWERS[k]));
        }
        passShare = Math.max(0, Math.min(1, inputs.share()));
        final Map<Long, Double> memo = new HashMap<>();
        // Cached in steps of 0.05 power and asked at the rounded power: 1.87 gives key 37 and is
        // evaluated at 1.85.
        passEnemyHit = power -> memo.computeIfAbsent(Math.round(power * 20), key -> clamp01(inputs.enemyHit(key / 20.0)));
    }

    /**
     * A state with either side at or below zero is final and adds only a win value: 1 if only the
     * enemy is out, 0 if only we are, 0.5 if both. Otherwise the weight is spread over the four
     * surrounding cells, clamped to the top cell.
     */
    private double accumulate(final double ourAfter, final double theirAfter, final double weight,
            final int selfI, final int selfJ, final double[] into) {
        if (ourAfter <= 0 || theirAfter <= 0) {
            into[0] += weight * (ourAfter <= 0 && theirAfter <= 0 ? 0.5 : ourAfter <= 0 ? 0 : 1);
            return 0;
        }
        final double fx = Math.min(N - 1, ourAfter / CELL);
        final double fy = Math.min(N - 1, theirAfter / CELL);
        final int i0 = (int) Math.floor(fx);
        final int j0 = (int) Math.floor(fy);
        final int i1 = Math.min(N - 1, i0 + 1);
        final int j1 = Math.min(N - 1, j0 + 1);
        final double tx = fx - i0;
        final double ty = fy - j0;
        final int[] ci = {i0, i1, i0, i1};
        final int[] cj = {j0, j0, j1, j1};
        final double[] wt = {(1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty};
        double selfWeight = 0;
        for (int corner = 0; corner < 4; corner++) {
            final double w = weight * wt[corner];
            if (w == 0) {
                continue;
            }
            // The cell being solved is not read, since its value is the unknown; its weight is
            // returned so solve can turn v = a + s * v into v = a / (1 - s).
            if (ci[corner] == selfI && cj[corner] == selfJ) {
                selfWeight += w;
                continue;
            }
            into[0] += w * win[ci[corner]][cj[corner]];
            into[1] += w * ours[ci[corner]][cj[corner]];
            into[2] += w * theirs[ci[corner]][cj[corner]];
        }
        return selfWeight;
    }

    private void solve(final int i, final int j, final double[] ourHit, final DoubleUnaryOperator enemyHit,
            final double share) {
        if (i == 0 || j == 0) {
            win[i][j] = i == 0 && j == 0 ? 0.5 : i == 0 ? 0 : 1;
            ours[i][j] = 0;
            theirs[i][j] = 0;
            return;
        }
        final double ourEnergy = i * CELL;
        final double theirEnergy = j * CELL;

        final double enemyFirePower = enemyPower[i][j];
        // Below 0.1 the enemy is taken as not firing, so enemyRate is 0 and our shootFraction
        // becomes 1.
        final boolean enemyFires = enemyFirePower >= 0.1;
        final double enemyRate = enemyFires ? 1.0 / EventScheduleBuilder.continuationCadenceTicks(enemyFirePower) : 0;

        // Enemy fires next: its shot hits or misses; weight left on this same cell is
        // returned and divided out below.
        final double[] afterEnemy = new double[3];
        double enemySelfWeight = 0;
        if (enemyFires) {
            final double pHit = enemyHit.applyAsDouble(enemyFirePower);
            final double damage = Rules.getBulletDamage(enemyFirePower);
            // On a hit we lose the bullet damage and the enemy regains three times its power, a
            // net gain of 2 * power; on a miss it only pays the power.
            enemySelfWeight = accumulate(ourEnergy - damage,
                    theirEnergy - enemyFirePower + 3 * enemyFirePower, pHit, i, j, afterEnemy);
            enemySelfWeight += accumulate(ourEnergy, theirEnergy - enemyFirePower, 1 - pHit, i, j, afterEnemy);
            afterEnemy[2] += pHit * Math.min(damage, ourEnergy);
        }

        // Choose the power with the best share-weighted damage margin, counting the
        // win chance as 60 energy.
        double best = Double.NEGATIVE_INFINITY;
        double bestWinP = 0;
        double bestDealt = 0;
        double bestTaken = 0;
        boolean evaluated = false;
        final double[] duel = new double[3];
        for (int k = 0; k < POWERS.length; k++) {
            final double power = POWERS[k];
            if (power > ourEnergy) {
                break;
            }
            evaluated = true;
            // Who fires next is weighted by the two firing rates.
            final double myRate = 1.0 / EventScheduleBuilder.continuationCadenceTicks(power);
            final double shootFraction = myRate / (myRate + enemyRate);
            final double pHit = ourHit[k];
            final double damage = Rules.getBulletDamage(power);
            Arrays.fill(duel, 0.0);
            double ourSelfWeight = accumulate(ourEnergy - power + 3 * power,
                    theirEnergy - damage, pHit, i, j, duel);
            ourSelfWeight += accumulate(ourEnergy - power, theirEnergy, 1 - pHit, i, j, duel);
            duel[1] += pHit * Math.min(damage, theirEnergy);
            final double selfWeight = shootFraction * ourSelfWeight
                    + (1 - shootFraction) * enemySelfWeight;
            // All weight returning to this cell leaves nothing to divide by; the negated test also
            // skips NaN.
            if (!(selfWeight < 0.999999999)) {
                continue;
            }
            final double continueWin = (shootFraction * duel[0] + (1 - shootFraction) * afterEnemy[0]) / (1 - selfWeight);
            final double dealt = (shootFraction * duel[1] + (1 - shootFraction) * afterEnemy[1]) / (1 - selfWeight);
            final double taken = (shootFraction * duel[2] + (1 - shootFraction) * afterEnemy[2]) / (1 - selfWeight);
            // Example: share 0.5, dealt 10, taken 6, continueWin 0.7 gives 0.5 * (10 + 42) - 0.5 *
            // (6 + 18) = 14.
            final double score = (1 - share) * (dealt + 60.0 * continueWin) - share * (taken + 60.0 * (1 - continueWin));
            if (score > best) {
                best = score;
                bestWinP = continueWin;
                bestDealt = dealt;
                bestTaken = taken;
                bestPower[i][j] = power;
            }
        }
        // Reached when we cannot afford 0.2 or every power was skipped; the enemy's shot alone
        // drives the cell if possible, otherwise the larger energy wins, and bestPower keeps its
        // old value.
        if (!evaluated || best == Double.NEGATIVE_INFINITY) {
            if (enemyFires && enemySelfWeight < 0.999999999) {
                bestWinP = afterEnemy[0] / (1 - enemySelfWeight);
                bestDealt = afterEnemy[1] / (1 - enemySelfWeight);
                bestTaken = afterEnemy[2] / (1 - enemySelfWeight);
            } else {
                bestWinP = ourEnergy > theirEnergy ? 1 : ourEnergy < theirEnergy ? 0 : 0.5;
                bestDealt = 0;
                bestTaken = 0;
            }
        }
        win[i][j] = bestWinP;
        ours[i][j] = bestDealt;
        theirs[i][j] = bestTaken;
    }

    /**
     * Nearest cell, clamped: 50 energy is 12.5 cells, rounded to 13; 130 energy clamps to cell 30.
     */
    double chosenPower(final double ourEnergy, final double theirEnergy) {
        final int i = (int) Math.max(0, Math.min(N - 1, Math.round(ourEnergy / CELL)));
        final int j = (int) Math.max(0, Math.min(N - 1, Math.round(theirEnergy / CELL)));
        return bestPower[i][j];
    }

    Outcome outcome(final double ourEnergy, final double theirEnergy) {
        final double[] v = lookup(ourEnergy, theirEnergy);
        return new Outcome(v[0], v[1], v[2]);
    }

    /**
     * Uses the same zero-energy values as accumulate. Example: our 10, theirs 6 gives fx 2.5, fy
     * 1.5, so cells 2..3 by 1..2 each weigh 0.25.
     */
    private double[] lookup(final double ourEnergy, final double theirEnergy) {
        if (ourEnergy <= 0 && theirEnergy <= 0) {
            return new double[]{0.5, 0, 0};
        }
        if (ourEnergy <= 0) {
            return new double[]{0, 0, 0};
        }
        if (theirEnergy <= 0) {
            return new double[]{1, 0, 0};
        }
        final double fx = Math.min(N - 1, ourEnergy / CELL);
        final double fy = Math.min(N - 1, theirEnergy / CELL);
        final int i0 = (int) Math.floor(fx);
        final int j0 = (int) Math.floor(fy);
        final int i1 = Math.min(N - 1, i0 + 1);
        final int j1 = Math.min(N - 1, j0 + 1);
        final double tx = fx - i0;
        final double ty = fy - j0;
        final double[] out = new double[3];
        final double[][][] tables = {win, ours, theirs};
        for (int t = 0; t < 3; t++) {
            final double[][] table = tables[t];
            out[t] = (1 - tx) * (1 - ty) * table[i0][j0] + tx * (1 - ty) * table[i1][j0]
                    + (1 - tx) * ty * table[i0][j1] + tx * ty * table[i1][j1];
        }
        return out;
    }

    private static double clamp01(final double p) {
        return Double.isFinite(p) ? Math.max(0, Math.min(1, p)) : 0;
    }
}
