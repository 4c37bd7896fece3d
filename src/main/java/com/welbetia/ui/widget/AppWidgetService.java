/*
 * For each widget list the system binds, this service returns a new ChatsWidgetFactory. The
 * factory is built for the widget id in the intent, using the application context.
 */
package com.welbetia.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives the chats widget's list its rows: one factory per widget.
 */
public class AppWidgetService extends RemoteViewsService {

    public static ChatsWidgetFactory createFactory(Context context, int appWidgetId) {
        return new ChatsWidgetFactory(context, appWidgetId);
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing "appWidgetId" extra gives INVALID_APPWIDGET_ID, which is passed on unchanged.
        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        return createFactory(getApplicationContext(), appWidgetId);
    }
}
