package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.viewer.R;

/** The offer of the document scanner, whose install gives ad-free days. */
public class QuickPdfScannerOfferDialog extends OfferAppDialog
{
    @Override
    protected String getAppName()
    {
        // getString throws while the fragment is detached; the text follows the current locale.
        return getString(R.string.offer_app_quick_pdf_scanner);
    }

    @Override
    protected int getAppIconRes()
    {
        return R.drawable.ic_offer_quick_pdf_scanner;
    }

    @Override
    protected String getPackageName()
    {
        return "com.fenlerel.mobiscanner";
    }

    @Override
    protected int getAdFreeDays()
    {
        // AppSettings holds a separate ad-free day count for this offer.
        return AppSettings.getAdFreeDaysQpdf();
    }
}
