// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// a plain player that plays nothing. It keeps the source it was prepared with and the play
// state (play when ready, released); it stays at window 0, position 0, not seekable.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer implements ExoPlayer {
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean released;

    SimpleExoPlayer() {
    }

    /**
     * Only stores the source; the library also starts loading it, and resetPosition and resetState
     * are ignored here.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        released = true;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public boolean isCurrentWindowSeekable() {
        return false;
    }

    public long getCurrentPosition() {
        return 0;
    }

    /** The source handed to prepare, or null before that. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public boolean isReleased() {
        return released;
    }
}
