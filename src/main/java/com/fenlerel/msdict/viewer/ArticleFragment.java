package com.fenlerel.msdict.viewer;

import androidx.fragment.app.Fragment;

/**
 * Shows one dictionary article (the parent of ArticleFragment2).
 */
public class ArticleFragment extends Fragment {

    protected ProgressListener progressListener;

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /** Told when an article starts and finishes loading (the pager's spinner, the audio button). */
    public interface ProgressListener {
        void onLoadStarted();
        void onLoadFinished();
    }
}
