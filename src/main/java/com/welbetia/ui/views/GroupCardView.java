package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A card of a group's profile screen, about the group set with setGroupUri.
 */
public abstract class GroupCardView extends ProfileCardView {

    private String groupUri = "";

    public GroupCardView(Context context) {
        super(context);
    }

    public GroupCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGroupUri(String groupUri) {
        this.groupUri = groupUri == null ? "" : groupUri;
    }

    public String getGroupUri() {
        return groupUri;
    }

    @Override
    protected final void onMoreClicked() {
        openGroupEvents();
    }

    /**
     * Opens the screen with all of what the card shows part of.
     */
    protected abstract void openGroupEvents();
}
