package com.welbetia.ui;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * The header of a chat with one other person.
 */
public class OneToOneHeaderView extends ConversationHeaderView {

    public OneToOneHeaderView(Activity activity, Toolbar toolbar) {
        super(activity, toolbar);
    }
}
