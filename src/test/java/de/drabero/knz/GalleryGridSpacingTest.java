/*
 * Checks the per-cell insets that GalleryGridSpacing gives a three-column grid with spacing 12,
 * both with and without outer edges. A real RecyclerView is measured and laid out off-screen
 * without the app's backend. The decoration sizes of six cells are then read from the
 * GridLayoutManager, so the test covers the decoration as the layout applies it.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryGridSpacingTest {

    /** The offsets of a two-row grid of three columns with spacing 12, as the class's doc comment gives them. */
    @Test
    public void offsetsWithAndWithoutEdges() {
        // left/top/right/bottom of each cell, first row then second row
        assertEquals(List.of("12/12/4/12", "8/12/8/12", "4/12/12/12", "12/0/4/12", "8/0/8/12", "4/0/12/12"), offsets(true));
        // With edges, the left insets run 12, 8, 4 and the right 4, 8, 12, so each cell gets 16,
        // column gaps are 4 + 8 = 12, outer edges are 12, and only the first row gets a top inset.
        // Without edges, each cell gets 8, gaps are 8 + 4 = 12, outer edges are 0, and only the
        // second row gets a top inset, so the rows are 12 apart in both cases.
        assertEquals(List.of("0/0/8/0", "4/0/4/0", "8/0/0/0", "0/12/8/0", "4/12/4/0", "8/12/0/0"), offsets(false));
    }

    /** Lays out six cells in a grid decorated with GalleryGridSpacing(3, 12, includeEdge) and reads each cell's insets. */
    private static List<String> offsets(boolean includeEdge) {
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        GridLayoutManager layout = new GridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        grid.setLayoutManager(layout);
        grid.addItemDecoration(new GalleryGridSpacing(3, 12, includeEdge));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = new View(parent.getContext());
                // A fixed height of 60 keeps both rows well inside the 600-high grid, so every
                // position gets a laid-out view.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        // Exact measure and layout at 360 by 600 are needed, because without a layout pass
        // findViewByPosition has no views to return.
        grid.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 360, 600);
        List<String> out = new ArrayList<>();
        for (int position = 0; position < 6; position++) {
            View cell = layout.findViewByPosition(position);
            out.add(layout.getLeftDecorationWidth(cell) + "/" + layout.getTopDecorationHeight(cell) + "/"
                    + layout.getRightDecorationWidth(cell) + "/" + layout.getBottomDecorationHeight(cell));
        }
        return out;
    }
}
