// Stand-in for the Glympse SDK's array type (obfuscated as com.glympse.android.b.b_2 in the code that
// uses it), the location sharing service Maven Central does not serve. Only the members called.
package com.glympse.android.b;

import java.util.ArrayList;
import java.util.List;

public final class b_2<T> {
    private final List<T> items;

    public b_2(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    /** The item at index, or null past the end. */
    public T a(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
