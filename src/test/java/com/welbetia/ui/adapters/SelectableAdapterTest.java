/*
 * Tests SelectableAdapter's two click modes on two holders bound to "a" and "b". Outside action
 * mode a click goes to onItemClick. A long click starts action mode, and after that clicks toggle
 * selection instead. Deselecting the last item ends the mode. A rebind shows selection through the
 * view's activated state.
 */
package com.welbetia.ui.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelectableAdapterTest {

    @Test
    public void aLongPressStartsSelectingAndTheLastDeselectionEndsIt() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because an AppCompat activity needs an AppCompat theme
        // once its window is built.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        RecyclerView list = new RecyclerView(activity);
        final List<String> items = Arrays.asList("a", "b", "c");
        final List<Object> clicked = new ArrayList<>();
        SelectableAdapter<String> adapter = new SelectableAdapter<String>(activity, list) {
            @Override
            protected void onItemClick(Object item) {
                clicked.add(item);
            }

            @Override
            public String getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets the action mode start; false would stop it.
                return true;
            }

            @Override
            public BindableItem<String> createItem(int viewType) {
                return new SelectableItem() {
                    @Override
                    public View createView(LayoutInflater inflater, ViewGroup parent) {
                        // rootView is set before the super call, which returns the view that super
                        // builds from it.
                        rootView = new TextView(parent.getContext());
                        return super.createView(inflater, parent);
                    }
                };
            }
        };
        BaseListAdapter.ItemHolder<String> a = adapter.createViewHolder(list, 0);
        BaseListAdapter.ItemHolder<String> b = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(a, 0);
        adapter.bindViewHolder(b, 1);

        // With no action mode, a click is an ordinary item click.
        a.itemView.performClick();
        assertEquals(Arrays.<Object>asList("a"), clicked);
        assertNull(adapter.actionMode);

        // The long click reports itself handled and opens the action mode, selecting "a".
        assertTrue(a.itemView.performLongClick());
        assertNotNull(adapter.actionMode);
        // In selection mode this click adds "b" instead of reaching onItemClick.
        b.itemView.performClick();
        assertEquals(Arrays.asList("a", "b"), adapter.getSelectedItems());
        // A rebind is needed to read selection, since the activated state is applied while
        // binding.
        adapter.bindViewHolder(b, 1);
        assertTrue(b.itemView.isActivated());

        a.itemView.performClick();
        b.itemView.performClick();
        // Clicking both again deselects them, and at zero selected the action mode ends.
        assertEquals(0, adapter.getSelectedCount());
        assertNull(adapter.actionMode);
        // Still 1: no click made during the action mode reached onItemClick.
        assertEquals(1, clicked.size());
        adapter.bindViewHolder(b, 1);
        assertFalse(b.itemView.isActivated());
    }
}
