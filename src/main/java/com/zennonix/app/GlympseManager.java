package com.zennonix.app;

import android.content.Context;

import com.glympse.android.api.GGlympse;
import com.glympse.android.api.GlympseFactory;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Holds the app's Glympse (location sharing) platform. Alaska starts it when the app holds the
 * fine location permission and stops it when the permission is gone; glympse is null while it is
 * stopped. The two monitors hold the subscriptions to the platform's location and ticket updates.
 */
public final class GlympseManager {
    private static final GlympseManager instance = new GlympseManager();

    /**
     * The Glympse server the platform talks to.
     */
    private static final String SERVER = "api.glympse.com";

    public GGlympse glympse;
    public CompositeDisposable locationMonitor = new CompositeDisposable();
    public CompositeDisposable ticketMonitor = new CompositeDisposable();

    private GlympseManager() {
    }

    public static GlympseManager getInstance() {
        return instance;
    }

    /**
     * Creates and starts the platform, with fresh monitors; does nothing while one runs.
     */
    public synchronized void start(Context context) {
        if (glympse != null) {
            return;
        }
        locationMonitor = new CompositeDisposable();
        ticketMonitor = new CompositeDisposable();
        glympse = GlympseFactory.createGlympse(context.getApplicationContext(), SERVER,
                context.getString(R.string.glympse_api_key));
        glympse.start();
        Logger.info("GlympseManager started");
    }

    /**
     * Whether location sharing may be offered now: the chat screens switch it on while shown.
     */
    private volatile boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
