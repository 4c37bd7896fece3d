package com.welbetia.conversation.format;

import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.ui.Section;
import java.util.List;

/**
 * The sections of a sectioned grid or list (each a header key and its items), computed from the
 * store and computed again when what was read changes. A subclass builds the sections in
 * {@link #compute()}.
 */
public abstract class SectionedList<S extends Section<?, ?>> extends Loader<List<S>> {

    /** Whether what the sections are built from is still loading. */
    public boolean isPending() throws TaskException {
        return false;
    }

    /** Whether the headers of the sections are shown. */
    public boolean isSectionsEnabled() {
        return true;
    }

    /** Whether compute() returns the sections already in order. */
    public boolean isSorted() {
        return true;
    }

    /** Whether the sections are kept while no one watches them. */
    public boolean isPersistent() {
        return true;
    }

    /** The number of items of all sections. */
    public int getItemCount() throws TaskException {
        int count = 0;
        List<S> sections = get();
        if (sections != null) {
            for (S section : sections) {
                count += section.items.size();
            }
        }
        return count;
    }
}
