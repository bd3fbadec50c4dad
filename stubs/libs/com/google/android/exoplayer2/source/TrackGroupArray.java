// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the type of EventListener.onTracksChanged's first argument.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
