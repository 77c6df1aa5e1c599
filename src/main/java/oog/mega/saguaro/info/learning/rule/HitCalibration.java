/*
 * Learns a two-parameter correction in logit space that maps predicted hit rates onto observed
 * hits. observe stores each finite prediction, its reference logit and the outcome in a 2,000-slot
 * ring buffer and refits every 25 samples. calibrate and map then return sigmoid(p + shift + tilt
 * * (p - r)). The fit pulls shift and tilt toward the imported prior, so clear keeps that prior
 * while clearPrior returns to zero correction.
 */
package oog.mega.saguaro.info.learning.rule;

/**
 * Logit-space calibration of predicted hit rates.
 *
 * <p>A correction of shift and tilt is fitted to observed outcomes, starting
 * from an optional imported prior. A slope of one means predictions are only
 * shifted.</p>
 */
public final class HitCalibration {
    private static final int CAPACITY = 2_000;
    private static final int REFIT = 25;
    /**
     * Ridge weight pulling shift and tilt toward the prior; it adds a fixed curvature of 20 to
     * both diagonal Hessian terms, so a handful of samples moves the fit little.
     */
    private static final double PRIOR = 20;
    /**
     * Probabilities are clamped to [1e-4, 1 - 1e-4] before the logit, which keeps every logit
     * within about ±9.21 and keeps inputs of 0 and 1 finite.
     */
    private static final double MIN_Q = 1e-4;

    private final double[] logit = new double[CAPACITY];
    private final double[] reference = new double[CAPACITY];
    private final boolean[] hit = new boolean[CAPACITY];
    private int size;
    private int next;
    private int sinceFit;
    /**
     * Default reference logit, that of 0.05 (about -2.944); at this point the tilt term vanishes,
     * so only shift moves a 5% prediction.
     */
    private static final double REFERENCE = Math.log(0.05 / 0.95);
    private double shift;
    private double tilt;
    private double priorShift;
    private double priorTilt;

    /** Clears map-local samples while keeping any imported prior correction. */
    public void clear() {
        size = 0;
        next = 0;
        sinceFit = 0;
        shift = priorShift;
        tilt = priorTilt;
    }

    /** Clears both samples and the imported prior correction, starting neutral. */
    public void clearPrior() {
        priorShift = 0;
        priorTilt = 0;
        clear();
    }

    /** Exports [shift, tilt]. */
    public double[] exportCorrection() {
        return new double[] { shift, tilt };
    }

    /** Imports [shift, tilt] as a prior. */
    public void importCorrection(double[] correction) {
        if (correction == null || correction.length != 2
                || !Double.isFinite(correction[0]) || !Double.isFinite(correction[1])) return;
        priorShift = correction[0];
        priorTilt = correction[1];
        shift = priorShift;
        tilt = priorTilt;
    }

    /** Adds one prediction-outcome observation. */
    public void observe(double predictedHitRate, boolean hit) {
        observe(predictedHitRate, hit, Double.NaN);
    }

    public void observe(double predictedHitRate, boolean hit, double referenceHitRate) {
        // Non-finite predictions are dropped without counting toward the refit interval. Once
        // 2,000 samples are stored, next wraps and the oldest slot is overwritten.
        if (!Double.isFinite(predictedHitRate)) return;
        logit[next] = logit(predictedHitRate);
        reference[next] = Double.isFinite(referenceHitRate)
                ? logit(referenceHitRate) : REFERENCE;
        this.hit[next] = hit;
        next = (next + 1) % CAPACITY;
        size = Math.min(CAPACITY, size + 1);
        if (++sinceFit < REFIT) return;
        fit();
        sinceFit = 0;
    }

    public double calibrate(double predictedHitRate) {
        return calibrate(predictedHitRate, Double.NaN);
    }

    public double calibrate(double predictedHitRate, double referenceHitRate) {
        if (!Double.isFinite(predictedHitRate)) return predictedHitRate;
        double p = logit(predictedHitRate);
        double r = Double.isFinite(referenceHitRate) ? logit(referenceHitRate) : REFERENCE;
        // Example with shift 0.5 and tilt 0: a 0.05 prediction has logit -2.944, which becomes
        // -2.444, and the result is about 0.080.
        return sigmoid(p + shift + tilt * (p - r));
    }

    /** Applies a stored correction to one predicted hit rate. */
    static double map(double predictedHitRate, double shift, double tilt) {
        double p = logit(predictedHitRate);
        return sigmoid(p + shift + tilt * (p - REFERENCE));
    }

    /**
     * Rewrites p + shift + tilt * (p - REFERENCE) as slope * p + intercept; shift 0.5 and tilt 0.2
     * give an intercept of 0.5 + 0.2 * 2.944 ≈ 1.09 and a slope of 1.2.
     */
    public double intercept() {
        return shift - tilt * REFERENCE;
    }

    public double slope() {
        return 1.0 + tilt;
    }

    // Ridge-penalized logistic regression of observed hits on logit(prediction),
    // solved with damped Newton steps and a backtracking line search.
    private void fit() {
        for (int iteration = 0; iteration < 5; iteration++) {
            double gradientShift = -PRIOR * (shift - priorShift);
            double gradientTilt = -PRIOR * (tilt - priorTilt);
            double hShift = PRIOR;
            double hMixed = 0;
            double hTilt = PRIOR;
            for (int i = 0; i < size; i++) {
                double p = logit[i];
                double centered = p - reference[i];
                double value = sigmoid(p + shift + tilt * centered);
                double residual = (hit[i] ? 1 : 0) - value;
                double variance = value * (1 - value);
                gradientShift += residual;
                gradientTilt += residual * centered;
                hShift += variance;
                hMixed += variance * centered;
                hTilt += variance * centered * centered;
            }
            // Solves the 2x2 Newton system through its inverse; a determinant that is tiny,
            // non-positive or NaN stops the fit and keeps the current values.
            double det = hShift * hTilt - hMixed * hMixed;
            if (!(det > 1e-12)) break;
            double stepShift = (hTilt * gradientShift - hMixed * gradientTilt) / det;
            double stepTilt = (hShift * gradientTilt - hMixed * gradientShift) / det;
            double current = logPosterior(shift, tilt);
            double damping = 1;
            // Halves the step until the log posterior no longer falls; if even a 1e-6 fraction
            // still lowers it, the fit stops without moving.
            while (damping > 1e-6 && !(logPosterior(
                    shift + damping * stepShift,
                    tilt + damping * stepTilt) >= current)) damping *= .5;
            if (damping <= 1e-6) break;
            shift += damping * stepShift;
            tilt += damping * stepTilt;
            // Converged once the applied change in both parameters sums below 1e-6; otherwise at
            // most five Newton steps run per refit.
            if (damping * (Math.abs(stepShift) + Math.abs(stepTilt)) < 1e-6) break;
        }
    }

    private double logPosterior(double shift, double tilt) {
        double value = -0.5 * PRIOR * ((shift - priorShift) * (shift - priorShift)
                + (tilt - priorTilt) * (tilt - priorTilt));
        for (int i = 0; i < size; i++) {
            double p = logit[i] + shift + tilt * (logit[i] - reference[i]);
            // A hit adds log sigmoid(p) and a miss adds log sigmoid(-p), which equals log(1 -
            // sigmoid(p)).
            value += logSigmoid(hit[i] ? p : -p);
        }
        return value;
    }

    private static double logSigmoid(double x) {
        // Picks the branch whose exp argument is non-positive, so exp cannot overflow for large
        // |x|.
        return x >= 0 ? -Math.log1p(Math.exp(-x)) : x - Math.log1p(Math.exp(x));
    }

    private static double logit(double p) {
        double q = Math.max(MIN_Q, Math.min(1 - MIN_Q, p));
        return Math.log(q / (1 - q));
    }

    private static double sigmoid(double x) {
        return 1 / (1 + Math.exp(-x));
    }
}
