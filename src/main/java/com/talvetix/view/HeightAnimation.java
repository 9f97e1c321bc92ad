/*
 * Animates a view's layout height from a start value to a target value, setting the height and
 * requesting a new layout on each frame.
 */
package com.talvetix.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    private int _initialHeight;
    private int _targetHeight;
    private View _view;

    public HeightAnimation(View view, int initialHeight, int targetHeight) {
        _view = view;
        _initialHeight = initialHeight;
        _targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Interpolates linearly and truncates to int. For example, a start of 100, a target of 300
        // and a time of 0.5 give 200.
        int height = (int)( (_targetHeight - _initialHeight) * interpolatedTime ) + _initialHeight;
        _view.getLayoutParams().height = height;
        _view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
