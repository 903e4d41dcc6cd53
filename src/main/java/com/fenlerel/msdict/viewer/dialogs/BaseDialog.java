/*
 * Base for dialog fragments whose window size follows the screen. onCreateDialog makes a
 * title-less dialog with a transparent window. onCreateView inflates the subclass layout from
 * getLayoutResId and attaches the layout listener built in onCreate. Each layout pass of that view
 * then calls refreshLayout, which picks fixed or full-screen sizing from the multi_pane_layout
 * boolean resource. Subclasses supply the layout and may change the fixed size or override
 * refreshLayout.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.misc.DeviceUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseDialog extends DialogFragment
{
    /**
     * Run after the fragment's own dismiss handling, when set.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private View.OnLayoutChangeListener layoutListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Empty first content; DialogFragment later sets the inflated fragment view as the dialog
        // content.
        RelativeLayout rl = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(params);

        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(rl);

        if (d.getWindow() != null)
        {
            // With a transparent background only the inflated layout draws, and the window fills
            // the parent until refreshLayout resizes it.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return d;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built once per instance and reused for every view, so onDestroyView can remove the same
        // object it added.
        layoutListener = new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                refreshLayout();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(getLayoutResId(), container, false);
        // Every layout of the root view, the first one included, resizes the window.
        v.addOnLayoutChangeListener(layoutListener);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (getView() != null && layoutListener != null)
            getView().removeOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    protected boolean isMultiPane()
    {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected void refreshLayout()
    {
        if (isMultiPane())
            setDialogSizeFixed();
        else
            setDialogSizeFullScreen();
    }

    public void setDialogSizeFixed()
    {
        try
        {
            Configuration config = getResources().getConfiguration();
            float scale = getResources().getDisplayMetrics().density;
            // The fixed size is used only when the screen is larger than it. With the default 400
            // dp at density 2.0, a 411 dp wide screen gives w = 800 px, while a 360 dp screen
            // gives MATCH_PARENT. Height follows the same rule with 650 dp.
            int w = config.screenWidthDp > getFixedWidth() ? Math.round(getFixedWidth() * scale) : ViewGroup.LayoutParams.MATCH_PARENT;
            int h = config.screenHeightDp > getFixedHeight() ? Math.round(getFixedHeight() * scale) : ViewGroup.LayoutParams.MATCH_PARENT;

            // getDialog() or its window may be null around creation and teardown; the
            // NullPointerException is caught and the size is left unchanged.
            getDialog().getWindow().setLayout(w, h);
        }
        catch (NullPointerException ex) {}
    }

    public void setDialogSizeFullScreen()
    {
        try
        {
            // With a notch the window fills its parent. Otherwise it is sized to the screen in px,
            // so 360 x 640 dp at density 3.0 gives 1080 x 1920 px. Both paths anchor the window to
            // the bottom.
            if (DeviceUtils.hasNotch())
            {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
            else
            {
                Configuration config = getResources().getConfiguration();
                float scale = getResources().getDisplayMetrics().density;
                int w = Math.round(config.screenWidthDp * scale);

                int h = Math.round(config.screenHeightDp * scale);

                getDialog().getWindow().setLayout(w, h);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        }
        catch (NullPointerException ex) {}
    }

    /**
     * Size in dp, scaled by display density before use.
     */
    protected int getFixedWidth() { return 400; }
    protected int getFixedHeight() { return 650; }
    protected abstract int getLayoutResId();
}
