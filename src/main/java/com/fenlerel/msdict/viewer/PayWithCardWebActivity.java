/*
 * Hosts a card-payment checkout page in a WebView and turns what the page reports back into an
 * activity result. The payment URL is built from the current purchase, the user id, a stored nonce
 * and the app title, then passed through TlsSocketFactory.resolveRedirects, whose onResolved
 * callback loads the final URL. The page signals the app through the fragment of each finished
 * URL: its host picks an action that tints the bars, marks a CVV dialog, stores a nonce or
 * delivers the result. Load errors and a background timeout thread both end in onLoadError, which
 * shows a retry message when offline and otherwise finishes with an error code. Every finish sets
 * RESULT_OK with a RESPONSE_CODE extra: 0 success, 1 cancelled, 6 bad result, 50 load failure.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.billing.Purchase;
import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.net.tls.TlsSocketFactory;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayWithCardWebActivity extends ThemeActivity implements TlsSocketFactory.RedirectListener
{
   /**
    * Pattern for the createTime value of a result fragment; parseDate uses it with the default
    * locale.
    */
   private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   /**
    * Watchdog thread that calls onLoadError with TIMEOUT_ERROR_CODE once the configured timeout
    * has passed since the thread started, unless stopWatching is called first.
    */
   private class PageTimeoutThread extends Thread
   {
      /**
       * Start of the timed window, set once in run; zero means the timeout has already fired,
       * which stops it from firing again.
       */
      private volatile long lastActivityTime;
      private volatile boolean stopped = false;

      /**
       * Timeout in milliseconds from AppSettings, compared against the elapsed time in run.
       */
      private int timeoutMillis = AppSettings.getWebCheckoutTimeout();

      @Override
      public void run()
      {
         // The timeout is measured from here; nothing later restarts the window, so a page load
         // that takes longer than timeoutMillis from thread start fires it.
         lastActivityTime = System.currentTimeMillis();
         while (!stopped && !isInterrupted())
         {
            try
            {
               // Example: with a 30000 ms timeout the check passes on the first two-second poll
               // after 30 s, so the error arrives up to 2 s late.
               if (lastActivityTime != 0)
               {
                  if (System.currentTimeMillis() - lastActivityTime > timeoutMillis)
                  {
                     fireTimeout();
                  }
               }
               // The catch below clears the interrupt flag, so the loop ends after an interrupt
               // only because onDestroy sets stopped before interrupting.
               Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
            }
         }
      }

      /**
       * Posts to the UI thread because onLoadError touches views; skipped once the activity is
       * finishing.
       */
      private void fireTimeout()
      {
         if (!isFinishing())
         {
            runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // Zeroing the start time before reporting keeps the next poll from posting a
                  // second timeout.
                  resetTimer();
                  onLoadError(TIMEOUT_ERROR_CODE, null, null);
               }
            });
         }
      }

      /**
       * Called only on the UI thread; the volatile field makes the zero visible to the polling
       * thread.
       */
      private void resetTimer()
      {
         lastActivityTime = 0;
      }

      private void stopWatching()
      {
         stopped = true;
      }

      /**
       * Interrupt wakes the two-second sleep so a stopped thread exits promptly; any failure from
       * the base call is swallowed.
       */
      @Override
      public void interrupt()
      {
         try
         {
            super.interrupt();
         }
         catch (Throwable ignored)
         {
         }
      }
   }

   /**
    * Negative code chosen so it cannot clash with an HTTP status; onLoadError uses it to log
    * Time_Out_Page.
    */
   private static final int TIMEOUT_ERROR_CODE = -100;

   /**
    * Serializable so it can travel in the result Intent under INAPP_PURCHASE_DATA.
    */
   public static class PurchaseInfo implements Serializable
   {
      public String productId;
      public String transactionId;
      public Date purchaseTime;
   }

   /**
    * Forwards WebView navigation, page and error events to the activity's handlers.
    */
   private class PayWebViewClient extends WebViewClient
   {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // The activity hook decides first; returning false lets the WebView load the URL itself.
         boolean ret = onNavigationRequested(view, url);
         if (!ret)
            ret = super.shouldOverrideUrlLoading(view, url);
         return ret;
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
         boolean ret = onNavigationRequested(view, request.getUrl().toString());
         if (!ret)
            ret = super.shouldOverrideUrlLoading(view, request);
         return ret;
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
         handlePageFinished(url);
         super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         onLoadStarted();
         hideErrorText(url);
         super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         onLoadError(errorCode, description, failingUrl);
      }

      /**
       * Network-level failure on API 23 and later; a missing error becomes code -1 with no
       * description.
       */
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         String failingUrl = null;
         if (request != null && request.getUrl() != null)
         {
            failingUrl = request.getUrl().toString();
         }
         int code = error != null ? error.getErrorCode() : -1;
         String description = error != null ? error.getDescription().toString() : null;
         onLoadError(code, description, failingUrl);
      }

      /**
       * Fires for subresources as well as the main page, so any HTTP error status reaches
       * onLoadError; a null request leaves failingUrl null through the catch.
       */
      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
      {
         String failingUrl = null;
         int errorCode = -1;
         String description = null;
         if (errorResponse != null)
         {
            errorCode = errorResponse.getStatusCode();
            description = errorResponse.getReasonPhrase();
         }

         try
         {
            failingUrl = request.getUrl().toString();
         }
         catch (Exception ignored)
         {
         }
         onLoadError(errorCode, description, failingUrl);
         super.onReceivedHttpError(view, request, errorResponse);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      /**
       * Reports the SSL failure before the base call handles the SslErrorHandler.
       */
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
      {
         onLoadError(ERROR_FAILED_SSL_HANDSHAKE, "SSL error", error.getUrl());
         super.onReceivedSslError(view, handler, error);
      }
   }

   /**
    * Installed only when the show_progress_bar extra is true; drives the progress bar and stops
    * the timeout once a load reaches 100.
    */
   private class ProgressChromeClient extends WebChromeClient
   {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage)
      {
         // Returning true marks console messages as handled, so page console output is dropped.
         return true;
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress)
      {
         // Any progress below 100 shows the bar again, so a later navigation redisplays it.
         if (newProgress < 100)
         {
            showProgressBar();
            onProgressStarted();
         }
         else
         {
            // A completed load ends the watchdog; without this client the timer is stopped only by
            // onLoadError or onDestroy.
            hideProgressBar();
            stopTimer();
         }
      }
   }

   private WebView webView;
   protected ProgressBar progressBar;
   protected TextView errorText;
   protected String errorUrl;
   protected boolean showErrorOnWarning;
   private String paymentUrl;
   private Toolbar toolbar;
   /**
    * Set when the page sends the colors action; once true, onLoadError ignores further errors
    * instead of finishing.
    */
   private boolean colorsApplied;
   /**
    * True while the page reports a CVV dialog; back then navigates the WebView history instead of
    * cancelling. Cleared on every finished page.
    */
   private boolean cvvDialogShown;
   /**
    * Guards both the Page_Loaded and Time_Out_Page events, so whichever comes first is the only
    * one logged.
    */
   private boolean loadReported;
   private boolean errorReported;
   private boolean timeoutReported;
   /**
    * Created in onCreate and cleared in onDestroy; stopTimer and onLoadError only stop it.
    */
   private PageTimeoutThread timeoutThread;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Window flags must be set before super.onCreate so later setStatusBarColor calls take
      // effect.
      configureWindowFlags();
      super.onCreate(savedInstanceState);

      if (!isMultiPaneLayout())
      {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }

      setContentView(R.layout.activity_pay_with_card);

      toolbar = findViewById(R.id.toolbar);
      webView = findViewById(R.id.webView);
      progressBar = findViewById(R.id.webview_progress_bar);
      errorText = findViewById(R.id.webview_error_text);
      setupWebView();

      errorText.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            retryLoad();
         }
      });

      showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

      // A fresh start resolves and loads the payment URL; after recreation the WebView restores
      // its own history instead.
      if (savedInstanceState == null)
      {
         loadPaymentPage();
      }
      else
      {
         webView.restoreState(savedInstanceState);
      }

      // Kept for retryLoad, which reloads this URL directly without redirect resolution.
      paymentUrl = buildPaymentUrl();
      loadReported = false;
      errorReported = false;
      timeoutReported = false;

      setupToolbar();

      // Started even after state restore, so a restored page is also subject to the timeout.
      timeoutThread = new PageTimeoutThread();
      timeoutThread.start();
   }

   protected void stopTimer()
   {
      if (timeoutThread != null)
      {
         timeoutThread.stopWatching();
      }
   }

   @Override
   protected void onResume()
   {
      webView.onResume();
      // Coming back with the error message showing retries the load, e.g. after the user has
      // turned the network back on.
      if (errorText.getVisibility() == View.VISIBLE)
      {
         retryLoad();
      }
      super.onResume();
   }

   @Override
   public void onPause()
   {
      super.onPause();
      webView.onPause();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      webView.saveState(outState);
   }

   @Override
   public void onDestroy()
   {
      if (webView != null)
      {
         webView.destroy();
         webView = null;
      }
      if (timeoutThread != null)
      {
         timeoutThread.stopWatching();
         timeoutThread.interrupt();
         timeoutThread = null;
      }
      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      // With a CVV dialog open, back goes to the previous WebView page, or does nothing when there
      // is no history.
      if (cvvDialogShown)
      {
         if (webView != null && webView.canGoBack())
            webView.goBack();
      }
      else
      {
         // Cancelling still reports RESULT_OK; the caller distinguishes it by RESPONSE_CODE 1.
         PromoTracker.logPaymentCardEvent(this, "Cancelled");
         Intent extra = new Intent();
         extra.putExtra("RESPONSE_CODE", 1);
         setResult(Activity.RESULT_OK, extra);
         finish();
      }
   }

   @SuppressWarnings("deprecation")
   private void blankWebView()
   {
      if (webView != null)
      {
         // Older WebViews clear the view directly; newer ones load about:blank, which
         // handlePageFinished ignores so the error message stays.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.clearView();
         else
            webView.loadUrl("about:blank");
      }
   }

   /**
    * Builds the purchase from a result fragment; returns null when transactionId is absent.
    * createTime may be absent (null date), and the product id comes from the inapp query parameter
    * of the full page URL, not the fragment.
    */
   private PurchaseInfo parsePurchaseInfo(Uri uri, String withUrl)
   {
      if (uri == null)
         return null;
      String transactionId = uri.getQueryParameter("transactionId");
      String createTimeStr = uri.getQueryParameter("createTime");
      if (transactionId == null)
         return null;
      PurchaseInfo ret = new PurchaseInfo();
      // Missing createTime gives a null date; an unparseable one gives the current time, see
      // parseDate.
      ret.purchaseTime = parseDate(createTimeStr);
      ret.transactionId = transactionId;

      Uri inappUri = null;
      try
      {
         inappUri = Uri.parse(withUrl);
      }
      catch (Throwable ignored)
      {
      }

      // Example: page URL ...?amount=4.99&inapp=pro#//result?transactionId=42 gives productId pro,
      // because Uri reads the query before the fragment.
      ret.productId = inappUri != null ? inappUri.getQueryParameter("inapp") : null;
      return ret;
   }

   private void configureWindowFlags()
   {
      Window window = getWindow();
      if (window != null)
      {
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      }
   }

   /**
    * Used for load failures and timeouts before the page has applied its colors; RESPONSE_CODE 50.
    */
   private void finishWithErrorResult()
   {
      Intent extra = new Intent();
      extra.putExtra("RESPONSE_CODE", 50);
      setResult(Activity.RESULT_OK, extra);
      finish();
   }

   /**
    * Returns &nonce= plus the URL-encoded stored nonce, e.g. a b becomes &nonce=a+b; returns an
    * empty string when no nonce is stored or encoding fails.
    */
   @SuppressLint("DefaultLocale")
   private String buildNonceParam()
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      String nonceStr = prefs.getString("nonce", "");
      if (!TextUtils.isEmpty(nonceStr))
      {
         try
         {
            nonceStr = URLEncoder.encode(nonceStr, "UTF-8");
         }
         catch (Throwable ignored)
         {
            nonceStr = "";
         }
      }
      return !TextUtils.isEmpty(nonceStr) ? "&nonce=" + nonceStr : nonceStr;
   }

   /**
    * Example with price micros 4990000 in USD:
    * ?amount=4.99&currency=USD&lang=en&id=<user>&nonce=...&inapp=<product>&name=<title without
    * spaces>. Without a current purchase, amount, currency and inapp are sent empty.
    */
   private String buildPaymentUrl()
   {
      String url = getString(R.string.payment_url_card);

      String amount = "?amount=";
      String currency = "&currency=";
      Purchase mPurchase = BillingFacade.getCurrentPurchase();
      if (mPurchase != null)
      {
         // Float division turns micros into units, e.g. 4990000 / 1000000 = 4.99.
         float price = mPurchase.getPriceMicros();
         amount = "?amount=" + price / 1000000;
         currency = "&currency=" + mPurchase.getCurrency();
      }

      // BillingManager.init runs before getInstance so the user id can be read.
      BillingManager.init(this);
      String userId = "&id=" + BillingManager.getInstance().getUserId();

      String nonceStr = buildNonceParam();

      String offerId = "&inapp=" + (mPurchase != null ? mPurchase.getProductId() : "");

      String app = "&name=" + MSDictApp.getAppTitle(this).replace(" ", "");

      return url + amount + currency + "&lang=en" + userId + nonceStr + offerId + app;
   }

   private boolean hideProgressBar()
   {
      boolean changes = false;
      if (progressBar != null)
      {
         if (progressBar.getVisibility() != View.GONE)
         {
            progressBar.setVisibility(View.GONE);
            changes = true;
         }
      }
      return changes;
   }

   /**
    * Each value is six hex digits with alpha forced opaque, e.g. 1976D2 becomes 0xFF1976D2. A
    * value that fails to parse, such as eight hex digits above the int range, or one equal to -1
    * is skipped.
    */
   private void applyColors(String statusColor, String toolbarTextColor)
   {
      if (!TextUtils.isEmpty(statusColor))
      {
         int sc = -1;
         try
         {
            sc = Integer.valueOf(statusColor, 16);
         }
         catch (Exception ignored)
         {
         }

         if (sc != -1)
         {
            int color = 0xFF000000 | (0x00FFFFFF & sc);
            applyStatusBarColor(color);
         }
      }

      if (!TextUtils.isEmpty(toolbarTextColor))
      {
         int tc = -1;
         try
         {
            tc = Integer.valueOf(toolbarTextColor, 16);
         }
         catch (Exception ignored)
         {
         }

         if (tc != -1)
         {
            int color = 0xFF000000 | (0x00FFFFFF & tc);
            applyToolbarTextColor(color);
         }
      }
   }

   /**
    * Makes the toolbar 56 dp, transparent and overlaid on the page; tapping anywhere on it acts
    * like back.
    */
   private void setupToolbar()
   {
      int toolbarHeight = (int)DisplayUtils.dpToPx(56.0f);
      toolbar.setMinimumHeight(toolbarHeight);
      toolbar.getLayoutParams().height = toolbarHeight;
      toolbar.requestLayout();

      toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webView.getLayoutParams();
      // Anchor 0 clears the BELOW rule, so the WebView starts under the transparent toolbar
      // instead of below it.
      lp.addRule(RelativeLayout.BELOW, 0);
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
      toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_grey_17), PorterDuff.Mode.MULTIPLY);
      toolbar.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            onBackPressed();
         }
      });

      try
      {
         if (isMultiPaneLayout())
         {
            applyStatusBarColor(getResources().getColor(R.color.color_grey_18));
            applyNavigationBarColor(getResources().getColor(android.R.color.black));
         }
      }
      catch (Exception ignored)
      {
      }
   }

   @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
   private void setupWebView()
   {
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);

      // Zoom is controlled by a hook that returns true here; subclasses can turn it off.
      if (loadThemePreference())
      {
         settings.setSupportZoom(true);
         settings.setBuiltInZoomControls(true);
         settings.setDisplayZoomControls(false);
      }
      webView.setWebViewClient(new PayWebViewClient());
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
      settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

      // Without the show_progress_bar extra no chrome client is set, so progress updates and their
      // timer stop are not received.
      if (shouldShowProgressBar())
      {
         showProgressBar();
         webView.setWebChromeClient(new ProgressChromeClient());
      }
   }

   public boolean isMultiPaneLayout()
   {
      return getResources().getBoolean(R.bool.multi_pane_layout);
   }

   /**
    * Returns true for any non-empty error parameter. payment and client log Error once, and
    * timeout logs Time_Out_Payment once; other values return true without logging. An absent or
    * empty parameter returns false, so the fragment is parsed as a purchase.
    */
   private boolean checkErrorUri(Uri uri)
   {
      if (uri == null)
         return false;
      String value = uri.getQueryParameter("error");
      if ("payment".equals(value) || "client".equals(value))
      {
         if (!errorReported)
         {
            PromoTracker.logPaymentCardEvent(this, "Error");
            errorReported = true;
         }
         return true;
      }
      if ("timeout".equals(value))
      {
         if (!timeoutReported)
         {
            PromoTracker.logPaymentCardEvent(this, "Time_Out_Payment");
            timeoutReported = true;
         }
         return true;
      }

      return value != null && !value.isEmpty();
   }

   /**
    * The web load happens in onResolved once resolveRedirects reports the final URL; the
    * html_to_load extra is used when the built URL is empty.
    */
   protected void loadPaymentPage()
   {
      String paymentUrl = buildPaymentUrl();
      if (!TextUtils.isEmpty(paymentUrl))
      {
         TlsSocketFactory.resolveRedirects(paymentUrl, this);
      }
      else
      {
         String html = getIntent().getStringExtra("html_to_load");
         if (!TextUtils.isEmpty(html))
         {
            webView.loadData(html, "text/html", "UTF-8");
         }
      }
   }

   /**
    * Stops the watchdog, then acts only while colorsApplied is false. Offline, it shows the
    * tappable retry message, remembers the failing URL and blanks the page. Online, it logs
    * Time_Out_Page for the timeout code and finishes with RESPONSE_CODE 50 for every error code.
    */
   public void onLoadError(int errorCode, String description, String failingUrl)
   {
      if (timeoutThread != null)
         timeoutThread.stopWatching();
      if (!colorsApplied && !NetworkUtils.isConnected(this))
      {
         String errorMsg = getResources().getString(R.string.msg_network_unavailable_title);
         if (errorText != null)
         {
            errorText.setText(errorMsg);
            errorText.setVisibility(View.VISIBLE);
         }
         if (progressBar != null)
            progressBar.setVisibility(View.GONE);
         errorUrl = failingUrl;
         blankWebView();
      }
      else
      {
         if (!colorsApplied)
         {
            if (errorCode == TIMEOUT_ERROR_CODE)
            {
               if (!loadReported)
               {
                  PromoTracker.logPaymentCardEvent(this, "Time_Out_Page");
                  loadReported = true;
               }
            }
            finishWithErrorResult();
         }
      }
   }

   public void hideErrorText(String url)
   {
      if (errorText != null)
         errorText.setVisibility(View.GONE);
   }

   public void onLoadStarted()
   {
   }

   /**
    * Each finished real page hides the progress bar, may clear the error view, resets the CVV flag
    * and logs Page_Loaded once; then the URL fragment is read as a command.
    */
   public void handlePageFinished(String url)
   {
      if (isFinishing())
         return;
      // about:blank comes from blankWebView after an error, so it must not hide the error message.
      if ("about:blank".equals(url))
         return;
      if (!NetworkUtils.isConnected(this))
         return;
      if (progressBar != null)
         hideProgressBar();

      // Keep the error view only when the finished page is the one that failed
      if (errorUrl == null || !errorUrl.equals(url))
      {
         if (errorText != null)
            errorText.setVisibility(View.GONE);
      }

      // Cleared so only the next finish of the same failed URL is treated as that failure.
      errorUrl = null;

      cvvDialogShown = false;

      if (!loadReported)
      {
         PromoTracker.logPaymentCardEvent(this, "Page_Loaded");
         loadReported = true;
      }

      URL uri = null;
      try
      {
         uri = new URL(url);
      }
      catch (Throwable ignored)
      {
      }

      if (uri == null)
         return;

      // A missing fragment gives null, Uri.parse throws, and the catch returns with no action.
      String ref = uri.getRef();
      Uri fragmentUri = null;
      try
      {
         fragmentUri = Uri.parse(ref);
      }
      catch (Throwable ignored)
      {
      }

      if (fragmentUri == null)
         return;

      // The fragment needs an authority for getHost to return it, e.g.
      // #//colors?statusBar=1976D2&toolbarTextColor=FFFFFF gives action colors.
      String action = fragmentUri.getHost();
      if ("colors".equals(action))
      {
         colorsApplied = true;
         String statusColor = fragmentUri.getQueryParameter("statusBar");
         String toolbarTextColor = fragmentUri.getQueryParameter("toolbarTextColor");
         applyColors(statusColor, toolbarTextColor);
      }
      else if ("dialog".equals(action))
      {
         String type = fragmentUri.getQueryParameter("type");
         if ("cvv".equals(type))
         {
            applyNavigationIconTint(0xFF808080);
            cvvDialogShown = true;
         }
      }
      else if ("request".equals(action))
      {
         // Stored here so buildNonceParam adds it to later payment URLs.
         String nonce = fragmentUri.getQueryParameter("nonce");
         if (nonce != null && !nonce.isEmpty())
         {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("nonce", nonce);
            editor.apply();
         }
      }
      else if ("result".equals(action))
      {
         // Error results end handling without finishing, leaving the page on screen.
         if (checkErrorUri(fragmentUri))
            return;

         // A result with transactionId finishes with RESPONSE_CODE 0 and the purchase; one without
         // it finishes with code 6 and logs Error once.
         PurchaseInfo purchaseInfo = parsePurchaseInfo(fragmentUri, url);
         if (purchaseInfo != null)
         {
            PromoTracker.logPaymentCardEvent(this, "Successful");
            Intent extra = new Intent();
            extra.putExtra("RESPONSE_CODE", 0);
            extra.putExtra("INAPP_PURCHASE_DATA", purchaseInfo);
            setResult(Activity.RESULT_OK, extra);
            finish();
         }
         else
         {
            if (!errorReported)
            {
               PromoTracker.logPaymentCardEvent(this, "Error");
               errorReported = true;
            }
            Intent extra = new Intent();
            extra.putExtra("RESPONSE_CODE", 6);
            setResult(Activity.RESULT_OK, extra);
            finish();
         }
      }
   }

   /**
    * Null input gives null; a value not matching yyyy-MM-dd HH:mm:ss gives the current time.
    */
   private Date parseDate(String str)
   {
      if (str == null)
         return null;
      try
      {
         return dateFormat.parse(str);
      }
      catch (Throwable ignored)
      {
         return new Date();
      }
   }

   /**
    * Reloads the URL saved in onCreate, not the redirect-resolved one; called from the error text
    * tap and onResume.
    */
   protected void retryLoad()
   {
      errorText.setVisibility(View.GONE);
      showProgressBar();
      webView.loadUrl(paymentUrl);
   }

   private void applyNavigationBarColor(int color)
   {
      Window window = getWindow();
      if (window != null)
      {
         window.setNavigationBarColor(color);
      }
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private void applyStatusBarColor(int color)
   {
      Window window = getWindow();
      if (window != null)
      {
         window.setStatusBarColor(color);
      }
   }

   private void applyToolbarTextColor(int color)
   {
      toolbar.setTitleTextColor(color);
      applyNavigationIconTint(color);
   }

   /**
    * MULTIPLY keeps the icon's shape and scales its colors by the given color; 0xFF808080 darkens
    * it to mid grey for the CVV dialog.
    */
   private void applyNavigationIconTint(int color)
   {
      Drawable navigationIcon = toolbar.getNavigationIcon();
      if (navigationIcon != null)
         navigationIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
   }

   protected boolean shouldShowProgressBar()
   {
      Intent intent = getIntent();
      return intent.getBooleanExtra("show_progress_bar", false);
   }

   /**
    * Shows the bar only when the show_progress_bar extra is set; returns whether the visibility
    * actually changed.
    */
   private boolean showProgressBar()
   {
      boolean changes = false;
      if (shouldShowProgressBar())
      {
         if (progressBar != null)
         {
            if (progressBar.getVisibility() != View.VISIBLE)
            {
               progressBar.setVisibility(View.VISIBLE);
               changes = true;
            }
         }
      }
      return changes;
   }

   //Methods to override

   @SuppressWarnings("static-method")
   public boolean onNavigationRequested(WebView view, String url)
   {
      // Makes the WebView visible on each navigation and always lets it load the URL itself.
      webView.setVisibility(View.VISIBLE);
      return false;
   }

   protected void onProgressStarted()
   {
   }

   protected boolean loadThemePreference()
   {
      return true;
   }

   /**
    * Callback from TlsSocketFactory.resolveRedirects with the final URL; ignored once the activity
    * is finishing or the WebView has been destroyed.
    */
   @Override
   public void onResolved(final String resolvedUrl)
   {
      if (webView != null && !isFinishing())
      {
         try
         {
            webView.loadUrl(resolvedUrl);
         }
         catch (Throwable ignored)
         {
         }
      }
   }
}
