// Stand-in for Android-SpinKit's DoubleBounce (com.github.ybq:Android-SpinKit), which no
// registry here serves: ProfilActivity sets it as a ProgressBar's indeterminate drawable.
// It draws two centred grey circles, a large pale one behind a smaller full one,
// without animation.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The library class implements Animatable, so a ProgressBar starts and stops it; this one does
 * not, and nothing in it moves.
 */
public class DoubleBounce extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    public DoubleBounce() {
        paint.setColor(0xFF757575);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        paint.setAlpha(alpha / 2);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
