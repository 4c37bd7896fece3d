package com.welbetia.ui;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * The header of a chat with several people.
 */
public class GroupHeaderView extends ConversationHeaderView {

    public GroupHeaderView(Activity activity, Toolbar toolbar) {
        super(activity, toolbar);
    }
}
