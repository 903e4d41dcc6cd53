/*
 * Shows a grid of installed apps that accept a plain-text send and shares a store link through
 * whichever one the user taps. onCreateView sets up the window, queries the package manager once
 * per fragment instance, and binds the results to AppAdapter. A tap fills the shared shareIntent,
 * launches that app directly and marks invited; onDismiss logs when nothing was shared. A
 * throttled layout listener keeps the window size and grid column count in step with the screen.
 * The static shareApp sends similar text through the system chooser instead.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.views.CoordinatorShowHideLayout;

import java.util.List;

public class ShareAppDialog extends DialogFragment
{
    /**
     * Run from onDismiss when non-null.
     */
    private Runnable dismissCallback;
    private View.OnLayoutChangeListener layoutListener;
    /**
     * Time of the last resize in ms; starting at 0 lets the first layout pass through.
     */
    private long lastLayoutTime;

    /**
     * Whether any app was launched from the grid since the view was created.
     */
    private boolean invited;
    private List<ResolveInfo> appList;
    /**
     * One intent serves the whole dialog. The package query uses it, and each tap overwrites its
     * extras and target component.
     */
    private Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");

    private GridLayoutManager layoutManager;
    private LinearLayout outsideContainer;
    private CoordinatorShowHideLayout inviteLayout;
    private CollapsingToolbarLayout toolbarLayout;
    private ImageButton closeButton;
    private CompoundButton hiderButton;
    private RecyclerView itemsList;
    private AppAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        lastLayoutTime = 0;
        layoutListener = new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Resize at most once every 300 ms
                long now = System.currentTimeMillis();
                if ((now - lastLayoutTime) > 300)
                {
                    lastLayoutTime = now;
                    updateDialogSize();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Without a dialog window, as when the fragment is not shown as a dialog, there is nothing
        // to style, so it closes itself and returns no view.
        if (getDialog() == null || getDialog().getWindow() == null)
        {
            dismiss();
            return null;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
        // Window features must be requested before content is set, and DialogFragment sets the
        // content only after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent; the window size is set separately in updateDialogSize.
        View v = inflater.inflate(R.layout.share_dialog, null, false);
        toolbarLayout = v.findViewById(R.id.imageContainer);
        inviteLayout = v.findViewById(R.id.includeInvites);
        outsideContainer = v.findViewById(R.id.linearOutsideContainer);
        closeButton = v.findViewById(R.id.buttonClose);
        hiderButton = v.findViewById(R.id.hider);
        itemsList = v.findViewById(R.id.items);

        inviteLayout.setHiderButton(hiderButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // shareIntent is the plain-text send intent; its extras are only added at tap time.
        if (appList == null)
        {
            PackageManager pm = getActivity().getPackageManager();
            appList = pm.queryIntentActivities(shareIntent, 0);
        }
        // Starts at 3 columns; updateGridSpan switches to 4 on wide screens.
        layoutManager = new GridLayoutManager(getContext(), 3);
        updateGridSpan();

        itemsList.setLayoutManager(layoutManager);
        adapter = new AppAdapter(appList, getActivity().getPackageManager());
        itemsList.setAdapter(adapter);

        // Reset for each new view so a recreated dialog tracks invites afresh.
        invited = false;
        v.addOnLayoutChangeListener(layoutListener);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Kept while the view lives, so the window follows layout changes after a stop too.
        if (getView() != null && layoutListener != null)
            getView().removeOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        super.onDismiss(dialogInterface);
        // Drops the adapter, which holds the app list and package manager.
        adapter = null;

        if (dismissCallback != null)
            dismissCallback.run();

        // Logged on every dismissal with no tap in the grid, including through the close button.
        if (!invited)
            PromoTracker.logAnalyticsEvent(getActivity(), "Invite_Friends_Dismiss_No_Invites");
    }

    /**
     * Shows this dialog's own grid of the apps that can send the share text.
     */
    public static ShareAppDialog show(FragmentActivity a)
    {
        ShareAppDialog dialog = new ShareAppDialog();
        dialog.show(a.getSupportFragmentManager(), "ShareAppDialog");
        return dialog;
    }

    public static void shareApp(Activity a)
    {
        // Unlike the grid, this uses the system chooser and takes the link from
        // AppSettings.getStoreUrl instead of building a Play Store URL.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, buildShareSubject(a));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildShareText(a));

        a.startActivity(Intent.createChooser(shareIntent, a.getString(R.string.share_app)));
    }

    private static String buildShareText(Activity a)
    {
        return buildShareSubject(a) + AppSettings.getStoreUrl(a);
    }

    /**
     * Returns "Download <title> FREE " for the free version and "Download <title> " for the full
     * one. The title is the app name when full and the dictionary name otherwise. If the lookup
     * throws, the title stays empty, giving "Download  FREE ". The trailing space separates the
     * subject from the link in the share text.
     */
    private static String buildShareSubject(Activity a)
    {
        String title = "";
        DictionaryManager dm = DictionaryManager.getInstance(a);
        dm.isLegacyCache();
        String freeIndicator = " ";
        if (!MSDictApp.isFullVersion(a))
            freeIndicator = " FREE ";
        try
        {
            if (MSDictApp.isFullVersion(a))
                title = a.getString(R.string.app_name);
            else
                title = dm.getDictionaryName();
        }
        catch (Exception ex)
        {
            if (MSDictApp.printShareErrors)
                ex.printStackTrace();
        }
        return "Download " + title + freeIndicator;
    }

    /**
     * Same result as buildShareSubject, built from the fragment's own context and activity.
     */
    private String getShareSubject()
    {
        String title = "";
        DictionaryManager dm = DictionaryManager.getInstance(getContext());
        dm.isLegacyCache();
        String freeIndicator = " ";
        if (!MSDictApp.isFullVersion(getActivity()))
            freeIndicator = " FREE ";
        try
        {
            if (MSDictApp.isFullVersion(getActivity()))
                title = getString(R.string.app_name);
            else
                title = dm.getDictionaryName();
        }
        catch (Exception ex)
        {
            if (MSDictApp.printShareErrors)
                ex.printStackTrace();
        }
        return "Download " + title + freeIndicator;
    }

    private String getShareText()
    {
        // Appends a Play Store details link, built from the host's package name, right after the
        // subject's trailing space.
        String url = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        return getShareSubject() + url;
    }

    private void updateGridSpan()
    {
        // getResources throws when the fragment is detached, and layout changes can arrive at any
        // time, so this returns early then.
        if (!isAdded() || getResources() == null)
            return;

        Configuration config = getResources().getConfiguration();

        if (layoutManager != null)
        {
            // A screen wider than 440 dp gives 4 columns (a 480 dp screen, for example), while 360
            // dp gives 3. The 440 dp matches the width cap in updateDialogSize.
            if (config.screenWidthDp > 440)
                layoutManager.setSpanCount(4);
            else
                layoutManager.setSpanCount(3);
        }
    }

    public void updateDialogSize()
    {
        try
        {
            // The context, dialog or window may be null around attach and detach; the
            // NullPointerException is caught and nothing changes.
            Configuration config = getContext().getResources().getConfiguration();

            float scale = getContext().getResources().getDisplayMetrics().density;
            // Width is capped at 440 dp, or 300 dp on narrower screens; MATCH_PARENT for
            // screens of 300 dp or less. At density 2.0 a 480 dp screen gives 880 px.
            int w = config.screenWidthDp > 440 ? Math.round(440 * scale) : (config.screenWidthDp > 300 ? Math.round(300 * scale) : ViewGroup.LayoutParams.MATCH_PARENT);
            // Height is capped at 566 dp; on shorter screens MATCH_PARENT fills the height.
            int h = config.screenHeightDp > 566 ? Math.round(566 * scale) : ViewGroup.LayoutParams.MATCH_PARENT;

            getDialog().getWindow().setLayout(w, h);
            // Dims the activity behind to 60%.
            getDialog().getWindow().setDimAmount(0.6f);

            // The column count is refreshed together with the size, so a rotation updates both.
            updateGridSpan();
        }
        catch (NullPointerException ex) {}
    }

    /**
     * Binds each ResolveInfo to a label and icon, and makes its item launch that app with the
     * share text.
     */
    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private List<ResolveInfo> apps;
        private PackageManager packageManager;

        public AppAdapter(List<ResolveInfo> apps, PackageManager pm)
        {
            super();

            this.apps = apps;
            packageManager = pm;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_app_item, viewGroup, false);
            return new AppViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
        {
            final AppViewHolder vh = (AppViewHolder) viewHolder;
            ImageView iconView = vh.iconView;
            TextView nameView = vh.nameView;

            // Label and icon are loaded from the package manager on every bind.
            ResolveInfo ri = apps.get(position);
            nameView.setText(ri.loadLabel(packageManager));
            iconView.setImageDrawable(ri.loadIcon(packageManager));

            vh.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Finds the app by the position captured at bind time.
                    ActivityInfo a = apps.get(position).activityInfo;
                    // Setting the component sends the intent straight to that activity, with no
                    // chooser.
                    ComponentName name = new ComponentName(a.applicationInfo.packageName, a.name);

                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getShareSubject());
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareText());
                    shareIntent.setComponent(name);
                    getActivity().startActivity(shareIntent);

                    // Marked after launching, so onDismiss skips its no-invites event.
                    invited = true;

                    if (a.packageName != null)
                    {
                        // Dots become underscores before the package name is logged as the event
                        // value, and long names are shortened.
                        String pkg = a.packageName.replace('.', '_');
                        if (pkg.length() > 32)
                            pkg = pkg.substring(0, 31);
                        PromoTracker.logEvent(getActivity(), "Invite_Friends_Invite", pkg);
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return apps.size();
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Refers to the same view as RecyclerView.ViewHolder.itemView, under the same name.
         */
        public View itemView;
        public ImageView iconView;
        public TextView nameView;

        public AppViewHolder(View v)
        {
            super(v);

            itemView = v;
            iconView = v.findViewById(R.id.imageAppIcon);
            nameView = v.findViewById(R.id.textAppName);
        }
    }
}
