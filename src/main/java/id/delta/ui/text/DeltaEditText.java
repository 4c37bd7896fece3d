package id.delta.ui.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import id.delta.utils.text.Texts;

/**
 * The edit field counterpart of DeltaTextView: it takes the shared text size, typeface and colour
 * of the settings.
 */
public class DeltaEditText extends EditText {
    public DeltaEditText(Context context) {
        super(context);
        initText();
    }

    public DeltaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public DeltaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initText();
    }

    private void initText() {
        setTextSize(Texts.setUkuranTextView());
        setTypeface(null, Texts.setTypeFaceRead());
        setTextColor(Texts.setGeneralTextColor());
    }
}
