package com.welbetia.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The small home screen widget: the app's icon, with a splat while something new waits in the app.
 * A newly placed widget shows the splat until the app reports otherwise.
 */
public class SplatAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetMonitor.getInstance(context.getApplicationContext()).updateSplat(true);
    }
}
