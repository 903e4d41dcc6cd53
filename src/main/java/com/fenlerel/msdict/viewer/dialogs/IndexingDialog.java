package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.IndexCache;
import com.fenlerel.msdict.viewer.R;

/**
 * Shows the caching of the dictionaries' word lists (IndexCache) as it goes, and its outcome.
 */
public class IndexingDialog extends DialogFragment implements IndexCache.Listener {
    private ProgressBar progressBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IndexCache cache = IndexCache.getInstance(requireContext());
        progressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        // 24 dp in pixels: a density of 2.0 gives 48 px. There is no bottom padding under the bar.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, 0);
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.indexing_title)
                .setMessage(R.string.cache_index_message)
                .setView(progressBar)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Registered before build so progress reported during the build reaches this dialog.
        cache.addListener(this);
        cache.build();
        // getDialog() is still null inside onCreateDialog, so a finish reported during build is
        // dropped; the state is read here instead.
        if (!cache.isRunning())
            showResult(dialog, IndexCache.isReady(requireContext()));
        else
            onIndexProgress(cache.getProgress(), cache.getTotal());
        return dialog;
    }

    @Override
    public void onDestroy() {
        IndexCache.getInstance(requireContext()).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onIndexProgress(int done, int total) {
        // Max is set first, since ProgressBar clamps progress to the old max.
        progressBar.setMax(total);
        progressBar.setProgress(done);
    }

    @Override
    public void onIndexFinished(boolean built) {
        if (getDialog() != null)
            showResult((AlertDialog) getDialog(), built);
    }

    private void showResult(AlertDialog dialog, boolean built) {
        // A one-step bar: full when built, empty when it failed.
        progressBar.setMax(1);
        progressBar.setProgress(built ? 1 : 0);
        dialog.setMessage(getString(built ? R.string.indexing_done : R.string.indexing_failed));
    }
}
