/*
 * Toggle button that never takes on elevation: every setElevation call reaches the superclass as
 * 0, whatever value is passed, and the constructors only delegate.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleButtonNoElevation extends ToggleButton {

    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonNoElevation(Context context) {
        super(context);
    }

    /**
     * Zero is also what any caller or style setting elevation will end up with.
     */
    @Override
    public void setElevation(float elevation) {
        super.setElevation(0);
    }
}
