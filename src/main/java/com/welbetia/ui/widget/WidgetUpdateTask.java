/*
 * Redraws every placed chats widget in the background. For each widget ID it builds a RemoteViews,
 * creates a ChatsWidgetFactory through AppWidgetService, and pushes the views to AppWidgetManager.
 * The account status is read once before the loop, while the setup-blocking check is repeated for
 * each widget. When setup blocks, the widget shows a sign-in prompt that opens the startup screen;
 * otherwise it shows the chat list, backed by AppWidgetService. The collected factories replace
 * the monitor's list only after the loop ends.
 */
package com.welbetia.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.nativeservice.AccountState.AccountStatus;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.StartupActivity;

import java.util.ArrayList;
import java.util.List;

public final class WidgetUpdateTask extends BackgroundTask {
    /**
     * Supplies the context for every Android call here and receives the new factory list.
     */
    final WidgetMonitor monitor;

    public WidgetUpdateTask(WidgetMonitor widgetMonitor) {
        super((byte) 0);
        this.monitor = widgetMonitor;
    }

    @Override
    protected final void run() throws TaskException {
        AppWidgetManager appManager = AppWidgetManager.getInstance(this.monitor.context);
        int[] ids = appManager.getAppWidgetIds(new ComponentName(this.monitor.context, BbmAppWidgetProvider.class));
        if (ids != null) {
            UiLogger.logInfo("WidgetMonitor.updateAppWidgets: AppWidgetManager.getAppWidgetIds() returned " + ids.length + " IDs");
            // More than five IDs only adds a warning; all of them are still updated.
            if (ids.length > 5) {
                Log.w("com.example.messenger.ui", "WidgetMonitor.updateAppWidgets: AppWidgetManager.getAppWidgetIds() returned " + ids.length + " IDs!");
            }
        }
        List<ChatsWidgetFactory> factories = new ArrayList<>();
        AccountStatus accountStatus = Alaska.getInstance().getConnectionState();
        for (int appWidgetId : ids) {
            Intent startupApp = new Intent(this.monitor.context, StartupActivity.class);
            // All pending intents here share request code 0 with FLAG_UPDATE_CURRENT. They stay
            // apart because their target component or action differs, and later loop iterations
            // reuse the same pending intents rather than creating new ones.
            PendingIntent startupAppIntent = PendingIntent.getActivity(this.monitor.context, 0, startupApp, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent profileIntent = new Intent(this.monitor.context, MainActivity.class);
            profileIntent.setAction("com.welbetia.ui.activities.action.VIEW_PROFILE");
            PendingIntent profilePendingIntent = PendingIntent.getActivity(this.monitor.context, 0, profileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            UiLogger.logDebug("WIDGET: updateAppWidget " + appWidgetId);
            RemoteViews rv = new RemoteViews(this.monitor.context.getPackageName(), R.layout.view_appwidget);
            // One factory is created per widget ID, whichever branch the widget takes below.
            factories.add(AppWidgetService.createFactory(this.monitor.context.getApplicationContext(), appWidgetId));
            // The profile footer shows only for an authorized account.
            if (accountStatus == AccountStatus.AUTHORIZED) {
                rv.setViewVisibility(R.id.widget_footer_divider, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_footer, View.VISIBLE);
                rv.setOnClickPendingIntent(R.id.widget_footer, profilePendingIntent);
            } else {
                rv.setViewVisibility(R.id.widget_footer_divider, View.GONE);
                rv.setViewVisibility(R.id.widget_footer, View.GONE);
            }
            // Sign-in mode hides the self header, the list and the empty view, and makes the
            // sign-in prompt open the startup screen.
            if (Alaska.getInstance().isSetupBlocking()) {
                rv.setViewVisibility(R.id.widget_header, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_self_header, View.GONE);
                rv.setViewVisibility(R.id.chatslist, View.GONE);
                rv.setViewVisibility(R.id.please_sign_in, View.VISIBLE);
                rv.setViewVisibility(R.id.chats_empty_layout, View.GONE);
                rv.setOnClickPendingIntent(R.id.please_sign_in, startupAppIntent);
                appManager.updateAppWidget(appWidgetId, rv);
            } else {
                // The generic header keeps its space while the self header is shown.
                rv.setViewVisibility(R.id.widget_header, View.INVISIBLE);
                rv.setViewVisibility(R.id.widget_self_header, View.VISIBLE);
                rv.setViewVisibility(R.id.chatslist, View.VISIBLE);
                rv.setViewVisibility(R.id.please_sign_in, View.GONE);
                rv.setOnClickPendingIntent(R.id.widget_self_header, startupAppIntent);
                Intent mainIntent = new Intent(this.monitor.context, MainActivity.class);
                mainIntent.setAction("com.welbetia.ui.activities.action.CREATE_CONVERSATION");
                rv.setOnClickPendingIntent(R.id.startconversation, PendingIntent.getActivity(this.monitor.context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                Intent svcIntent = new Intent(this.monitor.context, AppWidgetService.class);
                // Intent matching ignores extras, so this extra alone would not make the intents
                // differ. The data URI set next encodes the whole intent, this extra included.
                svcIntent.putExtra("appWidgetId", appWidgetId);
                // A distinct data URI keeps the adapter intents of different widgets apart
                svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
                // The host shows the empty layout in place of the list while the adapter has no
                // items.
                rv.setEmptyView(R.id.chatslist, R.id.chats_empty_layout);
                rv.setRemoteAdapter(R.id.chatslist, svcIntent);
                // Taps on list rows go through this single template, which launches
                // TapOnWidgetActivity.
                rv.setPendingIntentTemplate(R.id.chatslist, PendingIntent.getActivity(this.monitor.context, 0, new Intent(this.monitor.context, TapOnWidgetActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                appManager.updateAppWidget(appWidgetId, rv);
            }
        }
        // Assigned once after the loop, so the monitor's list is swapped as a whole rather than
        // grown in place.
        this.monitor.widgetFactories = factories;
    }
}
