/*
 * A RelativeLayout whose measured height always follows its width, so it renders as a square.
 */
package de.drabero.knz;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class GallerySquareLayout extends RelativeLayout {
    public GallerySquareLayout(Context context) {
        super(context);
    }

    public GallerySquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GallerySquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GallerySquareLayout(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the parent measure both sides from the
        // width; a cell offered 300 px of width ends up 300 by 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
