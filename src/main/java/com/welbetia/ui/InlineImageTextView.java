package com.welbetia.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.welbetia.util.UiUtils;
import com.welbetia.util.inlineimage.InlineImageRenderer;

/**
 * TextView that supports inline images.
 */
public class InlineImageTextView extends TextViewBase {

    /**
     * Constructor.
     * 
     * @param context
     *            The context.
     */
    public InlineImageTextView(final Context context) {
        super(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            Attributes defined in the xml file.
     */
    public InlineImageTextView(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    /** The spannable text. */
    private Spannable spannedText = null;

    /** The plain unspanned text that last caused spannedText to be re-computed. */
    private String lastText = "";

    // Whether the current text was set as HTML, so it can be rebuilt the
    // same way when the text size changes
    private boolean htmlMode = false;

    /** {@inheritDoc} */
    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        // In design mode neither lastText, spannedText nor htmlMode is updated.
        if (isInEditMode()) {
            // no inline images during design
            super.setText(text, type);
            return;
        }

        /*
         * If the string has not changed, we can safely skip the work.
         */
        if (text != null && (!text.equals(lastText) || htmlMode)
                && !isInEditMode()) {
            // The cache key is the string content, so setting the same plain text again reuses the
            // built spannable; text last set as HTML is rebuilt. A null text leaves the cache
            // untouched, so the last built text (or null, if none was built yet) is shown again.
            spannedText = toInlineSpannable(text);
            lastText = text.toString();
        }
        super.setText(spannedText, type);
        htmlMode = false;
    }

    /**
     * Set text as HTML with inline images.
     * 
     * @param text
     *            The text to format.
     */
    public void setHtmlText(final CharSequence text) {
        if (text != null && (!text.equals(lastText) || !htmlMode)) {
            spannedText = toHtmlSpannable(text);
            lastText = text.toString();
        }
        super.setText(spannedText, TextView.BufferType.NORMAL);
        htmlMode = true;
    }

    /**
     * Set text as HTML with inline images.
     * 
     * @param text
     *            The text to format.
     * @param type
     *            The buffer type
     */
    public final void setHtmlTextWithType(final CharSequence text,
            final TextView.BufferType type) {
        if (text != null && (!text.equals(lastText) || !htmlMode)) {
            spannedText = toHtmlSpannable(text);
            lastText = text.toString();
        }
        super.setText(spannedText, type);
        htmlMode = true;
    }

    /**
     * Get an inline-image Spannable. This is done once per new string, saving
     * the results.
     * 
     * @param text
     *            The text to format with possible inline icons
     * @return The spanned copy of the text
     */
    protected Spannable toInlineSpannable(final CharSequence text) {
        return InlineImageRenderer.getInstance(getContext()).createSpannable(
                text,
                getTextSize());
    }

    /**
     * Create an inline-image and HTML formatted Spannable. This is done once
     * per new string, saving the results.
     * 
     * @param text
     *            The text to format with possible inline images
     * @return The spanned copy of the text
     */
    protected Spannable toHtmlSpannable(final CharSequence text) {
        // The HTML is parsed before inline images are added, so image codes are matched against
        // the displayed text rather than the markup.
        return InlineImageRenderer
                .getInstance(getContext())
                .createSpannable(
                        new SpannableStringBuilder(Html.fromHtml(text.toString())),
                        getTextSize());
    }

    /** {@inheritDoc} */
    @Override
    public void setTextSize(final int unit, final float size) {
        // The sizes are compared in pixels after the change. Setting the same size in another unit
        // that resolves to the same pixels causes no rebuild.
        float oldSize = getTextSize();
        super.setTextSize(unit, size);
        if (getTextSize() != oldSize
                && !TextUtils.isEmpty(lastText)) {
            // If the size has changed, we'll need to reload the inline images
            // at the new size
            if (htmlMode) {
                // The rebuilt text is only cached here. It reaches the screen on the next setText
                // or setHtmlText call, which finds lastText unchanged and reuses it.
                spannedText = toHtmlSpannable(lastText);
            } else {
                spannedText = toInlineSpannable(lastText);
            }
        }
    }

    /**
     * Set the drawable displayed at the end of this TextView. This
     * implementation sets the drawable to the right or left, as it is always at
     * the end of this TextView, regardless of whether we're in RTL or LTR mode.
     * 
     * @param end
     *            the drawable
     */
    public final void setEndDrawable(final Drawable end) {
        Configuration currentConfig = Alaska.getInstance()
                .getResources().getConfiguration();

        if (UiUtils.isRtl(currentConfig)) {
            setCompoundDrawablesWithIntrinsicBounds(end, null, null, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, end, null);
        }
    }

}
