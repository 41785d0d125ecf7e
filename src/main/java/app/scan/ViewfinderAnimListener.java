/*
 * Animator listener that moves the viewfinder's scan line with the animated value and redraws the
 * view on each frame.
 */
package app.scan;

import android.animation.ValueAnimator;

import com.example.wlbsdt.CustomViewfinderView;

public final class ViewfinderAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final CustomViewfinderView view;
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = (Float) valueAnimator.getAnimatedValue();
        int dpToPx = view.dpToPx(80.0f);
        // For a value from 0 to 1, a frame at top 100 and height 600 with 1 px per dp gives 180 to
        // 580, i.e. 80 dp below the top to 120 dp above the bottom.
        view.scanLinePosition = floatValue * (view.framingRect.height() - dpToPx - view.dpToPx(120.0f)) + (view.framingRect.top + dpToPx);
        view.invalidate();
    }

    public ViewfinderAnimListener(CustomViewfinderView customViewfinderView) {
        this.view = customViewfinderView;
    }
}
