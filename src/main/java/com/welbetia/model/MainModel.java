package com.welbetia.model;

import android.content.Context;

import java.util.TimeZone;

import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.model.cache.conversation.ConversationCache;
import com.zennonix.app.ServiceWebAccessTokenConsumer;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.util.AdSetting;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.ServiceStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store of the core's main channel (users, chats, messages, channels) as the app reads it.
 */
public class MainModel extends DataStore {

    public final ConversationCache conversationCache = new ConversationCache();

    /**
     * Asks the core again for all the ads it holds (Alaska does at start unless ads are off).
     */
    public final AdsRefresher adsRefresher = new AdsRefresher();

    public MainModel(AdApiClient client) {
        super(client);
    }

    /**
     * Whether the account uses a user PIN (UPIN), as the core's "isUpinEnabled" setting says.
     */
    public boolean isUpinEnabled() {
        return getGlobal("isUpinEnabled").json.optBoolean("value");
    }

    /**
     * Asks the core for what the start reads first: its setup state.
     */
    public void initialize() {
        getGlobal("setupState");
    }

    /**
     * Tells the core the device's current time zone.
     */
    public void refreshTimeZone(Context context) {
        setGlobal("timeZone", TimeZone.getDefault().getID());
    }

    /**
     * The account's protected state, from the core's "protectedState" setting; NULL until the core
     * has sent one.
     */
    public final Loader<ProtectedState> protectedStateHolder = new Loader<ProtectedState>() {
        @Override
        protected ProtectedState compute() throws TaskException {
            return ProtectedState.fromName(getGlobal("protectedState").json.optString("value"));
        }
    };

    /**
     * Receives the core's service web access token responses and turns them into cookies; the
     * service web view detaches its listener from it while paused.
     */
    public final ServiceWebAccessTokenConsumer webTokenFetcher = new ServiceWebAccessTokenConsumer(service.model);

    public final class AdsRefresher {
        public void refresh() {
            try {
                JSONObject data = new JSONObject();
                data.put("type", "ad");
                send(new ServiceMessage("requestListAll", data));
            } catch (JSONException e) {
                // a fixed name never fails
            }
        }
    }

    @Override
    ServiceWebAccessTokenConsumer webTokenConsumer() {
        return webTokenFetcher;
    }

    /**
     * The registration id of the user of this device; empty until the core has sent the user.
     */
    public String getRegistrationId() {
        Contact2 me = getMyUser();
        return me.exists == com.welbetia.util.TriState.YES ? String.valueOf(me.regId) : "";
    }

    /**
     * Where checking the user's date of birth stands, from the core's "dateOfBirthValidationState"
     * setting: UNKNOWN until the core has answered.
     */
    public final Loader<com.welbetia.ui.dialogs.ConfirmDialog.ValidationState> dobValidationState = new Loader<com.welbetia.ui.dialogs.ConfirmDialog.ValidationState>() {
        @Override
        protected com.welbetia.ui.dialogs.ConfirmDialog.ValidationState compute() throws TaskException {
            AdSetting setting = getGlobal("dateOfBirthValidationState");
            if (setting.exists != com.welbetia.util.TriState.YES) {
                return com.welbetia.ui.dialogs.ConfirmDialog.ValidationState.UNKNOWN;
            }
            return byName(com.welbetia.ui.dialogs.ConfirmDialog.ValidationState.class, setting.json.optString("value"),
                    com.welbetia.ui.dialogs.ConfirmDialog.ValidationState.UNKNOWN);
        }
    };

    private com.welbetia.ui.CachedImage defaultImage;

    /**
     * The picture shown where a picture is still loading or missing: the app's default avatar,
     * drawn once at its size.
     */
    public synchronized com.welbetia.ui.CachedImage getDefaultImage() {
        if (defaultImage == null) {
            android.graphics.drawable.Drawable drawable = com.zennonix.app.Alaska.getInstance().getResources()
                    .getDrawable(com.zennonix.app.R.drawable.default_avatar);
            int size = Math.max(1, Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
            if (drawable.getIntrinsicWidth() <= 0) {
                size = com.zennonix.app.Alaska.getInstance().getResources().getDimensionPixelSize(com.zennonix.app.R.dimen.avatar_size_list);
            }
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new android.graphics.Canvas(bitmap));
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            defaultImage = com.welbetia.ui.CachedImage.create(png.toByteArray());
        }
        return defaultImage;
    }

    /**
     * Whether the user has acted on the sponsored ad (the ads service marks it browsed): MAYBE
     * while the ad is not known yet.
     */
    public com.welbetia.util.TriState isAdActionTaken(String adId) {
        com.welbetia.ads.SponsoredAd ad = com.zennonix.app.Alaska.getAdsModel().getAd(adId);
        if (ad.state != com.welbetia.util.TriState.YES) {
            return ad.state == com.welbetia.util.TriState.NO ? com.welbetia.util.TriState.NO : com.welbetia.util.TriState.MAYBE;
        }
        return ad.browsed ? com.welbetia.util.TriState.YES : com.welbetia.util.TriState.NO;
    }
}
