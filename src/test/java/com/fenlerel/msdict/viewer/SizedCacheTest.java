package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SizedCacheTest {
    @Test
    public void aKeyPutWithoutAnImageIsKeptWithNone() {
        SizedCache cache = new SizedCache();
        // A null image must be accepted by put, and get then returns null.
        cache.put("fit-width", null);
        assertNull(cache.get("fit-width"));
    }
}
