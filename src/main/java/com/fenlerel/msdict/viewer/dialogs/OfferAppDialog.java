/*
 * Promotes another app and sends the user to its store page. create maps a key to one concrete
 * subclass, which supplies the name, icon, package name and ad-free day count. onCreateView fills
 * the shared offer layout from these values. The download button opens the store, and the close
 * icon dismisses the dialog. Window sizing comes from BaseDialog's layout listener.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.misc.DeviceUtils;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

import java.net.URLEncoder;

public abstract class OfferAppDialog extends BaseDialog implements View.OnClickListener
{
    public static final String TAG = OfferAppDialog.class.getCanonicalName();

    private ImageView closeIcon;
    private TextView downloadText;
    private ImageView appIcon;
    private TextView appNameView;
    private Button downloadButton;

    /**
     * Unknown keys return null, so callers must check the result; a null key makes the string
     * switch throw NullPointerException.
     */
    public static OfferAppDialog create(String name)
    {
        OfferAppDialog d = null;

        switch (name)
        {
            case "media":
                d = new MediaOfferDialog();
                break;
            case "file_commander":
                d = new FileCommanderOfferDialog();
                break;
            case "office":
                d = new OfficeOfferDialog();
                break;
            case "translator":
                d = new TranslatorOfferDialog();
                break;
            case "quick_pdf_scanner":
                d = new QuickPdfScannerOfferDialog();
                break;
        }

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass inflates offer_app_fragment and attaches the resizing listener before
        // these views are looked up.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        closeIcon = v.findViewById(R.id.imageClose);
        downloadText = v.findViewById(R.id.textDownload);
        appIcon = v.findViewById(R.id.imageIcon);
        appNameView = v.findViewById(R.id.textAppName);
        downloadButton = v.findViewById(R.id.buttonDownload);

        int adFree = getAdFreeDays();
        String appName = getAppName();
        // R.string.offer receives the app name as its first argument and the ad-free days as its
        // second.
        String offerText = String.format(getString(R.string.offer), appName, adFree);

        closeIcon.setOnClickListener(this);
        downloadText.setText(offerText);
        appIcon.setImageResource(getAppIconRes());
        appNameView.setText(appName);
        downloadButton.setBackground(ThemeDrawables.getBuyButton(getActivity()));
        downloadButton.setOnClickListener(this);

        adjustMargins();

        return v;
    }

    private void adjustMargins()
    {
        if (DeviceUtils.hasNotch())
        {
            // These casts need both views to sit directly in a RelativeLayout. The margins are
            // changed in place and take effect on the coming layout pass.
            RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeIcon.getLayoutParams();
            RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) appNameView.getLayoutParams();

            closeParams.topMargin = (int) DisplayUtils.dpToPx(40);
            nameParams.topMargin = (int) DisplayUtils.dpToPx(20);
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.offer_app_fragment;
    }

    protected void openStore()
    {
        String app = MSDictApp.getDictionaryBrand(getActivity());

        try
        {
            // Replaces the brand with the URL-encoded app name; if encoding throws, the brand
            // value stays.
            app = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        }
        catch (Exception ex) {}

        // %3D and %26 are an encoded = and &, so the whole referrer stays one query parameter
        // holding utm_source, utm_medium and utm_campaign.
        Uri url = Uri.parse("market://details?id=" + getPackageName() + "&referrer=utm_source%3D" + app + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds");

        Intent goToStore = new Intent(Intent.ACTION_VIEW);
        goToStore.setData(url);

        try
        {
            // Throws when no app handles market URIs; the error is printed and the dialog stays
            // open.
            startActivity(goToStore);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == downloadButton)
        {
            openStore();
        }
        else if (v == closeIcon)
        {
            dismiss();
        }
    }

    protected abstract String getAppName();
    protected abstract int getAppIconRes();
    protected abstract String getPackageName();
    protected abstract int getAdFreeDays();
}
