package com.welbetia.model;

import android.content.res.Resources;

import com.google.common.base.Optional;
import com.zennonix.app.Alaska;
import com.welbetia.async.Result;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.util.TriState;

/**
 * The picture of a member of a group, when the member has one: the groups store's record of the
 * member names the picture, the main store loads it.
 */
public final class AvatarUtil {

    private AvatarUtil() {
    }

    /**
     * The member's picture, or absent while the member is not known or has no picture (the
     * screen shows the default picture then).
     */
    public static Optional<Result<AvatarContent>> getAvatar(Resources resources, GroupMemberInfo member) {
        Contact2 contact = Alaska.getBbidModel().getContact(member.userUri);
        if (contact.exists != TriState.YES || contact.avatarHash.isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(Alaska.getMainModel().getAvatar(contact.avatarHash, contact.uri));
    }
}
