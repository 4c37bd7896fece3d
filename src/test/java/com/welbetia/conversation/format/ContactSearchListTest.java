/*
 * Checks ContactSearchList over a CachedLoader of names. With no query it keeps every item, and
 * setQuery keeps the items that contain the text regardless of case. Subclasses can override
 * matches to filter and getSortKey to order.
 */
package com.welbetia.conversation.format;

import com.welbetia.async.TaskException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactSearchListTest {

    private static CachedLoader<String> names(final String... names) {
        return new CachedLoader<String>() {
            @Override
            protected List<String> compute() {
                // Returns a fresh mutable copy of the names on each compute.
                return new ArrayList<>(Arrays.asList(names));
            }
        };
    }

    @Test
    public void queryMatchesSearchTextIgnoringCaseAndEmptyKeepsAll() throws TaskException {
        ContactSearchList<String> list = new ContactSearchList<>(names("Joanna", "Bob", "ANNIE"));
        assertEquals(Arrays.asList("Joanna", "Bob", "ANNIE"), list.get());
        // "ann" occurs in Joanna and, with case ignored, in ANNIE, but not in Bob.
        list.setQuery("ann");
        assertEquals(Arrays.asList("Joanna", "ANNIE"), list.get());
        list.setQuery("zed");
        assertEquals(0, list.get().size());
    }

    @Test
    public void subclassFilterAndSortKeyApply() throws TaskException {
        // Here matches drops bot and the sort key is the string itself; the expected order al,
        // Bob, carl ignores case, since a case-sensitive order would put Bob first.
        ContactSearchList<String> list = new ContactSearchList<String>(names("carl", "Bob", "bot", "al")) {
            @Override
            protected boolean matches(Object element) {
                return !"bot".equals(element) && super.matches(element);
            }

            @Override
            public String getSortKey(Object element) {
                return (String) element;
            }
        };
        assertEquals(Arrays.asList("al", "Bob", "carl"), list.get());
    }
}
