/*
 * Binds a list of GalleryImage entries to grid cells and reports taps and long presses on them.
 * The adapter inflates gallery_thumbnail for each cell and has Glide load the entry's small
 * picture into it. RecyclerTouchListener is added to the RecyclerView separately and turns raw
 * touches into ClickListener calls with the cell's adapter position, which the caller uses to
 * index the same list.
 */
package de.drabero.knz;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.lukasz.knz.R;

import java.util.List;

/**
 * Grid cells of the gallery: one square thumbnail per GalleryImage. The list is the caller's own
 * instance, so notifyDataSetChanged shows whatever the caller put into it.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {

    private List<GalleryImage> images;
    private Context mContext;

    /**
     * Inner, not static, and holds only the thumbnail view so binding needs no lookup.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }

    public GalleryAdapter(Context context, List<GalleryImage> images) {
        mContext = context;
        this.images = images;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_thumbnail, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        GalleryImage image = images.get(position);

        // Glide first shows a copy at half the target size, cross-fades to the full one, and keeps
        // both the downloaded file and the resized result on disk, so scrolling back reuses them.
        Glide.with(mContext).load(image.getSmall())
                .thumbnail(0.5f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * position is an adapter position; RecyclerView gives NO_POSITION for a cell that is being
     * removed.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Reports a tap and a long press on a cell, with the cell's view and its position in the
     * adapter. Touches outside any cell are ignored. The touch is never consumed, so the grid
     * still scrolls.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private GalleryAdapter.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final GalleryAdapter.ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true is what makes gestureDetector.onTouchEvent report true on the
                    // lift after a tap, which onInterceptTouchEvent treats as the click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Runs from the detector's own timer while the finger is still down, so the
                    // cell is looked up at the press point, not taken from an intercepted event.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // onTouchEvent is true only for the finger lifted after a tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false leaves the gesture to the RecyclerView, which keeps offering each
            // later event here, so the detector sees the whole gesture.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
