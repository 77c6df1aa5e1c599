/*
 * A single shared instance learns from resolved waves in both directions and turns what it learned
 * into guess-factor distributions for aiming and dodging. Our waves go through onMyWaveFired and
 * onMyWaveResolved; each crossing of the enemy trains movementOfOpponent and is logged in
 * crossings, which RuleAim reads when createGunDistribution predicts. Enemy waves go through
 * onEnemyWaveResolved; each one trains gunOfOpponent, is logged in arrivals, and feeds
 * createMovementDistribution. Around this it tracks decayed firepower averages, calibration maps
 * for raw chances, and diagnostic tallies, and it packs the learned parameters into a compact byte
 * record between battles. The scene-based queries return null or NaN until bind supplies an Info.
 */
package oog.mega.saguaro.info.learning.rule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import oog.mega.saguaro.info.Info;
import oog.mega.saguaro.info.state.EnemyInfo;
import oog.mega.saguaro.info.wave.Wave;
import oog.mega.saguaro.info.wave.WaveContextFeatures;
import oog.mega.saguaro.info.wave.WaveContextFeatures.WaveContext;
import oog.mega.saguaro.math.GuessFactorDistribution;
import oog.mega.saguaro.math.MathUtils;
import oog.mega.saguaro.math.MirroredGuessFactorDistribution;

import robocode.Rules;

/** Rule-model targeting and movement predictor. */
public final class RuleProfile {
    /**
     * Shared instance; the constructor is private, so all callers use this one object and its
     * state.
     */
    public static final RuleProfile INSTANCE = new RuleProfile();

    private static final int BINS = RuleModel.BINS;
    /**
     * Gap between neighbouring grid points when [-1, 1] is cut into BINS-1 equal steps; for
     * example, 51 bins give 0.04.
     */
    private static final double SPACING = 2.0 / (BINS - 1);
    /**
     * Half of a robot's 36-pixel body, used both as the wall margin for the body's center and for
     * the body's angular width.
     */
    private static final double HALF_BODY = 18.0;
    /**
     * Minimum log size before either log is used for predictions, and also the minimum number of
     * grid knots for a targeting update.
     */
    private static final int MIN_OBSERVATIONS = 2;
    /**
     * Length of the vector built by features; each weight array given to the RuleModels below has
     * this many entries.
     */
    private static final int FEATURES = 21;

    /**
     * Maps a wave context to FEATURES numbers, most of them clamped to [0, 1] or [-1, 1], so that
     * no single feature dominates the models' distances. For example, a lateral speed of 4 gives
     * 0.5, and a distance of 450 gives 0.5.
     */
    static double[] features(WaveContext context) {
        double distance = MathUtils.hypot(context.targetX - context.sourceX, context.targetY - context.sourceY);
        double[] values = new double[FEATURES];
        values[0] = Math.min(1.0, Math.abs(context.lateralVelocity) / Rules.MAX_VELOCITY);
        values[1] = Math.max(-1.0, Math.min(1.0, context.advancingVelocity / Rules.MAX_VELOCITY));
        values[2] = Math.min(1.0, distance / 900.0);
        values[3] = Math.max(0.0, Math.min(1.0, context.wallAhead));
        values[4] = Math.max(0.0, Math.min(1.0, context.wallReverse));
        // The flight time is floored at one tick, so the ratios below never divide by zero.
        double flightTicks = Math.max(1, context.flightTicks);
        values[5] = Math.min(1.0, context.ticksSinceVelocityReversal / flightTicks);
        values[6] = Math.max(-1.0, Math.min(1.0, context.targetVelocityDelta / Rules.DECELERATION));
        values[7] = Math.min(1.0, context.flightTicks / 50.0);
        values[8] = Math.min(1.0, context.ticksSinceDecel / flightTicks);
        values[9] = Math.min(1.0, context.distanceLast20 / 160.0);
        // Acceleration across the line of fire: the change in speed projected sideways plus the
        // turn-driven sideways change. It is signed by lateral direction on the next line, so
        // "speeding up in the current direction" stays positive.
        double tangentialAcceleration = context.targetVelocityDelta * Math.sin(context.relativeHeading)
                + context.targetVelocity * Math.cos(context.relativeHeading) * context.targetHeadingDelta;
        values[10] = Math.max(-1.0, Math.min(1.0, context.lateralDirectionSign * tangentialAcceleration / Rules.DECELERATION));
        // A negative tick count marks that no such wave exists, and it is treated as the farthest
        // value, 1.0.
        values[11] = context.ticksSincePreviousWave < 0 ? 1.0 : Math.min(1.0, context.ticksSincePreviousWave / 40.0);
        values[12] = context.ticksToNearestArrival < 0 ? 1.0 : Math.min(1.0, context.ticksToNearestArrival / 50.0);
        values[13] = Math.max(-1.0, Math.min(1.0, context.lateralDirectionSign * context.currentGF));
        values[14] = mirrorOffset(context);
        values[15] = Math.min(1.0, context.distanceLast10 / 80.0);
        // When the target drives backwards, its direction of travel is the opposite of its
        // heading.
        double travelHeading = context.targetVelocity < 0.0 ? context.targetHeading + Math.PI : context.targetHeading;
        // The angle between the direction of travel and the line from the source to the target,
        // using atan2(dx, dy), the 0-is-north, clockwise compass frame. Its cosine is 1 when the
        // target moves straight away and -1 when it comes straight in.
        double travelRelative = travelHeading - Math.atan2(context.targetX - context.sourceX, context.targetY - context.sourceY);
        values[16] = Math.cos(travelRelative);
        // The turn rate is scaled by the largest turn Robocode allows per tick, then signed by the
        // sideways part of the travel direction.
        values[17] = Math.max(-1.0, Math.min(1.0, -Math.sin(travelRelative) * context.targetHeadingDelta / MAX_TURN));
        values[18] = Math.max(-1.0, Math.min(1.0, context.lateralDirectionSign * context.momentumLateralVelocity / Rules.MAX_VELOCITY));
        // The distance the target could cover at full speed during the wave's flight. For example,
        // 30 flight ticks give 240 pixels, so a wall 120 pixels ahead scores 0.5.
        double wallWindow = Rules.MAX_VELOCITY * flightTicks;
        values[19] = Math.min(1.0, wallDistance(context, travelHeading) / wallWindow);
        values[20] = Math.min(1.0, wallDistance(context, travelHeading + Math.PI) / wallWindow);
        return values;
    }

    /**
     * Math.toRadians is a method call, so this is not a compile-time constant; it is set during
     * class initialization, after INSTANCE has been constructed.
     */
    private static final double MAX_TURN = Math.toRadians(Rules.MAX_TURN_RATE);

    /**
     * Casts a ray from the target along the heading and returns how far the body's center can
     * travel before it meets the field shrunk by HALF_BODY on every side. Axes whose direction
     * component is about zero are skipped, so a ray along one axis checks only the walls on that
     * axis. For example, heading east with x = 700 on an 800-wide field gives (800 - 18 - 700) / 1
     * = 82.
     */
    private static double wallDistance(WaveContext context, double travelHeading) {
        double dx = Math.sin(travelHeading);
        double dy = Math.cos(travelHeading);
        double x = context.targetX;
        double y = context.targetY;
        double nearest = Double.POSITIVE_INFINITY;
        if (dx > 1e-9) {
            nearest = Math.min(nearest, (context.battlefieldWidth - HALF_BODY - x) / dx);
        }
        if (dx < -1e-9) {
            nearest = Math.min(nearest, (HALF_BODY - x) / dx);
        }
        if (dy > 1e-9) {
            nearest = Math.min(nearest, (context.battlefieldHeight - HALF_BODY - y) / dy);
        }
        if (dy < -1e-9) {
            nearest = Math.min(nearest, (HALF_BODY - y) / dy);
        }
        // A center already inside the margin would give a negative distance, so the result is
        // floored at zero.
        return Math.max(0.0, nearest);
    }

    /**
     * Reflects the source through the field's center and measures how far that mirror point lies
     * from the enemy's bearing, in units of maximum escape angle. The result is signed so that
     * positive means ahead in the lateral direction, and clamped to [-1, 1]. For example, 0.2
     * radians with a maximum escape angle of 0.8 gives 0.25.
     */
    private static double mirrorOffset(WaveContext context) {
        double mirrorX = context.battlefieldWidth - context.sourceX;
        double mirrorY = context.battlefieldHeight - context.sourceY;
        // A source within a pixel of the center has its mirror point on top of itself, so the
        // bearing is undefined and the feature is 0.
        if (MathUtils.hypot(mirrorX - context.sourceX, mirrorY - context.sourceY) < 1.0) {
            return 0.0;
        }
        double enemyBearing = Math.atan2(context.targetX - context.sourceX, context.targetY - context.sourceY);
        double mirrorBearing = Math.atan2(mirrorX - context.sourceX, mirrorY - context.sourceY);
        double arrival = MathUtils.normalizeAngle(mirrorBearing - enemyBearing);
        double escape = arrival / MathUtils.maxEscapeAngle(context.bulletSpeed);
        return Math.max(-1.0, Math.min(1.0, context.lateralDirectionSign * escape));
    }

    /**
     * Trained from our own waves in myWaveResolved through updateChoice. RuleAim shares this
     * instance to predict where the enemy moves when we aim.
     */
    private final RuleModel movementOfOpponent = new RuleModel(
            new double[]{3.0, 0.5, 1.5, 0.8, 0.8, 0.3, 0.4, 0.6, 0.4, 0.4, 0.4, 0.4, 0.4,
                    0.6, 0.4, 0.4, 0.5, 0.4, 0.5, 0.5, 0.3}, SPACING, 1.0, 0.01, 0.05);
    /**
     * Trained from enemy waves in enemyWaveResolved. Its probabilities, produced by aimMasses,
     * drive the movement distribution.
     */
    private final RuleModel gunOfOpponent = new RuleModel(
            new double[]{3.0, 1.0, 2.0, 1.0, 1.0, 0.5, 0.5, 1.5, 1.0, 1.0, 0.5, 0.5, 0.5,
                    0.8, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.3}, 0.1, 1.0, 1.0, 1.0);
    /**
     * Crossings of our waves over the enemy; its size gates gun predictions, and its clock stamps
     * targeting updates.
     */
    private final RuleLog crossings = new RuleLog(1_600, FEATURES);
    /**
     * Points where enemy waves met us; its size gates movement predictions and dodge calibration.
     */
    private final RuleLog arrivals = new RuleLog(900, FEATURES);
    /**
     * The aim helper receives the same model and log instances, so each update made here is
     * visible to its predictions.
     */
    private final RuleAim aim = new RuleAim(movementOfOpponent, crossings);
    private final PowerModel enemyPower = new PowerModel();
    private final PowerModel ourPower = new PowerModel();
    /**
     * Maps raw gun hit chances, together with the uniform chance, to calibrated chances; it is
     * trained only from our non-collided shots.
     */
    private final HitCalibration shotMap = new HitCalibration();
    /**
     * Maps raw dodge hit fractions to calibrated ones; it is trained in enemyWaveResolved before
     * the wave is logged.
     */
    private final HitCalibration dodgeMap = new HitCalibration();
    // Learns how reliable the raw chance of each chosen shot was.
    private final HitCalibration chosenShotMap = new HitCalibration();
    /**
     * Long.MIN_VALUE and NaN mean no shot has been planned. A NaN raw chance fails the "> 0.0"
     * test in onMyWaveFired, so no wave is credited before the first notePlannedShot.
     */
    private long plannedShotTime = Long.MIN_VALUE;
    private double plannedShotRaw = Double.NaN;
    // Raw chances of planned shots, keyed by the wave they were fired with.
    private final Map<Wave, Double> chosenShots =
            new IdentityHashMap<>();
    /**
     * Scratch buffers of BINS entries, reused by aimMasses and by the targeting update. Each call
     * overwrites them, so calls must not interleave.
     */
    private final double[] points = new double[BINS];
    private final double[] masses = new double[BINS];
    private final double[] covered = new double[BINS];
    /**
     * Running sum of uniform chances of calibrated shots; diagnostics divides it by uniformShots.
     */
    private double uniformSum;
    // Shot quality by uniform-chance band, reported by reachDiagnostics.
    private final int[] reachShots = new int[4];
    private final int[] reachHits = new int[4];
    private final double[] reachCalibrated = new double[4];
    private final double[] reachRaw = new double[4];
    private int uniformShots;
    private int uniformHits;
    private long gunCalls;
    private long gunNanos;
    private long movementCalls;
    private long movementNanos;
    private long trainCalls;
    private long trainNanos;
    private Info info;

    /**
     * Empty and private; all state is set by the field initializers and the start methods.
     */
    private RuleProfile() {
    }

    /**
     * Clears per-battle learning, logs, calibration priors, planned-shot credits and firepower
     * averages. The persistence fields are reset separately by startBattlePersistence, and the
     * dodgeSelf tables, reach bands and timing counters are not cleared here.
     */
    public void startBattle() {
        crossings.clearBattle();
        arrivals.clearBattle();
        movementOfOpponent.reset();
        gunOfOpponent.reset();
        shotMap.clearPrior();
        dodgeMap.clearPrior();
        chosenShotMap.clearPrior();
        HorizonCalibration.INSTANCE.startBattle();
        chosenShots.clear();
        aim.startBattle();
        enemyPower.clear();
        ourPower.clear();
        firedPowerSum = 0.0;
        firedPowerWeight = 0.0;
        enemyPowerSum = 0.0;
        enemyPowerWeight = 0.0;
        powerErrorModel = 0.0;
        powerErrorLast = 0.0;
        powerErrors = 0;
        lastEnemyPower = Double.NaN;
        uniformSum = 0.0;
        uniformShots = 0;
        uniformHits = 0;
    }

    /**
     * Game time restarts each round, so the cached scene time is cleared; without this, a scene
     * from the last round could be reused for a matching tick number.
     */
    public void startRound() {
        crossings.newRound();
        arrivals.newRound();
        aim.startRound();
        sceneTime = Long.MIN_VALUE;
    }

    // Train and query in a canonical frame where the target's momentum direction is positive,
    // then report back in the caller's signed guess-factor frame.
    private static boolean mirrored(WaveContext context) {
        // A negative normalized momentum sign means this context is trained and queried with its
        // guess factors flipped.
        return WaveContextFeatures.normalizeDirectionSign(context.momentumDirectionSign) < 0;
    }

    private static double canonical(WaveContext context, double gf) {
        // Negation is its own inverse, so the same call maps into the canonical frame and back out
        // again. For example, 0.4 becomes -0.4 when mirrored.
        return mirrored(context) ? -gf : gf;
    }

    private static GuessFactorDistribution expose(WaveContext context, RuleDistribution distribution) {
        // A distribution learned in the canonical frame is wrapped, so that callers read it in
        // their own signed frame.
        return mirrored(context) ? new MirroredGuessFactorDistribution(distribution) : distribution;
    }

    /**
     * Angular width of a robot body at the current distance, in guess-factor units. The distance
     * is floored at 1 pixel. For example, at 400 pixels 2 * atan2(18, 400) is about 0.09 radians;
     * if the maximum escape angle is 0.6, the width is about 0.15.
     */
    public static double bodyWidth(WaveContext context) {
        double distance = Math.max(1.0,
                MathUtils.hypot(context.targetX - context.sourceX, context.targetY - context.sourceY));
        return 2.0 * Math.atan2(HALF_BODY, distance) / MathUtils.maxEscapeAngle(context.bulletSpeed);
    }

    public void bind(Info info) {
        this.info = info;
    }

    private long sceneTime = Long.MIN_VALUE;
    private RuleAim.Scene scene;
    private double firedPowerSum;
    private double firedPowerWeight;
    private double enemyPowerSum;
    private double enemyPowerWeight;
    private double powerErrorModel;
    private double powerErrorLast;

    /**
     * Builds the simulation scene at most once per game tick. The tick is stamped before the enemy
     * checks, so a null result is also cached, and later calls in that tick return null without
     * rechecking.
     */
    private RuleAim.Scene scene() {
        if (info == null) {
            return null;
        }
        long now = info.getRobot().getTime();
        if (sceneTime == now) {
            return scene;
        }
        sceneTime = now;
        scene = null;
        EnemyInfo enemy = info.getEnemy();
        // A scene needs a live enemy that has been scanned this round at a known time.
        if (enemy == null || !enemy.alive || !enemy.seenThisRound || enemy.lastScanTime < 0L) {
            return null;
        }
        // The enemy's last scanned position and scan time are where reachability is measured from;
        // the mover starts from the same scanned state.
        WaveReachability.Position contactOrigin = new WaveReachability.Position(enemy.x, enemy.y, enemy.lastScanTime);
        ChainWave.Mover opening = new ChainWave.Mover(
                enemy.x, enemy.y, enemy.heading, enemy.velocity);
        scene = new RuleAim.Scene(now, contactOrigin, opening,
                info.getRobot().getX(), info.getRobot().getY(),
                info.getBattlefieldWidth(), info.getBattlefieldHeight());
        return scene;
    }

    /**
     * Builds a context for a wave fired now at the given bullet speed, with the enemy's position
     * predicted forward to the current tick. It dereferences info and the enemy directly, so both
     * must be present.
     */
    public WaveContext nowContext(double bulletSpeed) {
        EnemyInfo enemy = info.getEnemy();
        long now = info.getRobot().getTime();
        EnemyInfo.PredictedPosition target =
                enemy.predictPositionAtTime(now, info.getBattlefieldWidth(), info.getBattlefieldHeight());
        return WaveContextFeatures.createWaveContext(
                info.getRobot().getX(), info.getRobot().getY(), bulletSpeed, now,
                target.x, target.y, target.heading, target.velocity,
                enemy.getPredictedHeadingDelta(), enemy.getPredictedVelocityDelta(),
                target.accelerationSign, target.ticksSinceVelocityReversal, target.ticksSinceDecel,
                enemy.getDistanceLastTicks(10), enemy.getDistanceLastTicks(20),
                info.didLastMyWaveHitOpponent(),
                target.lastNonZeroLateralDirectionSign, target.momentumLateralVelocity,
                target.momentumDirectionSign, info.getBattlefieldWidth(), info.getBattlefieldHeight(),
                info.getMyWaves(), null, info.getOurShotsFiredThisBattle());
    }

    public GuessFactorDistribution createGunDistribution(WaveContext context) {
        // Returns null until at least MIN_OBSERVATIONS crossings exist.
        if (context == null || crossings.size() < MIN_OBSERVATIONS) {
            return null;
        }
        long begin = System.nanoTime();
        try {
            return gunDistribution(context);
        } finally {
            gunCalls++;
            gunNanos += System.nanoTime() - begin;
        }
    }

    private GuessFactorDistribution gunDistribution(WaveContext context) {
        RuleAim.Scene simulation = scene();
        if (simulation == null) {
            return null;
        }
        // Not fired yet, so the heading is NaN.
        ChainWave wave = new ChainWave(context, context.battleTime, Double.NaN);
        RuleAim.Prediction prediction = aim.predict(simulation, wave, true);
        if (prediction == null) {
            return null;
        }
        double bodyWidth = bodyWidth(context);
        // Reach bounds from the prediction give the uniform chance, which shotMap uses together
        // with the raw masses to calibrate.
        RuleDistribution plan = new RuleDistribution(prediction.masses, bodyWidth, shotMap,
                RuleDistribution.uniformChance(bodyWidth, prediction.reachLower, prediction.reachUpper));
        return expose(context, plan);
    }

    /**
     * Uniform chance at the given firepower relative to the uniform chance at our recent average
     * firepower; NaN when either is unavailable.
     */
    public double reachRatio(double firepower) {
        // The negated comparison also rejects NaN; 0.1 is Robocode's smallest bullet power. No
        // average exists before our first logged shot.
        if (info == null || !(firepower >= 0.1) || firedPowerWeight <= 0.0) {
            return Double.NaN;
        }
        double anchor = uniformAt(firedPowerSum / firedPowerWeight);
        double query = uniformAt(firepower);
        // For example, an anchor of 0.2 and a query of 0.3 give 1.5; a non-positive or NaN chance
        // on either side gives NaN.
        return anchor > 0.0 && query > 0.0 ? query / anchor : Double.NaN;
    }

    /** Uniform chance of hitting the current scene with a wave of the given firepower. */
    private double uniformAt(double firepower) {
        RuleAim.Scene simulation = scene();
        if (simulation == null) {
            return Double.NaN;
        }
        WaveContext context = nowContext(Rules.getBulletSpeed(firepower));
        ChainWave wave = new ChainWave(context, simulation.now, Double.NaN);
        RuleAim.Prediction prediction = aim.predict(simulation, wave, false);
        // A prediction is null when the aim helper cannot simulate this wave; the NaN then makes
        // reachRatio return NaN.
        return prediction == null ? Double.NaN
                : RuleDistribution.uniformChance(bodyWidth(context),
                        prediction.reachLower, prediction.reachUpper);
    }

    /** Calibrated hit chance for a chosen shot, given its raw hit chance. */
    public double chosenShotChance(double baseHitChance) {
        // Zero, negative and NaN inputs are returned unchanged, without calibration.
        if (!(baseHitChance > 0.0)) {
            return baseHitChance;
        }
        // Keep the input below one before calibrating.
        return chosenShotMap.calibrate(Math.min(0.999, baseHitChance));
    }

    /**
     * Remembers the raw chance of a planned shot; a wave fired within one tick of this time is
     * credited with it.
     */
    public void notePlannedShot(long time, double baseHitChance) {
        plannedShotTime = time;
        plannedShotRaw = baseHitChance;
    }

    public void onMyWaveFired(Wave wave) {
        // Credits a wave fired on the planned tick or one tick later, and only when a positive raw
        // chance was recorded.
        if (wave.fireTime >= plannedShotTime && wave.fireTime - plannedShotTime <= 1L
                && plannedShotRaw > 0.0) {
            chosenShots.put(wave, plannedShotRaw);
        }
        // Waves without a fire-time context take no part in learning.
        if (wave.fireTimeContext == null) {
            return;
        }
        if (info != null && info.getEnemy() != null) {
            WaveContext context = wave.fireTimeContext;
            double distance = MathUtils.hypot(
                    context.targetX - context.sourceX, context.targetY - context.sourceY);
            // Our firepower choice is logged with distance, both energies and the enemy's recent
            // average power as its situation.
            ourPower.onShot(distance, info.getRobot().getEnergy(), info.getEnemy().energy,
                    enemyRecentPower(), wave.getFirepower());
            // Exponential average: the weight tends towards 1 / (1 - 0.98) = 50 shots. For
            // example, shots of 2.0 and then 3.0 give 4.96 / 1.98 ≈ 2.505.
            double decay = 0.98;
            firedPowerSum = decay * firedPowerSum + wave.getFirepower();
            firedPowerWeight = decay * firedPowerWeight + 1.0;
        }
        long begin = System.nanoTime();
        try {
            RuleAim.Scene simulation = scene();
            if (simulation == null) {
                return;
            }
            ChainWave driving = new ChainWave(wave.fireTimeContext, wave.fireTime, wave.heading);
            // The last argument tells the aim helper whether enough crossings exist for the model
            // to be used.
            aim.onFired(wave, simulation, driving, crossings.size() >= MIN_OBSERVATIONS);
        } finally {
            trainCalls++;
            trainNanos += System.nanoTime() - begin;
        }
    }

    public void onMyWaveResolved(Wave wave, boolean hit, double leftGF, double rightGF,
                                 long time) {
        long begin = System.nanoTime();
        try {
            myWaveResolved(wave, hit, leftGF, rightGF, time);
        } finally {
            trainCalls++;
            trainNanos += System.nanoTime() - begin;
        }
    }

    private void myWaveResolved(Wave wave, boolean hit, double leftGF, double rightGF,
                                long time) {
        // The aim record and the planned-shot entry are taken out before any early return, so
        // neither lingers for a resolved wave.
        WaveContext fired = wave.fireTimeContext;
        RuleAim.Record aimed = aim.take(wave);
        Double plannedShot = chosenShots.remove(wave);
        // Bullets that hit another bullet say nothing about our aim, so they are skipped for the
        // power outcome and chosen-shot calibration.
        if (!wave.bulletCollided) {
            ourPower.onOutcome(hit);
            if (plannedShot != null) {
                chosenShotMap.observe(plannedShot, hit);
            }
        }
        // Without a fire-time context or finite bounds, nothing is learned and the crossing is not
        // logged.
        if (fired == null || !Double.isFinite(leftGF) || !Double.isFinite(rightGF)) {
            return;
        }
        double[] input = features(fired);
        double left = canonical(fired, leftGF);
        double right = canonical(fired, rightGF);
        // Mirroring reverses the order of the bounds, hence min and max. For example, 0.1 and 0.3,
        // mirrored, give low -0.3, high -0.1, center -0.2 and radius 0.1.
        double low = Math.min(left, right);
        double high = Math.max(left, right);
        double center = (low + high) / 2.0;
        // The radius is floored so that a zero-width crossing still has an interval.
        double radius = Math.max(0.001, (high - low) / 2.0);
        long clock = crossings.clock(time);
        ChainWave resolved = new ChainWave(fired, wave.fireTime, wave.heading);
        // Collided bullets are left out of shot-quality calibration.
        if (!wave.bulletCollided && wave.allowTargetingModelUpdate
                && aimed != null && aimed.masses != null && Double.isFinite(wave.heading)) {
            // The guess factor our bullet was actually aimed at, in this wave's frame.
            double aimGF = resolved.gf(wave.heading);
            double bodyWidth = bodyWidth(fired);
            RuleDistribution raw = new RuleDistribution(aimed.masses, bodyWidth, null);
            double uniform = RuleDistribution.uniformChance(bodyWidth,
                    aimed.reachLower, aimed.reachUpper);
            // Raw chance is the unscaled mass within one body width around the aim point; shotMap
            // learns how it and the uniform chance relate to real hits.
            shotMap.observe(raw.rawIntegrate(aimGF - bodyWidth / 2.0, aimGF + bodyWidth / 2.0),
                    hit, uniform);
            uniformSum += uniform;
            uniformShots++;
            if (hit) {
                uniformHits++;
            }
            double rawShotChance = raw.rawIntegrate(aimGF - bodyWidth / 2.0, aimGF + bodyWidth / 2.0);
            // Bands split at uniform chances of 0.15, 0.3 and 0.6; for example, 0.2 falls in band
            // 1.
            int band = uniform < 0.15 ? 0 : uniform < 0.3 ? 1 : uniform < 0.6 ? 2 : 3;
            reachShots[band]++;
            reachCalibrated[band] += shotMap.calibrate(rawShotChance, uniform);
            reachRaw[band] += rawShotChance;
            if (hit) {
                reachHits[band]++;
            }
        }
        // Fraction of each grid cell inside the reachable range that the body interval covers.
        if (aimed != null && wave.allowTargetingModelUpdate) {
            // The reachable range is widened to include the crossing center and clipped to [-1,
            // 1]. For example, reach [-0.3, 0.5] with center 0.7 gives [-0.3, 0.7].
            double trustedLow = Math.max(-1.0, Math.min(aimed.reachLower, center));
            double trustedHigh = Math.min(1.0, Math.max(aimed.reachUpper, center));
            int knots = 0;
            double mass = 0.0;
            for (int i = 0; i < BINS && knots < BINS; i++) {
                double gf = RuleModel.gridPoint(i);
                if (gf < trustedLow - SPACING / 2.0 || gf > trustedHigh + SPACING / 2.0) {
                    continue; // Outside the reachable range.
                }
                // Overlap of the cell [gf - s/2, gf + s/2] with the body interval. For example,
                // with s = 0.04, gf = 0.2, center 0.21 and radius 0.05, the overlap is 0.22 - 0.18
                // = 0.04, so the cell is fully covered; a negative overlap is clamped to 0.
                double fraction = Math.min(gf + SPACING / 2.0, center + radius)
                        - Math.max(gf - SPACING / 2.0, center - radius);
                points[knots] = gf;
                covered[knots] = Math.max(0.0, Math.min(1.0, fraction / SPACING));
                mass += covered[knots];
                knots++;
            }
            // An update needs some covered mass and at least MIN_OBSERVATIONS knots inside the
            // range.
            if (mass > 0.0 && knots >= MIN_OBSERVATIONS) {
                movementOfOpponent.updateChoice(input, crossings.entries(), points, covered,
                        knots, clock);
            }
        }
        // Every crossing that gets this far is logged, whether or not an aim record existed.
        crossings.add(input, center, hit ? RuleLog.Kind.HIT : RuleLog.Kind.PASSED, time);
    }

    /**
     * Fills the full grid of guess factors, then writes gunOfOpponent's probability for each into
     * masses.
     */
    private void aimMasses(double[] input, long now) {
        for (int i = 0; i < BINS; i++) {
            points[i] = RuleModel.gridPoint(i);
        }
        gunOfOpponent.probabilities(input, arrivals.entries(), points, BINS, 1.0, masses, now);
    }

    public GuessFactorDistribution createMovementDistribution(WaveContext context) {
        // Returns null until at least MIN_OBSERVATIONS arrivals exist.
        if (context == null || arrivals.size() < MIN_OBSERVATIONS) {
            return null;
        }
        long begin = System.nanoTime();
        try {
            return movementDistribution(context);
        } finally {
            movementCalls++;
            movementNanos += System.nanoTime() - begin;
        }
    }

    private GuessFactorDistribution movementDistribution(WaveContext context) {
        // The arrivals clock is taken at the context's battle time.
        aimMasses(features(context), arrivals.clock(context.battleTime));
        return expose(context, new RuleDistribution(masses, bodyWidth(context), dodgeMap));
    }

    public void onEnemyWaveResolved(Wave wave, boolean shot, boolean collided,
                                    double directionalGF, double leftGF, double rightGF, long time) {
        long begin = System.nanoTime();
        try {
            enemyWaveResolved(wave, shot, collided, directionalGF, leftGF, rightGF, time);
        } finally {
            trainCalls++;
            trainNanos += System.nanoTime() - begin;
        }
    }

    private void enemyWaveResolved(Wave wave, boolean shot, boolean collided,
                                   double directionalGF, double leftGF,
                                   double rightGF, long time) {
        // Enemy power outcomes skip bullets that collided and waves not allowed for logging.
        if (!collided && wave.allowMovementObservationLogging) {
            enemyPower.onOutcome(shot);
        }
        WaveContext fired = wave.fireTimeContext;
        if (fired == null || !wave.allowMovementObservationLogging) {
            return;
        }
        double[] input = features(fired);
        double center;
        double radius;
        // With finite bounds the interval is their span; otherwise it is one body width around the
        // directional guess factor, and the center stays NaN when that is missing too.
        if (Double.isFinite(leftGF) && Double.isFinite(rightGF)) {
            double left = canonical(fired, leftGF);
            double right = canonical(fired, rightGF);
            center = (left + right) / 2.0;
            radius = Math.max(0.001, Math.abs(right - left) / 2.0);
        } else {
            radius = bodyWidth(fired) / 2.0;
            center = Double.isFinite(directionalGF)
                    ? canonical(fired, directionalGF)
                    : Double.NaN;
        }
        long clock = arrivals.clock(wave.fireTime);
        // Calibrate the dodge maps before this wave is added to the log.
        if (!collided && Double.isFinite(center) && arrivals.size() >= MIN_OBSERVATIONS) {
            aimMasses(input, clock);
            double under = new RuleDistribution(masses, 2.0 * radius, null)
                    .rawIntegrate(center - radius, center + radius);
            // The calibration input is kept within [1e-4, 0.999]; observe below receives the
            // unclamped fraction.
            double passiveFraction = Math.min(0.999, Math.max(1e-4, under));
            double calibratedFraction = dodgeMap.calibrate(passiveFraction);
            noteDodge(dodgeSelfMap, calibratedFraction, shot);
            RuleDistribution planning = new RuleDistribution(masses, bodyWidth(fired), dodgeMap);
            noteDodge(dodgeSelfPlanner, planning.integrate(center - radius, center + radius), shot);
            dodgeMap.observe(under, shot);
        }
        if (shot) {
            if (!Double.isFinite(directionalGF)) {
                return;
            }
            // The actual hit guess factor is clamped to [-1, 1] before it is mirrored.
            double actual = canonical(fired, Math.max(-1.0, Math.min(1.0, directionalGF)));
            if (wave.allowMovementModelUpdate) {
                // A hit trains toward the actual guess factor; a pass, below, trains toward the
                // center with the pass flag set.
                gunOfOpponent.update(input, arrivals.entries(), actual, radius, false, clock);
            }
            arrivals.add(input, actual,
                    collided ? RuleLog.Kind.COLLIDED : RuleLog.Kind.HIT, time);
        } else {
            if (!Double.isFinite(center)) {
                return;
            }
            if (wave.allowMovementModelUpdate) {
                gunOfOpponent.update(input, arrivals.entries(), center, radius, true, clock);
            }
            arrivals.add(input, center, RuleLog.Kind.PASSED, time);
        }
    }

    public void onEnemyFired(double distance, double enemyEnergy, double ourEnergy, double firepower) {
        // The prediction is made before onShot, so it is scored on a shot it has not yet seen.
        double predicted = enemyPower.predictFromLast(
                distance, enemyEnergy, ourEnergy, ourRecentPower());
        // Errors start counting from the second shot, when a last power exists to compare against.
        // Both guesses are capped at the enemy's energy.
        if (Double.isFinite(predicted) && Double.isFinite(lastEnemyPower)) {
            powerErrorModel += Math.abs(Math.min(predicted, enemyEnergy) - firepower);
            // Error of simply repeating the last power, capped the same way.
            powerErrorLast += Math.abs(Math.min(lastEnemyPower, enemyEnergy) - firepower);
            powerErrors++;
        }
        lastEnemyPower = firepower;
        enemyPower.onShot(distance, enemyEnergy, ourEnergy, ourRecentPower(), firepower);
        // The same 0.98 decay as our own power average.
        double decay = 0.98;
        enemyPowerSum = decay * enemyPowerSum + firepower;
        enemyPowerWeight = decay * enemyPowerWeight + 1.0;
    }

    public double ourRecentPower() {
        return firedPowerWeight > 0.0 ? firedPowerSum / firedPowerWeight : Double.NaN;
    }

    public double enemyRecentPower() {
        return enemyPowerWeight > 0.0 ? enemyPowerSum / enemyPowerWeight : Double.NaN;
    }

    /**
     * Uses the planned firepower as our power when it is finite, otherwise our recent average;
     * each call is counted for diagnostics.
     */
    public double predictEnemyPower(double distance, double enemyEnergy, double ourEnergy, double plannedFirepower) {
        ++powerCalls;
        return enemyPower.predictFromLast(
                distance, enemyEnergy, ourEnergy, Double.isFinite(plannedFirepower) ? plannedFirepower : ourRecentPower());
    }

    /** Slope of the enemy power model around the current situation, for diagnostics. */
    private double powerSlope() {
        // Nudges every input slightly, runs a prediction and reads the slope the model keeps from
        // that call; the predicted value itself is discarded.
        if (info == null || info.getEnemy() == null || enemyPower.size() == 0) {
            return Double.NaN;
        }
        EnemyInfo enemy = info.getEnemy();
        double distance = Math.max(1.0, enemy.distance);
        enemyPower.predict(distance + 0.5, enemy.energy + 0.25,
                info.getRobot().getEnergy() + 0.25, ourRecentPower() + 0.01);
        return enemyPower.lastSlope();
    }

    private double lastEnemyPower = Double.NaN;
    private int powerErrors;
    private long powerCalls;

    /**
     * loadPersisted ignores records written under any other version.
     */
    public static final int PERSISTENCE_VERSION = 109;

    /**
     * Fixed-point scale for shorts: steps of 0.001 between -32.768 and 32.767.
     */
    private static final double FIXED = 1_000.0;

    private boolean persistedLoaded;
    private int battlesLearned;
    private double[] previousLift;
    private static final int WEIGHTS = 23;
    /**
     * Fixed-point scale for weight bytes: steps of 0.025.
     */
    private static final double WEIGHT_STEP = 40.0;

    /**
     * Forgets loaded state, so that until loadPersisted succeeds, battlesLearned reports 0 and no
     * payload is replayed.
     */
    public void startBattlePersistence() {
        persistedLoaded = false;
        battlesLearned = 0;
        previousLift = null;
        loadedPayload = null;
    }

    /** One-line summary of the learned lift of both models. */
    public String recordDiagnostics() {
        // previousLift comes from the loaded record: index 0 is targeting and index 1 is movement.
        return String.format(Locale.ROOT,
                "record battlesLearned=%d lift targeting=%.3f (n=%d, last battle %s) movement=%.3f (n=%d, last battle %s)",
                battlesLearned(), movementOfOpponent.meanLift(), movementOfOpponent.liftCount(),
                previousLift == null ? "-" : String.format(Locale.ROOT, "%.3f", previousLift[0]),
                gunOfOpponent.meanLift(), gunOfOpponent.liftCount(),
                previousLift == null ? "-" : String.format(Locale.ROOT, "%.3f", previousLift[1]));
    }

    public boolean hasPersistedData() {
        return persistedLoaded || movementOfOpponent.updateCount() > 0 || gunOfOpponent.updateCount() > 0;
    }

    /**
     * Reads fields in exactly the order persistedPayload writes them, with each model's length
     * taken from its current export. Every read completes before any import, so a short record
     * throws before any state changes.
     */
    public void loadPersisted(int version, byte[] record) {
        if (record == null || version != PERSISTENCE_VERSION) {
            return;
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(record))) {
            int battles = input.readUnsignedByte();
            double[] targeting = readParameters(input, movementOfOpponent.exportParameters().length, WEIGHTS);
            double[] movement = readParameters(input, gunOfOpponent.exportParameters().length, WEIGHTS);
            double[] gunCorrection = readShorts(input, 2);
            double[] movementCorrection = readShorts(input, 2);
            double[] lift = readShorts(input, 2);
            double[] winCorrection = readShorts(input, RoundWinCalibration.exportedLength());
            double[] contactCorrections = readShorts(input, 4);
            movementOfOpponent.importParameters(targeting);
            gunOfOpponent.importParameters(movement);
            movementOfOpponent.setExperience(battles);
            gunOfOpponent.setExperience(battles);
            previousLift = lift;
            shotMap.importCorrection(gunCorrection);
            dodgeMap.importCorrection(movementCorrection);
            RoundWinCalibration.INSTANCE.importParameters(winCorrection);
            HorizonCalibration.INSTANCE.importCorrections(contactCorrections);
            battlesLearned = battles;
            persistedLoaded = true;
            // A copy is kept so that a non-checkpoint payload request can return the same bytes.
            loadedPayload = record.clone();
        } catch (IOException exception) {
            throw new IllegalStateException("Malformed rule model record", exception);
        }
    }

    /**
     * Builds a new record when {@code checkpoint} is set, otherwise returns the loaded record;
     * null when the record would not fit in {@code size} bytes.
     */
    public byte[] persistedPayload(int size, boolean checkpoint) {
        if (!checkpoint) {
            // Without a checkpoint, a copy of the loaded record is returned, or null if none was
            // loaded or it would not fit.
            return loadedPayload != null && loadedPayload.length <= size ? loadedPayload.clone() : null;
        }
        double[] targeting = movementOfOpponent.exportParameters();
        double[] movement = gunOfOpponent.exportParameters();
        // One byte for the battle count; per model, WEIGHTS bytes plus two bytes for each
        // remaining parameter; three pairs of shorts for the two corrections and the lift; shorts
        // for round-win parameters; and four contact shorts. For example, models exporting 30
        // values each give 95 + 2R bytes.
        int length = 1 + WEIGHTS + 2 * (targeting.length - WEIGHTS)
                + WEIGHTS + 2 * (movement.length - WEIGHTS)
                + 3 * 2 * 2 + 2 * RoundWinCalibration.exportedLength() + 2 * 4;
        if (size < length) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            // The count is capped at 255, so it fits the unsigned byte that loadPersisted reads.
            output.writeByte(Math.min(255, battlesLearned + 1));
            writeParameters(output, targeting, WEIGHTS);
            writeParameters(output, movement, WEIGHTS);
            writeShorts(output, shotMap.exportCorrection());
            writeShorts(output, dodgeMap.exportCorrection());
            writeShorts(output, new double[]{movementOfOpponent.meanLift(), gunOfOpponent.meanLift()});
            writeShorts(output, RoundWinCalibration.INSTANCE.exportParameters());
            writeShorts(output, HorizonCalibration.INSTANCE.exportCorrections());
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to build rule model record", exception);
        }
        return bytes.toByteArray();
    }

    private static void writeParameters(DataOutputStream output, double[] values, int weightCount)
            throws IOException {
        for (int i = 0; i < weightCount; i++) {
            // One signed byte per weight at a step of 1/40. This keeps weights between -3.2 and
            // 3.175 to the nearest 0.025; larger values are clamped. values must hold at least
            // weightCount entries.
            output.writeByte((int) Math.round(Math.max(-128.0, Math.min(127.0, values[i] * WEIGHT_STEP))));
        }
        // The parameters after the weights are stored as fixed-point shorts.
        writeShorts(output, Arrays.copyOfRange(values, weightCount, values.length));
    }

    private static double[] readParameters(DataInputStream input, int length, int weightCount)
            throws IOException {
        double[] values = new double[length];
        for (int i = 0; i < weightCount; i++) {
            // Signed bytes from -128 to 127 map back to -3.2 to 3.175.
            values[i] = input.readByte() / WEIGHT_STEP;
        }
        double[] tail = readShorts(input, length - weightCount);
        System.arraycopy(tail, 0, values, weightCount, tail.length);
        return values;
    }

    private static void writeShorts(DataOutputStream output, double[] values) throws IOException {
        for (double value : values) {
            // Values are clamped to the short range after scaling. For example, 0.5 is stored as
            // 500 and -0.25 as -250; anything above 32.767 is stored as 32767.
            output.writeShort((int) Math.round(Math.max(-32768.0, Math.min(32767.0, value * FIXED))));
        }
    }

    private static double[] readShorts(DataInputStream input, int length) throws IOException {
        double[] values = new double[length];
        for (int i = 0; i < length; i++) {
            values[i] = input.readShort() / FIXED;
        }
        return values;
    }

    public int battlesLearned() {
        // Reports zero unless a record was loaded this battle.
        return persistedLoaded ? battlesLearned : 0;
    }

    /** Number of logged crossings of our waves. */
    public int targetingSampleCount() {
        return crossings.size();
    }

    private byte[] loadedPayload;

    public String costs() {
        // Per-call averages are shown in microseconds, and as 0 when there were no calls.
        return String.format(Locale.ROOT,
                "gun=%d calls %.1f ms (%.1f us each) movement=%d calls %.1f ms (%.1f us each) training=%d calls %.1f ms",
                gunCalls, gunNanos / 1_000_000.0,
                gunCalls == 0 ? 0.0 : gunNanos / 1_000.0 / gunCalls,
                movementCalls, movementNanos / 1_000_000.0,
                movementCalls == 0 ? 0.0 : movementNanos / 1_000.0 / movementCalls,
                trainCalls, trainNanos / 1_000_000.0)
                + String.format(Locale.ROOT, " reachRejected=%.3f ms reach=%.0f",
                        aim.terminalRequests == 0 ? 0.0 : (double) aim.terminalRejected / aim.terminalRequests,
                        aim.terminalNanos / 1_000_000.0);
    }

    public String weightDiagnostics() {
        return "weights targeting=" + movementOfOpponent.weightDiagnostics()
                + " movement=" + gunOfOpponent.weightDiagnostics();
    }

    // Dodge outcomes by predicted hit fraction: count, fraction sum and hits per bucket,
    // once from the calibrated map alone and once from the planner's distribution.
    private final double[][] dodgeSelfMap = new double[6][3];
    private final double[][] dodgeSelfPlanner = new double[6][3];
    /**
     * Five edges split fractions into six buckets.
     */
    private static final double[] DODGE_EDGES = {0.02, 0.05, 0.1, 0.2, 0.4};

    /**
     * The bucket is the number of edges at or below the fraction; for example, 0.07 passes 0.02
     * and 0.05 and lands in bucket 2. The columns are count, fraction sum and hits.
     */
    private static void noteDodge(double[][] to, double fraction, boolean shot) {
        int bucket = 0;
        while (bucket < DODGE_EDGES.length && fraction >= DODGE_EDGES[bucket]) {
            bucket++;
        }
        to[bucket][0]++;
        to[bucket][1] += fraction;
        if (shot) {
            to[bucket][2]++;
        }
    }

    public String dodgeDiagnostics() {
        StringBuilder line = new StringBuilder("dodgeSelf");
        for (double[][] table : new double[][][]{dodgeSelfMap, dodgeSelfPlanner}) {
            // The table is picked by identity to choose its label.
            line.append(table == dodgeSelfMap ? " map[" : " planner[");
            double total = 0.0;
            double fraction = 0.0;
            double hits = 0.0;
            for (double[] row : table) {
                line.append(String.format(Locale.ROOT, "%.0f:%.3f/%.3f ", row[0],
                        row[0] == 0 ? 0 : row[1] / row[0], row[0] == 0 ? 0 : row[2] / row[0]));
                total += row[0];
                fraction += row[1];
                hits += row[2];
            }
            // Totals over all buckets.
            line.append(String.format(Locale.ROOT, "all %.0f:%.3f/%.3f]", total,
                    total == 0 ? 0 : fraction / total, total == 0 ? 0 : hits / total));
        }
        return line.toString();
    }

    private static final String[] REACH_BAND_LABELS = {"u<0.15", "0.15-0.3", "0.3-0.6", "0.6+"};

    /** Mean raw chance, calibrated chance and hit rate of our shots per uniform-chance band. */
    public String reachDiagnostics() {
        StringBuilder line = new StringBuilder("byReach");
        for (int band = 0; band < 4; band++) {
            // Flooring at one keeps empty bands at 0 instead of dividing by zero.
            double shots = Math.max(1, reachShots[band]);
            line.append(String.format(Locale.ROOT, " %s[n=%d raw=%.3f cal=%.3f hit=%.3f]",
                    REACH_BAND_LABELS[band], reachShots[band], reachRaw[band] / shots,
                    reachCalibrated[band] / shots, reachHits[band] / shots));
        }
        return line.toString();
    }

    public String diagnostics() {
        // Calling powerSlope here runs one extra enemy-power prediction each time diagnostics are
        // built.
        return String.format(Locale.ROOT,
                "chosenShotMap=%.2f,%.2f enemyPower[errModel=%.3f errLast=%.3f n=%d calls=%d slopeOnOurs=%.2f ours=%.2f theirs=%.2f] targeting[%s shotMap=%.2f,%.2f uniform=%.4f realised=%.4f n=%d] movement[%s dodgeMap=%.2f,%.2f]",
                chosenShotMap.intercept(), chosenShotMap.slope(),
                powerErrors == 0 ? 0.0 : powerErrorModel / powerErrors,
                powerErrors == 0 ? 0.0 : powerErrorLast / powerErrors, powerErrors, powerCalls,
                powerSlope(), ourRecentPower(), enemyRecentPower(), movementOfOpponent.diagnostics(),
                shotMap.intercept(), shotMap.slope(),
                uniformShots == 0 ? 0.0 : uniformSum / uniformShots,
                uniformShots == 0 ? 0.0 : uniformHits / (double) uniformShots, uniformShots,
                gunOfOpponent.diagnostics(), dodgeMap.intercept(), dodgeMap.slope());
    }

}
