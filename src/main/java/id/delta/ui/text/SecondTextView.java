/*
 * Works like the primary variant but for secondary text: every constructor applies the secondary
 * color, the read-style typeface and a size one unit below the shared size. For example, a shared
 * size of 14 gives 13 sp.
 */
package id.delta.ui.text;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import id.delta.utils.text.Texts;

public class SecondTextView extends TextView {
    public SecondTextView(Context context) {
        super(context);
        init();
    }

    public SecondTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SecondTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTextSize(Texts.setUkuranTextView() - 1);
        setTypeface(null, Texts.setTypeFaceRead());
        setTextColor(Texts.setSecondTextColor());
    }
}
