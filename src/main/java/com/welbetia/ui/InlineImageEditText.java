package com.welbetia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.UiLogger;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.inlineimage.InlineImageRenderer;

import id.delta.ui.text.DeltaEditText;

import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

/**
 * An EditText that supports inline images.
 */
public class InlineImageEditText extends DeltaEditText {

    /**
     * Current PIN, used to replace "myPIN" with the actual PIN.
     */
    private String pinText;

    /**
     * Task that loads the logged-in user's PIN.
     */
    private final TaskRunner pinLoader = new PinLoaderTask();

    /**
     * Arrow key movement method that always reports the key as handled.
     */
    private static final class ArrowKeyNoScrollMovement extends
            ArrowKeyMovementMethod {
        /**
         * Each direction moves the cursor through super but still reports the key as consumed,
         * even when the cursor cannot move (for example at the start of the text). The key is
         * therefore never passed on to other handlers.
         */
        @Override
        protected boolean left(final TextView widget, final Spannable buffer) {
            super.left(widget, buffer);
            return true; // we handle the key, prevent system default handling
        }

        @Override
        protected boolean right(final TextView widget, final Spannable buffer) {
            super.right(widget, buffer);
            return true; // we handle the key, prevent system default handling
        }

        @Override
        protected boolean up(final TextView widget, final Spannable buffer) {
            super.up(widget, buffer);
            return true; // we handle the key, prevent system default handling
        }

        @Override
        protected boolean down(final TextView widget, final Spannable buffer) {
            super.down(widget, buffer);
            return true; // we handle the key, prevent system default handling
        }
    }

    /**
     * A Factory that will create a mutable Editable with inline image
     * spans (based on {@link InlineImageSpan}).
     *
     */
    static final class SpanSafeEditableFactory extends Editable.Factory {
        /**
         * Weak reference to the edit text this factory serves.
         */
        WeakReference<InlineImageEditText> textRef;

        /**
         * Constructor.
         * @param editText the editText field being supported.
         */
        public SpanSafeEditableFactory(final InlineImageEditText editText) {
            this.textRef = new WeakReference<>(editText);
        }

        @Override
        public Editable newEditable(final CharSequence source) {
            // The factory holds the view only weakly, so it does not keep the view alive. Once the
            // view is gone, it falls back to a plain buffer with no inline images.
            InlineImageEditText editText = this.textRef.get();
            if (editText == null) {
                return new SpannableStringBuilder(source);
            }
            InlineImageRenderer inlineImageRenderer = InlineImageRenderer
                    .getInstance(editText.getContext());
            // Images are sized from the view's current text size at the time the buffer is
            // created.
            Spannable inlineSpannable = inlineImageRenderer.createSpannable(source,
                    editText.getTextSize());
            // Because this returns an InlineImageEditable, every later edit rebuilds PIN
            // substitution and image spans.
            return new InlineImageEditable(inlineSpannable, editText);
        }
    }

    /**
     * An editable that supports inline images.
     */
    static final class InlineImageEditable extends SpannableStringBuilder {
        /**
         * Weak reference to the edit text this buffer belongs to.
         */
        WeakReference<InlineImageEditText> textRef;

        /**
         * Constructor.
         * @param text the initial text
         * @param editText the editText field being supported.
         */
        public InlineImageEditable(final CharSequence text,
                final InlineImageEditText editText) {
            super(text);
            this.textRef = new WeakReference<>(editText);
        }

        @Override
        public SpannableStringBuilder replace(final int start, final int end,
                final CharSequence tb,
                final int tbstart, final int tbend) {
            UiLogger.logVerbose("LE::replace %d %d %s %d %d", start, end, tb,
                    tbstart, tbend);
            // The edit has to land first so that setInlineImageSpans sees the new text. That call
            // may itself call replace() on this buffer when it substitutes a PIN token, which
            // re-enters this method with the token already replaced.
            super.replace(start, end, tb, tbstart, tbend);
            InlineImageEditText editText = this.textRef.get();
            if (editText != null) {
                editText.setInlineImageSpans(this);
            }
            return this;
        }
    }

    /**
     * Task that loads the logged-in user's PIN.
     */
    private class PinLoaderTask extends TaskRunner {
        @Override
        protected final boolean runUntilTrue() {
            // Design tools have no service layer, so the lookup is skipped there and the task
            // counts as finished even without a PIN.
            boolean isInEditMode = isInEditMode();
            if (!isInEditMode) {
                pinText = Alaska.getInstance().getAppComponent().getLocalUser()
                        .getPin();
            }
            return !TextUtils.isEmpty(pinText)
                    || isInEditMode; // only return false if we have no PIN
        }
    }

    /**
     * Standard constructor.
     * @param context context
     */
    public InlineImageEditText(final Context context) {
        this(context, null);
    }

    /**
     * Standard constructor with attributes.
     * @param context context
     * @param attrs attributes
     */
    public InlineImageEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Main constructor.
     * @param context context
     * @param attrs attributes
     * @param defStyle default style
     */
    public InlineImageEditText(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs);
        // In design tools no movement method, factory or PIN lookup is installed, so nothing here
        // reaches the service layer.
        if (!isInEditMode()) {
            setMovementMethod(new ArrowKeyNoScrollMovement());
            // From here on, each buffer the TextView creates comes from this factory and so tracks
            // inline images.
            setEditableFactory(new SpanSafeEditableFactory(this));
            pinLoader.start();
        }
    }

    /**
     * Replace PIN tokens in the editable and apply inline images.
     * 
     * @param editable
     *            the editable
     */
    private void setInlineImageSpans(final Editable editable) {
        // Find PIN tokens in the editable and replace with real text
        String source = editable.toString();
        StringTokenizer st = new StringTokenizer(source, " ");
        // Each token's offset is looked up in the text, so runs of spaces are allowed. For
        // "hi mypin", "hi" covers 0–2 and "mypin" covers 3–8.
        int startPos = 0;
        while (st.hasMoreTokens()) {
            String text = st.nextToken();
            startPos = source.indexOf(text, startPos);
            int endPos = startPos + text.length();
            // Replace PIN tokens. Case-insensitive match.
            if ("mypin".equalsIgnoreCase(text) && pinText != null) {
                // This changes the buffer in place. On an InlineImageEditable it re-enters
                // setInlineImageSpans through replace().
                editable.replace(startPos, endPos, pinText);
                // The nested call has handled the rest of the changed text.
                break;
            }
            startPos = endPos + 1;
        }

        // Remove any existing inline image spans and replace them.
        removeInlineImageSpans(editable);
        // The old spans are cleared first so they do not pile up on each edit. The new spans are
        // computed from the text after PIN substitution, so their offsets match the final buffer.
        InlineImageRenderer.getInstance(getContext()).addInlineImageSpans(
                editable.toString(), getTextSize(),
                editable);
    }

    /**
     * Remove any existing inline image spans.
     * 
     * @param editable
     *            the editable
     */
    private static void removeInlineImageSpans(final Editable editable) {
        // Only InlineImageSpan instances are removed. Selection, composing and other spans stay in
        // place.
        for (InlineImageSpan span : editable.getSpans(0,
                editable.length(), InlineImageSpan.class)) {
            editable.removeSpan(span);
        }
    }

}
