package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.viewer.R;

/** The offer of the translator, whose install gives ad-free days. */
public class TranslatorOfferDialog extends OfferAppDialog
{
    @Override
    protected String getAppName()
    {
        // Needs an attached fragment, as getString reads the fragment's resources.
        return getString(R.string.offer_app_translator);
    }

    @Override
    protected int getAppIconRes()
    {
        return R.drawable.ic_offer_translator;
    }

    @Override
    protected String getPackageName()
    {
        return "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
    }

    @Override
    protected int getAdFreeDays()
    {
        // This offer's ad-free days, read from AppSettings on each call.
        return AppSettings.getAdFreeDaysTranslator();
    }
}
