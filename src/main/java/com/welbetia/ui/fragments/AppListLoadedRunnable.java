/*
 * Runs after a batch of apps has loaded and updates the owning list fragment. It hides the loading
 * view, then does one of three things: shows the empty state, logs a list-view event, or tells the
 * adapter about the new rows. Nothing happens once the adapter reports it is no longer added.
 */
package com.welbetia.ui.fragments;

import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.network.ConfigEntries;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs after a batch of apps has been loaded. The UI changes happen only while isAdded() holds.
 */
final class AppListLoadedRunnable
    implements Runnable
{

    final AppListFragment.AppListAdapter adapter;
    final List apps;

    AppListLoadedRunnable(AppListFragment.AppListAdapter adapter, List apps)
    {
        this.adapter = adapter;
        this.apps = apps;
    }

    @Override
    public final void run()
    {
        if (adapter.isAdded())
        {
            adapter.fragment.loadingView.setVisibility(View.GONE);
            if (apps == null || apps.isEmpty())
            {
                // An empty batch with no rows on screen means nothing has loaded, so the empty
                // state is shown. An empty batch after earlier rows only logs a
                // StoreVGListViewEvent with the ViewAll selection source.
                if (adapter.fragment.listContainer.getChildCount() == 0)
                {
                    AppListFragment.showEmptyState(adapter.fragment);
                } else
                {
                    ConfigEntries eventTracker = Alaska.getEventTracker();
                    ConfigEntries.ViewSource viewSource = ConfigEntries.ViewSource.ViewAll;
                    try
                    {
                        JSONObject eventData = new JSONObject();
                        eventData.put(ConfigEntries.Metric.StoreVGSelectionSource.toString(), viewSource.toString());
                        eventTracker.logEvent(ConfigEntries.Event.StoreVGListViewEvent, eventData);
                    }
                    catch (JSONException exception)
                    {
                        AppLogger.logError(exception);
                    }
                }
            } else
            {
                adapter.fragment.placeholderView.setVisibility(View.GONE);
                // The insert range starts at the adapter's current item count, so the new apps
                // must not already be counted there. With 10 items and 5 apps, positions 10 to 14
                // are reported as inserted.
                int positionStart = adapter.items.size();
                adapter.notifyItemRangeInserted(positionStart, apps.size());
            }
        }
    }
}
