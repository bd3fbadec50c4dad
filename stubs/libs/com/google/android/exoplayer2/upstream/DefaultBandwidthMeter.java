// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the BandwidthMeter SlideshowDialogFragment creates; the plain player measures nothing.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
}
