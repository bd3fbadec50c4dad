// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the type ExoPlayerFactory.newSimpleInstance takes.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
