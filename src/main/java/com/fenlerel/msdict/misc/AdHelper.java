package com.fenlerel.msdict.misc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The ad rules and the search list's banners. Ads show only to an unpaid user: no premium,
 * subscription or licence, and no partner-app reward running (OfferManager's pending offer).
 * Each ad kind then follows its own order in the remote config, where "none" ends it.
 */
public class AdHelper {

    /** Told when a list banner has loaded, and when the ad state changes (old ads are stale). */
    public interface AdListener {
        void onAdLoaded(Context ctx, String screenId, String screenViewSize, Bitmap bmp, int adCount);

        void onAdsReset(Context ctx);
    }

    private static final AdHelper instance = new AdHelper();

    /**
     * Weak keys: a listener held only by this set is dropped, so registering does not keep it
     * alive.
     */
    private final Set<AdListener> listeners = Collections.newSetFromMap(new WeakHashMap<AdListener, Boolean>());
    private String lastAdKey;
    private int adCount;

    public static AdHelper getInstance() {
        return instance;
    }

    /** The one ads-on rule: an unpaid user with no partner-app reward running. */
    public static boolean isAdsEnabled(Context context) {
        return !MSDictApp.hasFullAccess(context) && !OfferManager.processPendingOffer(context);
    }

    /** AdMob needs its application id in the manifest, or the SDK refuses to start. */
    public static boolean isAdmobEnabled(Context context) {
        // With ads off there is no AdMob either, and the manifest is not read.
        if (!isAdsEnabled(context))
            return false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null
                    && !TextUtils.isEmpty(info.metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Has no setup check of its own; it gives the same answer as isAdsEnabled.
     */
    public static boolean isFacebookEnabled(Context context) {
        return isAdsEnabled(context);
    }

    public synchronized void addListener(AdListener listener) {
        listeners.add(listener);
    }

    /**
     * A snapshot, so listeners run outside the lock and may register others meanwhile.
     */
    private synchronized ArrayList<AdListener> copyListeners() {
        return new ArrayList<AdListener>(listeners);
    }

    /**
     * The key of the list banners now due: the list ad unit, or "none" when ads are off. When it
     * differs from the last one the listeners are told the old ads are stale.
     */
    public String getAdKey(Context ctx) {
        String unit = DictionaryManager.getInstance(ctx).getAdUnitIdList();
        String key = isAdsEnabled(ctx) && !TextUtils.isEmpty(unit) ? unit : "none";
        boolean changed;
        synchronized (this) {
            // The first call only records the key; changes are reported from the second call on.
            changed = lastAdKey != null && !lastAdKey.equals(key);
            lastAdKey = key;
        }
        // Listeners are told outside the lock.
        if (changed)
            for (AdListener l : copyListeners())
                l.onAdsReset(ctx);
        return key;
    }

    /** A list banner of width by height dp, or an empty row while ads are off. */
    public View createBanner(final Context ctx, int width, int height) {
        final String unit = getAdKey(ctx);
        if ("none".equals(unit) || !isAdmobEnabled(ctx)) {
            // A GONE view keeps the row in the list but takes no space.
            View empty = new View(ctx);
            empty.setVisibility(View.GONE);
            return empty;
        }
        // Passed to listeners as the view size, e.g. "320x50".
        final String size = width + "x" + height;
        AdView adView = new AdView(ctx);
        // The list may not be measured yet: then the banner takes the full width.
        adView.setAdSize(new AdSize(width > 0 ? width : AdSize.FULL_WIDTH, height));
        adView.setAdUnitId(unit);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                int count;
                synchronized (AdHelper.this) {
                    // One counter for all banners; it keeps counting across ad key changes.
                    count = ++adCount;
                }
                for (AdListener l : copyListeners())
                    l.onAdLoaded(ctx, unit, size, null, count);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /** Downloads a picture scaled down to fit about width by height px; null when it fails. */
    public static Bitmap loadBitmap(URL url, int width, int height) {
        try {
            byte[] data = read(url);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the size. Example: a 1000x800 picture for 200x150 halves
            // while both halves stay large enough, giving sample 4 and a 250x200 bitmap.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
                sample *= 2;
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            // Also null when BitmapFactory cannot decode the bytes.
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try (InputStream in = conn.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads to the end of the stream and holds the whole response in memory.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // The stream is closed by try-with-resources, then the connection is dropped.
            conn.disconnect();
        }
    }
}
