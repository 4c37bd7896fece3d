package com.welbetia.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.UiLogger;
import com.welbetia.util.LinkifyUtils;

import id.delta.ui.text.InlineTextView;
import id.delta.utils.chat.Chats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A text view to display a URL links.
 */
public class LinkifyTextView extends InlineTextView {
    /**
     * The span we're currently pressing on, if applicable.
     */
    private ClickableSpan pressedSpan = null;

    /**
     * Interface to allow us to override functionality as we parse the spans.
     */
    interface SpanConverter {
        /**
         * Convert.
         * 
         * @param source
         *            The source
         * @return The spanned
         */
        Spannable convert(CharSequence source);
    }

    /**
     * If the penetrating, not showing context menu.
     */
    private boolean penetrateContextMenu;

    /**
     * The bold start position.
     */
    private int boldStart;

    /**
     * The bold end position.
     */
    private int boldEnd;

    /**
     * If we need to make a range of text bold.
     */
    private boolean boldRange = false;

    /**
     * Constructor.
     * 
     * @param context
     *            The parent context.
     * @param attrs
     *            The set of XML attributes
     */
    public LinkifyTextView(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);

        getResources();
        setLinkTextColor(Chats.setLinkColor());
    }



    /**
     * Set the range within the text that should be bold the next time the
     * spans are built.
     * 
     * @param bold
     *            <code>true</code> if the range should be made bold
     * @param start
     *            The start of the range, inclusive
     * @param end
     *            The end of the range, exclusive.
     */
    public final void setBoldRange(final boolean bold, final int start,
            final int end) {
        // The range is applied only once, on the next span build, and is then cleared. Start and
        // end are offsets into the built text, after HTML conversion and link reinsertion.
        boldRange = bold;
        boldStart = start;
        boldEnd = end;
    }

    /**
     * When set to true, the touch events are pentrating the context menu and
     * not showing the context menu.
     * 
     * @param penetrate
     *            True if the touch events should penetrate the context menu
     */
    public void setPenetrateContextMenuTouchEvent(final boolean penetrate) {
        penetrateContextMenu = penetrate;
    }

    /**
     * Override showContextMenu(). When penentrate context menu is set, do
     * nothing and return false; otherwise, call super
     */
    @Override
    public boolean showContextMenu() {

        if (penetrateContextMenu) {

            // Reporting false means no context menu was shown for this view.
            return false;
        }

        return super.showContextMenu();

    } // end of showContextMenu

    /**
     * Detects taps and long presses on links.
     */
    private final GestureDetectorCompat gestureDetector =
            new GestureDetectorCompat(getContext(), // context
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(final MotionEvent event) {
                            return true;
                        }

                        @Override
                        public boolean onSingleTapConfirmed(final MotionEvent e) {
                            // This fires only after the double-tap timeout has passed. It uses the
                            // span recorded by the most recent touch event.
                            if (pressedSpan != null) {
                                pressedSpan.onClick(LinkifyTextView.this);
                            }
                            return true;
                        }

                        @Override
                        public boolean onSingleTapUp(final MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(final MotionEvent event) {
                            try {
                                // The Handler is bound to the current thread's looper, which is
                                // the UI thread for gesture callbacks. Posting defers the long
                                // click until after the current touch dispatch.
                                Handler mainThread = new Handler();
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup contentView =
                                                (ViewGroup) getParent();
                                        // The long click goes to the parent, not to this view, so
                                        // the enclosing view handles it. It is skipped if the
                                        // parent is not attached under another view.
                                        if (contentView != null
                                                && contentView.getParent() != null) {
                                            contentView.performLongClick();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                UiLogger.logWarning(
                                        event,
                                        "Exception raised long clicking on link");
                            }
                        }
                    });

    /**
     * {@inheritDoc}
     * 
     * Overridden here to route touches on links to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean checkWindowFlag = false; // false by default
        // Before the first layout, or while a layout is pending, link detection is skipped and the
        // event goes to normal TextView handling.
        if (!isLayoutRequested() && getLayout() != null) {
            // This is the character offset nearest to the touch x on the touched line. It is
            // clamped, so a touch in the blank area after a line still maps to that line's last
            // character.
            int off = getLayout().getOffsetForHorizontal(getTouchLine(event),
                    getTouchX(event));

            // The text is copied on every event to look up the spans under the touch.
            SpannableString str = new SpannableString(getText());
            ClickableSpan[] link =
                    str.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                final Layout layout = getLayout();
                int line = getTouchLine(event);
                int lineEndOffset = layout.getLineVisibleEnd(line);
                // This is the x position where the line's visible text ends. Past this point the
                // touch is on empty space, even though the offset above may land on a link.
                int visualRightMostPos =
                        (int) layout.getPrimaryHorizontal(lineEndOffset);
                // If the visible end offset already belongs to a later line, the condition below
                // is false and the touch is never treated as past the end.
                int lastLineForEndOffset =
                        layout.getLineForOffset(lineEndOffset);

                // The touch only counts as a link press if it is not beyond
                // the visible end of the line, taking the paragraph
                // direction into account.
                boolean pastLineEnd;
                if (layout.getParagraphDirection(line) == Layout.DIR_LEFT_TO_RIGHT) {
                    pastLineEnd =
                            visualRightMostPos < getTouchX(event)
                                    && lastLineForEndOffset <= line;

                } else {
                    // In right-to-left paragraphs the line ends on the left, so "past the end"
                    // means a smaller x.
                    pastLineEnd =
                            visualRightMostPos > getTouchX(event)
                                    && lastLineForEndOffset <= line;
                }
                checkWindowFlag = !pastLineEnd;

                if (checkWindowFlag) {
                    // If several clickable spans overlap at this offset, only the first one
                    // returned is used.
                    pressedSpan = link[0];
                } else {
                    pressedSpan = null;
                }
            } else {
                pressedSpan = null;
            }
        } else {
            UiLogger.logWarning(
                    "detectLinkTouch when layout is not ready",
                    getClass());
        }

        // The path is chosen per event. Touches off a link get normal TextView handling. Touches
        // on a link feed the gesture detector and always report the event as handled.
        boolean ret = true;
        if (!checkWindowFlag) {
            ret = super.onTouchEvent(event);
        } else {
            gestureDetector.onTouchEvent(event);
        }
        return ret;
    }

    /**
     * Get the x-coordinate of the Unified touch event.
     * 
     * @param event
     *            The MotionEvent that created the touch.
     * @return The new x-coordinate, in pixels, of the touch event.
     */
    private int getTouchX(final MotionEvent event) {
        // This converts to layout coordinates. Total padding includes compound drawables. For
        // example, x=50, total left padding 16 and scrollX 0 give 34.
        int touchX = ((int) event.getX()) - getTotalPaddingLeft()
                + getScrollX();
        return touchX;
    }

    /**
     * Get the line number of the Unified touch event.
     * 
     * @param event
     *            The MotionEvent that created the touch.
     * @return The line of the layout that was touched.
     */
    private int getTouchLine(final MotionEvent event) {
        // The same conversion is applied vertically before asking the layout which line contains
        // y.
        int touchedLine =
                getLayout().getLineForVertical((int) event.getY()
                        - getTotalPaddingTop() + getScrollY());
        return touchedLine;
    }



    /**
     * Based on {@link InlineImageTextView#toHtmlSpannable}, but handles
     * preservation of links.
     * 
     * @param text
     *            source text
     * @return The linkified spanned text.
     */
    @Override
    protected final Spannable toHtmlSpannable(final CharSequence text) {
        return buildLinkSpans(text, new SpanConverter() {
            @Override
            public Spannable convert(final CharSequence source) {
                // This calls the inherited conversion rather than this override, so there is no
                // recursion.
                return LinkifyTextView.super.toHtmlSpannable(source);
            }
        });
    }

    /**
     * Based on {@link InlineImageTextView#toInlineSpannable}, but handles
     * preservation of links.
     * 
     * {@inheritDoc}.
     */
    @Override
    protected final Spannable toInlineSpannable(final CharSequence text) {
        return buildLinkSpans(text, new SpanConverter() {
            @Override
            public Spannable convert(final CharSequence source) {
                return LinkifyTextView.super.toInlineSpannable(source);
            }
        });
    }

    /**
     * Build the url link spans.
     * 
     * @param text
     *            the original text.
     * @param converter
     *            the converter for the spans
     * @return the spannable linkified text.
     */
    private Spannable buildLinkSpans(final CharSequence text,
            final SpanConverter converter) {
        // preserve original input
        CharSequence inputString = text;

        // first we linkify the input string
        final Spannable purelinkToSpannable =
                LinkifyUtils.linkify(getContext(), text);

        // then we collect all links from the linkified string
        List<ClickableSpan> linkSpans =
                Arrays.asList(purelinkToSpannable.getSpans(0,
                        purelinkToSpannable.length(), ClickableSpan.class));

        // sort them in the order they appear in the input string for
        // replacement
        Collections.sort(linkSpans, new Comparator<ClickableSpan>() {
            @Override
            public int compare(final ClickableSpan o1, final ClickableSpan o2) {
                // Span starts are non-negative, so subtracting them cannot overflow.
                return purelinkToSpannable.getSpanStart(o1)
                        - purelinkToSpannable.getSpanStart(o2);
            }
        });

        // replace the link texts with ids
        int linkCount = 0;
        // Each link's text is swapped for a placeholder "#N$s" (N counting from 1). The converter
        // can then parse HTML and inline image codes without changing link text; the links are put
        // back afterwards.
        StringBuilder formattableText = new StringBuilder(inputString);
        // list of link texts to be re-inserted later
        List<String> linkTexts = new ArrayList<>();

        int offset = 0;
        SpannableStringBuilder spannedConvertedText;
        for (ClickableSpan span : linkSpans) {
            int linkStart = purelinkToSpannable.getSpanStart(span);
            int linkEnd = purelinkToSpannable.getSpanEnd(span);
            // Span offsets come from the linkified copy and may not fit this text. If a span
            // overruns, the text is converted as it stands and returned with no link spans.
            if (linkStart + offset < 0
                    || linkEnd + offset > formattableText.length()) {
                // Protect against the span overrunning the actual string
                // length.
                spannedConvertedText = new SpannableStringBuilder(
                        converter.convert(formattableText.toString()));
                return spannedConvertedText;
            }
            linkTexts.add(formattableText.substring(
                    linkStart + offset, linkEnd + offset));

            linkCount++;

            formattableText
                    .replace(linkStart + offset,
                            linkEnd + offset, "#" + linkCount + "$s");
            // This tracks how far later links have shifted. An 11-character link replaced by
            // "#1$s" (4 characters) lowers the offset by 7.
            offset = offset
                    + ("#" + linkCount + "$s").length()
                    - (linkEnd - linkStart);
        }

        // now convert to the incoming type
        spannedConvertedText = new SpannableStringBuilder(
                converter.convert(formattableText.toString()));
        int previousPos = 0;
        int linkIndex = 1;
        // replace id's with link texts
        while (linkIndex <= linkCount) {
            // find this link text in the converted string
            int startPosition =
                    spannedConvertedText.toString().indexOf(
                            "#" + linkIndex + "$s");

            // If the conversion dropped this placeholder, this link and all later ones are left
            // unrestored.
            if (startPosition == -1) {
                // The conversion lost part of the text
                UiLogger.logError(
                        "InlineImageUtil insertHtmlAndInlineImages Html.fromHtml loses part of text",
                        formattableText, inputString);
                break;
            }

            // obtain the link text
            CharSequence linkText = linkTexts.get(linkIndex - 1);
            // The placeholder length is the digit count plus 3 ("#", "$", "s"). For link 12,
            // "#12$s" is 5 characters.
            spannedConvertedText.replace(startPosition,
                    Integer.toString(linkIndex).length() + startPosition + 3,
                    linkText);

            int linkStartPosition = startPosition;
            int linkEndPosition =
                    linkStartPosition + linkText.length();
            // The restored span keeps the flags of the span linkify created.
            int linkFlag =
                    purelinkToSpannable.getSpanFlags(linkSpans
                            .get(linkIndex - 1));

            // displays the link with an underline
            spannedConvertedText.setSpan(new UnderlinedLinkSpan(linkSpans
                    .get(linkIndex - 1)), linkStartPosition,
                    linkEndPosition, linkFlag);

            // restores the span style of the previous link found in the string
            spannedConvertedText.setSpan(new StyleSpan(Typeface.NORMAL),
                    linkStartPosition, linkEndPosition, linkFlag);

            // This colours the stretch from the end of the previous link to the start of this one.
            if (linkStartPosition - previousPos > 0) {
                // paint the text before this link in the current text color
                ForegroundColorSpan fcsLinks =
                        new ForegroundColorSpan(getCurrentTextColor());
                spannedConvertedText.setSpan(fcsLinks, previousPos,
                        linkStartPosition, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            linkIndex++;
            previousPos = linkEndPosition;
        }

        // Trailing text is coloured only when at least two characters follow the last link.
        if (spannedConvertedText.length() - previousPos > 1) {
            // applied to all text after the last link in the string
            ForegroundColorSpan fcsLinks =
                    new ForegroundColorSpan(getCurrentTextColor());
            spannedConvertedText.setSpan(fcsLinks, previousPos,
                    spannedConvertedText.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (boldRange) {
            boldRange = false;
            // The range must lie within the built text; otherwise setSpan throws.
            spannedConvertedText.setSpan(new StyleSpan(
                    Typeface.BOLD), boldStart, boldEnd, 0);
        }

        return spannedConvertedText;
    }

    /**
     * Wrap an underlying ClickableSpan so it looks underlined.
     */
    private final class UnderlinedLinkSpan extends ClickableSpan {
        /**
         * The wrapped span.
         */
        private final ClickableSpan wrappedSpan;

        /**
         * Wrap a span so that it is drawn underlined and forwards clicks to
         * the wrapped span.
         * 
         * @param clickableSpan
         *            span to wrap
         */
        UnderlinedLinkSpan(final ClickableSpan clickableSpan) {
            this.wrappedSpan = clickableSpan;
        }

        @Override
        public void onClick(final View widget) {
            wrappedSpan.onClick(widget);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void updateDrawState(final TextPaint ds) {
            super.updateDrawState(ds);
            // The underline is set after super applies the link colour.
            ds.setUnderlineText(true);
        }
    }

    /**
     * Shows text written as HTML (a feed row's body) with its links clickable.
     */
    public void setLinkifiedText(String html, BufferType type) {
        setText(com.welbetia.util.LinkifyUtils.linkify(getContext(), android.text.Html.fromHtml(html)), type);
    }
}
