// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the type SimpleExoPlayer.prepare takes.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
