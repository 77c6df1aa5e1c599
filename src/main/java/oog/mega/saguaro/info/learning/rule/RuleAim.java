/*
 * Turns a fired wave into per-cell probability masses on the rule grid, limited to the bearings
 * the target can still physically reach. predict clamps the in-field escape range, intersects it
 * with an inertial reachability region refined by a speed-limited contact scan, and converts the
 * surviving bearing interval to guess-factor bounds. When masses are wanted, the interval is split
 * at cell boundaries and each piece is weighted by the model's rating of its cell through a soft
 * minimum mixed with a uniform floor. Ratings and evidence are cached per fire time and rounded
 * speed and dropped whenever the tick changes; onFired stores each prediction under a token until
 * take removes it.
 */
package oog.mega.saguaro.info.learning.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import oog.mega.saguaro.info.wave.WaveContextFeatures;
import oog.mega.saguaro.math.MathUtils;

import robocode.util.Utils;

final class RuleAim {
  /**
   * Per-tick snapshot passed to predict: the tick time, the target's position, its mover state,
   * our coordinates and the field size.
   */
  static final class Scene {
    final long now;
    final WaveReachability.Position enemy;
    final ChainWave.Mover mover;
    final double selfX;
    final double selfY;
    final double width;
    final double height;

    Scene(long now, WaveReachability.Position enemy, ChainWave.Mover mover,
          double selfX, double selfY, double width, double height) {
      this.now = now;
      this.enemy = enemy;
      this.mover = mover;
      this.selfX = selfX;
      this.selfY = selfY;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Stored outcome of one fired shot: per-bin masses, or null when masses were not requested, plus
   * the reachable guess-factor bounds.
   */
  static final class Record {
    final double[] masses;
    final double reachLower;
    final double reachUpper;

    Record(double[] masses, double reachLower, double reachUpper) {
      this.masses = masses;
      this.reachLower = reachLower;
      this.reachUpper = reachUpper;
    }
  }

  static final class Prediction {
    final double[] masses;
    final double reachLower;
    final double reachUpper;

    Prediction(double[] masses, double reachLower, double reachUpper) {
      this.masses = masses;
      this.reachLower = reachLower;
      this.reachUpper = reachUpper;
    }
  }

  private static final int BINS = RuleModel.BINS;
  /**
   * Distance between neighbouring grid points across the guess-factor span -1..1; with 5 bins it
   * would be 0.5.
   */
  private static final double SPACING = 2.0 / (BINS - 1);
  private static final double[] GRID = new double[BINS];

  static {
    for (int bin = 0; bin < BINS; ++bin) {
      GRID[bin] = RuleModel.gridPoint(bin);
    }
  }

  private final RuleModel model;
  private final RuleLog log;
  /**
   * Keyed by reference identity, so two distinct tokens that are equal by equals() still get
   * separate records.
   */
  private final Map<Object, Record> records = new IdentityHashMap<>();
  private long cacheTime = Long.MIN_VALUE;
  /**
   * Both caches hold values only for the tick in cacheTime; tick() empties them together, so an
   * evidence entry exists whenever a rating entry does.
   */
  private final Map<ShotKey, double[]> ratingCache = new HashMap<>();
  private final Map<ShotKey, double[]> evidenceCache = new HashMap<>();

  /** Terminal-selector instrumentation counters. */
  long terminalRejected;
  long terminalRequests;
  long terminalNanos;

  RuleAim(RuleModel model, RuleLog log) {
    this.model = model;
    this.log = log;
  }

  void startBattle() {
    startRound();
  }

  /**
   * Drops stored records and cached values; the Long.MIN_VALUE sentinel makes the next tick()
   * clear the caches again.
   */
  void startRound() {
    records.clear();
    ratingCache.clear();
    evidenceCache.clear();
    cacheTime = Long.MIN_VALUE;
  }

  private void tick(long now) {
    if (cacheTime == now) return;
    cacheTime = now;
    ratingCache.clear();
    evidenceCache.clear();
  }

  /** Cache key: shots fired at the same time with the same rounded wave speed share a rating. */
  private record ShotKey(long fireTime, double speed) {}

  /**
   * Asks the model to score every grid point against the log's entries for one query; a lower
   * score draws more mass in learned().
   */
  private double[] rating(double[] queryFeatures, long nowClock) {
    double[] ratings = new double[BINS];
    model.rating(queryFeatures, log.entries(), GRID, BINS, ratings, nowClock);
    return ratings;
  }

  /**
   * Splits the reach [lower, upper], given as offsets from referenceBearing, into pieces that each
   * lie in one cell, and returns {absolute bearing, mass} pairs whose masses sum to 1 when all are
   * positive.
   */
  private List<double[]> learned(ChainWave wave, double referenceBearing, double lower, double upper,
                                 double[] ratings, double[] evidence) {
    List<Double> edges = new ArrayList<>();
    edges.add(lower);
    edges.add(upper);
    if (upper > lower) {
      for (int cell = 1; cell < BINS; ++cell) {
        // Cell boundaries sit halfway between grid points, at guess factor -1 + (cell - 0.5) *
        // SPACING, and are mapped to bearings relative to the reference.
        double absolute = wave.angle(-1 + (cell - 0.5) * SPACING);
        double position = Utils.normalRelativeAngle(absolute - referenceBearing);
        if (position > lower && position < upper) edges.add(position);
      }
      Collections.sort(edges);
    }
    List<double[]> terminals = new ArrayList<>();
    boolean[] touched = new boolean[BINS];
    if (!(upper > lower)) {
      // A point reach is a single bearing in a single cell.
      int cell = wave.cell(referenceBearing + lower);
      touched[cell] = true;
      terminals.add(new double[]{lower, 1.0, ratings[cell]});
    } else {
      for (int left = 0; left + 1 < edges.size(); ++left) {
        double width = edges.get(left + 1) - edges.get(left);
        // Skips zero-width pieces that arise when a boundary coincides with lower or upper.
        if (!(width > 0)) continue;
        int cell = wave.cell(referenceBearing + (edges.get(left) + edges.get(left + 1)) * 0.5);
        touched[cell] = true;
        terminals.add(new double[]{(edges.get(left) + edges.get(left + 1)) * 0.5,
                                   width, ratings[cell]});
      }
    }
    // An empty list can only come from a reach made of NaN bounds; returning early avoids dividing
    // by a zero cell count below.
    if (terminals.isEmpty()) return terminals;
    double mean = 0;
    double second = 0;
    double best = Double.POSITIVE_INFINITY;
    int cells = 0;
    for (int cell = 0; cell < BINS; ++cell) {
      if (!touched[cell]) continue;
      mean += ratings[cell];
      second += ratings[cell] * ratings[cell];
      ++cells;
    }
    // The smallest rating among the pieces is the anchor of the soft minimum, so the best piece
    // gets an exponent of 0.
    for (double[] terminal : terminals) best = Math.min(best, terminal[2]);
    // Spread of the touched cells' ratings, plus a small share of their evidence spread.
    double evidenceMean = 0;
    double evidenceSecond = 0;
    for (int cell = 0; cell < BINS; ++cell) {
      if (!touched[cell]) continue;
      evidenceMean += evidence[cell];
      evidenceSecond += evidence[cell] * evidence[cell];
    }
    evidenceMean /= cells;
    double spread = Math.sqrt(Math.max(0, second / cells - (mean / cells) * (mean / cells)))
                  + RuleModel.EVIDENCE_SHARE * Math.sqrt(Math.max(0, evidenceSecond / cells
                                                                     - evidenceMean * evidenceMean));
    double sharpness = model.choiceSharpness();
    double floor = model.floor();
    double sum = 0;
    double width = 0;
    for (double[] terminal : terminals) {
      double cellWidth = terminal[1];
      // Weight is width times exp(-sharpness * excess / spread); when every touched cell has the
      // same rating and evidence, spread is near 0 and the weight falls back to width alone.
      double weight = cellWidth * (spread > 1e-9
        ? Math.exp(-sharpness * (terminal[2] - best) / spread) : 1);
      terminal[2] = weight;
      sum += weight;
      width += cellWidth;
    }
    List<double[]> masses = new ArrayList<>(terminals.size());
    for (double[] terminal : terminals) {
      // Example: widths 0.02 and 0.01, ratings 1 and 2, spread 1, sharpness 1 give weights 0.02
      // and 0.00368; with floor 0.1 the masses are 0.9*0.845+0.1*0.667=0.827 and
      // 0.9*0.155+0.1*0.333=0.173.
      double mass = (1 - floor) * terminal[2] / sum + floor * terminal[1] / width;
      if (mass > 0) masses.add(new double[]{referenceBearing + terminal[0], mass});
    }
    return masses;
  }

  /** Bearing offsets, relative to the inertial reach's bearing, bounding the angles whose point
   * the body can physically reach: a 16-step scan, refined by bisection at interior ends. */
  private static double[] physicalRange(
      InertialReachability reach, double searchMinimum, double searchMaximum,
      WaveReachability.Position enemy, double velocityX, double velocityY) {
    // Samples 17 evenly spaced offsets, endpoints included; reachable samples between the first
    // and last are treated as one contiguous range even if unreachable ones lie between them.
    int points = 16;
    int first = -1;
    int last = -1;
    for (int i = 0; i <= points; ++i) {
      double offset = searchMinimum + (searchMaximum - searchMinimum) * i / points;
      if (!physicallyReachable(reach, offset, enemy, velocityX, velocityY)) continue;
      if (first < 0) first = i;
      last = i;
    }
    // No sampled offset is reachable, so the caller rejects the shot.
    if (first < 0) return null;
    double step = (searchMaximum - searchMinimum) / points;
    double infimum = searchMinimum + step * first;
    double supremum = searchMinimum + step * last;
    // Bisect outward from ends that lie strictly inside the scanned span.
    if (first > 0) {
      double reachable = infimum;
      double unreachable = infimum - step;
      // Eight halvings narrow the boundary to within step / 256 while keeping the returned end on
      // the reachable side.
      for (int bisection = 0; bisection < 8; ++bisection) {
        double middle = (reachable + unreachable) * 0.5;
        if (physicallyReachable(reach, middle, enemy, velocityX, velocityY)) reachable = middle;
        else unreachable = middle;
      }
      infimum = reachable;
    }
    if (last < points) {
      double reachable = supremum;
      double unreachable = supremum + step;
      for (int bisection = 0; bisection < 8; ++bisection) {
        double middle = (reachable + unreachable) * 0.5;
        if (physicallyReachable(reach, middle, enemy, velocityX, velocityY)) reachable = middle;
        else unreachable = middle;
      }
      supremum = reachable;
    }
    return new double[]{infimum, supremum};
  }

  /** Whether the body can arrive at the inertial-reachable point on this angle in time. */
  private static boolean physicallyReachable(
      InertialReachability reach, double relativeBearing,
      WaveReachability.Position enemy, double velocityX, double velocityY) {
    WaveReachability.Position point = reach.pointAt(reach.bearing + relativeBearing);
    if (point == null) return false;
    double deltaX = point.x() - enemy.x();
    double deltaY = point.y() - enemy.y();
    double distance = MathUtils.hypot(deltaX, deltaY);
    // The target already stands on the point, so no movement is needed.
    if (distance <= 1e-9) return true;
    // Component of the current velocity toward the point; maxDisplacement uses it to bound how far
    // the target can move in the time left before the point's time.
    double radialSpeed = (velocityX * deltaX + velocityY * deltaY) / distance;
    return distance <= PhysicalReach.maxDisplacement(radialSpeed, point.time() - enemy.time()) + 1e-9;
  }

  private static double[] reach(ChainWave wave, Scene scene, double velocityX, double velocityY,
                                double minimumGuessFactor, double maximumGuessFactor) {
    WaveReachability.Position enemy = scene.enemy;
    // A wave the target can no longer meet yields no reach at all.
    if (!WaveReachability.feasible(wave.originX, wave.originY, wave.speed, wave.fireTime, enemy))
      return null;
    // The inertial reach starts from the mover's current velocity.
    WaveReachability initial = InertialReachability.initialConstraint(
      wave.originX, wave.originY, wave.speed, wave.fireTime, enemy, velocityX, velocityY,
      wave.originX, wave.originY, scene.width, scene.height);
    InertialReachability body = new InertialReachability(
      wave.originX, wave.originY, wave.speed, wave.fireTime, enemy,
      scene.width, scene.height, initial);
    if (body.isEmpty()) return null;
    double[] contact = physicalRange(body, body.minOffset, body.maxOffset, enemy, velocityX, velocityY);
    if (contact == null) return null;
    // Re-expresses the body's offsets against the wave's reference bearing, wrapped into -pi..pi
    // so that bearings near the wrap point stay comparable.
    double offset = Utils.normalRelativeAngle(body.bearing - wave.referenceBearing);
    // The intersection with the escape limits can be empty, and then the shot is rejected.
    double minimum = Math.max(minimumGuessFactor, offset + contact[0]);
    double maximum = Math.min(maximumGuessFactor, offset + contact[1]);
    if (minimum > maximum) return null;
    return new double[]{minimum, maximum};
  }

  /**
   * Returns null when no reach exists; otherwise returns guess-factor bounds and, only when
   * massWanted, per-bin masses.
   */
  Prediction predict(Scene scene, ChainWave wave, boolean massWanted) {
    long selectorStarted = System.nanoTime();
    tick(scene.now);
    WaveContextFeatures.WaveContext context = wave.context;
    double[] reachLimits = MathUtils.inFieldMaxEscapeGfRange(
      wave.originX, wave.originY, context.targetX, context.targetY, wave.speed,
      scene.width, scene.height);
    // Robocode headings run clockwise from north, so sine gives the x velocity and cosine gives
    // the y velocity.
    double velocityX = Math.sin(scene.mover.heading()) * scene.mover.velocity();
    double velocityY = Math.cos(scene.mover.heading()) * scene.mover.velocity();
    double referenceBearing = wave.referenceBearing;
    ++terminalRequests;
    double[] terminalReach = reach(wave, scene, velocityX, velocityY,
      reachLimits[0] * wave.mea, reachLimits[1] * wave.mea);
    if (terminalReach == null) {
      ++terminalRejected;
      return null;
    }
    // Min and max order the bounds because the bearing-to-guess-factor mapping can reverse
    // direction.
    double reachLower = Math.min(wave.gf(referenceBearing + terminalReach[0]),
                                 wave.gf(referenceBearing + terminalReach[1]));
    double reachUpper = Math.max(wave.gf(referenceBearing + terminalReach[0]),
                                 wave.gf(referenceBearing + terminalReach[1]));
    if (!massWanted) return new Prediction(null, reachLower, reachUpper);
    // Shots with the same fire time and rounded speed reuse one rating and one evidence array
    // within a tick.
    ShotKey shot = new ShotKey(wave.fireTime, shared(wave.speed));
    double[] ratings = ratingCache.get(shot);
    if (ratings == null) {
      ratings = rating(RuleProfile.features(context), log.clock(context.battleTime));
      ratingCache.put(shot, ratings);
      double[] evidence = new double[BINS];
      model.evidence(log.entries(), GRID, BINS, evidence);
      evidenceCache.put(shot, evidence);
    }
    double[] masses = new double[BINS];
    // Several pieces in one cell add into the same bin; a point reach puts all of its mass in one
    // bin.
    for (double[] mass : learned(wave, referenceBearing, terminalReach[0], terminalReach[1],
                                 ratings, evidenceCache.get(shot))) {
      masses[wave.cell(mass[0])] += mass[1];
    }
    terminalNanos += System.nanoTime() - selectorStarted;
    return new Prediction(masses, reachLower, reachUpper);
  }

  /** Rounds the wave speed so shots at the same speed share a cache key. */
  private static double shared(double speed) {
    // For example, speeds 11.0 and 11.3 share key 11, while 11.5 rounds to 12.
    return Math.round(speed);
  }

  /**
   * A shot whose reach is empty leaves no record, so take returns null for its token.
   */
  void onFired(Object token, Scene scene, ChainWave wave, boolean massWanted) {
    Prediction prediction = predict(scene, wave, massWanted);
    if (prediction == null) return;
    records.put(token, new Record(prediction.masses, prediction.reachLower, prediction.reachUpper));
  }

  /**
   * Removes the record as it returns it, so each token yields its record at most once.
   */
  Record take(Object token) {
    return records.remove(token);
  }
}
