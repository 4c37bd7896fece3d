package com.zennonix.app;

import com.welbetia.bbid.BbidModel;
import com.welbetia.model.MainModel;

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

    private final com.welbetia.ui.activities.ChatActivityConfig chatActivityConfig = new com.welbetia.ui.activities.ChatActivityConfig();

    /** The bubble colours of the people of the chats, the same for the whole run of the app. */
    public com.welbetia.ui.activities.ChatActivityConfig getChatActivityConfig() {
        return chatActivityConfig;
    }
}
