package com.welbetia.assetssharing.events;

import com.welbetia.analytics.BBMEvent;

import c.a.q;
import c.c.b.i;
import c.g_2;

import java.util.Map;

/**
 * Builds the upload-failure event with four properties and sendToPlenty set. fileSize is stored
 * boxed as a Long.
 */
public final class AvatarAnalytics {
    public static final BBMEvent buildAvatarUploadFailedEvent(long fileSize, String mimeType, String steps, String message) {
        i.b(mimeType, "mimeType");
        i.b(steps, "steps");
        i.b(message, "message");
        Map properties = q.a(g_2.a("fileSize", Long.valueOf(fileSize)), g_2.a("mimeType", mimeType), g_2.a("steps", steps), g_2.a("message", message));
        BBMEvent.Builder builder = new BBMEvent.Builder();
        builder.eventName = "BBM::ASSETS_SHARING::AVATAR::UPLOAD_FAILED";
        builder.properties = properties;
        builder.sendToPlenty = true;
        BBMEvent build = builder.build();
        i.a((Object) build, "BBMEvent.Builder()\n     …rue)\n            .build()");
        return build;
    }
}
