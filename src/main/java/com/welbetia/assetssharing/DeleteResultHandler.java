/*
 * Reports the end of an avatar delete to analytics as the doOnEvent consumer of DeleteAvatarFlow,
 * which passes null on success and the error otherwise. Success sends a DELETE_SUCCESS event.
 * Failure sends DELETE_FAILED with the error message under the key message, or Unknown error when
 * the exception has no message. Both events set sendToPlenty.
 */
package com.welbetia.assetssharing;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;

import java.util.Map;

final class DeleteResultHandler<T> implements io.reactivex.functions.Consumer {
    final DeleteAvatarFlow flow;

    @Override
    public final void accept(Object obj) {
					final Throwable it = (Throwable) obj;
					if (kotlin.jvm.internal.Intrinsics.areEqual(it, null)) {
						AnalyticsTracker tracker = this.flow.service.tracker;
						BBMEvent.Builder builder = new BBMEvent.Builder();
						builder.eventName = "BBM::ASSETS_SHARING::AVATAR::DELETE_SUCCESS";
						builder.sendToPlenty = true;
						tracker.track(builder.build());
					} else {
						AnalyticsTracker tracker = this.flow.service.tracker;
						String message = it.getMessage();
						if (message == null) {
							message = "Unknown error";
						}

						Map properties = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{kotlin.TuplesKt.to("message", message)});
						BBMEvent.Builder builder = new BBMEvent.Builder();
						builder.eventName = "BBM::ASSETS_SHARING::AVATAR::DELETE_FAILED";
						builder.properties = properties;
						builder.sendToPlenty = true;
						tracker.track(builder.build());
					}
    			}
    
    
    DeleteResultHandler(DeleteAvatarFlow flow) {
        this.flow = flow;
    }
    
}
