/*
 * Builds the event reported when an avatar upload fails, carrying the file size, MIME type, steps
 * and message as Plenty properties.
 */
package com.welbetia.assetssharing.events;

import com.welbetia.analytics.BBMEvent;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;

import java.util.Map;

public final class AvatarAnalytics {
    public static final BBMEvent buildAvatarUploadFailedEvent(long fileSize, String mimeType, String steps, String message) {
        // The three strings must be non-null. The Kotlin checks throw before any event is built.
        Intrinsics.checkParameterIsNotNull(mimeType, "mimeType");
        Intrinsics.checkParameterIsNotNull(steps, "steps");
        Intrinsics.checkParameterIsNotNull(message, "message");
        // fileSize is boxed to a Long, and this map becomes the event's properties without being
        // copied.
        Map properties = MapsKt.mapOf(TuplesKt.to("fileSize", fileSize), TuplesKt.to("mimeType", mimeType), TuplesKt.to("steps", steps), TuplesKt.to("message", message));

        BBMEvent.Builder builder = new BBMEvent.Builder();
        builder.eventName = "BBM::ASSETS_SHARING::AVATAR::UPLOAD_FAILED";
        builder.properties = properties;
        builder.sendToPlenty = true;
        BBMEvent build = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(build, "BBMEvent.Builder()\n     …rue)\n            .build()");
        return build;
    }
}
