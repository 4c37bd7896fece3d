package com.welbetia.util.widget;

import android.content.Context;
import android.content.Intent;

import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;

/**
 * Listens to a store's link and asks for the home screen widgets to be redrawn when the core
 * changes what they show: it sends the broadcast the widget monitor listens for.
 */
public final class WidgetUpdateListener implements EventListener {
    private final Context context;

    public WidgetUpdateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onEvent(ServiceMessage message) {
        if ("listAdd".equals(message.type) || "listChange".equals(message.type) || "listRemove".equals(message.type)) {
            requestUpdate();
        }
    }

    @Override
    public void onResync() {
        requestUpdate();
    }

    private void requestUpdate() {
        Intent intent = new Intent("com.welbetia.action.UPDATE_WIDGET");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
