// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the type AdaptiveVideoTrackSelection.Factory takes.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
