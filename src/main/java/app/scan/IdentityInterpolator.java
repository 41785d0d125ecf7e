/*
 * Time interpolator that returns its input unchanged, giving linear animation timing through one
 * shared instance.
 */
package app.scan;

import android.animation.TimeInterpolator;

public final class IdentityInterpolator implements TimeInterpolator {
    public static final IdentityInterpolator INSTANCE = new IdentityInterpolator();
    public final float getInterpolation(float f) {
        return f;
    }
}
