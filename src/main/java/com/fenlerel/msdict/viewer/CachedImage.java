package com.fenlerel.msdict.viewer;

/**
 * An entry of SizedCache: an image, its size, what it costs in pages and whether it is loaded. An
 * evicted entry is reset to an empty placeholder that costs nothing.
 */
public class CachedImage {

    Object image;
    /**
     * pageCount is the entry's cost in the cache, 0 for a placeholder.
     */
    int width, height, pageCount;
    boolean loaded;

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /** Puts image in place of the one held. */
    public void setImage(Object image) {
        this.image = image;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Width and height are kept, so a placeholder still knows the image's size.
     */
    public void reset() {
        image = null;
        pageCount = 0;
        loaded = false;
    }
}
