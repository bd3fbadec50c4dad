// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the type of EventListener.onTimelineChanged's first argument.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
