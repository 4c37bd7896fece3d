package com.welbetia.util.cloudds;

import android.app.Activity;
import android.text.TextUtils;

import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.directory.DirectoryUser;

/**
 * The main screen's task for the person chosen in the cloud directory search: it opens the chat
 * with them, by their contact when they are one of the user's contacts, else by their PIN. It
 * waits (runs again on change) while neither is known.
 */
public final class OpenDirectoryUserChatTask implements Task2 {
    private final DirectoryUser user;
    private final Activity activity;

    public OpenDirectoryUserChatTask(DirectoryUser user, Activity activity) {
        this.user = user;
        this.activity = activity;
    }

    @Override
    public boolean run() throws TaskException {
        if (user.contact != null && !TextUtils.isEmpty(user.contact.uri)) {
            ContactNavigator.openChat(activity, user.contact.uri);
            return true;
        }
        if (!TextUtils.isEmpty(user.pin)) {
            ContactNavigator.openChatWithPin(activity, user.pin, user.regId);
            return true;
        }
        return false;
    }
}
