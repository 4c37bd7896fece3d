/*
 * Drives a ListWidgetFactory subclass whose loader is an ObservableValue of names and whose item
 * key is the name itself, checking the row count and item ids as that list changes. Item ids come
 * out as the key's hashCode, and an index past the end gives -1.
 */
package com.welbetia.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RemoteViews;

import com.welbetia.async.Result;
import com.welbetia.util.ObservableValue;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Widget rows: one row per item, and an item keeps its row id while it stays in the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListWidgetFactoryTest {

    /**
     * Returned as the factory's loader, so set() on it hands the factory a new list.
     */
    private final ObservableValue<List<String>> items = new ObservableValue<List<String>>(Arrays.asList("alice", "bob"));

    private final ListWidgetFactory<String, String> factory = new ListWidgetFactory<String, String>(RuntimeEnvironment.getApplication(), 7) {
        @Override
        protected Result<List<String>> createLoader() {
            return items;
        }

        @Override
        protected void populateView(RemoteViews listRow, String data) {
            listRow.setTextViewText(R.id.chat_title, data);
        }

        @Override
        protected String getItemKey(String item) {
            return item;
        }

        @Override
        protected RemoteViews createRowViews() {
            return new RemoteViews(RuntimeEnvironment.getApplication().getPackageName(), R.layout.view_appwidget_chat_row);
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    };

    @Test
    public void rowsFollowTheListAndKeepTheirIds() {
        // Idles the main looper so the factory has taken in the loader's list before count and ids
        // are read; the same idle follows the change below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, factory.getCount());
        assertEquals("bob".hashCode(), factory.getItemId(1));
        assertEquals(-1, factory.getItemId(2));

        // alice gives way to carol at index 0 while bob stays at 1, so bob's id is unchanged and
        // row 0 takes carol's hashCode.
        items.set(Arrays.asList("carol", "bob"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, factory.getCount());
        assertEquals("carol".hashCode(), factory.getItemId(0));
        assertEquals("bob".hashCode(), factory.getItemId(1));
    }
}
