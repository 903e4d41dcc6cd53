package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.IndexCache;
import com.fenlerel.msdict.viewer.R;

/**
 * Asks whether to keep the dictionaries' word lists on the device for offline search; saying yes
 * starts caching them (IndexCache). The host hears when the dialog closes.
 */
public class CacheIndexDialog extends DialogFragment {
    /**
     * Not kept in the saved state, so after the dialog is recreated this is null until the host
     * sets it again.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.cache_index_title)
                .setMessage(R.string.cache_index_message)
                .setPositiveButton(R.string.cache_index_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IndexCache.getInstance(requireContext()).build();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment's own dismissal is done before the host is told. The
        // listener hears save, cancel and back alike.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
