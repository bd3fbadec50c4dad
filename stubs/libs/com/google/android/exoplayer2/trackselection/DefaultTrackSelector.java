// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the TrackSelector SlideshowDialogFragment creates; the plain player selects no tracks.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    /**
     * The factory is ignored; ExoPlayer's selector uses it.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
