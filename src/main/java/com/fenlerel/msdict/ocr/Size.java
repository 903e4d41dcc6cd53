package com.fenlerel.msdict.ocr;

/**
 * Immutable size class for representing a width and height.
 */
public final class Size {
    private final int width;
    private final int height;

    /**
     * Create a new immutable Size instance.
     *
     * @param width  The width of the size, in pixels
     * @param height The height of the size, in pixels
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Get the width of the size (in pixels).
     * @return width
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Get the height of the size (in pixels).
     * @return height
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Check if this size is equal to another size.
     * <p>
     * Two sizes are equal if and only if both their widths and heights are
     * equal.
     * </p>
     * <p>
     * A size object is never equal to any other type of object.
     * </p>
     *
     * @return {@code true} if the objects were equal, {@code false} otherwise
     */
    @Override
    public final boolean equals(final Object obj) {
        // instanceof would also reject null, so this check only returns early.
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Equal widths and heights give equal hash codes, which keeps equals consistent with
        // hashCode.
        if (obj instanceof Size) {
            final Size other = (Size) obj;
            return width == other.width && height == other.height;
        }
        return false;
    }

    /**
     * Return the size represented by this object as a string.
     * <p>
     * The string representation is simply the width and height, in pixels,
     * separated by an "x" character. For example: "640x480".
     * </p>
     *
     * @return The string representation of the size
     */
    @Override
    public final String toString() {
        return width + "x" + height;
    }

    /**
     * Returns a hash code value for the object: the width rotated by 16 bits,
     * XORed with the height.
     *
     * @return the hash code value for this object
     * @see Object#equals(Object)
     */
    @Override
    public final int hashCode() {
        // Rotating width by 16 bits keeps most swapped sizes apart. For example, 640x480 gives
        // 41943040 ^ 480 = 41943520, while 480x640 gives 31457920.
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }
}
