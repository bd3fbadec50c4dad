// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the LoadControl SlideshowDialogFragment creates; the plain player loads nothing.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
