/*
 * An uncaught-exception handler that passes exceptions on to the default handler captured when
 * this class was initialized. It drops exceptions whose top stack frames match a fixed list of
 * Google Play services frames, except on the thread that initialized the class. That thread's id
 * and the earlier handler are both read once, in static initializers.
 */
package com.fenlerel.msdict.viewer;

public class CrashExceptionFilter implements Thread.UncaughtExceptionHandler {

    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static final long mainThreadId = Thread.currentThread().getId();
    private static final String[] ignoredExceptionFrames = new String[]{
            "com.google.android.gms.common.internal.zzbs.zza",
            "com.google.android.gms.common.internal.hi.J",
            "com.google.android.gms.internal.zzeb.zzb",
            "com.google.android.gms.common.internal.li.J"
    };

    public CrashExceptionFilter() {
        super();
    }

    private static boolean isIgnoredStack(final StackTraceElement[] stack) {
        // Three entries are matched by substring against the top frame alone; the third needs two
        // Parcel.readException frames on top with it just below. The stack must be non-empty,
        // which shouldIgnore checks before calling.
        boolean ignored = stack[0].toString().contains(ignoredExceptionFrames[0]);
        ignored |= stack[0].toString().contains(ignoredExceptionFrames[1]);
        ignored |= stack.length > 2 && stack[0].toString().contains("android.os.Parcel.readException")
                && stack[1].toString().contains("android.os.Parcel.readException")
                && stack[2].toString().contains(ignoredExceptionFrames[2]);
        ignored |= stack[0].toString().contains(ignoredExceptionFrames[3]);
        return ignored;
    }

    private static boolean shouldIgnore(final Thread t, Throwable e, long mainThreadId) {
        // Exceptions on the thread whose id was captured are never ignored.
        return e != null && t.getId() != mainThreadId
                && e.getStackTrace() != null && e.getStackTrace().length > 0 && isIgnoredStack(e.getStackTrace());
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // Ignored exceptions are dropped with no further action, as are all exceptions when no
        // earlier handler existed.
        if (defaultHandler != null && !shouldIgnore(t, e, mainThreadId))
            defaultHandler.uncaughtException(t, e);
    }

}
