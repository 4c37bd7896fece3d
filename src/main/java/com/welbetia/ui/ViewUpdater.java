/*
 * Abstract named update that subclasses apply to a context, an InlineImageTextView and a
 * MultiAvatarView.
 */
package com.welbetia.ui;

import android.content.Context;

public abstract class ViewUpdater {

    public abstract String getName();
    public abstract void applyToContext(Context context);

    public abstract void applyToInlineImage(InlineImageTextView v);
    public abstract void applyToAvatar(MultiAvatarView v);
}
