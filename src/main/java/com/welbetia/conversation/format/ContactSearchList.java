package com.welbetia.conversation.format;

import android.text.TextUtils;

import com.welbetia.async.Result;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The items of a source list that match a search query. The query starts empty, which keeps every
 * item; a set query keeps the items whose search text contains it, ignoring case. Subclasses give
 * the search text (getSearchText), narrow the match (matches) and may give a sort key.
 */
public class ContactSearchList<E> extends CachedLoader<E> {

    private final Result<List<E>> sourceList;

    /** The current query; null or empty matches every item. */
    public String query = "";

    private int version;

    public ContactSearchList(Result<List<E>> sourceList) {
        this.sourceList = sourceList;
    }

    /** A new query recomputes the list on its next read. */
    public void setQuery(String query) {
        if (!TextUtils.equals(this.query, query)) {
            this.query = query;
            invalidate();
        }
    }

    /** Counts the computations, so a reader can tell the list changed even at the same size. */
    public int getVersion() throws TaskException {
        get();
        return version;
    }

    /** The text the query is looked for in; by default the item's own text. */
    public String getSearchText(Object element) {
        return element == null ? null : element.toString();
    }

    /** The key the kept items are sorted by; null (the default) keeps the source order. */
    public String getSortKey(Object element) {
        return null;
    }

    /** The base match: an empty query keeps everything, else the search text must contain it. */
    protected boolean matches(Object element) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        final String text = getSearchText(element);
        return text != null && text.toLowerCase().contains(query.toLowerCase());
    }

    @Override
    protected List<E> compute() throws TaskException {
        final List<E> source = sourceList.get();
        final List<E> items = new ArrayList<>();
        if (source != null) {
            for (E element : source) {
                if (matches(element)) {
                    items.add(element);
                }
            }
        }
        if (!items.isEmpty() && getSortKey(items.get(0)) != null) {
            // Stable sort, so items with equal keys keep their source order.
            Collections.sort(items, new Comparator<E>() {
                @Override
                public int compare(E first, E second) {
                    final String firstKey = getSortKey(first);
                    final String secondKey = getSortKey(second);
                    return (firstKey == null ? "" : firstKey).compareToIgnoreCase(secondKey == null ? "" : secondKey);
                }
            });
        }
        version++;
        return items;
    }

    /** All items of the source list, whatever the query. */
    public List<E> getAllItems() throws TaskException {
        final List<E> source = sourceList.get();
        return source != null ? source : new ArrayList<E>();
    }
}
