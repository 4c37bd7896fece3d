package com.welbetia.models;

/**
 * The badge state of one list the drawer and the tabs mark: active while the list wants the
 * user's attention, hasNew while it holds something the user has not seen.
 */
public final class ListModel {
    public final boolean active;
    public final boolean hasNew;

    public ListModel(boolean active, boolean hasNew) {
        this.active = active;
        this.hasNew = hasNew;
    }
}
