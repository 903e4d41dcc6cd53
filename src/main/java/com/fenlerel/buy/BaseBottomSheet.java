/*
 * Shows a bottom-sheet dialog whose content comes from a layout chosen by the subclass, and
 * resizes the dialog window on every layout pass of that content. The size depends on three cases,
 * checked in order: the multi-pane resource flag, a phone layout, and otherwise a default size; in
 * every case the window is anchored to the bottom. Subclasses change sizes by overriding the
 * getters, and getHeightOffset shifts the heights they return. On dismissal, the hosting activity
 * is told when it implements DialogInterface.OnDismissListener.
 */
package com.fenlerel.buy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseBottomSheet extends BottomSheetDialogFragment implements View.OnLayoutChangeListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view gets no layout params from a container;
        // the dialog window's size is set in onLayoutChange instead.
        View view = View.inflate(getContext(), getLayoutResId(), null);
        // The fragment listens to its own view, so the window size is applied again after every
        // relayout, for example after a configuration change.
        view.addOnLayoutChangeListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // The dismissal reaches the activity only when the activity implements the listener;
        // otherwise it ends here.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout changes can arrive while the fragment is detached or before the dialog has a
        // window, so every sizing step is skipped until all three exist.
        if (getActivity() != null && getDialog() != null && getDialog().getWindow() != null) {
            // The multi-pane flag is checked first, so it takes priority over the phone-layout
            // check.
            if (isMultiPaneLayout()) {
                getDialog().getWindow().setLayout(getMultiPaneWidth(), getMultiPaneHeight());
            } else if (DisplayUtils.isPhoneLayout(getActivity())) {
                getDialog().getWindow().setLayout(getFullWidth(), getFallbackHeight());
            } else {
                // On this branch the height is getDefaultHeight(), -2 with the default offset, which
                // equals WRAP_CONTENT.
                getDialog().getWindow().setLayout(getDefaultWidth(), getDefaultHeight());
            }
            // Bottom gravity is applied after whichever size was chosen.
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * With a nonzero offset the result is a pixel height rather than WRAP_CONTENT; for example, an
     * offset of 100 gives 98.
     */
    protected int getDefaultHeight() {
        return getHeightOffset() - 2;
    }

    protected abstract int getLayoutResId();

    /**
     * Added to every height getter, and in the same unit as their pixel results.
     */
    protected int getHeightOffset() {
        return 0;
    }

    /**
     * 450 dp is converted to pixels first, then the offset is added.
     */
    protected int getFallbackHeight() {
        return (int) DisplayUtils.dpToPx(450f) + getHeightOffset();
    }

    protected int getMultiPaneHeight() {
        return (int) DisplayUtils.dpToPx(450f) + getHeightOffset();
    }

    protected int getDefaultWidth() {
        return (int) DisplayUtils.dpToPx(400f);
    }

    /**
     * Width used only when the multi-pane flag is set; the phone case uses getFullWidth instead.
     */
    protected int getMultiPaneWidth() {
        return (int) DisplayUtils.dpToPx(400f);
    }

    private boolean isMultiPaneLayout() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected int getFullWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
