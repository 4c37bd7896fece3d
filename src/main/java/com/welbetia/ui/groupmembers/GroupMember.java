package com.welbetia.ui.groupmembers;

import com.zennonix.app.Alaska;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a group's member list: a member or a pending invitation, with the name shown and the
 * record it stands for (a GroupMemberInfo for an active member, the invitation for an invite).
 */
public final class GroupMember {

    /**
     * The section of the list the row belongs to.
     */
    public enum MemberType {
        ACTIVE_MEMBER,
        INACTIVE_MEMBER
    }

    public final String contactUri;
    public final String displayName;
    public final MemberKind kind;
    public final MemberType memberType;
    public final Object data;

    public GroupMember(String contactUri, String displayName, MemberKind kind, MemberType memberType, Object data) {
        this.contactUri = contactUri;
        this.displayName = displayName;
        this.kind = kind;
        this.memberType = memberType;
        this.data = data;
    }

    /**
     * The rows of a group's active members: the user's own row is Me, the user's contacts are
     * BBMContact, others NonContact, and members whose contact is not known yet Default.
     */
    public static List<GroupMember> fromMembers(ContactStore store, List<GroupMemberInfo> members) throws TaskException {
        List<GroupMember> rows = new ArrayList<GroupMember>();
        DataStore mainModel = Alaska.getMainModel();
        String ownUri = mainModel.localUri();
        for (GroupMemberInfo info : members) {
            Contact2 groupContact = store.getContact(info.userUri);
            String name = groupContact.displayName;
            MemberKind kind;
            if (info.userUri.equals(ownUri)) {
                kind = MemberKind.Me;
            } else {
                Contact2 contact = mainModel.getContact(info.userUri);
                if (contact.exists == TriState.MAYBE) {
                    kind = MemberKind.Default;
                } else if (contact.exists == TriState.YES && contact.isContact) {
                    kind = MemberKind.BBMContact;
                } else {
                    kind = MemberKind.NonContact;
                }
                if (name.isEmpty() && contact.exists == TriState.YES) {
                    name = contact.displayName;
                }
            }
            rows.add(new GroupMember(info.userUri, name, kind, MemberType.ACTIVE_MEMBER, info));
        }
        return rows;
    }
}
