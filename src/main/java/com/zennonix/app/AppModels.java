package com.zennonix.app;

import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.bbid.BbidModel;
import com.welbetia.model.MainModel;
import com.welbetia.models.ListModel;
import com.welbetia.util.AdSetting;
import com.welbetia.util.TriState;

/**
 * The application's models, made once in Alaska.onCreate after the component has built them.
 */
public final class AppModels {

    public MainModel getMainModel() {
        return Alaska.getMainModel();
    }

    public BbidModel getBbidModel() {
        return Alaska.getBbidModel();
    }

    /**
     * The model the contact screens read (the main model).
     */
    public static MainModel getContactsModel() {
        return Alaska.getMainModel();
    }

    /**
     * The model the group screens read (the groups model).
     */
    public static BbidModel getGroupsModel() {
        return Alaska.getBbidModel();
    }

    /**
     * A badge read from the core's setting of this name ({"value":true} while the list has
     * something new); re-read when the setting changes.
     */
    private static Loader<ListModel> badge(final String settingName) {
        return new Loader<ListModel>() {
            @Override
            protected ListModel compute() throws TaskException {
                AdSetting setting = Alaska.getMainModel().getGlobal(settingName);
                boolean on = setting.state == TriState.YES && setting.data.optBoolean("value", false);
                return new ListModel(on, on);
            }
        };
    }

    private final Loader<ListModel> contactsBadge = badge("hasNewContactInvitations");
    private final Loader<ListModel> channelsBadge = badge("hasNewChannelActivity");
    private final Loader<ListModel> servicesBadge = badge("hasNewShopFront");

    /** The contacts badge: pending invitations the user has not seen. */
    public Loader<ListModel> getContactsBadge() {
        return contactsBadge;
    }

    /** The channels badge: channel activity the user has not seen. */
    public Loader<ListModel> getChannelsBadge() {
        return channelsBadge;
    }

    /** The services badge: a new shop front. */
    public Loader<ListModel> getServicesBadge() {
        return servicesBadge;
    }

    private final com.welbetia.ui.activities.ChatActivityConfig chatActivityConfig = new com.welbetia.ui.activities.ChatActivityConfig();

    /** The bubble colours of the people of the chats, the same for the whole run of the app. */
    public com.welbetia.ui.activities.ChatActivityConfig getChatActivityConfig() {
        return chatActivityConfig;
    }

    /**
     * Whether the feed owes the user a refresh (after the user posted a picture); the feed clears
     * it once it has scrolled to the top and refreshed.
     */
    public static final class PendingRefresh {
        private volatile boolean pending;

        public void set() {
            pending = true;
        }

        public boolean isPending() {
            return pending;
        }

        public void clear() {
            pending = false;
        }
    }

    private final PendingRefresh pendingRefresh = new PendingRefresh();

    public PendingRefresh getPendingRefresh() {
        return pendingRefresh;
    }

    private com.welbetia.store.StoreManager storeManager;

    /** The store's attachment apps of the chat screens (one instance). */
    public synchronized com.welbetia.store.StoreManager getStoreManager() {
        if (storeManager == null) {
            storeManager = new com.welbetia.store.StoreManager(Alaska.getMainModel());
        }
        return storeManager;
    }
}
