package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fenlerel.config.AppSettings;

/**
 * Shows the bulk promo's target screen (a page address from remote config). MainActivity passes it
 * as an extra; a notice tap starts this without one, so the remote value is read here then.
 */
public class BulkNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String target = getIntent().getStringExtra("bulk_notification_target_screen");
        // An empty extra counts as missing, the same as null.
        if (TextUtils.isEmpty(target))
            target = AppSettings.getBulkNotificationTargetScreen();
        WebView view = new WebView(this);
        setContentView(view);
        view.loadUrl(target);
    }
}
