package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.viewer.R;

/** The offer of the file manager, whose install gives ad-free days. */
public class FileCommanderOfferDialog extends OfferAppDialog
{
    @Override
    protected String getAppName()
    {
        // getString needs the fragment attached; the name follows the current locale's resources.
        return getString(R.string.offer_app_file_commander);
    }

    @Override
    protected int getAppIconRes()
    {
        return R.drawable.ic_offer_file_commander;
    }

    @Override
    protected String getPackageName()
    {
        // The offered app's package name, fixed here.
        return "com.fenlerel.fileman";
    }

    @Override
    protected int getAdFreeDays()
    {
        return AppSettings.getAdFreeDaysFc();
    }
}
