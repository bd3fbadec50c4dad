// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the VisibilityListener SlideshowDialogFragment implements and hands to SimpleExoPlayerView.
package com.google.android.exoplayer2.ui;

public class PlaybackControlView {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
