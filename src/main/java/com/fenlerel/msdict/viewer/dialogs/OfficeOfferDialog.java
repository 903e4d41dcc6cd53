package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.viewer.R;

/** The offer of the office suite, whose install gives ad-free days. */
public class OfficeOfferDialog extends OfferAppDialog
{
    @Override
    protected String getAppName()
    {
        // Resolved from resources each call; the fragment must be attached.
        return getString(R.string.offer_app_office);
    }

    @Override
    protected int getAppIconRes()
    {
        return R.drawable.ic_offer_office;
    }

    @Override
    protected String getPackageName()
    {
        // The offered app's package name, fixed here.
        return "com.fenlerel.office";
    }

    @Override
    protected int getAdFreeDays()
    {
        return AppSettings.getAdFreeDaysOffice();
    }
}
