/*
 * Holds a category's key and name, copied when the item is built, together with a label, a count
 * and the category itself as source. Later changes to the category do not update key or title.
 */
package com.welbetia.ui.model;

import com.welbetia.model.Category;

public final class PendingItem {

    public long key;

    public String title;

    public String label;

    public int count;

    public Category source;


    public PendingItem(Category category, String label, int count) {
        key = category.key;
        title = category.name;
        this.label = label;
        this.count = count;

        this.source = category;
    }
}
