package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * A section that a toggle button (its "hider") hides while checked and shows again when unchecked.
 */
public class CoordinatorShowHideLayout extends CoordinatorLayout {

    public CoordinatorShowHideLayout(Context context) {
        super(context);
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHiderButton(CompoundButton hider) {
        // The button's state at hookup is applied at once, because the listener only hears later
        // changes.
        setVisibility(hider.isChecked() ? GONE : VISIBLE);
        // This replaces any checked-change listener the button already had, so a button can hide
        // only one section.
        hider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                setVisibility(checked ? GONE : VISIBLE);
            }
        });
    }
}
