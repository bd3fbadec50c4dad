// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// SDK_INT, which SlideshowDialogFragment reads to choose where it releases the player.
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
