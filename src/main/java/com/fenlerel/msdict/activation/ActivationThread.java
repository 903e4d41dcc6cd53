/*
 * Runs on its own thread to send a voucher key, product and site numbers and device details to an
 * activation server as an HTTP GET, and reports back through an ActivationListener. run resets the
 * flags, calls verify, and turns any Throwable into onActivationError. verify reads only the first
 * byte of a 2xx reply and passes its value to onActivationResult. The responded flag marks a reply
 * that gave no result, so that case is reported as a NetworkErrorException. Listener callbacks run
 * on this thread, not on the thread that started it.
 */
package com.fenlerel.msdict.activation;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivationThread extends Thread {

    private Context context;
    private ActivationListener listener;
    private String voucherKey;
    private String imei;
    private String hash;
    private String productId;
    private String siteId;
    private boolean checkOnly;
    /**
     * It is volatile because cancel is called from another thread. It only suppresses callbacks
     * and never stops a request that is already running.
     */
    private volatile boolean cancelled;

    /**
     * True from the moment a response arrives until its first body byte has been read; it stays
     * true for a non-2xx status or a missing entity.
     */
    private boolean responded;

    public ActivationThread(Context context, ActivationListener listener,
                            String voucherKey, String imei, String hash,
                            int productid, int siteId, boolean checkOnly) {
        this.context = context;
        this.listener = listener;
        this.voucherKey = voucherKey;
        this.imei = imei;
        this.hash = hash;
        // The ids are kept as decimal strings because they are only used as URL parameters.
        this.productId = new Integer(productid).toString();
        this.siteId = new Integer(siteId).toString();
        this.checkOnly = checkOnly;
    }

    @Override
    public void run() {
        // Because the flag is reset here, a cancel() made before start() has no effect; cancelling
        // works only once run has begun.
        cancelled = false;
        responded = false;
        try {
            verify();
        } catch (Throwable t) {
            if (!cancelled) {
                if (listener != null)
                    listener.onActivationError(t);
            }
        }
    }

    private void verify() throws ClientProtocolException, IOException {
        // Build fields can be null; empty strings are used instead so URLEncoder.encode always
        // gets a value.
        String device = Build.DEVICE != null ? Build.DEVICE : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String url = String.format(
                // The server's address is the "activation.server" system property where one is set.
                System.getProperty("activation.server", "https://www.vendor.example") + "/voucher_verify.php?key=%1$s&PID=%2$s&SiteID=%3$s&platform=16&device=%4$s&manufacturer=%5$s",
                URLEncoder.encode(voucherKey, "UTF-8"),
                URLEncoder.encode(productId, "UTF-8"),
                URLEncoder.encode(siteId, "UTF-8"),
                URLEncoder.encode(device, "UTF-8"),
                URLEncoder.encode(manufacturer, "UTF-8")
        );
        // The optional parameters are added only when present, and each value is URL-encoded.
        if (imei != null)
            url += "&imei=" + URLEncoder.encode(imei, "UTF-8");
        if (hash != null)
            url += "&hash=" + URLEncoder.encode(hash, "UTF-8");
        if(checkOnly)
            url += "&check=true";
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(httpGet);
        responded = true;
        StatusLine statusLine = response.getStatusLine();
        // Integer division accepts every status from 200 to 299.
        if (statusLine.getStatusCode() / 100 == 2) {
            HttpEntity entity = response.getEntity();
            if(entity != null) {
                InputStream in = entity.getContent();
                // Only one byte is read. A character '0'..'9' becomes 0..9, so a body "3ok" yields
                // 3; any other byte is passed on unchanged, and an empty body gives -1.
                int c = in.read();
                try {
                    in.close();
                } catch (IOException e) {
                }
                // Clearing the flag marks success, so the error report below is skipped.
                responded = false;
                if (c >= '0' && c <= '9')
                    c -= '0';
                if(!cancelled) {
                    notifyResult(c);
                }
            }
        }
        // This is reached with responded still true for a non-2xx status or a 2xx reply with no
        // entity.
        if (responded) {
            if (!cancelled) {
                if (listener != null) {
                    listener.onActivationError(new NetworkErrorException("Activation failed."));
                }
            }
        }
    }

    private void notifyResult(final int result) {
        if(listener != null) {
            listener.onActivationResult(result);
        }
    }

    /**
     * A result already delivered is not undone; only callbacks that come after this call are
     * suppressed.
     */
    public void cancel() {
        cancelled = true;
    }
}
