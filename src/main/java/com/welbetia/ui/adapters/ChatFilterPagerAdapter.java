/*
 * Gives a pager its fragments and page titles from a list filled by addItem, one ChatFilterItem
 * per page in the order added. getItem and getPageTitle return null for an index that has no item,
 * while getCount always reports two pages.
 */
package com.welbetia.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ChatFilterPagerAdapter extends FragmentPagerAdapter {
    /**
     * The order of addItem calls sets the page order: the first item added is page 0.
     */
    private final List<ChatFilterItem> items = new ArrayList<>();

    public final void addItem(ChatFilterItem item) {
        items.add(item);
    }

    @Override
    public final Fragment getItem(int i) {
        // getOrNull returns null for an index out of range instead of throwing.
        ChatFilterItem item= CollectionsKt.getOrNull(items, i);
        return item != null ? item.fragment : null;
    }

    @Override
    public final int getCount() {
        // Stays two no matter how many items were added.
        return 2;
    }

    public final CharSequence getPageTitle(int i) {
        ChatFilterItem item= CollectionsKt.getOrNull(items, i);
        return item != null ? item.title : null;
    }

    public ChatFilterPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Pairs a page title with its fragment, and both fields take part in equality and hashing.
     */
    public static final class ChatFilterItem {
         final String title;
         final Fragment fragment;

        public final String toString() {
            return "ChatFilterItem(title=" + title + ", fragment=" + fragment + ")";
        }

        public final int hashCode() {
            String titleValue = title;
            // A null field counts as 0, so the hash is 31 times the title's hash plus the
            // fragment's hash.
            int hash = (titleValue != null ? titleValue.hashCode() : 0) * 31;
            Fragment fragmentRef = this.fragment;
            return hash + (fragmentRef != null ? fragmentRef.hashCode() : 0);
        }

        public final boolean equals(Object o) {
            // The same instance is always equal. Another ChatFilterItem is equal when both its
            // title and its fragment match by Intrinsics.areEqual, which treats two nulls as
            // equal.
            if (this != o) {
                if (o instanceof ChatFilterItem) {
                    ChatFilterItem other = (ChatFilterItem)o;
                    if (Intrinsics.areEqual(title, other.title) && Intrinsics.areEqual(fragment, other.fragment)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public ChatFilterItem(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }
}
