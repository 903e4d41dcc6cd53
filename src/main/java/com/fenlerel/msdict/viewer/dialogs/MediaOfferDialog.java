package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.viewer.R;

/** The offer of the media reader, whose install gives ad-free days. */
public class MediaOfferDialog extends OfferAppDialog
{
    @Override
    protected String getAppName()
    {
        // Read from resources on each call, so this needs the fragment attached.
        return getString(R.string.offer_app_media);
    }

    @Override
    protected int getAppIconRes()
    {
        return R.drawable.ic_offer_media;
    }

    @Override
    protected String getPackageName()
    {
        return "com.fenlerel.ubreader_west";
    }

    @Override
    protected int getAdFreeDays()
    {
        // The ad-free days for this offer alone come from AppSettings.
        return AppSettings.getAdFreeDaysMedia();
    }
}
