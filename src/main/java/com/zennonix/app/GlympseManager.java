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

    /**
     * The platform as the Glympse screens hold it while one is shown: set from the running
     * platform when a screen becomes active; cleared when the platform reports the user left.
     */
    public com.glympse.android.a.n session;

    /** The user's own shares by conversation; made with the first active screen. */
    public com.welbetia.util.glympse.GlympseStore store;

    /** Whether a Glympse screen is in front. */
    private volatile boolean active;

    /** A Glympse screen came to the front (true) or left it (false). */
    public synchronized void setActive(boolean active) {
        this.active = active;
        if (active) {
            if (session == null) {
                session = glympse;
            }
            if (store == null) {
                store = new com.welbetia.util.glympse.GlympseStore();
            }
        }
    }

    /** The listener hears the platform's events (while there is a platform). */
    public void addListener(com.glympse.android.a.j listener) {
        if (session != null) {
            session.a(listener);
        }
    }

    public void removeListener(com.glympse.android.a.j listener) {
        if (session != null) {
            session.b(listener);
        }
    }

    /** The user's own tickets by conversation. */
    public final com.welbetia.util.glympse.GlympseTicketStore ticketStore = new com.welbetia.util.glympse.GlympseTicketStore();

    /** Which share the viewer follows first in each conversation. */
    public final com.welbetia.util.glympse.GlympseSelections selections = new com.welbetia.util.glympse.GlympseSelections();

    /** Whether Glympse can be used now: its platform runs. */
    public static boolean isAvailable(android.app.Activity activity) {
        return getInstance().glympse != null;
    }
}
