package oog.mega.saguaro.movement;

import oog.mega.saguaro.info.wave.Wave;

/** Where a predicted path of ours meets an enemy wave. */
public final class PathWaveIntersection {
    public final Wave wave;
    /** Time the path was predicted from. */
    public final long startTime;
    /** First tick the wave front reaches our body on the path. */
    public final long firstContactTime;
    /** Lowest and highest guess factor our body covers on the wave along the path. */
    public final double minGF;
    public final double maxGF;

    public PathWaveIntersection(Wave wave, long startTime, long firstContactTime, double minGF, double maxGF) {
        this.wave = wave;
        this.startTime = startTime;
        this.firstContactTime = firstContactTime;
        this.minGF = minGF;
        this.maxGF = maxGF;
    }
}
