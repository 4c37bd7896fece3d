/*
 * Reports the end of an avatar upload to analytics as a doOnEvent consumer, which gets null on
 * success and the error otherwise. Success sends UPLOAD_SUCCESS with file size, duration and mime
 * type. An AssetSharingException sends a failed event carrying its step, and any other error uses
 * the step Unknown Steps. A missing error message is reported as Unknown.
 */
package com.welbetia.assetssharing;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.assetssharing.error.AssetSharingException;
import com.welbetia.assetssharing.events.AvatarAnalytics;

import java.util.Map;

final class UploadResultLogger<T> implements io.reactivex.functions.Consumer {
    AssetSharingService2 service;
    long fileSize;
    long startTime;
    String mimeType;

    @Override
    public final void accept(Object obj) {
				Throwable it = (Throwable) obj;
				if (kotlin.jvm.internal.Intrinsics.areEqual(it, null)) {
					AnalyticsTracker tracker = this.service.tracker;
					// Duration is the wall-clock time since startTime in milliseconds. For
					// example, a start of 1000 and a current time of 3500 give 2500.
					long uploadDuration = System.currentTimeMillis() - this.startTime;
					Map properties = kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("fileSize", this.fileSize), kotlin.TuplesKt.to("uploadDuration", uploadDuration), kotlin.TuplesKt.to("mimeType", this.mimeType));
					BBMEvent.Builder builder = new BBMEvent.Builder();
					builder.eventName = "BBM::ASSETS_SHARING::AVATAR::UPLOAD_SUCCESS";
					builder.properties = properties;
					builder.sendToPlenty = true;
					tracker.track(builder.build());
				} else if (it instanceof AssetSharingException) {
					AnalyticsTracker tracker = this.service.tracker;
					String message = it.getMessage();
					tracker.track(AvatarAnalytics.buildAvatarUploadFailedEvent(this.fileSize, this.mimeType, ((AssetSharingException)it).step, message == null ? "Unknown" : message));
				} else {
					AnalyticsTracker tracker = this.service.tracker;
					String message = it.getMessage();
					tracker.track(AvatarAnalytics.buildAvatarUploadFailedEvent(this.fileSize, this.mimeType, "Unknown Steps", message == null ? "Unknown" : message));
				}

    }

    UploadResultLogger(AssetSharingService2 service, long fileSize, long startTime, String mimeType) {
        this.service = service;
        this.fileSize = fileSize;
        this.startTime = startTime;
        this.mimeType = mimeType;
    }
}
