package oog.mega.saguaro.info.learning.rule;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Learned kernel model over a rule log. The per-feature metric, the two
 * recency weights, the credits per {@link RuleLog.Kind}, the kernel sharpness
 * and bandwidth, the choice sharpness and the probability floor are all
 * parameters, tuned online by clipped, per-coordinate normalised gradient
 * steps.
 *
 * <p>A query gathers the nearest rules recorded before a time boundary, weighs
 * each by its closeness in the learned metric and by its kind's credit, and
 * spreads that weight over a Cauchy kernel centred on the rule's guess factor.
 */
public final class RuleModel {

    public static final int BINS = 47;

    /** Outcome grid points in [-1, 1]. */
    private final double[] grid = new double[BINS];
    /** Most rules gathered per query. */
    private static final int NEIGHBOURS = 200;

    /** Capacity of the per-point buffers. */
    private static final int MAX_POINTS = 64;

    /** Parameter step size. */
    private static final double LEARNING_RATE = 0.04;
    /** Ordinal difference that counts as one unit of recency distance. */
    private static final double RANK_SCALE = 10.0;
    /** Decay of the running squared-gradient averages. */
    private static final double SCALE_DECAY = 0.995;
    /** Fraction of the evidence spread added to the rating spread when
     *  standardising ratings for a choice fit. */
    static final double EVIDENCE_SHARE = 0.05;

    private final int features;
    /** Metric dimensions: the feature log-weights, then the hit recency and
     *  the other-channel recency log-weights. The parameter vector continues
     *  with sharpness, bandwidth, hit, pass and collision credits, choice
     *  sharpness and floor. */
    private final int dimensions;
    private final int hitRecency;
    private final int sharpnessSlot;
    private final int bandwidthSlot;
    private final int hitCreditSlot;
    private final int passCreditSlot;
    private final int collisionCreditSlot;
    private final int betaSlot;
    private final int floorSlot;
    private final int parameterCount;
    private final double[] priorWeights;
    private final double priorKernel;
    private final double priorHit;
    private final double priorPass;
    private final double priorCollision;
    private final double[] theta;
    private final double[] scaleOf;
    /** Gradient of the last fit step. */
    private final double[] gradient;
    /** Per-point buffers of the fit. */
    private final double[] points = new double[MAX_POINTS];
    private final double[] rating = new double[MAX_POINTS];
    private final double[] evidence = new double[MAX_POINTS];
    private final double[] standard = new double[MAX_POINTS];
    private final double[] probability = new double[MAX_POINTS];
    private final double[] given = new double[MAX_POINTS];
    private final double[] member = new double[MAX_POINTS];
    /** Newest ordinal before the boundary per recency channel. */
    private final long[] latest = new long[2];
    private final double[] scale;
    private int updates;
    /** Step fraction, decaying with experience (see {@link #setExperience}). */
    private double stepScale = 1.0;
    /** Sum of log gains of the predicted target mass over its uniform share,
     *  in nats. */
    private double liftSum;
    private int liftCount;

    public RuleModel(double[] weightPrior, double kernelPrior,
                     double hitPrior, double passPrior, double collisionPrior) {
        this.features = weightPrior.length;
        // One metric dimension per feature plus the two recency dimensions. The seven trailing
        // slots make features + 9 parameters in all.
        this.dimensions = features + 2;
        this.hitRecency = features;
        this.sharpnessSlot = dimensions;
        this.bandwidthSlot = dimensions + 1;
        this.hitCreditSlot = dimensions + 2;
        this.passCreditSlot = dimensions + 3;
        this.collisionCreditSlot = dimensions + 4;
        this.betaSlot = dimensions + 5;
        this.floorSlot = dimensions + 6;
        this.parameterCount = dimensions + 7;
        this.priorWeights = weightPrior.clone();
        this.priorKernel = kernelPrior;
        this.priorHit = hitPrior;
        this.priorPass = passPrior;
        this.priorCollision = collisionPrior;
        this.theta = new double[parameterCount];
        this.scaleOf = new double[parameterCount];
        this.gradient = new double[parameterCount];
        this.scale = new double[dimensions];
        this.scaledSituation = new double[features];
        for (int i = 0; i < BINS; i++) {
            // Spacing is 2/46, about 0.0435: grid[0] = −1, grid[23] = 0, grid[46] = 1.
            grid[i] = -1 + 2 * i / (double)(BINS - 1);
        }
        reset();
    }

    /** Reverts all parameters to their priors and clears the optimiser state. */
    public void reset() {
        for (int i = 0; i < features; i++) {
            // The 0.05 bound keeps the log finite for zero or negative priors and matches the
            // lowest metric weight that clamp allows.
            theta[i] = Math.log(Math.max(0.05, priorWeights[i]));
        }
        // Both recency weights start at 0.5. clamp then centres all metric log-weights, so only
        // their ratios to the feature weights survive.
        theta[hitRecency] = Math.log(0.5);
        theta[hitRecency + 1] = Math.log(0.5);
        theta[sharpnessSlot] = 0;
        theta[bandwidthSlot] = Math.log(priorKernel);
        theta[hitCreditSlot] = priorHit;
        theta[passCreditSlot] = priorPass;
        theta[collisionCreditSlot] = priorCollision;
        theta[betaSlot] = Math.log(4);
        // floor() is the logistic of this value: log(1/19) gives 1/(1 + 19) = 0.05.
        theta[floorSlot] = Math.log(0.05 / 0.95);

        Arrays.fill(scaleOf, 0);
        // clamp also bumps thetaVersion, so a reset invalidates the scaled-feature cache.
        clamp();
        updates = 0;
        stepScale = 1;
        liftSum = 0;
        liftCount = 0;

    }

    /** Sets the step fraction from experience: step = 1/sqrt(1 + total fires). */
    public void setExperience(int totalFires) {
        // 0 fires gives 1 and 99 gives 0.1; negative counts are treated as 0.
        stepScale = 1 / Math.sqrt(1 + Math.max(0, totalFires));
    }

    /** Mean log lift per counted update, in nats. */
    public double meanLift() {
        return liftCount == 0 ? 0 : liftSum / liftCount;
    }
    public int liftCount() {
        return liftCount;
    }

    /** Number of situation features. */
    public int featureCount() {
        return features;
    }

    /**
     * Live array: a write through it bypasses clamp, so thetaVersion stays the same and the
     * scaled-feature cache keeps old values.
     */
    double[] parameters() {
        return theta;
    }

    double[] lastGradient() {
        return gradient;
    }

    /** Copy of the raw parameter vector. */
    public double[] exportParameters() {
        return theta.clone();
    }
    /** Restores exported parameters; a vector of another length or with
     *  non-finite values is rejected rather than misread. */
    public void importParameters(double[] parameters) {
        // Null, a wrong length or any non-finite entry leaves the parameters untouched without any
        // signal.
        if (parameters == null || parameters.length != theta.length) {
            return;
        }
        for (double value : parameters) {
            if (!Double.isFinite(value)) {
                return;
            }
        }
        System.arraycopy(parameters, 0, theta, 0, theta.length);
        // The running gradient scales belonged to the old parameters. clamp then re-centres and
        // clips the imported values.
        Arrays.fill(scaleOf, 0);
        clamp();
    }

    /** Guess-factor position of outcome bin {@code k}. */
    public static double gridPoint(int k) {
        // Must match the grid built in the constructor: k = 23 gives 0 and k = 46 gives 1.
        return -1 + 2 * k / (double)(BINS - 1);
    }

    private int creditSlot(RuleLog.Kind kind) {
        return switch (kind) {
            case HIT -> hitCreditSlot;
            case PASSED -> passCreditSlot;
            // Every kind other than HIT and PASSED uses the collision credit.
            default -> collisionCreditSlot;
        };
    }

    /** Scaled separation along one metric dimension: a feature difference, or,
     *  on the entry's own recency dimension, its ordinal age behind the newest
     *  rule of its channel. Other recency dimensions give zero. */
    private double delta(int dimension, double[] state, RuleLog.Entry neighbour) {
        if (dimension < hitRecency) {
            double difference = state[dimension] - neighbour.features()[dimension];
            return difference * scale[dimension];
        }
        int channel = RuleLog.sequence(neighbour.kind());
        if (dimension != hitRecency + channel) {
            return 0;
        }
        // latest comes from the last gather, so delta is meaningful only after a gather with the
        // same boundary. Example: latest 120 and ordinal 100 give an age of 20, which is 2 recency
        // units before the learned scale.
        double age = latest[channel] - neighbour.ordinal()
                + (channel == 0 ? hitShift : 0);
        return age / RANK_SCALE * scale[dimension];
    }

    /** Squared metric distance to a rule (reference path; the flat gather
     *  carries this arithmetic inline over flat arrays). */
    private double squareDistance(double[] state, RuleLog.Entry neighbour) {
        double sum = 0;
        double[] a = neighbour.features();
        for (int i = 0; i < hitRecency; i++) {
            double difference = (state[i] - a[i]) * scale[i];
            sum += difference * difference;
        }
        /* only the recency coordinate of the rule's own channel is non-zero */
        double x = delta(hitRecency + RuleLog.sequence(neighbour.kind()), state, neighbour);
        return sum + x * x;
    }

    private double[] allDistances = new double[0];
    private int[] allIndices = new int[0];
    /** Log features scaled by the metric, cached per log and parameter version. */
    private double[] scaledFeatures = new double[0];
    /** Query state scaled by the metric, refilled per call. */
    private final double[] scaledSituation;
    /**
     * Null until the first flat gather, so the first call always rebuilds.
     */
    private RuleLog scaledOwner;
    private long scaledLogVersion = -1;
    private long scaledThetaVersion = -1;
    private long thetaVersion;

    /** Rebuilds the scaled feature block when the log or the metric changed. */
    private void scaleLog(RuleLog log, int size, int columns) {
        // The cache is keyed on the log, its version and thetaVersion. It is built from scale,
        // which gather has just refreshed.
        if (log == scaledOwner && log.version() == scaledLogVersion
                && thetaVersion == scaledThetaVersion) {
            return;
        }
        if (scaledFeatures.length < log.flatFeatures.length) {
            scaledFeatures = new double[log.flatFeatures.length];
        }
        double[] source = log.flatFeatures;
        for (int rule = 0; rule < size; rule++) {
            int base = rule * columns;
            for (int i = 0; i < hitRecency; i++) {
                scaledFeatures[base + i] = source[base + i] * scale[i];
            }
        }
        scaledOwner = log;
        scaledLogVersion = log.version();
        scaledThetaVersion = thetaVersion;
    }

    /** Partially reorders the distance buffers in place (quickselect) so the
     *  {@code keep} nearest lead; their order among themselves is unspecified. */
    private void select(int total, int keep) {
        int lo = 0;
        int hi = total - 1;
        // Only called with total > keep. Each pass narrows [lo, hi] to the side that holds
        // position keep − 1.
        while (lo < hi) {
            double pivot = allDistances[(lo + hi) >>> 1];
            int low = lo;
            int high = hi;
            while (low <= high) {
                while (allDistances[low] < pivot) {
                    low++;
                }
                while (allDistances[high] > pivot) {
                    high--;
                }
                if (low <= high) {
                    double distance = allDistances[low];
                    allDistances[low] = allDistances[high];
                    allDistances[high] = distance;
                    int index = allIndices[low];
                    allIndices[low] = allIndices[high];
                    allIndices[high] = index;
                    low++;
                    high--;
                }
            }
            // After the partition, indices up to high hold values ≤ pivot, indices from low hold
            // values ≥ pivot, and any index between them holds the pivot. If keep − 1 falls there,
            // the keep smallest already lead.
            if (keep - 1 <= high) {
                hi = high;
            } else if (keep - 1 < low) {
                return;
            } else {
                lo = low;
            }
        }
    }

    /**
     * Finds the nearest rules recorded before {@code historyStart} and fills
     * their distances, indices, closeness and credit weights; returns how many
     * were kept. Log views take the flat path.
     */
    private int gather(double[] state, List<RuleLog.Entry> memory, long historyStart) {
        for (int dimension = 0; dimension < dimensions; dimension++) {
            // Scales are refreshed before either path, since squareDistance and scaleLog both read
            // them.
            scale[dimension] = Math.exp(theta[dimension]);
        }
        if (memory instanceof RuleLog.View view) {
            return gatherFlat(state, view.owner(), memory, historyStart);
        }
        // A value of −1 means the channel has no rule before the boundary. No rule of that channel
        // is then measured, so the value is never read.
        latest[0] = latest[1] = -1;
        for (int i = 0; i < memory.size(); i++) {
            RuleLog.Entry entry = memory.get(i);
            if (entry.time() >= historyStart) {
                continue;
            }
            int channel = RuleLog.sequence(entry.kind());
            latest[channel] = Math.max(latest[channel], entry.ordinal());
        }
        if (allDistances.length < memory.size()) {
            allDistances = new double[memory.size()];
            allIndices = new int[memory.size()];
        }
        int total = 0;
        for (int i = 0; i < memory.size(); i++) {
            RuleLog.Entry entry = memory.get(i);
            if (entry.time() >= historyStart) {
                continue;
            }
            allDistances[total] = squareDistance(state, entry);
            allIndices[total] = i;
            total++;
        }
        // With NEIGHBOURS or fewer candidates, all are kept in list order and no selection runs.
        if (total > NEIGHBOURS) {
            select(total, NEIGHBOURS);
        }
        int keep = Math.min(total, NEIGHBOURS);
        for (int rank = 0; rank < keep; rank++) {
            near[rank] = allDistances[rank];
            which[rank] = allIndices[rank];
        }

        double sharpness = sharpness();
        for (int rank = 0; rank < keep; rank++) {
            // With sharpness 1, a squared distance of 1 gives closeness 0.5 and an identical rule
            // gives 1.
            closeness[rank] = 1 / (1 + sharpness * near[rank]);
            // Credits are signed and not clipped (only scaled to unit norm). A rule of a
            // negatively credited kind therefore lowers the rating near its guess factor.
            weightOf[rank] = theta[creditSlot(memory.get(which[rank]).kind())]
                    * closeness[rank];
        }
        return keep;
    }

    /** Flat-layout gather over the log's dense arrays, using the cached
     *  scaled features. */
    private int gatherFlat(double[] state, RuleLog log, List<RuleLog.Entry> memory,
                           long historyStart) {
        int total = memory.size();
        int width = log.featureCount();
        scaleLog(log, total, width);
        double[] flat = scaledFeatures;
        for (int i = 0; i < hitRecency; i++) {
            scaledSituation[i] = state[i] * scale[i];
        }
        long[] times = log.flatTimes;
        long[] ordinals = log.flatOrdinals;
        byte[] kinds = log.flatSequences;
        latest[0] = latest[1] = -1;
        for (int i = 0; i < total; i++) {
            if (times[i] < historyStart) {
                // The byte indexes latest directly, so flatSequences must hold only channels 0 and
                // 1.
                int channel = kinds[i];
                if (ordinals[i] > latest[channel]) {
                    latest[channel] = ordinals[i];
                }
            }
        }
        if (allDistances.length < total) {
            allDistances = new double[total];
            allIndices = new int[total];
        }
        // The same age-over-RANK_SCALE scaling as delta, folded into one factor per channel.
        double scaleA = scale[hitRecency] / RANK_SCALE;
        double scaleB = scale[hitRecency + 1] / RANK_SCALE;
        int kept = 0;
        for (int i = 0; i < total; i++) {
            if (times[i] >= historyStart) {
                continue;
            }
            int base = i * width;
            double sum = 0;
            for (int j = 0; j < hitRecency; j++) {
                double difference = scaledSituation[j] - flat[base + j];
                sum += difference * difference;
            }
            /* recency: how far a rule lies behind the newest rule of its own
             * channel. */
            double x = kinds[i] == 0
                    ? (latest[0] - ordinals[i] + hitShift) * scaleA
                    : (latest[1] - ordinals[i]) * scaleB;
            allDistances[kept] = sum + x * x;
            allIndices[kept] = i;
            kept++;
        }
        if (kept > NEIGHBOURS) {
            select(kept, NEIGHBOURS);
        }
        int keep = Math.min(kept, NEIGHBOURS);
        for (int rank = 0; rank < keep; rank++) {
            near[rank] = allDistances[rank];
            which[rank] = allIndices[rank];
        }

        double sharpness = sharpness();
        for (int rank = 0; rank < keep; rank++) {
            closeness[rank] = 1 / (1 + sharpness * near[rank]);
            // which holds flat-array indices and is read back through memory.get, so position i of
            // the view must be flat row i.
            weightOf[rank] = theta[creditSlot(memory.get(which[rank]).kind())]
                    * closeness[rank];
        }

        return keep;
    }

    /** Neighbours of the last gather: squared distances, indices into the
     *  rule list, closeness in (0, 1] and credit-weighted closeness. */
    private final double[] near = new double[NEIGHBOURS];
    private final int[] which = new int[NEIGHBOURS];
    private final double[] closeness = new double[NEIGHBOURS];
    private final double[] weightOf = new double[NEIGHBOURS];

    /** Rules gathered by the last readout, for evidence queries. */
    private int gathered;
    /** Shift added to hit ages for the current rating query (see
     *  {@link #rating}); always zero on the learning paths. */
    private int hitShift;

    public double sharpness() {
        return Math.exp(theta[sharpnessSlot]);
    }
    public double bandwidth() {
        return Math.exp(theta[bandwidthSlot]);
    }
    public double choiceSharpness() {
        return Math.exp(theta[betaSlot]);
    }
    public double floor() {
        return 1 / (1 + Math.exp(-theta[floorSlot]));
    }
    public int updateCount() {
        return updates;
    }

    /**
     * Kernel ratings at the given points: each gathered rule adds its
     * credit-weighted closeness times a Cauchy kernel of the learned bandwidth
     * centred on its guess factor.
     */
    public void rating(double[] state, List<RuleLog.Entry> memory,
                       double[] points, int count, double[] out, long historyStart) {
        rating(state, memory, points, count, out, historyStart, 0);
    }

    /** Ratings variant whose gather treats hits as {@code hitShift} ordinals
     *  older than recorded. */
    public void rating(double[] state, List<RuleLog.Entry> memory,
                       double[] points, int count, double[] out,
                       long historyStart, int hitShift) {
        // Empty memory leaves every rating at zero and gathered at zero, so a following evidence
        // call also yields zeros.
        Arrays.fill(out, 0, count, 0);
        gathered = 0;
        if (memory.isEmpty()) {
            return;
        }

        /* the hit shift must not leak into later gathers */
        this.hitShift = hitShift;
        int total;
        try {
            total = gather(state, memory, historyStart);
        } finally {
            this.hitShift = 0;
        }
        gathered = total;
        double bandwidth = bandwidth();

        for (int rank = 0; rank < total; rank++) {
            double credit = weightOf[rank];

            if (credit == 0) {
                continue;
            }

            double centre = memory.get(which[rank]).guessFactor();
            for (int j = 0; j < count; j++) {
                double z = (points[j] - centre) / bandwidth;
                // A point one bandwidth from the centre gets half the weight, and one three
                // bandwidths away gets a tenth.
                out[j] += credit / (1 + z * z);
            }
        }
    }

    /**
     * Kernel evidence at the points from the neighbours of the last rating,
     * weighted by closeness alone, without the credits.
     */
    void evidence(List<RuleLog.Entry> memory, double[] points, int count, double[] out) {
        // Reads the neighbour arrays of the most recent gather and the count from the last rating.
        // Call it right after rating with the same memory: an update in between refills near,
        // which and closeness but leaves gathered as it was.
        Arrays.fill(out, 0, count, 0);
        double bandwidth = bandwidth();

        for (int rank = 0; rank < gathered; rank++) {
            double relevance = closeness[rank];
            double centre = memory.get(which[rank]).guessFactor();
            for (int j = 0; j < count; j++) {
                double z = (points[j] - centre) / bandwidth;
                out[j] += relevance / (1 + z * z);
            }
        }
    }

    /** Ratings at the points converted to probabilities (see
     *  {@link #toProbabilities}). */
    public void probabilities(double[] state, List<RuleLog.Entry> memory,
                              double[] points, int count, double beta,
                              double[] out, long historyStart) {
        rating(state, memory, points, count, out, historyStart);
        toProbabilities(out, count, beta);
    }

    /** Converts ratings in place to probabilities: a softmax of the
     *  standardised ratings at {@code beta} times the choice sharpness, mixed
     *  with the uniform {@code floor/count}. */
    public void toProbabilities(double[] out, int count, double beta) {
        double mean = 0;
        for (int i = 0; i < count; i++) {
            mean += out[i];
        }
        mean /= count;
        double dispersion = 0;
        for (int i = 0; i < count; i++) {
            dispersion += (out[i] - mean) * (out[i] - mean);
        }
        double spread = Math.sqrt(dispersion / count);
        /* a flat rating carries no preference */
        if (!(spread > 1e-9)) {
            Arrays.fill(out, 0, count, 1.0 / count);
            return;
        }

        double inverseTemperature = choiceSharpness();
        double maximum = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            out[i] = beta * inverseTemperature * (out[i] - mean) / spread;
            maximum = Math.max(maximum, out[i]);
        }
        double total = 0;
        for (int i = 0; i < count; i++) {
            // Subtracting the maximum keeps every exp at or below 1, so large standardised ratings
            // cannot overflow.
            out[i] = Math.exp(out[i] - maximum);
            total += out[i];
        }
        double floor = floor();
        for (int i = 0; i < count; i++) {
            // The result sums to one: (1 − floor) + floor. With floor 0.05 and 47 points, each
            // point gets at least about 0.00106.
            out[i] = (1 - floor) * out[i] / total + floor / count;
        }
    }

    /**
     * One step towards an observed guess factor: each grid bin's target mass is
     * its overlap with {@code target ± marginRadius} (at least half a bin),
     * inverted when {@code mirrored}.
     */
    public void update(double[] state, List<RuleLog.Entry> memory, double target,
                       double marginRadius, boolean mirrored, long historyStart) {
        if (!Double.isFinite(target)) {
            return;
        }

        System.arraycopy(grid, 0, points, 0, BINS);
        double wide = 2.0 / (BINS - 1); /* bin width */
        // Target 0 with no margin gives a width of half a bin (about 0.0217), so bin 23 gets
        // overlap 1 and its neighbours 0. A target halfway between two grid points splits 0.5 and
        // 0.5.
        double width = Math.max(marginRadius, 0.5 * wide);
        for (int bin = 0; bin < BINS; bin++) {
            double overlap = Math.max(0, Math.min(1,
                    (Math.min(points[bin] + 0.5 * wide, target + width)
                            - Math.max(points[bin] - 0.5 * wide, target - width)) / wide));
            // Mirrored marks every bin outside the target interval, for example all but bin 23
            // above.
            member[bin] = mirrored ? 1 - overlap : overlap;
        }
        fit(state, memory, BINS, 1, historyStart);
    }

    /**
     * One step towards given target masses at up to {@link #MAX_POINTS}
     * candidate points, with the softmax favouring low ratings.
     */
    public void updateChoice(double[] state, List<RuleLog.Entry> memory,
                             double[] coordinates, double[] counts, int total, long historyStart) {
        // Candidates beyond MAX_POINTS are dropped. Fewer than two makes fit return without a
        // step.
        int capacity = Math.min(total, MAX_POINTS);
        System.arraycopy(coordinates, 0, points, 0, capacity);
        System.arraycopy(counts, 0, member, 0, capacity);
        fit(state, memory, capacity, -1, historyStart);
    }

    /**
     * One normalised gradient step raising the log-likelihood of the target
     * mass {@code member} under the floored softmax of the standardised
     * ratings at {@code sign} times the choice sharpness.
     */
    private void fit(double[] state, List<RuleLog.Entry> memory,
                     int total, double sign, long historyStart) {
        if (memory.isEmpty() || total < 2) {
            return;
        }
        // This local shadows the field gathered, so a fit leaves the count that evidence reads
        // untouched.
        int gathered = gather(state, memory, historyStart);
        if (gathered == 0) {
            return;
        }

        double sharpness = sharpness();
        double bandwidth = bandwidth();
        Arrays.fill(rating, 0, total, 0);
        Arrays.fill(evidence, 0, total, 0);
        for (int rank = 0; rank < gathered; rank++) {
            double credit = weightOf[rank];
            double centre = memory.get(which[rank]).guessFactor();
            for (int j = 0; j < total; j++) {
                double z = (points[j] - centre) / bandwidth;
                double kernel = 1 / (1 + z * z);
                rating[j] += credit * kernel;
                evidence[j] += closeness[rank] * kernel;
            }
        }

        double mean = 0;
        for (int j = 0; j < total; j++) {
            mean += rating[j];
        }
        mean /= total;
        double variance = 0;
        for (int j = 0; j < total; j++) {
            variance += (rating[j] - mean) * (rating[j] - mean);
        }
        double standardDeviation = Math.sqrt(variance / total);
        double signal = standardDeviation;
        /* choice fits also count part of the evidence spread */
        if (sign < 0) {
            double evidenceMean = 0;
            for (int j = 0; j < total; j++) {
                evidenceMean += evidence[j];
            }
            evidenceMean /= total;
            double evidenceVariance = 0;
            for (int j = 0; j < total; j++) {
                evidenceVariance += (evidence[j] - evidenceMean) * (evidence[j] - evidenceMean);
            }
            // With EVIDENCE_SHARE 0.05, a rating spread of 0 and an evidence spread of 2 give a
            // signal of 0.1.
            signal += EVIDENCE_SHARE * Math.sqrt(evidenceVariance / total);
        }
        // A flat signal counts as a zero lift, pulling meanLift towards zero. It takes no step and
        // leaves updates unchanged.
        if (!(signal > 1e-9)) {
            liftCount++;
            return;
        }
        double inverseTemperature = choiceSharpness();

        /* softmax over the standardised ratings and the target mass it covers */
        double score = Double.NEGATIVE_INFINITY;
        for (int j = 0; j < total; j++) {
            standard[j] = (rating[j] - mean) / signal;
            score = Math.max(score, sign * inverseTemperature * standard[j]);
        }
        double background = 0;
        for (int j = 0; j < total; j++) {
            probability[j] = Math.exp(sign * inverseTemperature * standard[j] - score);
            background += probability[j];
        }
        double written = 0;
        double covered = 0;
        for (int j = 0; j < total; j++) {
            probability[j] /= background;
            given[j] = member[j] * probability[j];
            written += given[j];
            covered += member[j];
        }

        double floor = floor();
        // The target mass a uniform choice would cover, for example 1/47 for one full bin.
        double uniformShare = covered / total;
        double matched = (1 - floor) * written + floor * uniformShare;
        if (!(matched > 1e-12)) {
            return;
        }
        if (uniformShare > 1e-12) {
            // A matched mass of 0.1 against a uniform share of 1/47 gives a lift of ln 4.7, about
            // 1.55 nats.
            liftSum += Math.log(matched / uniformShare);
            liftCount++;
        }
        /* share of the matched mass owed to the softmax rather than the floor */
        double assigned = (1 - floor) * written / matched;

        double softmaxMean = 0;
        double targetMean = 0;
        for (int j = 0; j < total; j++) {
            // If no mass was written, targetMean is set equal to softmaxMean below, so
            // difference becomes zero.
            given[j] = written > 1e-12 ? given[j] / written : 0;
            softmaxMean += probability[j] * standard[j];
            targetMean += given[j] * standard[j];
        }
        if (!(written > 1e-12)) {
            targetMean = softmaxMean;
        }
        /* mean standardised rating under the target minus under the softmax */
        double difference = targetMean - softmaxMean;

        double coefficient = sign * inverseTemperature / signal;
        Arrays.fill(gradient, 0);
        for (int rank = 0; rank < gathered; rank++) {
            RuleLog.Entry entry = memory.get(which[rank]);
            double a = 0;
            double b = 0;
            double eLog = 0;
            double aGF = 0;
            double bGF = 0;
            double eGF = 0;
            for (int j = 0; j < total; j++) {
                double z = (points[j] - entry.guessFactor()) / bandwidth;
                double kernel = 1 / (1 + z * z);
                /* derivative of the kernel with respect to log bandwidth */
                double drift = 2 * z * z * kernel * kernel;
                // Equals (rating − mean)/standardDeviation, and is zero when the rating itself is
                // flat.
                double weightTerm = standardDeviation > 1e-9
                        ? standard[j] * signal / standardDeviation : 0;
                a += given[j] * kernel;
                b += probability[j] * kernel;
                eLog += weightTerm * kernel;
                aGF += given[j] * drift;
                bGF += probability[j] * drift;
                eGF += weightTerm * drift;
            }
            // The difference·eLog/total term carries the change of the rating standard deviation
            // through the standardisation. When written is positive, given and probability each
            // sum to one, so a shift of the mean drops out.
            double forward = coefficient * (a - b - difference * eLog / total);
            double widthForward = coefficient * (aGF - bGF - difference * eGF / total);
            double credit = weightOf[rank];
            double pull = -closeness[rank] * sharpness;
            for (int dimension = 0; dimension < dimensions; dimension++) {
                double d = delta(dimension, state, entry);
                if (d != 0) {
                    // With weight = credit·c and c = 1/(1 + s·d²), scaling a coordinate by exp(θ)
                    // gives ∂d²/∂θ = 2δ². So ∂weight/∂θ = −credit·s·c²·2δ², which is
                    // weightOf·pull·2·d·d.
                    gradient[dimension] += credit * pull * 2 * d * d * forward;
                }
            }
            gradient[sharpnessSlot] += credit * pull * near[rank] * forward;
            gradient[creditSlot(entry.kind())] += closeness[rank] * forward;
            gradient[bandwidthSlot] += credit * widthForward;
        }
        // Assigned rather than accumulated: the derivative with respect to log choice sharpness is
        // sign · sharpness · difference.
        gradient[betaSlot] = sign * inverseTemperature * difference;
        for (int f = 0; f < parameterCount; f++) {
            // Only the softmax share of the matched mass depends on these parameters, so their
            // gradients are scaled by it.
            gradient[f] *= assigned;
        }

        // Set after the scaling by assigned because the floor acts on the whole matched mass. d
        // matched/d floor = uniformShare − written, and the logistic adds floor·(1 − floor).
        // Dividing by matched makes it the gradient of log matched.
        gradient[floorSlot] = (uniformShare - written) / matched * floor * (1 - floor);

        /* per-coordinate normalised, clipped steps */
        for (int i = 0; i < parameterCount; i++) {
            double value = gradient[i];
            if (!Double.isFinite(value)) {
                // A non-finite coordinate is skipped whole, so it cannot poison its running
                // average.
                continue;
            }
            scaleOf[i] = SCALE_DECAY * scaleOf[i] + (1 - SCALE_DECAY) * value * value;
            double step = stepScale * LEARNING_RATE * value
                    / (Math.sqrt(scaleOf[i]) + 1e-9);

            // A parameter moves by at most 0.1 per step. On the first step after a reset, scaleOf
            // is 0.005·g², so the step is about 0.57·stepScale. It is clipped to 0.1 while
            // stepScale exceeds about 0.18.
            theta[i] += Math.max(-0.1, Math.min(0.1, step));
        }
        clamp();
        updates++;
    }

    /** Centres the metric log-weights, the sharpness absorbing the shift so
     *  the scaled distances keep their size, and projects the three credits
     *  to unit norm. */
    private void normalise() {
        double mean = 0;
        for (int i = 0; i < dimensions; i++) {
            mean += theta[i];
        }
        mean /= dimensions;

        if (Double.isFinite(mean)) {
            for (int i = 0; i < dimensions; i++) {
                theta[i] -= mean;
            }
            // Log-weights enter squared distances doubled. Subtracting m from every metric
            // log-weight shrinks d² by exp(−2m), and adding 2m to log sharpness restores s·d², so
            // closeness is unchanged. The clipping that follows in clamp can still break this
            // balance.
            theta[sharpnessSlot] += 2 * mean;
        }

        double magnitude = Math.sqrt(theta[hitCreditSlot] * theta[hitCreditSlot]
                + theta[passCreditSlot] * theta[passCreditSlot]
                + theta[collisionCreditSlot] * theta[collisionCreditSlot]);
        if (magnitude > 1e-9 && Double.isFinite(magnitude)) {
            theta[hitCreditSlot] /= magnitude;
            theta[passCreditSlot] /= magnitude;
            theta[collisionCreditSlot] /= magnitude;
        }
    }

    /** Normalises the parameters and clips each to its range. */
    private void clamp() {
        // Every parameter change must pass through clamp. This bump is what invalidates the
        // scaled-feature cache in scaleLog.
        thetaVersion++;
        normalise();
        double lo = Math.log(0.05);
        double hi = Math.log(20);
        for (int i = 0; i < dimensions; i++) {
            theta[i] = Math.max(lo, Math.min(hi, theta[i]));
        }
        theta[sharpnessSlot] = Math.max(lo, Math.min(hi, theta[sharpnessSlot]));
        theta[bandwidthSlot] = Math.max(Math.log(0.02), Math.min(Math.log(0.4), theta[bandwidthSlot]));
        theta[betaSlot] = Math.max(Math.log(0.05), Math.min(Math.log(40), theta[betaSlot]));
        /* floor between 0.1% and 50% */
        theta[floorSlot] = Math.max(Math.log(0.001 / 0.999), Math.min(0, theta[floorSlot]));
    }

    /** Metric scales for diagnostics. */
    public String weightDiagnostics() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < dimensions; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.ROOT, "%.2f", Math.exp(theta[i])));
        }
        return sb.append(']').toString();
    }

    /** Full parameter diagnostics record. */
    public String diagnostics() {
        return String.format(Locale.ROOT,
                "sharp=%.2f band=%.3f hit=%+.2f pass=%+.2f coll=%+.2f beta=%.2f floor=%.3f n=%d",
                sharpness(), bandwidth(), theta[hitCreditSlot], theta[passCreditSlot],
                theta[collisionCreditSlot], choiceSharpness(), floor(), updates);
    }
}
