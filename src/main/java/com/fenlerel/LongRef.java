package com.fenlerel;

/** A mutable long passed by reference, for methods that return more than one value. */
public class LongRef {
    /** A shared scratch reference for callers that ignore the value written into it. */
    public static final LongRef DEFAULT = new LongRef();

    /**
     * The callee writes its result here. DEFAULT is one shared instance, so the value left in it
     * after a call belongs to whichever caller wrote last.
     */
    public long value;

    public LongRef() {
    }

    public LongRef(long value) {
        this.value = value;
    }
}
