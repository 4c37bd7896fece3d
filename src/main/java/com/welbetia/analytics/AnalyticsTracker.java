/*
 * Sends a built BBMEvent to its sinks. The Fabric part goes to Crashlytics Answers and to the
 * static AnalyticsLogger.logCustomEvent. The Plenty part goes to the PlentyTracker held by this
 * instance. Each part is handled only when it is non-null, so an event with just one part reaches
 * just that sink.
 */
package com.welbetia.analytics;

import com.welbetia.analytics2.AnalyticsLogger;
import com.welbetia.analytics2.PlentyTracker;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class AnalyticsTracker {
    private AnalyticsLogger eventSink;
    private PlentyTracker plentySink;

    public AnalyticsTracker(AnalyticsLogger analyticsLogger, PlentyTracker plentyTracker) {
        this.eventSink = analyticsLogger;
        this.plentySink = plentyTracker;
    }

    /**
     * The Fabric flags are independent. An event with signIn, signUp and an eventName logs a
     * login, a sign-up and a custom event, and the first two always report success as true.
     */
    public final void track(BBMEvent event) {
        if (event.fabricEvent != null) {
            if (event.fabricEvent.signIn) {
                Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));
            }
            if (event.fabricEvent.signUp) {
                Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(true));
            }
            if (event.fabricEvent.eventName != null) {
                AnalyticsLogger.logCustomEvent(event.fabricEvent.eventName, event.fabricEvent.eventProperties);
            }
        }
        if (event.plentyEvent != null) {
            PlentyTracker plentyTracker = this.plentySink;
            com.jalsafen.plentycore.PlentyEvent plentyEvent = event.plentyEvent;
            // When tracking is disabled, the Plenty event is dropped. insertEvent and getVisit run
            // on the caller's thread, and the TrackTask submitted to the executor receives both
            // futures along with the event.
            if (PlentyTracker.isTrackingEnabled()) {
                ExecutorService executorService = plentyTracker.executor;
                Future<String> eventFuture = plentyTracker.plentyConfig.insertEvent(plentyEvent.name, plentyTracker.buildEventJson(plentyEvent.properties));
                Future<com.jalsafen.plentycore.storage.Visit> infoFuture = plentyTracker.plentyConfig.getVisit();
                executorService.submit(new PlentyTracker.TrackTask(plentyTracker, eventFuture, infoFuture, plentyEvent));
            }
        }
    }
}
