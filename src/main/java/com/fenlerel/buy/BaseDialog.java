/*
 * Shows a dialog fragment that starts as a titleless, transparent, full-screen Dialog and then
 * resizes its window whenever the fragment's content view lays out. onCreate builds the layout
 * listener, onCreateView inflates the subclass layout and attaches that listener, and
 * onDestroyView removes it again, so onCreate must run before onCreateView. Each layout pass calls
 * updateLayout, which picks a size capped in dp for multi-pane screens or the full screen size
 * otherwise. Dismissals are passed on to dismissListener when one is set.
 */
package com.fenlerel.buy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.misc.DeviceUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseDialog extends DialogFragment {

    /**
     * A single instance is kept so that the listener added in onCreateView can be removed in
     * onDestroyView; a new instance could not be removed.
     */
    private OnLayoutChangeListener layoutListener;
    private OnDismissListener dismissListener;

    public BaseDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lp);

        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);

        if (dialog.getWindow() != null) {
            // The transparent drawable replaces the default dialog frame, so only the inflated
            // layout's own background is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        }

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Delegates to updateLayout so that subclasses can change the sizing without touching the
        // listener.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateLayout();
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment machinery attaches the returned view itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        view.addOnLayoutChangeListener(layoutListener);
        return view;
    }

    protected abstract int getLayoutResId();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Read from a boolean resource, so the answer can differ by configuration qualifiers such as
     * screen size.
     */
    protected boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected void updateLayout() {
        if (isMultiPane()) {
            applyScreenSize();
        } else {
            applyFullScreenSize();
        }
    }

    /**
     * Caps each dimension separately and converts the cap from dp to pixels. For example, at
     * density 2.0 with a 600 x 640 dp screen, the width 600 exceeds 400, so w = round(400 * 2.0) =
     * 800 px; the height 640 does not exceed 650, so h stays MATCH_PARENT.
     */
    public void applyScreenSize() {
        try {
            Configuration conf = getResources().getConfiguration();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;

            // A dimension stays MATCH_PARENT, filling the screen, unless the screen is larger than
            // the cap.
            int w = LayoutParams.MATCH_PARENT;
            int h = LayoutParams.MATCH_PARENT;

            if (conf.screenWidthDp > getMaxWidth()) {
                w = Math.round(getMaxWidth() * density);
            }

            if (conf.screenHeightDp > getMaxHeight()) {
                h = Math.round(getMaxHeight() * density);
            }

            // getDialog() or its window may be null at this point; the resulting
            // NullPointerException is caught below and the resize is skipped.
            getDialog().getWindow().setLayout(w, h);
        } catch (NullPointerException e) {
            // dialog or window not available
        }
    }

    /**
     * Fills the screen and anchors the window to the bottom. With a notch, MATCH_PARENT is used.
     * Otherwise the configuration's dp size is converted to pixels; for example, 360 x 640 dp at
     * density 3.0 gives 1080 x 1920 px.
     */
    public void applyFullScreenSize() {
        try {

            if (DeviceUtils.hasNotch()) {
                getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration conf = getResources().getConfiguration();
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                float density = metrics.density;

                int width = Math.round(conf.screenWidthDp * density);

                int height = Math.round(conf.screenHeightDp * density);

                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }

        } catch (NullPointerException e) {
            // dialog or window not available
        }
    }

    /**
     * Height cap in dp, compared against screenHeightDp in applyScreenSize; subclasses may
     * override it.
     */
    protected int getMaxHeight() {
        return 650;
    }

    /**
     * Width cap in dp, compared against screenWidthDp.
     */
    protected int getMaxWidth() {
        return 400;
    }
}
