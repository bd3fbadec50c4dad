// Stand-in for ExoPlayer 2 (com.google.android.exoplayer), which no registry here serves:
// the DataSource.Factory SlideshowDialogFragment creates with a user agent; the plain player
// loads nothing over HTTP.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory implements DataSource.Factory {

    /**
     * The user agent is ignored, unlike ExoPlayer, which sends it with requests.
     */
    public DefaultHttpDataSourceFactory(String userAgent) {
    }
}
