/*
 * Finds the group avatar and the picture-count text view after inflation and exposes them as
 * public fields for callers to fill.
 */
package com.welbetia.bali.ui.main.groups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.ui.AvatarView;

import id.delta.ui.primary.PrimaryToolbar;

/**
 * Toolbar showing a group's icon and a picture count.
 */
public final class GroupsPictureToolbar extends PrimaryToolbar {

    /**
     * Null until onFinishInflate runs, and it stays null if the layout has no actionbar_group_icon
     * view.
     */
    public AvatarView avatar;
    /**
     * Looked up by actionbar_picture_count; this class never sets its text.
     */
    public TextView pictureCount;

    public GroupsPictureToolbar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    public GroupsPictureToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public GroupsPictureToolbar(final Context context) {
        super(context);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        avatar      = (AvatarView) findViewById(R.id.actionbar_group_icon);
        pictureCount = (TextView) findViewById(R.id.actionbar_picture_count);
    }
}
