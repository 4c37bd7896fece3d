package com.welbetia.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home screen widget that lists the chats: when the launcher asks for it to be drawn, the
 * widget monitor's update task redraws every chats widget.
 */
public class BbmAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.sendBroadcast(new Intent("com.welbetia.action.UPDATE_WIDGET").setPackage(context.getPackageName()));
    }
}
