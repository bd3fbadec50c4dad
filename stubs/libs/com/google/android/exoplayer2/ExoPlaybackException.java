// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the error type of ExoPlayer.EventListener.onPlayerError.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
}
