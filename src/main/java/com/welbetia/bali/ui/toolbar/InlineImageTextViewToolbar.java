/*
 * Keeps the toolbar's title and subtitle in its own inflated emoticon-capable views, so the
 * setters and getters read and write those views. While the superclass constructor runs, before
 * the fields are assigned, the setters fall back to the base Toolbar.
 */
package com.welbetia.bali.ui.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;

/**
 * Toolbar whose title and subtitle show emoticons: both are inline image text views of its own.
 */
public class InlineImageTextViewToolbar extends Toolbar {

    private final InlineImageTextView titleView;
    public final InlineImageTextView subtitleView;

    public InlineImageTextViewToolbar(Context context) {
        this(context, null);
    }

    public InlineImageTextViewToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public InlineImageTextViewToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_inline_image_toolbar, this, true);
        titleView = (InlineImageTextView) findViewById(R.id.toolbar_inline_title);
        subtitleView = (InlineImageTextView) findViewById(R.id.toolbar_inline_subtitle);
        // Calls super.getTitle because the override would read the new, still empty view, not the
        // title the base constructor stored from XML.
        CharSequence xmlTitle = super.getTitle();
        if (xmlTitle != null && xmlTitle.length() > 0) {
            // Clears the base title so it does not show a second time beside the copy.
            super.setTitle(null);
            titleView.setText(xmlTitle);
        }
    }

    /** The Toolbar constructor may set a title from XML before the views exist. */
    @Override
    public void setTitle(CharSequence title) {
        if (titleView == null) {
            super.setTitle(title);
            return;
        }
        titleView.setText(title);
    }

    @Override
    public CharSequence getTitle() {
        return titleView.getText();
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        // Same fallback as setTitle: during superclass construction the field is still null.
        if (subtitleView == null) {
            super.setSubtitle(subtitle);
            return;
        }
        subtitleView.setText(subtitle);
        // A null or empty subtitle hides the view, so it takes no space.
        subtitleView.setVisibility(subtitle == null || subtitle.length() == 0 ? GONE : VISIBLE);
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }
}
