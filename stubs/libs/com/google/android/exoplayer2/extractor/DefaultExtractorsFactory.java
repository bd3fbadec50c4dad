// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the ExtractorsFactory SlideshowDialogFragment creates; the plain player parses nothing.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
