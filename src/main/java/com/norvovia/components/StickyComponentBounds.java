/*
 * Holds an immutable pair of a float vertical position, rootY, and an integer height, with
 * value-based equals, hashCode, toString and copy. getTop and getBoundsHeight return the same
 * fields as getRootY and getHeight.
 */
package com.norvovia.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StickyComponentBounds {
    public final float rootY;
    public final int height;

    public StickyComponentBounds(float rootY, int height) {
        this.rootY = rootY;
        this.height = height;
    }

    public final float getRootY() {
        return rootY;
    }

    public final int getHeight() {
        return height;
    }

    @NotNull
    public final StickyComponentBounds copy(float rootY, int height) {
        return new StickyComponentBounds(rootY, height);
    }

    // Bits set in mask keep this instance's value for the matching field.
    public static StickyComponentBounds copy$default(StickyComponentBounds bounds, float rootY, int height, int mask, Object marker) {
        // For example, with bounds (10.0f, 40), copy$default(bounds, 0f, 90, 1, null) keeps rootY
        // 10.0f and takes height 90. Mask 3 returns an equal copy, and marker is ignored.
        return bounds.copy((mask & 1) != 0 ? bounds.rootY : rootY, (mask & 2) != 0 ? bounds.height : height);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StickyComponentBounds)) {
            return false;
        }
        StickyComponentBounds that = (StickyComponentBounds) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        if (Float.compare(this.rootY, that.rootY) != 0) {
            return false;
        }
        return this.height == that.height;
    }

    @Override
    public int hashCode() {
        // Float.hashCode follows the same bit comparison as Float.compare, so equal bounds always
        // hash alike.
        int result = Float.hashCode(rootY);
        result = 31 * result + Integer.hashCode(height);
        return result;
    }

    @Override
    @NotNull
    public String toString() {
        return "StickyComponentBounds(rootY=" + rootY + ", height=" + height + ")";
    }

    public final float getTop() {
        return rootY;
    }

    public final int getBoundsHeight() {
        return height;
    }
}
