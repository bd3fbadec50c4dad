/*
 * Pinch-zooms its picture by keeping its own image Matrix. fitImage builds the fitted, centred
 * matrix and resets scale whenever the drawable or the view size changes. The ScaleGestureDetector
 * then multiplies that matrix around the pinch point, while scale tracks the total zoom so it can
 * be clamped.
 */
package de.drabero.knz;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the slideshow whose picture can be zoomed with two fingers. The picture starts
 * fitted and centred; the zoom is kept between 1x and 4x of that, around the point between the
 * fingers. Back at 1x the picture is fitted and centred again.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    /**
     * The only matrix passed to setImageMatrix: pinches scale it further, and fitImage overwrites
     * it.
     */
    private Matrix matrix;
    private float scale = MIN_SCALE;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at scale 3.5 a pinch factor of 1.5 would give 5.25, which is clamped to
                // 4, so the matrix is scaled by 4 / 3.5 ≈ 1.14 and the picture stops at 4x.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;

                // Reaching the floor rebuilds the fitted matrix, which also drops any shift left
                // by zooming around points off the centre.
                if (scale == MIN_SCALE) {
                    fitImage();
                } else {
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
        // The view has no size yet, so this call only resets scale; the real fit happens in
        // onSizeChanged.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by the super constructor, before init has run.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returns true for every event, so the view receives the rest of each gesture, including
        // the second finger.
        return true;
    }

    /**
     * Fits the whole picture into the view, centred, and resets the zoom to 1x.
     */
    private void fitImage() {
        scale = MIN_SCALE;
        Drawable drawable = getDrawable();
        // Without a drawable, a laid-out size or a known picture size (a ColorDrawable reports
        // -1), there is nothing to fit and the matrix stays as it was.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // Example: a 2000x1000 picture in a 1080x1920 view gives fit = min(0.54, 1.92) = 0.54, so
        // it is drawn at 1080x540 and shifted down by (1920 - 540) / 2 = 690.
        float fit = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);

        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - imageWidth * fit) / 2f, (getHeight() - imageHeight * fit) / 2f);
        setImageMatrix(matrix);
    }
}
