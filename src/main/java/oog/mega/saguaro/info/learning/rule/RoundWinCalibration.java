/*
 * Turns a round-win probability from elsewhere into a calibrated one through a five-parameter
 * logistic model on its logit and three position features, and keeps two damage multipliers. A
 * round runs through startRound, repeated sample calls and endRound. endRound stores the round's
 * throttled samples with its outcome, keeps the latest 200 rounds and refits by Newton's method
 * toward a prior. Imported parameters become both the starting point and the prior, and
 * exportParameters hands them back with the damage scales as seven values.
 */
package oog.mega.saguaro.info.learning.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oog.mega.saguaro.math.MathUtils;

/**
 * Logistic calibration of round-win probabilities using the win probability's
 * logit and position features, fitted on the recorded rounds against the
 * round outcomes with a prior on the parameters. Also keeps damage scale
 * ratios, shrunk toward their prior values.
 */
public final class RoundWinCalibration {

	/**
	 * Single shared instance; rounds, fit and scales accumulate across every round it sees.
	 */
	public static final RoundWinCalibration INSTANCE = new RoundWinCalibration();

	static final int PARAMETERS = 5;
	private static final int MAX_ROUNDS = 200;
	private static final int SAMPLE_INTERVAL = 10;
	/**
	 * Precision of the Gaussian prior pulling theta toward prior, and also the prior's weight in
	 * the damage-scale shrinkage.
	 */
	private static final double PRIOR = 10.0;
	/**
	 * Keeps the logit finite: 0.0001 maps to about -9.21.
	 */
	private static final double MIN_WIN = 0.0001;
	private static final double WALL_SCALE = 150.0;
	private static final double RANGE_SCALE = 800.0;
	private static final double HALF_BODY = 18.0;
	private static final double WALL_CENTRE = 0.7;
	private static final double RANGE_CENTRE = 0.6;

	/**
	 * With {0, 1, 0, 0, 0} the score is just the input's logit, so calibrate returns probabilities
	 * in [0.0001, 0.9999] unchanged until a fit moves it.
	 */
	private final double[] theta = {0, 1.0, 0, 0, 0};
	private final double[] prior = {0, 1.0, 0, 0, 0};
	/**
	 * Each entry holds the round's input rows followed by a one-element row, 1 for a win and 0 for
	 * a loss.
	 */
	private final List<double[][]> rounds = new ArrayList<>();
	private final List<double[]> current = new ArrayList<>();
	private final List<double[]> currentDamage = new ArrayList<>();
	private final List<double[]> damageRounds = new ArrayList<>();
	private double ourScale = 1.0;
	private double theirScale = 1.0;
	private double ourScalePrior = 1.0;
	private double theirScalePrior = 1.0;
	/**
	 * Sentinel meaning no sample taken yet this round.
	 */
	private long lastSample = Long.MIN_VALUE;

	private RoundWinCalibration() {}

	/**
	 * The position feature vector for the calibration: own wall room, enemy
	 * wall room, and Euclidean range, each clamped to [0, 1]. Wall room is
	 * distance to the nearest wall net of half the body.
	 */
	public static double[] position(double x, double y, double enemyX,
			double enemyY, double width, double height) {
		// Example: at x = 100 on an 800 by 600 field with y farther from walls, room is (100 - 18)
		// / 150, about 0.55.
		double ourWall = wallRoom(x, y, width, height);
		double theirWall = wallRoom(enemyX, enemyY, width, height);
		// Range saturates at 800 px; enemies 400 px away give 0.5.
		return new double[] {ourWall, theirWall,
				Math.min(1.0, MathUtils.hypot(enemyX - x, enemyY - y) / RANGE_SCALE)};
	}

	private static double wallRoom(double x, double y, double width, double height) {
		return Math.max(0.0, Math.min(1.0,
				(Math.min(Math.min(x, width - x), Math.min(y, height - y))
						- HALF_BODY) / WALL_SCALE));
	}

	private static double[] inputs(double probability, double[] features) {
		double q = Math.max(MIN_WIN, Math.min(1.0 - MIN_WIN, probability));
		// Row layout: intercept, logit, then each feature minus its centre, matching theta's
		// order.
		return new double[] {1.0, Math.log(q / (1.0 - q)),
				features[0] - WALL_CENTRE, features[1] - WALL_CENTRE,
				features[2] - RANGE_CENTRE};
	}

	/**
	 * Calibrates an engine's round-win probability. Pass-through for
	 * probabilities outside (0, 1) or without features.
	 */
	public double calibrate(double probability, double[] features) {
		if (!(probability > 0 && probability < 1) || features == null) {
			return probability;
		}
		double[] x = inputs(probability, features);
		double score = 0;
		for (int i = 0; i < PARAMETERS; i++) {
			score += theta[i] * x[i];
		}
		return 1.0 / (1.0 + Math.exp(-score));
	}

	public void startRound() {
		current.clear();
		currentDamage.clear();
		lastSample = Long.MIN_VALUE;
	}

	public void sample(long time, double probability, double[] features,
			double cumulativeOurDamage, double cumulativeTheirDamage,
			double energy, double enemyEnergy) {
		if (!(probability > 0 && probability < 1) || features == null) {
			return;
		}
		// Throttles to one sample per 10 ticks; a time earlier than the last sample is accepted
		// and restarts the throttle.
		if (lastSample != Long.MIN_VALUE && time >= lastSample
				&& time - lastSample < SAMPLE_INTERVAL) {
			return;
		}
		lastSample = time;
		current.add(inputs(probability, features));
		// Damage is recorded only when finite; the probability row is kept either way.
		if (Double.isFinite(cumulativeOurDamage)
				&& Double.isFinite(cumulativeTheirDamage)) {
			currentDamage.add(new double[] {cumulativeOurDamage,
					cumulativeTheirDamage, energy, enemyEnergy});
		}
	}

	/** Dealt damage scaled by the running prior-shrunk ratio. */
	public double ourDamage(double dealt) {
		return ourScale * dealt;
	}

	/** Received damage scaled by the running prior-shrunk ratio. */
	public double theirDamage(double received) {
		return theirScale * received;
	}

	public void endRound(boolean won, double finalEnergy, double finalEnemyEnergy) {
		// Damage totals close even when the round has no probability samples.
		closeDamageRound(finalEnergy, finalEnemyEnergy);
		if (current.isEmpty()) {
			return;
		}
		double[][] round = new double[current.size() + 1][];
		for (int i = 0; i < current.size(); i++) {
			round[i] = current.get(i);
		}
		round[current.size()] = new double[] {won ? 1.0 : 0.0};
		rounds.add(round);
		// Oldest rounds are dropped first.
		while (rounds.size() > MAX_ROUNDS) {
			rounds.remove(0);
		}
		current.clear();
		fit();
	}

	private void closeDamageRound(double finalEnergy, double finalEnemyEnergy) {
		if (currentDamage.isEmpty()) {
			return;
		}
		double[] totals = new double[4];
		for (double[] sample : currentDamage) {
			totals[0] += sample[0];
			// Per sample: cumulative dealt damage, and how far final energy exceeds the energy at
			// that sample, floored at 0.
			totals[1] += Math.max(0.0, finalEnergy - sample[2]);
			totals[2] += sample[1];
			totals[3] += Math.max(0.0, finalEnemyEnergy - sample[3]);
		}
		currentDamage.clear();
		damageRounds.add(totals);
		double ourDealt = 0;
		double ourReceivedRemaining = 0;
		double theirDealt = 0;
		double theirReceivedRemaining = 0;
		for (double[] round : damageRounds) {
			ourDealt += round[0];
			ourReceivedRemaining += round[1];
			theirDealt += round[2];
			theirReceivedRemaining += round[3];
		}
		int n = damageRounds.size();
		// Blend of observed ratio and prior with weights 1 and PRIOR / n: with n = 10 the scale is
		// the mean of the two; with one round the prior counts ten times as much.
		ourScale = clampScale((ourReceivedRemaining
				+ PRIOR * ourScalePrior * ourDealt / n)
				/ (ourDealt * (1.0 + PRIOR / n)));
		theirScale = clampScale((theirReceivedRemaining
				+ PRIOR * theirScalePrior * theirDealt / n)
				/ (theirDealt * (1.0 + PRIOR / n)));
	}

	private static double clampScale(double scale) {
		// Non-finite results, such as 0 / 0 when no damage was dealt, fall back to 1.0.
		return Double.isFinite(scale) ? Math.max(0.2, Math.min(3.0, scale)) : 1.0;
	}

	/**
	 * Newton iterations of a prior-regularized logistic fit, each round's
	 * samples weighted by the inverse of their count; stops when the system
	 * is singular or the step is negligible.
	 */
	private void fit() {
		for (int iteration = 0; iteration < 8; iteration++) {
			double[] gradient = new double[PARAMETERS];
			double[][] hessian = new double[PARAMETERS][PARAMETERS];
			for (int i = 0; i < PARAMETERS; i++) {
				// Gradient and curvature of the Gaussian prior, which also keep the Hessian
				// invertible before any round is seen.
				gradient[i] = -PRIOR * (theta[i] - prior[i]);
				hessian[i][i] = PRIOR;
			}
			for (double[][] round : rounds) {
				int n = round.length - 1;
				double y = round[n][0];
				// Each round totals weight 1 however many samples it has.
				double weight = 1.0 / n;
				for (int k = 0; k < n; k++) {
					double[] x = round[k];
					double score = 0;
					for (int i = 0; i < PARAMETERS; i++) {
						score += theta[i] * x[i];
					}
					double p = 1.0 / (1.0 + Math.exp(-score));
					for (int i = 0; i < PARAMETERS; i++) {
						gradient[i] += weight * (y - p) * x[i];
						for (int j = 0; j < PARAMETERS; j++) {
							hessian[i][j] += weight * p * (1.0 - p) * x[i] * x[j];
						}
					}
				}
			}
			// The accumulated Hessian is the negated second derivative, so adding its solution to
			// theta is a Newton ascent step on the log posterior.
			double[] delta = solve(hessian, gradient);
			if (delta == null) {
				return;
			}
			double largest = 0;
			for (int i = 0; i < PARAMETERS; i++) {
				theta[i] += delta[i];
				largest = Math.max(largest, Math.abs(delta[i]));
			}
			// Stops once no parameter moves by 1e-6; otherwise at most 8 steps are taken.
			if (largest < 1.0E-6) {
				return;
			}
		}
	}

	/** Gaussian elimination with partial pivoting; null when singular. */
	private static double[] solve(double[][] matrix, double[] rhs) {
		int n = rhs.length;
		double[][] a = new double[n][n + 1];
		for (int i = 0; i < n; i++) {
			System.arraycopy(matrix[i], 0, a[i], 0, n);
			a[i][n] = rhs[i];
		}
		for (int column = 0; column < n; column++) {
			int pivot = column;
			for (int row = column + 1; row < n; row++) {
				if (Math.abs(a[row][column]) > Math.abs(a[pivot][column])) {
					pivot = row;
				}
			}
			// A pivot below 1e-12 counts as singular and aborts the fit step.
			if (Math.abs(a[pivot][column]) < 1.0E-12) {
				return null;
			}
			// Swapping row references moves the largest pivot into place without copying.
			double[] swap = a[column];
			a[column] = a[pivot];
			a[pivot] = swap;
			for (int row = column + 1; row < n; row++) {
				double factor = a[row][column] / a[column][column];
				for (int k = column; k <= n; k++) {
					a[row][k] -= factor * a[column][k];
				}
			}
		}
		double[] result = new double[n];
		// Back substitution on the upper-triangular augmented matrix.
		for (int row = n - 1; row >= 0; row--) {
			double sum = a[row][n];
			for (int column = row + 1; column < n; column++) {
				sum -= a[row][column] * result[column];
			}
			result[row] = sum / a[row][row];
		}
		return result;
	}

	double[] exportParameters() {
		// copyOf pads theta to seven slots for the two scales.
		double[] exported = Arrays.copyOf(theta, exportedLength());
		exported[5] = ourScale;
		exported[6] = theirScale;
		return exported;
	}

	void importParameters(double[] imported) {
		// Wrong length or any non-finite value leaves all state untouched.
		if (imported == null || imported.length != exportedLength()) {
			return;
		}
		for (double value : imported) {
			if (!Double.isFinite(value)) {
				return;
			}
		}
		System.arraycopy(imported, 0, theta, 0, PARAMETERS);
		// Imported values also become the prior, so later fits shrink toward them.
		System.arraycopy(imported, 0, prior, 0, PARAMETERS);
		ourScale = ourScalePrior = clampScale(imported[5]);
		theirScale = theirScalePrior = clampScale(imported[6]);
	}

	static int exportedLength() {
		return 7;
	}

	public String diagnostics() {
		// Locale.ROOT keeps a dot as the decimal separator in every default locale.
		return String.format(Locale.ROOT,
				"roundWin map a=%.2f b=%.2f ourWall=%.2f theirWall=%.2f range=%.2f "
						+ "rounds=%d damageScale ours=%.2f theirs=%.2f",
				theta[0], theta[1], theta[2], theta[3], theta[4], rounds.size(),
				ourScale, theirScale);
	}
}
