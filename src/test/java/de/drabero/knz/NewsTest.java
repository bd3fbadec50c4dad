/*
 * Checks the news screens: the list, the detail with or without a gallery button, the gallery
 * grid, and the slideshow dialog that pages through pictures and a video. The slideshow receives
 * the images list as a serializable argument, and the test compares its file URLs against the seed
 * folder under the backend's base URL. Paging to the video page hands that file to an ExoPlayer
 * that starts playing; paging back releases it. A third test shows a failing refresh keeps rows
 * tappable and a failing gallery load closes its progress dialog.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.lukasz.knz.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NewsTest extends AppTestBase {

    /**
     * The news list opens an entry with a gallery; its grid holds the pictures and the video
     * (the seed's pdf is left out by the file-type rule); a tap on the third cell opens the slideshow
     * there, and paging on hands the video to the player.
     */
    @Test
    public void newsGalleryOpensSlideshowThatPlaysTheVideo() {
        HoehepunkteActivity list = start(HoehepunkteActivity.class);
        assertTrue(waitForText(list, "Sessionseröffnung am 11.11.").contains("12.11.2026"));
        tapRow(list.findViewById(R.id.HoehepunktelistView), "Sessionseröffnung am 11.11.");
        Activity detail = next(list);
        waitForText(detail, "Pünktlich um 11:11 Uhr");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.GalerieButton).getVisibility());
        detail.findViewById(R.id.buttonHoehepunktGalerie).performClick();

        HoehepunktGalleryActivity gallery = (HoehepunktGalleryActivity) next(detail);
        RecyclerView grid = gallery.findViewById(R.id.GalleryRecyclerView);
        // The wait also requires every cell to be laid out, since findViewByPosition returns only
        // attached views.
        waitUntil(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() == grid.getAdapter().getItemCount());
        // Four entries remain: three pictures and the video, with the pdf left out.
        assertEquals(4, grid.getAdapter().getItemCount());
        // A real touch on the cell is dispatched, rather than a click, so the grid's own touch
        // handling opens the slideshow.
        tap(grid, grid.getLayoutManager().findViewByPosition(2));
        waitUntil(() -> gallery.getSupportFragmentManager().findFragmentByTag("slideshow") != null
                && gallery.getSupportFragmentManager().findFragmentByTag("slideshow").getView() != null);
        DialogFragment slideshow = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("slideshow");

        String folder = backend.baseUrl() + "cdn/aktuelles/2026-sessionseroeffnung/";
        @SuppressWarnings("unchecked")
        List<GalleryImage> images = (ArrayList<GalleryImage>) slideshow.requireArguments().getSerializable("images");
        List<String> files = new ArrayList<>();
        // Videos are compared by their file URL, pictures by their large variant.
        for (GalleryImage image : images) files.add(image.getType().equals("video") ? image.getUrl() : image.getLarge());
        assertEquals(List.of(folder + "eroeffnung_01.jpg", folder + "eroeffnung_02.jpg", folder + "eroeffnung_03.png",
                folder + "eroeffnung_einzug.mp4"), files);
        // Thumbnails live in a thumbs subfolder with a thumb_ prefix on the file name.
        assertEquals(folder + "thumbs/thumb_eroeffnung_03.png", images.get(2).getSmall());

        View shown = slideshow.requireView();
        // Worked example: the tapped cell sits at zero-based position 2, so the counter reads "3
        // von 4".
        assertEquals("3 von 4", label(shown, R.id.TextGalleryCount));
        assertEquals(images.get(2).getName(), label(shown, R.id.TextGalleryTitle));
        assertEquals(images.get(2).getTimestamp(), label(shown, R.id.TextGalleryDate));

        ViewPager pager = shown.findViewById(R.id.GalleryViewpager);
        pager.setCurrentItem(3);
        waitUntil(() -> label(shown, R.id.TextGalleryCount).equals("4 von 4"));
        // Each page is tagged with its index, so "GalleryView3" is the video page at index 3.
        SimpleExoPlayer player = ((SimpleExoPlayerView) pager.findViewWithTag("GalleryView3").findViewById(R.id.player_view)).getPlayer();
        assertEquals(folder + "eroeffnung_einzug.mp4", ((ExtractorMediaSource) player.getMediaSource()).getUri().toString());
        // The player is both prepared with the video's URI and set to play as soon as it is ready.
        assertTrue(player.getPlayWhenReady());
        assertFalse(player.isReleased());

        // Paging back to a picture stops the video.
        pager.setCurrentItem(2);
        waitUntil(() -> label(shown, R.id.TextGalleryCount).equals("3 von 4"));
        assertTrue(player.isReleased());
    }

    /** A news entry without a gallery keeps its gallery button hidden. */
    @Test
    public void newsWithoutGalleryHidesGalleryButton() {
        HoehepunkteActivity list = start(HoehepunkteActivity.class);
        waitForText(list, "Neue Uniformen für die Tanzgarde");
        tapRow(list.findViewById(R.id.HoehepunktelistView), "Neue Uniformen für die Tanzgarde");
        Activity detail = next(list);
        waitForText(detail, "Dank großzügiger Spenden");
        assertEquals(View.GONE, detail.findViewById(R.id.GalerieButton).getVisibility());
    }

    /** A refresh that fails keeps the news to tap; a gallery that fails to load takes its progress dialog away. */
    @Test
    public void failedLoadsKeepTheNewsAndStopWaiting() throws Exception {
        HoehepunkteActivity list = start(HoehepunkteActivity.class);
        waitForText(list, "Sessionseröffnung am 11.11.");
        Intent opened = tapRowWhileARefreshFails(list, R.id.HoehepunktelistView, "Sessionseröffnung am 11.11.");
        assertEquals(HoehepunktActivity.class.getName(), opened.getComponent().getClassName());

        // The gallery is opened directly with the item id taken from the tapped row's intent.
        start(HoehepunktGalleryActivity.class, new Intent(list, HoehepunktGalleryActivity.class).putExtra("item_id", opened.getStringExtra("item_id")));
        // The gallery's progress dialog must go away even though its load fails.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A finger down and up on the middle of the cell, dispatched to the grid as the screen would. */
    private static void tap(RecyclerView grid, View cell) {
        // getX and getY are relative to the grid, the cell's parent, so the centre is given in the
        // grid's own coordinates, as dispatchTouchEvent expects.
        float x = cell.getX() + cell.getWidth() / 2f, y = cell.getY() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms and uses the same down time, which makes the pair
        // one short tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String label(View shown, int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }
}
