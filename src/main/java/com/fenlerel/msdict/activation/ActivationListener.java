package com.fenlerel.msdict.activation;

/** Receives the answer of an ActivationThread: the server's result code, or the failure. */
public interface ActivationListener {
    /**
     * KeyChecker counts only 0 as an accepted key.
     */
    void onActivationResult(int result);

    void onActivationError(Throwable err);
}
