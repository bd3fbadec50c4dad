// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the Factory(BandwidthMeter) SlideshowDialogFragment creates for its track selector.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveVideoTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        /**
         * The meter is ignored here; ExoPlayer's factory keeps it.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
