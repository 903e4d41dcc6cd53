/*
 * Keeps one process-wide holder for a loaded AdMob content ad and app-install ad, so one part of
 * the app can store an ad and another can read it back.
 */
package com.fenlerel.monetization;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class NativeAdHolder
{
    /**
     * Created once when the class loads; the private constructor leaves this as the only instance.
     */
    private static NativeAdHolder instance = new NativeAdHolder();

    public static NativeAdHolder getInstance()
    {
        return instance;
    }

    public NativeContentAd getContentAd()
    {
        return contentAd;
    }

    public void setContentAd(NativeContentAd contentAd)
    {
        this.contentAd = contentAd;
    }

    public NativeAppInstallAd getInstallAd()
    {
        return installAd;
    }

    public void setInstallAd(NativeAppInstallAd installAd)
    {
        this.installAd = installAd;
    }

    private NativeContentAd contentAd;
    private NativeAppInstallAd installAd;

    private NativeAdHolder()
    {
    }
}
