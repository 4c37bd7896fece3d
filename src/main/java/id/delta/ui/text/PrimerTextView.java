/*
 * A plain text view that takes the shared text size, the read-style typeface and the primary text
 * color from Texts in every constructor. It has no per-id cases, so every instance gets the same
 * styling.
 */
package id.delta.ui.text;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import id.delta.utils.text.Texts;

public class PrimerTextView extends TextView {
    public PrimerTextView(Context context) {
        super(context);
        init();
    }

    public PrimerTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrimerTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTextSize(Texts.setUkuranTextView());
        setTypeface(null, Texts.setTypeFaceRead());
        setTextColor(Texts.setPrimerTextColor());
    }
}
