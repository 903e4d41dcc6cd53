/*
 * Runs a license-code activation on a background ActivationThread while a cancellable progress
 * dialog is shown, then reports the outcome on the UI thread. startActivation builds the thread
 * from the entered code and the device and product values held by the BillingManager singleton,
 * shows the spinner and starts the thread. The nested ServerResponseHandler receives either a
 * numeric result or a throwable. A result of 0 stores the code as the license, refreshes validity
 * and tells the host it succeeded; any other result shows an error dialog whose dismissal tells
 * the host it failed. activationTask and progressDialog are shared between the cancel listener and
 * the handler, and each of them clears both.
 */
package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.fenlerel.msdict.misc.DialogHelper;
import com.fenlerel.msdict.viewer.R;

public class Activator {
    /**
     * Implemented by the screen that starts activation: it supplies the Activity used for dialogs
     * and resources and receives the final outcome.
     */
    public static interface ActivationCallback {
        public Activity getActivity();

        public void onActivationFinished(boolean ok);
    }

    ActivationCallback host;
    String code;
    Activity activity;
    /**
     * Supplies the identifiers sent with the code and stores the code once the activation
     * succeeds.
     */
    BillingManager licenseManager;

    ActivationThread activationTask;
    ProgressDialog progressDialog;

    /**
     * The host's Activity is read once here, so every dialog this object shows later attaches to
     * that Activity.
     */
    public Activator(ActivationCallback host) {
        this.host = null;
        this.code = null;
        this.activity = null;

        this.activationTask = null;
        this.progressDialog = null;

        this.host = host;
        this.activity = host.getActivity();
        this.licenseManager = BillingManager.getInstance();
    }

    public void startActivation(String code) {
        this.code = code;

        // The thread is created before the progress dialog exists, so the cancel listener always
        // finds a task to cancel.
        activationTask = new ActivationThread(activity, new ServerResponseHandler(),
                this.code, licenseManager.getImei(), licenseManager.getHash(),
                licenseManager.getProductId(), licenseManager.getSiteId(), false);

        // The spinner is indeterminate and cancelable; cancelling it stops the thread and forgets
        // both the task and the dialog.
        progressDialog = ProgressDialog.show(
                activity,
                activity.getResources().getString(R.string.activation_title),
                activity.getResources().getString(R.string.activation_check_message),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (activationTask != null) {
                            activationTask.cancel();
                            activationTask = null;
                            progressDialog = null;
                        }
                    }
                });

        // The thread starts only after the dialog is shown, so a fast reply still finds
        // progressDialog set.
        activationTask.start();
    }

    class ServerResponseHandler implements ActivationListener {
        public void onActivationResult(int result) {
            // The listener may be called from the worker thread, so all dialog and host work is
            // posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                    progressDialog = null;
                    activationTask = null;

	                String errorMsg = null;
	                String errorTitle = activity.getResources().getString(R.string.error_title);
	                boolean mustShowError = true;
                    if (result == 0) {
	                    errorMsg = "";
	                    mustShowError = false;
                        licenseManager.storeLicense(code);
                        licenseManager.refreshValidity();
	                    host.onActivationFinished(true);
                    } else {
                        // Each known failure code has its own message. For example, a result of 3
                        // falls through to the generic reg_no_valid_license text.
                        if (result == 2) {
                            errorMsg = activity.getResources().getString(R.string.reg_no_more_license);
                        } else if (result == 4) {
                            errorMsg = activity.getResources().getString(R.string.reg_not_valid_device);
                        } else if (result == 5) {
                            errorMsg = activity.getResources().getString(R.string.reg_not_valid_product);
                        } else {
                            errorMsg = activity.getResources().getString(R.string.reg_no_valid_license);
                        }
                    }

	                if (mustShowError) {
		                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		                builder.setTitle(errorTitle);
		                builder.setMessage(errorMsg);
		                builder.setNeutralButton(android.R.string.ok, null);
	                    AlertDialog alert = builder.create();
		                // The host learns of the failure only when the user closes the error
		                // dialog, not when the dialog appears.
		                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			                @Override
			                public void onDismiss(DialogInterface dialog) {
				                host.onActivationFinished(false);
			                }
		                });
						alert.show();
	                }
                }
            });
        }

        public void onActivationError(final Throwable err) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                    progressDialog = null;
                    activationTask = null;

                    // When the device is offline, the shared network dialog is shown; otherwise
                    // the throwable's message is shown. On this path host.onActivationFinished is
                    // not called.
                    if (NetworkUtils.isConnected(activity) == false) {
                        DialogHelper.showNetworkUnavailable(activity);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getResources().getString(R.string.error_title));
                        builder.setMessage(err.getMessage());
                        builder.setNeutralButton(android.R.string.ok, null);
                        builder.show();
                    }
                }
            });
        }
    }
}
