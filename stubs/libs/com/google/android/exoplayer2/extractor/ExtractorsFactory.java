// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the type SlideshowDialogFragment hands to ExtractorMediaSource.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
