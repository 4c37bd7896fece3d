// Stand-in for StickyGridHeaders (com.tonicartos:stickygridheaders), which Maven Central does not
// serve: the adapter of a grid whose items are grouped under headers. Only what the app calls.
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    /** How many header groups the items fall into. */
    int getNumHeaders();

    /** How many items the group under this header holds. */
    int getCountForHeader(int header);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
