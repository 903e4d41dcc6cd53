package com.fenlerel.config;

/**
 * Told once when a settings fetch ends: whether the fetched values were activated or the fetch failed.
 */
public interface FetchListener {

    void onFetchSucceeded();

    void onFetchFailed();
}
