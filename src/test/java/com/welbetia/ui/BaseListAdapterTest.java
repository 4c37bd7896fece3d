/*
 * Checks that a list adapter fed by an observable list of names keeps a header-carrying ListView
 * in step with that list. Item ids come from a per-item key, and once pause() is called later
 * changes to the source no longer reach the adapter. After each change the test idles the main
 * looper before it reads the adapter's count, so any update posted there is delivered first.
 */
package com.welbetia.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.async.TaskException;
import com.welbetia.util.ObservableValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseListAdapterTest {

    /**
     * Adapter under test: it renders each name into a TextView and derives each item's key from
     * the name.
     */
    static final class NameAdapter extends BaseListAdapter<String, String> {
        NameAdapter(ObservableValue<List<String>> source) {
            super(source);
        }

        @Override
        protected View newView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when one is passed in and makes a fresh TextView only
            // otherwise; bindView then writes the item's text into it.
            return convertView != null ? convertView : new TextView(parent.getContext());
        }

        @Override
        protected void bindView(View view, String item) throws TaskException {
            ((TextView) view).setText(item);
        }

        @Override
        protected String getItemKey(String item) {
            // Lower-casing makes "Ann" and "ann" share one key; the test expects getItemId(0) to
            // equal "ann".hashCode(), so the id is the key's hash.
            return item.toLowerCase();
        }
    }

    @Test
    public void aShownListWithItsHeaderFollowsTheSourceUntilPaused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        TextView header = new TextView(activity);
        header.setText("Contacts");
        list.addHeaderView(header);
        // The adapter starts from the two names already held by the observable value.
        ObservableValue<List<String>> names = new ObservableValue<>(Arrays.asList("Ann", "Bob"));
        NameAdapter adapter = new NameAdapter(names);
        list.setAdapter(adapter);
        activity.setContentView(list);

        ShadowLooper.idleMainLooper();
        assertEquals(2, adapter.getCount());
        // The ListView counts 3 while the adapter counts 2, because the header view added above is
        // counted as one more row.
        assertEquals(3, list.getCount());
        assertEquals("Bob", ((TextView) adapter.getView(1, null, list)).getText().toString());
        assertEquals("ann".hashCode(), adapter.getItemId(0));

        // Replacing the list with one name shrinks the count to 1 once the looper has run.
        names.set(Collections.singletonList("Cy"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getCount());

        // After pause(), a three-name list is set, yet the count stays at 1, the value from "Cy".
        adapter.pause();
        names.set(Arrays.asList("Di", "Ed", "Flo"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getCount());
    }
}
