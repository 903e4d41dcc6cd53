package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of the installed dictionary app (of this publisher) that answers tap-to-translate; the
 * last entry opens the market instead of being chosen.
 */
public class DictChoiceListPreference extends ListPreference {
    public interface OpenMarketListener {
        void openMarket();
    }

    private static final String VALUE_MARKET = "market";
    private OpenMarketListener openMarketListener;

    public DictChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PackageManager pm = context.getPackageManager();
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> packages = new ArrayList<>();
        // One app may have several receivers. Only its first is listed, which keeps entries and
        // values paired by index.
        for (ResolveInfo info : TTTReceiver.queryTttReceivers(context)) {
            if (!packages.contains(info.activityInfo.packageName)) {
                names.add(info.activityInfo.applicationInfo.loadLabel(pm));
                packages.add(info.activityInfo.packageName);
            }
        }
        // The market entry is always last, even when no dictionary app is installed.
        names.add(context.getString(R.string.settings_ttt_more_dicts));
        packages.add(VALUE_MARKET);
        setEntries(names.toArray(new CharSequence[0]));
        setEntryValues(packages.toArray(new CharSequence[0]));
    }

    public void setOpenMarketListener(OpenMarketListener listener) {
        openMarketListener = listener;
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // The market choice opens the market and returns false, so the stored value stays the
        // previously chosen app.
        if (VALUE_MARKET.equals(newValue)) {
            if (openMarketListener != null) {
                openMarketListener.openMarket();
            }
            return false;
        }
        return super.callChangeListener(newValue);
    }
}
