/*
 * Value holder pairing a section key with its list of items, with equality and hashing defined
 * over both and null-safe for each.
 */
package com.welbetia.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used for sections of data in the StickyGridAdapter.
 */
public final class Section<T, Sk> {

    public final List<T> items;
    public final Sk key;

    public Section(Sk key) {
        this(new ArrayList<T>(), key);
    }

    public Section(List<T> items, Sk key) {
        this.items = items;
        this.key = key;
    }

    /**
     * Mixes the items hash and the key hash with the usual 31 multiplier; an empty ArrayList (hash
     * 1) and a null key give (1 + 31) * 31 + 0 = 992.
     */
    @Override
    public final int hashCode() {
        int keyHash = 0;
        int hash = (this.items == null ? 0 : this.items.hashCode()) + 31;
        if (this.key != null) {
            keyHash = this.key.hashCode();
        }
        return (hash * 31) + keyHash;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two sections are equal only when they are of the same class and both the items and the
        // key match, two nulls counting as a match, which keeps equals consistent with hashCode.
        boolean equal = false;
        if (this != obj) {
            if (obj != null && getClass() == obj.getClass()) {
                Section<?, ?> other = (Section<?, ?>) obj;
                if (this.items == null) {
                    if (other.items != null) {
                        return false;
                    }
                } else if (!this.items.equals(other.items)) {
                    return false;
                }
                if (this.key == null) {
                    if (other.key == null) {
                        equal = true;
                    }
                    return equal;
                } else if (!this.key.equals(other.key)) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
