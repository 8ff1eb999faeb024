package ca.welvirix.app.services.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its height at the first frame to targetHeight.
 */
public class FluidAnimation extends Animation {
    int originalHeight;
    int targetHeight;
    View view;
    public FluidAnimation(View view, int targetHeight){
        this.view = view;
        this.targetHeight = targetHeight;
        // -1 marks the start height as unread; it is taken on the first frame so it reflects the
        // view's laid-out size then.
        this.originalHeight = -1;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        //Animate the height
        if(originalHeight == -1) //The original height is not initialized
            originalHeight = this.view.getHeight();

        // Both branches give the same linear result; e.g. from 200 to 50 at time 0.4 gives 200 -
        // 60 = 140.
        if(targetHeight < originalHeight){
            view.getLayoutParams().height = originalHeight - (int)((originalHeight-targetHeight) * interpolatedTime);
        }else{
            view.getLayoutParams().height = originalHeight + (int)((targetHeight-originalHeight) * interpolatedTime);
        }
        // Changing the layout params alone does not redraw; the layout pass is what applies the
        // new height.
        view.requestLayout();
    }

    /**
     * This method is called after the animation starts
     * and allows the animation to initialize itself.
     *
     * @param width      The width of the view to which the animation is being applied
     * @param height     The height of the view to which the animation is being applied
     * @param parentWidth   The width of the view's container
     * @param parentHeight  The height of the view's container
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Indicates whether this animation can change the bounds of the view.
     *
     * @return true if the animation can potentially change the bounds of the View,
     * false otherwise
     */
    @Override
    public boolean willChangeBounds() {
        // True because the height changes on every frame.
        return true;
    }
}
