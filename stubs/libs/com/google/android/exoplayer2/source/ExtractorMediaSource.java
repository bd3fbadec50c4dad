// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the media source SlideshowDialogFragment builds for a video's URI. It keeps the URI, so a
// test can read what the player was prepared with.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource implements MediaSource {

    /** Type of the last constructor argument; SlideshowDialogFragment passes null. */
    public interface EventListener {
    }

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        // Only the URI is kept; the library reads media through the other arguments.
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
