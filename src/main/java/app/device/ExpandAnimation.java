/*
 * Each animation frame writes a height in proportion to the elapsed time into the view's layout
 * params and calls requestLayout.
 */
package app.device;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Grows a view from height 0 to targetHeight, then lets it wrap its content. */
public class ExpandAnimation extends Animation {
    public final View view;
    public final int targetHeight;

    public ExpandAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With targetHeight 300 at time 0.5, the height is 150. The last frame switches to
        // WRAP_CONTENT, so the final height follows the content rather than targetHeight.
        view.getLayoutParams().height = interpolatedTime == 1f
                ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                : (int) (targetHeight * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
