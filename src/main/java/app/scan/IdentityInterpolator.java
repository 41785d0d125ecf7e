package app.scan;

import android.animation.TimeInterpolator;

import com.example.wlbsdt.CustomViewfinderView;

/**
 * A linear interpolator: it returns its input unchanged, so the animation runs at constant speed.
 */
public final class IdentityInterpolator implements TimeInterpolator {
    public static final IdentityInterpolator INSTANCE = new IdentityInterpolator();
    public final float getInterpolation(float f) {
        int i = CustomViewfinderView.DEFAULT_MODE;
        return f;
    }
}
