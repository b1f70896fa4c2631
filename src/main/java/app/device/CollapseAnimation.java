/*
 * Each animation frame writes a smaller height into the view's layout params and calls
 * requestLayout, so the view must already have layout params.
 */
package app.device;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Shrinks a view from startHeight to 0, then hides it. */
public class CollapseAnimation extends Animation {
    public final View view;
    public final int startHeight;

    public CollapseAnimation(View view, int startHeight) {
        this.view = view;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The last frame hides the view and leaves its height as it was.
        if (interpolatedTime == 1f) {
            view.setVisibility(View.GONE);
        } else {
            // With startHeight 200 at time 0.25, the height is 200 - 50 = 150.
            view.getLayoutParams().height = startHeight - (int) (startHeight * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
