package oog.mega.saguaro.info.learning.rule;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** {@link RuleLog#add} stores a copy of the feature array; {@link #entries()} is a read-only
 * view over the retained entries. */
public final class RuleLog {
  public enum Kind {HIT, PASSED, COLLIDED}

  /** Passes are counted in sequence 1; hits and collisions in sequence 0. */
  public static int sequence(Kind kind) {
    return kind == Kind.PASSED ? 1 : 0;
  }

  public record Entry(double[] features, double guessFactor, Kind kind, long time, long ordinal) {}

  private final List<Entry> entries = new ArrayList<>();
  private final View view = new View();

  /** Flat copies of the entries' fields, index-aligned with the entry list. */
  double[] flatFeatures;
  long[] flatTimes;
  long[] flatOrdinals;
  byte[] flatSequences;

  private final int capacity;
  private final int featureCount;

  public RuleLog(int capacity, int featureCount) {
    this.capacity = capacity;
    this.featureCount = featureCount;
    // One slot over capacity, because add writes the new entry at index size before trimming back
    // to capacity.
    flatFeatures = new double[(capacity + 1) * featureCount];
    flatTimes = new long[capacity + 1];
    flatOrdinals = new long[capacity + 1];
    flatSequences = new byte[capacity + 1];
  }

  int featureCount() {
    return featureCount;
  }

  /** Read-only view of the retained entries. */
  public List<Entry> entries() {
    return view;
  }

  public int size() {
    return entries.size();
  }

  private final long[] counts = new long[2];
  private long offset;
  private long latest = -1;
  private long version;

  /** Global virtual clock: round-local battle times re-based so entry times never tie across
   * rounds. {@link Long#MAX_VALUE} passes through unchanged. */
  public long clock(long localTime) {
    // Passing Long.MAX_VALUE through unchanged keeps adding the offset from overflowing it.
    return localTime == Long.MAX_VALUE ? Long.MAX_VALUE : localTime + offset;
  }

  /** Call at round start so every new entry's time follows every earlier one. */
  public void newRound() {
    // Example: a latest clock of 500 makes local time 0 map to 501. A round with no entries leaves
    // offset unchanged.
    offset = Math.max(offset, latest + 1);
  }

  long version() {
    return version;
  }

  public void add(double[] features, double guessFactor, Kind kind, long time) {
    // Rejected input leaves version, clock state and counters untouched.
    if (features == null || features.length != featureCount) return;
    if (!Double.isFinite(guessFactor)) return;
    ++version;
    long clock = clock(time);
    latest = Math.max(latest, clock);
    Entry entry = new Entry(
      features.clone(), Math.max(-1, Math.min(1, guessFactor)), kind, clock, counts[sequence(kind)]++);
    int index = entries.size();
    entries.add(entry);
    System.arraycopy(entry.features(), 0, flatFeatures, index * featureCount, featureCount);
    flatTimes[index] = entry.time();
    flatOrdinals[index] = entry.ordinal();
    flatSequences[index] = (byte) sequence(kind);
    // Drops the oldest entry and shifts every flat array left by one, so indices stay aligned with
    // the entry list.
    while (entries.size() > capacity) {
      entries.remove(0);
      int size = entries.size();
      System.arraycopy(flatFeatures, featureCount, flatFeatures, 0, size * featureCount);
      System.arraycopy(flatTimes, 1, flatTimes, 0, size);
      System.arraycopy(flatOrdinals, 1, flatOrdinals, 0, size);
      System.arraycopy(flatSequences, 1, flatSequences, 0, size);
    }
  }

  public void clearBattle() {
    // The flat arrays are not zeroed, but version still changes.
    ++version;
    entries.clear();
    counts[0] = counts[1] = 0;
    offset = 0;
    latest = -1;
  }

  /**
   * AbstractList's mutators throw UnsupportedOperationException, so the view cannot change the
   * log.
   */
  final class View extends AbstractList<Entry> {
    @Override public Entry get(int index) {
      return entries.get(index);
    }

    @Override public int size() {
      return entries.size();
    }

    /**
     * Lets code holding only the view reach its log and the flat arrays.
     */
    RuleLog owner() {
      return RuleLog.this;
    }
  }
}
