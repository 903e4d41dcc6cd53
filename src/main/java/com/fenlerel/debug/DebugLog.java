/*
 * Provides static debug switches: check throws AssertionError when enabled and given false, and
 * logTagged prints to standard output when both enabled and verbose are set.
 */
package com.fenlerel.debug;

public final class DebugLog {
    public static boolean enabled  = true;
    /**
     * Copied from enabled once, at class initialisation; setEnabled does not change it later.
     */
    private static boolean verbose = enabled;  // Assume if enabled, verbose.
    public static final void setEnabled(boolean enb) { enabled = enb;  refresh(); }
    public static void refresh() { if (enabled) { } }

    public static void log(String msg) { if (enabled) {   } }
    public final static void check(boolean result) {
        if (enabled && !result) { log("Assertion failed!");  throw  new  AssertionError(); }
    }
    public static void logTagged(String tag, String s) {
        // The tag and the message are joined with no separator, so "Net" and "ok" print as
        // "Netok".
        if (enabled && verbose) { System.out.println(tag + s); }
    }
}
