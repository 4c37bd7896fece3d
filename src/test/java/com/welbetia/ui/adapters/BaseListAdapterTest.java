/*
 * Tests BaseListAdapter with an anonymous subclass over three strings whose items log "create" and
 * "recycle" events. A single holder is bound twice and then recycled. The item for "pending"
 * throws TaskException from bind, and the test expects the adapter to keep that exception from
 * escaping bindViewHolder and to leave the row as it was.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbetia.async.TaskException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseListAdapterTest {

    @Test
    public void rowsAreCreatedPerViewTypeBoundAndRecycled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        final List<String> items = Arrays.asList("a", "pending", "c");
        final List<String> events = new ArrayList<>();
        BaseListAdapter<String> adapter = new BaseListAdapter<String>(activity, list) {
            @Override
            public String getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are plain positions; the test never changes the list, so they stay stable.
                return position;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public BindableItem<String> createItem(int viewType) {
                events.add("create");
                return new BindableItem<String>() {
                    // Set in createView and used by bind and recycle, so createView must run
                    // before either of them.
                    TextView text;

                    @Override
                    public View createView(LayoutInflater inflater, ViewGroup parent) {
                        text = new TextView(parent.getContext());
                        return text;
                    }

                    @Override
                    public void bind(String item, int position) throws TaskException {
                        if ("pending".equals(item)) {
                            throw new TaskException("not there yet");
                        }
                        // Item "c" at position 2 shows "c2".
                        text.setText(item + position);
                    }

                    @Override
                    public void recycle() {
                        events.add("recycle");
                        text.setText(null);
                    }
                };
            }
        };

        // View type 0; one holder serves every bind below, so only one "create" is expected.
        BaseListAdapter.ItemHolder<String> holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 2);
        assertEquals("c2", ((TextView) holder.itemView).getText().toString());
        // Position 1 is "pending": bind throws, and the text stays "c2" from the earlier bind.
        adapter.bindViewHolder(holder, 1);
        assertEquals("c2", ((TextView) holder.itemView).getText().toString());
        // recycle sets the text to null, which a TextView reads back as "".
        adapter.onViewRecycled(holder);
        assertEquals("", ((TextView) holder.itemView).getText().toString());
        // Binding twice made no new item, and recycling ran once.
        assertEquals(Arrays.asList("create", "recycle"), events);
    }
}
