package oog.mega.saguaro.math;

/**
 * Probability density over guess factors in [-1, 1], as the models hand it to the gun and the
 * movement.
 */
public interface GuessFactorDistribution {
    /** Density per unit guess factor at one guess factor. */
    double density(double guessFactor);

    /** Probability mass between two guess factors, given in either order. */
    double integrate(double from, double to);

    /** Guess factor of the highest density. */
    double findPeakGF();

    /** Guess factor of the lowest density. */
    double findValleyGF();
}
