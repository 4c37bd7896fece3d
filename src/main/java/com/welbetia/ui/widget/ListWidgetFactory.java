/*
 * Base for a list widget's RemoteViewsFactory that builds every row ahead of time in a background
 * task and serves the widget host from that snapshot. A runnable posted to the main looper asks
 * the subclass for a loader and starts a refresher. The refresher loads the items, renders each
 * through createRowViews and populateView, assigns each a stable ID from getItemKey, and swaps
 * rows, IDs and the key map under the object lock. getCount, getItemId and getViewAt read that
 * snapshot under the same lock. The refresher tells the host to reload only when the rendered rows
 * differ, and a subclass can hold back a pass by returning true from isUpdateBlocked.
 */
package com.welbetia.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ChangeListener;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.util.ObjectUtils;
import com.welbetia.util.ObservableValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of widgets that behave at least in some ways like a list, and render accordingly.
 *
 * @param <T> the type that each data represents, one item per row
 * @param <K> the key type used to identify
 */
public abstract class ListWidgetFactory<T,K> implements RemoteViewsService.RemoteViewsFactory, ChangeListener {
    /**
     * Set by the posted runnable, so it stays null until that message has run.
     */
    private Result<List<T>> dataLoader;
    protected BackgroundTask refresher;
    private boolean         destroyed = false;
    private List<RemoteViews> rowViews = new ArrayList<RemoteViews>();
    private List<Long>        rowIds   = new ArrayList<Long>();
    /**
     * Maps each item key to the row ID it received in the last pass, so the same item keeps its ID
     * across refreshes.
     */
    private Map<K, Long>      idMap    = new HashMap<K, Long>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final int     widgetId;
    private final int     listId;

    public ListWidgetFactory(final Context context, final int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
        listId = R.id.chatslist;
        // Detect data set changes and notifyChanged
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Initialize loader
                dataLoader = createLoader();
                // Check for data set changes
                refresher = new BackgroundTask() {
                    @Override
                    protected void run() throws TaskException {
                        // A blocked pass returns before touching the rows, the IDs or the pending
                        // flag.
                        if (isUpdateBlocked()) {
                            UiLogger.logDebug("WIDGET: update suppressed due to pending state");
                            return;
                        }

                        final List<RemoteViews> newRowViews = new ArrayList<RemoteViews>();
                        final List<Long> newRowIds = new ArrayList<Long>();
                        final List<T> newData = dataLoader.get();
                        final Map<K, Long> newIdMap = new HashMap<K, Long>();
                        for (int i = 0, ql = newData.size(); i < ql; i++) {
                            T item = newData.get(i);
                            // Each pass builds a new RemoteViews for every item; no row is reused.
                            RemoteViews rv = createRowViews();
                            populateView(rv, item);
                            newRowViews.add(rv);
                            K key = getItemKey(item);
                            // The same item shall always shared the same ID
                            Long savedId = idMap.get(key);
                            if (savedId == null) {
                                // If it was new, we need to find something reasonably unique
                                long newId = key.hashCode();
                                while(idMap.containsValue(newId) || newIdMap.containsValue(newId)) {
                                    newId++;
                                }
                                savedId = newId;
                            }
                            // Save the ID
                            newRowIds.add(savedId);
                            newIdMap.put(key, savedId);
                        }
                        // Swap in the new rows; only notify when the views changed
                        boolean listModified = false;
                        // Locks the factory instance, the same monitor the synchronized getters
                        // use.
                        synchronized(ListWidgetFactory.this){
                            idMap = newIdMap;
                            // The IDs and key map are replaced on every pass, even when the
                            // rendered rows compare equal.
                            rowIds = newRowIds;
                            if(!ObjectUtils.equals(rowViews, newRowViews)) {
                                rowViews = newRowViews;
                                listModified = true;
                            }
                        }

                        // No longer pending
                        if (getPendingFlag().get()) {
                            UiLogger.logDebug("WIDGET: clearing pending flag");
                        }
                        // The flag starts true and is cleared once the first unblocked pass
                        // completes.
                        getPendingFlag().set(false);

                        if(listModified) {
                            onChange();
                        }
                    }
                };
                refresher.start();
            }
        });
    }

    abstract protected Result<List<T>> createLoader();

    abstract protected void populateView(RemoteViews listRow, T data)
            throws TaskException;
    abstract protected K getItemKey(T item);

    abstract protected RemoteViews createRowViews();

    private ObservableValue<Boolean> pendingFlag; // lazily initialized

    private ObservableValue<Boolean> getPendingFlag() {
        if (null == pendingFlag) {
            pendingFlag = new ObservableValue<Boolean>(true) {
            };
        }
        return pendingFlag;
    }

    @Override
    public void onCreate() {
        destroyed = false;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
    }

    @Override
    public synchronized int getCount() {
        return rowViews.size();
    }

    @Override
    public synchronized long getItemId(int paramInt) {
        // An index past the snapshot gets -1.
        return paramInt < rowIds.size() ? rowIds.get(paramInt) : -1;
    }

    @Override
    public boolean hasStableIds() {
        // IDs stay stable because the key map carries them across passes.
        return true;
    }

    protected boolean isUpdateBlocked() throws TaskException {
        return false;
    }

    @Override
    public final synchronized RemoteViews getViewAt(int index) {
        // An index past the snapshot gets a blank new row instead of an exception.
        return index < rowViews.size() ? rowViews.get(index) : createRowViews();
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public final void onChange() {
        UiLogger.logDebug("WIDGET: notifyAppWidgetViewDataChanged " + widgetId);
        // Targets the fixed list view id set in the constructor for this widget.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, listId);
    }
}
