/*
 * Shows a gallery list in a fullscreen dialog as swipeable pages, with a count, title and date
 * line for the current page, and plays video entries with a single ExoPlayer. onCreateView reads
 * the list and start index from the arguments, attaches the adapter and jumps to that index. The
 * adapter inflates an image or video layout for each page and tags each video page with its index.
 * Every page selection goes through displayMetaInfo, which releases any running player and, for a
 * video page found by its tag, builds a new one through initializePlayer. The SelectedDirect flag
 * lets the adapter start the player itself when the first page it builds is a video, and
 * onPause/onStop release the player and reset that flag.
 */
package de.drabero.knz;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.lukasz.knz.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;

public class SlideshowDialogFragment extends DialogFragment implements View.OnClickListener, ExoPlayer.EventListener, PlaybackControlView.VisibilityListener {
    private String TAG = SlideshowDialogFragment.class.getSimpleName();
    /**
     * Gallery entries read from the "images" argument in onCreateView; page positions index into
     * this list, so the adapter's page count is its size.
     */
    private ArrayList<GalleryImage> images;
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private TextView lblCount, lblTitle, lblDate;
    /**
     * Start index from the "position" argument; it is only used to open the pager on that page.
     */
    private int selectedPosition = 0;

    private LinearLayout debugRootView;
    private SimpleExoPlayerView simpleExoPlayerView;

    /**
     * The one player in use; it is null whenever none is running, which displayMetaInfo and
     * releasePlayer check before releasing.
     */
    private SimpleExoPlayer player;
    /**
     * Holds the play-when-ready state saved by releasePlayer; initializePlayer starts playback
     * unconditionally and does not read it.
     */
    private boolean shouldAutoPlay;
    private DefaultTrackSelector trackSelector;
    /**
     * Window index and playback position captured by updateResumePosition and reset by
     * clearResumePosition; only resumeWindow is read, to decide whether prepare resets the
     * position.
     */
    private long resumePosition;
    private int resumeWindow;
    private Handler mainHandler;
    private Uri videoUri;
    /**
     * False until the adapter has built a page; while it is false, instantiateItem starts the
     * player itself for a video page. onPause and onStop set it back to false.
     */
    private boolean SelectedDirect;

    static SlideshowDialogFragment newInstance() {
        return new SlideshowDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Pass the style to the dialog
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                // When the backbutton is pressed, reset the orientation
                getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            }
        };
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hoehepunkt_gallery_slider, container, false);
        viewPager = v.findViewById(R.id.GalleryViewpager);
        lblCount = v.findViewById(R.id.TextGalleryCount);
        lblTitle = v.findViewById(R.id.TextGalleryTitle);
        lblDate = v.findViewById(R.id.TextGalleryDate);
        // The cast is unchecked, so the "images" argument must hold an ArrayList of GalleryImage;
        // getArguments must not be null, and a missing "position" yields 0.
        images = (ArrayList<GalleryImage>) getArguments().getSerializable("images");
        selectedPosition = getArguments().getInt("position");
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        // Registered before setCurrentItem so that later swipes reach displayMetaInfo; the start
        // page is handled by setCurrentItem calling displayMetaInfo directly.
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        setCurrentItem(selectedPosition);
        // Allow every orientation, including landscape, in the fullscreen mode
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        return v;
    }

    /**
     * Jumps to the page without animation and fills the labels. It passes selectedPosition rather
     * than its parameter; the two are equal at its call in onCreateView.
     */
    private void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
        // When this runs from onCreateView the page views may not be built yet, so the tag lookup
        // in displayMetaInfo can come back null; the adapter's SelectedDirect path starts playback
        // in that case.
        displayMetaInfo(selectedPosition);
    }

    //	page change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Updates the labels for a page and switches playback to it. Example: position 2 in a list of
     * 5 shows "3 von 5". Any running player is released first, so at most one video plays, and
     * none plays when the new page is an image.
     */
    private void displayMetaInfo(int position) {
        lblCount.setText((position + 1) + " von " + images.size());

        GalleryImage image = images.get(position);
        lblTitle.setText(image.getName());
        lblDate.setText(image.getTimestamp());

        if (player != null) {
            clearResumePosition();
            releasePlayer();
        }

        if (image.getType().equals("video")){
            // Looks up the page by the tag set in instantiateItem using the pager's current item,
            // which equals position when called from onPageSelected. A page that is not built yet
            // yields null, and then no player is created.
            View view = viewPager.findViewWithTag("GalleryView"+viewPager.getCurrentItem());
            if (view!=null) {
                // Rebinds the view fields to this page, because initializePlayer attaches the
                // player to whichever simpleExoPlayerView is stored at that moment.
                mainHandler = new Handler();

                debugRootView = view.findViewById(R.id.controls_root);
                simpleExoPlayerView =  view.findViewById(R.id.player_view);
                simpleExoPlayerView.setControllerVisibilityListener(null);
                simpleExoPlayerView.requestFocus();
                videoUri = Uri.parse(image.getUrl());
                initializePlayer();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Black fullscreen theme without a title bar; getTheme in onCreateDialog returns the theme
        // set here.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    //  adapter
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;

            GalleryImage image = images.get(position);

            if (image.getType().equals("video")) {
                view=layoutInflater.inflate(R.layout.activity_hoehepunkt_gallery_video, container, false);
                container.addView(view);
                // The tag is "GalleryView" plus the index, for example "GalleryView3", and is what
                // displayMetaInfo searches for.
                view.setTag("GalleryView"+position);
                // Check only first time
                if (!SelectedDirect) {

                    // Same setup as in displayMetaInfo, repeated here so that a start page built
                    // after displayMetaInfo has already run still gets a player.
                    mainHandler = new Handler();

                    debugRootView = view.findViewById(R.id.controls_root);
                    simpleExoPlayerView =  view.findViewById(R.id.player_view);
                    simpleExoPlayerView.setControllerVisibilityListener(null);
                    simpleExoPlayerView.requestFocus();


                    videoUri = Uri.parse(image.getUrl());
                    initializePlayer();
                }
            }
            else {
                view=layoutInflater.inflate(R.layout.activity_hoehepunkt_gallery_fullscreen, container, false);
                container.addView(view);

                TouchImageView imageViewPreview = view.findViewById(R.id.GalleryImagePreview);
                // Loads the large image URL, shows a half-size thumbnail first, fades in, and
                // keeps both source and transformed data in the disk cache.
                Glide.with(getActivity()).load(image.getLarge())
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageViewPreview);
            }

            // Set after any page, image or video, so pages built later, such as neighbours, never
            // start a player here.
            SelectedDirect=true;
            return view;
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the first page built after the fragment returns can start its own video
        // again.
        SelectedDirect=false;
        // On API 23 and lower the player is released here; above that it is released in onStop,
        // since from API 24 a paused activity can still be visible in multi-window mode.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SelectedDirect=false;
        // Counterpart of the check in onPause, so each API level releases in exactly one of the
        // two callbacks.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    /**
     * Expects simpleExoPlayerView and videoUri to be set for the current video page. The player
     * field is overwritten, so an earlier player still held is released first.
     */
    private void initializePlayer() {
        SimpleExoPlayer previousPlayer=player;
        if (previousPlayer != null) previousPlayer.release();
        // 1. Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection chooses among video tracks using bandwidth estimates from the meter.
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

// 2. Create a default LoadControl
        LoadControl loadControl = new DefaultLoadControl();

// 3. Create the player
        player =
                ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

        // Attaches to the page view most recently bound by displayMetaInfo or instantiateItem.
        simpleExoPlayerView.setPlayer(player);

        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("ExoPlayerDemo");
        // Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ExtractorMediaSource(videoUri,
                dataSourceFactory, extractorsFactory, null, null);

        // After any earlier release resumeWindow holds a real index, so prepare keeps the position
        // (resetPosition false); it resets only while resumeWindow is C.INDEX_UNSET.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        // Prepare the player with the source.
        player.prepare(videoSource, !haveResumePosition, false);
        // Playback begins as soon as enough media is buffered.
        player.setPlayWhenReady(true);

    }

    /**
     * Saves the playback state, then releases; nulling player and trackSelector marks that none is
     * running, so a second call does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player.getPlayWhenReady();
            updateResumePosition();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    private void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Reads the player, so it must run before release. Non-seekable media stores C.TIME_UNSET, and
     * a negative position is clamped to 0.
     */
    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition())
                : C.TIME_UNSET;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest
    ) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }
}
