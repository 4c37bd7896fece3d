/*
 * Defines fixed events for the contact-category screens. They are built once when the class is
 * initialised and shared by every caller. Each constant sets only eventName, so none of these
 * events has a GA or Fabric part.
 */
package com.welbetia.analytics;

import com.welbetia.analytics.BBMEvent.Builder;

public final class CategoryEvents {
    public static final BBMEvent CATEGORIES_ADD_CATEGORY;
    public static final BBMEvent CATEGORIES_ADD_MEMBER_NEXT;
    public static final BBMEvent CATEGORIES_DELETE_CATEGORY;
    public static final BBMEvent CATEGORIES_EDIT_MEMBER_DONE;
    public static final BBMEvent CATEGORIES_LIST;
    public static final BBMEvent CATEGORIES_REMOVE_MEMBER;
    public static final BBMEvent CONTACTS_CATEGORIES;

    static {
        // Each build here gives a Plenty event with the set name, an empty properties HashMap and
        // sendToPlenty false. A fresh Builder per constant keeps the events from sharing part
        // objects or property maps.
        Builder contactsCategories = new Builder();
        contactsCategories.eventName = "BBM::CONTACTS::CATEGORIES";
        CONTACTS_CATEGORIES = contactsCategories.build();
        Builder categoriesList = new Builder();
        categoriesList.eventName = "BBM::CATEGORIES::LIST";
        CATEGORIES_LIST = categoriesList.build();
        Builder deleteCategory = new Builder();
        deleteCategory.eventName = "BBM::CATEGORIES::DELETE_CATEGORY";
        CATEGORIES_DELETE_CATEGORY = deleteCategory.build();
        Builder addCategory = new Builder();
        addCategory.eventName = "BBM::CATEGORIES::ADD_CATEGORY";
        CATEGORIES_ADD_CATEGORY = addCategory.build();
        Builder addMemberNext = new Builder();
        addMemberNext.eventName = "BBM::CATEGORIES::ADD_MEMBER::NEXT";
        CATEGORIES_ADD_MEMBER_NEXT = addMemberNext.build();
        Builder editMemberDone = new Builder();
        editMemberDone.eventName = "BBM::CATEGORIES::EDIT_MEMBER::DONE";
        CATEGORIES_EDIT_MEMBER_DONE = editMemberDone.build();
        Builder removeMember = new Builder();
        removeMember.eventName = "BBM::CATEGORIES::REMOVE_MEMBER";
        CATEGORIES_REMOVE_MEMBER = removeMember.build();
    }
}
