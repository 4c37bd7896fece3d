/*
 * Holds widget state for the whole process; the first Context given to getInstance is the one it
 * keeps. A broadcast with the update action makes the main thread trigger refreshTask, and
 * WidgetUpdateTask writes the chat factories back into widgetFactories. updateSplat redraws every
 * placed splat widget with its launcher click intent and the current splat visibility. Callers
 * assign refreshTask and register updateReceiver themselves; unregister only stops and drops the
 * task.
 */
package com.welbetia.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.ui.activities.StartupActivity;

import java.util.List;

public final class WidgetMonitor {
    private static WidgetMonitor instance = null;
    public final Context context;
    /**
     * Bound to the main looper, so the refresh runs on the main thread whatever thread delivered
     * the broadcast.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public BackgroundTask refreshTask = null;
    /**
     * Starts true, so calling setSplatVisible(true) before any hide does nothing.
     */
    private boolean splatVisible = true;
    public List<ChatsWidgetFactory> widgetFactories;
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.welbetia.action.UPDATE_WIDGET")) {
                WidgetMonitor.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (WidgetMonitor.this.refreshTask != null) {
                            WidgetMonitor.this.refreshTask.trigger();
                        }
                    }
                });
            }
        }
    };

    private WidgetMonitor(Context context) {
        this.context = context;
    }

    public static WidgetMonitor getInstance(Context context) {
        // Later calls return the same instance and ignore their context argument.
        if (instance == null) {
            instance = new WidgetMonitor(context);
        }
        return instance;
    }

    public final void unregister() {
        UiLogger.logDebug("Widget Monitor - unregister widget monitor");
        if (this.refreshTask != null) {
            this.refreshTask.stop();
        }
        // With the task cleared, update broadcasts are still received but do nothing until a new
        // task is assigned.
        this.refreshTask = null;
    }

    public static void setSplatVisible(boolean newVisibility) {
        if (instance != null && instance.splatVisible != newVisibility) {
            instance.updateSplat(newVisibility);
        }
    }

    /**
     * Unlike setSplatVisible, this redraws even when the splat is already hidden.
     */
    public static void hideSplat() {
        if (instance != null) {
            instance.updateSplat(false);
        }
    }

    public final void updateSplat(boolean visible) {
        this.splatVisible = visible;
        AppWidgetManager appManager = AppWidgetManager.getInstance(this.context);
        // With no splat widgets placed, the loop body never runs and only the flag changes.
        for (int appWidgetId : appManager.getAppWidgetIds(new ComponentName(this.context, SplatAppWidgetProvider.class))) {
            Intent intent = new Intent(this.context, StartupActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // With request code 0 reused, an existing matching pending intent gets its extras
            // replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.view_splat_appwidget);
            // A hidden splat still keeps its space in the layout.
            rv.setViewVisibility(R.id.simple_widget_splat, this.splatVisible ? View.VISIBLE : View.INVISIBLE);
            rv.setOnClickPendingIntent(R.id.splat_widget_layout, pendingIntent);
            appManager.updateAppWidget(appWidgetId, rv);
        }
    }
}
