package com.welbetia.model;

import android.content.res.Resources;

import com.google.common.base.Optional;
import com.welbetia.async.Result;
import com.welbetia.util.TriState;

/**
 * Picks the avatar an update shows for a person.
 */
public final class AvatarHelper {

    private AvatarHelper() {
    }

    /**
     * The avatar of a group member named in a group update (joined, left): absent when the member
     * is unknown or has no avatar, so the update shows the default one.
     */
    public static Optional<Result<AvatarContent>> getGroupContactAvatar(Resources resources, Contact2 contact) {
        if (contact == null || contact.exists != TriState.YES || contact.avatarHash == null || contact.avatarHash.isEmpty()) {
            return Optional.absent();
        }
        DataStore store = DataStore.getRunning();
        if (store == null) {
            return Optional.absent();
        }
        return Optional.of(store.getAvatar(contact));
    }
}
