/*
 * Builds Intents that ask AssetSharingService to change the avatar, carrying the image path and
 * MIME type as extras.
 */
package com.welbetia.assetssharing;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class AssetSharingIntentsKt {
    /**
     * Fixes the MIME type to image/jpeg and delegates to the general builder.
     */
    public static final Intent createJpegChangeAvatarIntent(Context context, String photoPath) {
        return createChangeAvatarIntent(context, photoPath, "image/jpeg");
    }

    public static final Intent createChangeAvatarIntent(Context context, String photoPath, String mimeType) {
        Intrinsics.checkParameterIsNotNull(context, "ctx");
        Intrinsics.checkParameterIsNotNull(photoPath, "photoPath");
        Intrinsics.checkParameterIsNotNull(mimeType, "mimeType");
        // The Intent targets the service explicitly by class, and the action names the avatar
        // change. The two extras below carry the path and the type under fixed keys.
        Intent action = new Intent(context, AssetSharingService.class).setAction("ACTION.CHANGE_AVATAR");
        action = action.putExtra("EXTRA.IMAGE_PATH", photoPath).putExtra("EXTRA.MIME_TYPE", mimeType);
        Intrinsics.checkExpressionValueIsNotNull(action, "Intent(ctx, AssetSharing\u2026XTRA_MIME_TYPE, mimeType)");
        return action;
    }
}
