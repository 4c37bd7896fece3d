package com.welbetia.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import com.welbetia.model.cache.conversation.ConversationCache;
import com.welbetia.nativeservice.AdApiClient;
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

    /**
     * The same refresher, under the name the splash screen calls it by.
     */
    public final AdsRefresher deviceProperties = adsRefresher;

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
     * The uri of the user of this device, from the core's "localUri" setting; empty until the core
     * has answered.
     */
    public String getMyUri() {
        return getGlobal("localUri").json.optString("value");
    }

    /**
     * The same as getMyUri.
     */
    public String getMyUserUri() {
        return getMyUri();
    }

    /**
     * The same as getLocalPin.
     */
    public String getMyPin() {
        return getLocalPin();
    }

    /**
     * The record of the user of this device.
     */
    public Contact2 getSelfContact() {
        return getContact(getMyUri());
    }

    /**
     * The same as getSelfContact.
     */
    public Contact2 getSelfUser() {
        return getSelfContact();
    }

    /**
     * Sends a message to the core; the same as send.
     */
    public void post(ServiceMessage message) {
        send(message);
    }

    /**
     * Asks the core for what the start reads first: its setup state.
     */
    public void initialize() {
        getGlobal("setupState");
    }

    /**
     * Whether the link to the core's main channel is up.
     */
    public boolean isReady() {
        return connection.model.getStatus() == ServiceStatus.CONNECTED;
    }

    /**
     * Asks the core to set the setting of this name; the same as setGlobal.
     */
    public void putSetting(String name, Object value) {
        setGlobal(name, value);
    }

    /**
     * Whether the user shares what they listen to and sees what contacts listen to.
     */
    public boolean isReceiveMusicUpdatesEnabled() {
        return getGlobal("receiveMusicUpdates").json.optBoolean("value");
    }

    /**
     * Whether pictures are sent and received in high quality.
     */
    public boolean isHqPicturesAllowed() {
        return getGlobal("hqPicturesAllowed").json.optBoolean("value");
    }

    public void setHqPicturesAllowed(boolean allowed) {
        setGlobal("hqPicturesAllowed", allowed);
    }

    /**
     * How the user's time zone is shared with contacts, as the core's setting holds it.
     */
    public String getTimeZoneSetting() {
        return getGlobal("timeZoneSetting").json.optString("value");
    }

    public void setTimeZoneSetting(String setting) {
        setGlobal("timeZoneSetting", setting);
    }

    /**
     * Tells the core the device's current time zone.
     */
    public void refreshTimeZone(Context context) {
        setGlobal("timeZone", TimeZone.getDefault().getID());
    }

    /**
     * Whether the core runs the newer setup flow, as its "isNewSetupFlowEnabled" setting says.
     */
    public boolean isNewSetupFlowEnabled() {
        return getGlobal("isNewSetupFlowEnabled").json.optBoolean("value");
    }

    /**
     * Whether the core may read the phone's contact list, as its "contactListAccess" setting says.
     */
    public boolean hasContactListAccess() {
        return getGlobal("contactListAccess").json.optBoolean("value");
    }

    /**
     * Asks the core to set the display name of the user of this device.
     */
    public void setProfileName(String name) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("uri", getMyUri()).put("displayName", name));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(AppRequestFactory.requestListChange(elements, "user"));
    }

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
}
