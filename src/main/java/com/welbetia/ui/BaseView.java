package com.welbetia.ui;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Optional;

/**
 * A piece of the chat screen that is put in place for a while, such as the header its action bar
 * shows as a custom view: it finds its views there, follows the screen's resume, and is taken
 * away with {@link #dismiss()}.
 */
public abstract class BaseView {

    /** The action bar whose custom view holds this piece; absent when the screen has none. */
    protected Optional<ActionBar> actionBar = Optional.absent();
    /** The icon that shows a location is being shared, when the piece has one. */
    protected Optional<ImageView> glympseIcon = Optional.absent();

    /** A view of the piece: looked up in the action bar's custom view. */
    public View findView(int id) {
        if (!actionBar.isPresent() || actionBar.get().getCustomView() == null) {
            return null;
        }
        return actionBar.get().getCustomView().findViewById(id);
    }

    /** The screen resumed. */
    public void onResume() {
    }

    /** Takes the piece away: the action bar no longer shows it. */
    public void dismiss() {
        if (actionBar.isPresent()) {
            actionBar.get().setDisplayShowCustomEnabled(false);
        }
    }
}
