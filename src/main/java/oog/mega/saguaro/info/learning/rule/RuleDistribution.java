/*
 * Holds a guess-factor density on the rule grid, in both a raw form and a hit-calibrated form, and
 * answers density, interval-mass, peak and valley queries. The constructor divides each bin's mass
 * by its cell width to get density per unit guess factor; integrate sums density times overlap
 * over the cells that an interval touches.
 */
package oog.mega.saguaro.info.learning.rule;

import oog.mega.saguaro.math.GuessFactorDistribution;

/** Guess-factor distribution over the rule grid, holding raw and calibrated per-unit-GF
 * densities. */
public final class RuleDistribution implements GuessFactorDistribution {
  private static final int BINS = RuleModel.BINS;
  private static final double SPACING = 2.0 / (BINS - 1);

  private static double cellLower(int cell) {
    // The end cells are clamped to -1 and 1, so they are half as wide as interior cells.
    return Math.max(-1, RuleModel.gridPoint(cell) - SPACING * 0.5);
  }

  private static double cellUpper(int cell) {
    return Math.min(1, RuleModel.gridPoint(cell) + SPACING * 0.5);
  }

  private static double cellWidth(int cell) {
    return cellUpper(cell) - cellLower(cell);
  }

  private static int cellOf(double guessFactor) {
    // Rounds to the nearest grid point and clamps the result to a valid bin.
    return (int) Math.max(0, Math.min(BINS - 1, Math.round((guessFactor + 1) / SPACING)));
  }

  private final double[] raw = new double[BINS];
  private final double[] calibrated = new double[BINS];

  /** Chance that an aim of width {@code limit} lands in a flat reach spanning
   * {@code reachLower}..{@code reachUpper}; 0.999 when the reach is no wider than the aim. */
  public static double uniformChance(double limit, double reachLower, double reachUpper) {
    double span = reachUpper - reachLower;
    // Example: an aim of width 0.2 in a reach spanning 0.8 gives 0.25.
    return span > limit ? limit / span : 0.999;
  }

  public RuleDistribution(double[] masses, double calibrationFloor, HitCalibration calibration) {
    this(masses, calibrationFloor, calibration, Double.NaN);
  }

  public RuleDistribution(double[] masses, double calibrationFloor, HitCalibration calibration,
                          double repetitionShadow) {
    // The floor scales density into a 0..0.999 chance before calibration, and dividing by it
    // afterwards turns the result back into density; the 0.001 minimum keeps that division away
    // from zero.
    double floor = Math.max(0.001, calibrationFloor);
    for (int bin = 0; bin < BINS; ++bin) {
      raw[bin] = masses[bin] / cellWidth(bin);
      calibrated[bin] = calibration == null || raw[bin] <= 0
        ? raw[bin]
        : calibration.calibrate(Math.min(0.999, raw[bin] * floor), repetitionShadow) / floor;
    }
  }

  @Override public double density(double relativeGuessFactor) {
    // A NaN argument also fails this test and yields 0.
    if (!(relativeGuessFactor >= -1 && relativeGuessFactor <= 1)) return 0;
    return calibrated[cellOf(relativeGuessFactor)];
  }

  @Override public double integrate(double infimum, double supremum) {
    return integrate(calibrated, infimum, supremum);
  }

  public double rawIntegrate(double infimum, double supremum) {
    return integrate(raw, infimum, supremum);
  }

  private static double integrate(double[] profile, double infimum, double supremum) {
    // The bounds may come in either order and are clipped to -1..1; the overlap test drops cells
    // that only touch the interval at an edge.
    double left = Math.max(-1, Math.min(infimum, supremum));
    double right = Math.min(1, Math.max(infimum, supremum));
    if (!(right > left)) return 0;
    double mass = 0;
    for (int bin = cellOf(left); bin <= cellOf(right); ++bin) {
      double overlap = Math.min(right, cellUpper(bin)) - Math.max(left, cellLower(bin));
      if (overlap > 0) mass += profile[bin] * overlap;
    }
    return mass;
  }

  @Override public double findPeakGF() {
    int best = 0;
    for (int bin = 1; bin < BINS; ++bin) {
      // Strict comparison keeps the lowest-index bin when several bins share the maximum.
      if (calibrated[bin] > calibrated[best]) best = bin;
    }
    return RuleModel.gridPoint(best);
  }

  @Override public double findValleyGF() {
    int best = -1;
    for (int bin = 0; bin < BINS; ++bin) {
      // Valleys are searched only where raw mass exists; with none, the middle bin is returned.
      if (raw[bin] <= 0) continue;
      if (best < 0 || calibrated[bin] < calibrated[best]) best = bin;
    }
    return RuleModel.gridPoint(best < 0 ? BINS / 2 : best);
  }
}
