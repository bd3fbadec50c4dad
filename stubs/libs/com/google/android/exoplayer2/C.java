// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the two "unset" markers SlideshowDialogFragment keeps its resume point with.
package com.google.android.exoplayer2;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
