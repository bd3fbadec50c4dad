// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the TrackSelection.Factory type SlideshowDialogFragment names.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
