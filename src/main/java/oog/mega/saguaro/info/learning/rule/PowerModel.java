/*
 * Estimates an opponent's next bullet power from up to 100 recorded shots, each stored with
 * distance, both energies, the hit rate at firing time and the target power. onShot writes into a
 * ring buffer and onOutcome updates decaying hit counts. predict averages stored powers with
 * Gaussian weights and memoizes results by quantized inputs in an open-addressed table that every
 * new shot empties. predictFromLast adds the predicted change since the previous shot to that
 * shot's real power, and lastSlope reuses the last uncached query point for a weighted regression
 * of power on target power.
 */
package oog.mega.saguaro.info.learning.rule;

import java.util.Arrays;

/**
 * Predicts the opponent's bullet power in a given situation.
 * Weighted kernel regression over distance, energies, hit rate and shot
 * recency, with a local linear slope of power against target power.
 */
final class PowerModel {
	private static final int CAPACITY = 100;
	/**
	 * Multipliers that turn feature differences into kernel units: 100 px of distance, 10 energy
	 * or 0.03 of hit rate each count as one unit.
	 */
	private static final double[] SCALE = {
		0.01,
		0.1,
		0.1,
		100.0 / 3.0
	};
	/**
	 * Shot-age scale: a sample 60 shots older than the newest adds 4 to the squared distance, a
	 * weight factor of exp(-2), about 0.135.
	 */
	private static final double RECENCY = 30;
	private static final double RETENTION = 0.98;
	/**
	 * Ridge term in lastSlope's denominator, keeping the slope finite and near zero when stored
	 * target powers barely vary.
	 */
	private static final double SLOPE_PRIOR = 0.04;
	private static final int FEATURES = SCALE.length + 1;
	private static final int TARGET_POWER = SCALE.length;

	/**
	 * Row-major, FEATURES values per slot: distance, shooter energy, target energy, hit rate, then
	 * target power at TARGET_POWER.
	 */
	private final double[] features = new double[CAPACITY * FEATURES];
	private final double[] powers = new double[CAPACITY];
	/**
	 * Value of fired when each slot was written, from which weights derives shot age.
	 */
	private final long[] ordinals = new long[CAPACITY];
	private long fired;
	/**
	 * A power of two, so probing wraps with a mask and the hash's top 14 bits index it directly.
	 */
	private static final int MEMO = 1 << 14;
	private final long[] memoKeys = new long[MEMO];
	private final double[] memoValues = new double[MEMO];
	private final boolean[] memoUsed = new boolean[MEMO];
	private int memoSize;

	private void clearMemo() {
		Arrays.fill(memoUsed, false);
		memoSize = 0;
	}

	private final double[] lastQuery = new double[4];
	private boolean hasQuery;
	private int size;
	private int next;
	private double hits;
	private double shots;

	PowerModel() {
		clear();
	}

	void clear() {
		size = 0;
		next = 0;
		fired = 0;
		clearMemo();
		lastPower = Double.NaN;
		// Pseudo-counts give a 0.1 hit rate before any outcome and keep early rates away from 0
		// and 1.
		hits = 0.5;
		shots = 5.0;
	}

	double hitRate() {
		return hits / shots;
	}

	private double lastPower = Double.NaN;
	private double lastDistance;
	private double lastShooterEnergy;
	private double lastTargetEnergy;
	private double lastTargetPower;
	private double lastLevel = Double.NaN;
	private long lastLevelRate = Long.MIN_VALUE;

	double predictFromLast(double distance, double shooterEnergy,
	                       double targetEnergy, double targetPower) {
		if (!Double.isFinite(lastPower)) return Double.NaN;
		// The reference level is recomputed only after a new shot or when the hit rate enters
		// another 0.003 bucket, the same bucket predict keys its memo on.
		if (!Double.isFinite(lastLevel) || lastLevelRate != Math.round(hitRate() / 0.003)) {
			lastLevel = predict(lastDistance, lastShooterEnergy, lastTargetEnergy,
					lastTargetPower);
			lastLevelRate = Math.round(hitRate() / 0.003);
		}
		double change = predict(distance, shooterEnergy, targetEnergy,
				targetPower) - lastLevel;
		// Example: last real power 2.0, reference level 1.8, new prediction 2.1 gives 2.0 + 0.3 =
		// 2.3, then clamped to [0.1, 3.0].
		return Math.max(0.1, Math.min(3.0, lastPower + change));
	}

	void onShot(double distance, double shooterEnergy,
	            double targetEnergy, double targetPower, double power) {
		// The negated comparison also rejects NaN power.
		if (!(power >= 0.1) || !Double.isFinite(distance)) return;
		if (!Double.isFinite(targetPower)) targetPower = 0;
		lastPower = power;
		lastDistance = distance;
		lastShooterEnergy = shooterEnergy;
		lastTargetEnergy = targetEnergy;
		lastTargetPower = targetPower;
		int i = next * FEATURES;
		features[i] = distance;
		features[i + 1] = shooterEnergy;
		features[i + 2] = targetEnergy;
		features[i + 3] = hitRate();
		features[i + TARGET_POWER] = targetPower;
		powers[next] = power;
		// Once the buffer is full, next points at the oldest slot, which is overwritten here.
		ordinals[next] = fired++;
		next = (next + 1) % CAPACITY;
		// Cached predictions and the reference level depend on the sample set, so both are
		// dropped.
		clearMemo();
		lastLevel = Double.NaN;
		size = Math.min(CAPACITY, size + 1);
	}

	void onOutcome(boolean hit) {
		// Example: from the starting 0.5 and 5.0, a hit gives 1.49 and 5.9, a hit rate of about
		// 0.25.
		hits = RETENTION * hits + (hit ? 1.0 : 0.0);
		shots = RETENTION * shots + 1.0;
	}

	double predict(double distance, double shooterEnergy,
	               double targetEnergy, double targetPower) {
		if (size == 0) return Double.NaN;
		long rateBucket = Math.round(hitRate() / 0.003);
		// Key packs distance in 10 px steps, energies in steps of 2 and the hit-rate bucket;
		// queries in the same cells share one result.
		long key = (Math.round(distance / 10.0) << 44)
				^ (Math.round(shooterEnergy / 2.0) << 34)
				^ (Math.round(targetEnergy / 2.0) << 24) ^ rateBucket;
		// Multiply-shift hash; an unsigned shift by 50 leaves 14 bits, 0 to 16383.
		int i = (int) ((key * 0x9E3779B97F4A7C15L) >>> 50);
		while (memoUsed[i]) {
			if (memoKeys[i] == key) return memoValues[i];
			i = (i + 1) & (MEMO - 1);
		}
		double kernel = kernel(Math.round(distance / 10.0) * 10.0,
				Math.round(shooterEnergy / 2.0) * 2.0,
				Math.round(targetEnergy / 2.0) * 2.0, rateBucket * 0.003);
		// When more than half full the table is emptied, so insertion restarts at the key's home
		// slot.
		if (memoSize > MEMO / 2) {
			clearMemo();
			i = (int) ((key * 0x9E3779B97F4A7C15L) >>> 50);
		}
		memoUsed[i] = true;
		memoKeys[i] = key;
		memoValues[i] = kernel;
		memoSize++;
		return kernel;
	}

	double lastSlope() {
		// With no samples or no query yet, the slope is 0.
		if (!hasQuery || size == 0) return 0;
		double[] weights = weights(lastQuery[0], lastQuery[1], lastQuery[2],
				lastQuery[3]);
		double mass = 0;
		double meanTarget = 0;
		double meanPower = 0;
		for (int i = 0; i < size; i++) {
			mass += weights[i];
			meanTarget += weights[i] * features[i * FEATURES + TARGET_POWER];
			meanPower += weights[i] * powers[i];
		}
		meanTarget /= mass;
		meanPower /= mass;
		double xx = 0;
		double xy = 0;
		for (int i = 0; i < size; i++) {
			double d = features[i * FEATURES + TARGET_POWER] - meanTarget;
			xx += weights[i] * d * d;
			xy += weights[i] * d * (powers[i] - meanPower);
		}
		return xy / (xx + SLOPE_PRIOR);
	}

	private double kernel(double distance, double shooterEnergy,
	                      double targetEnergy, double rate) {
		lastQuery[0] = distance;
		lastQuery[1] = shooterEnergy;
		lastQuery[2] = targetEnergy;
		lastQuery[3] = rate;
		hasQuery = true;
		double[] weights = weights(distance, shooterEnergy, targetEnergy, rate);
		double mass = 0;
		double sum = 0;
		for (int i = 0; i < size; i++) {
			mass += weights[i];
			sum += weights[i] * powers[i];
		}
		return sum / mass;
	}

	private double[] weights(double distance, double shooterEnergy,
	                         double targetEnergy, double rate) {
		double best = Double.POSITIVE_INFINITY;
		double[] squared = scratch(size);
		for (int i = 0; i < size; i++) {
			int j = i * FEATURES;
			double a = (distance - features[j]) * SCALE[0];
			double b = (shooterEnergy - features[j + 1]) * SCALE[1];
			double c = (targetEnergy - features[j + 2]) * SCALE[2];
			double e = (rate - features[j + 3]) * SCALE[3];
			// Age counts from the next ordinal, so even the newest sample is one shot old.
			double recency = (fired - ordinals[i]) / RECENCY;
			double d = a * a + b * b + c * c + e * e + recency * recency;
			squared[i] = d;
			if (d < best) best = d;
		}
		for (int i = 0; i < size; i++) {
			// Subtracting the smallest distance makes the closest sample weigh exactly 1, so the
			// total never underflows to zero.
			squared[i] = Math.exp(-0.5 * (squared[i] - best));
		}
		return squared;
	}

	private double[] buffer = new double[0];

	private double[] scratch(int n) {
		// Grows once to full capacity and is reused, so each call overwrites the previous weights.
		if (buffer.length < n) buffer = new double[CAPACITY];
		return buffer;
	}

	int size() {
		return size;
	}

}
