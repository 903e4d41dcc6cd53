package com.fenlerel.msdict.activation;

import android.app.Activity;

/**
 * Asks the activation server whether a preinstalled licence key is valid (a check only, nothing
 * is stored) and reports the answer on the UI thread.
 */
public class KeyChecker implements ActivationListener {
    public interface ActivityProvider {
        Activity getActivity();

        void onPredefinedKeyChecked(boolean isCorrect);
    }

    private final ActivityProvider provider;

    public KeyChecker(ActivityProvider provider) {
        this.provider = provider;
    }

    public void check(String key) {
        BillingManager.init(provider.getActivity());
        BillingManager manager = BillingManager.getInstance();
        new ActivationThread(provider.getActivity(), this, key, manager.getImei(), manager.getHash(),
                manager.getProductId(), manager.getSiteId(), true).start();
    }

    public void onActivationResult(int result) {
        // Only result 0 counts as a correct key; any other code or any error gives false.
        report(result == 0);
    }

    public void onActivationError(Throwable err) {
        report(false);
    }

    private void report(final boolean correct) {
        // getActivity is called again when the answer arrives, so the provider must still have an
        // activity then.
        provider.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                provider.onPredefinedKeyChecked(correct);
            }
        });
    }
}
