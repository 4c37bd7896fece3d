/*
 * Styles a checkable text row once, at construction: every constructor ends in initChecked. That
 * method applies a fixed text color, the shared size and read-style typeface, and a check-mark
 * drawable fetched through Tools.accentDrawable.
 */
package id.delta.ui.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckedTextView;

import id.delta.utils.color.Warna;
import id.delta.utils.text.Texts;
import id.delta.utils.tool.Tools;

public class DeltaChecked extends CheckedTextView{

    public DeltaChecked(Context context) {
        super(context);
        initChecked();
    }

    public DeltaChecked(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChecked();
    }

    public DeltaChecked(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChecked();
    }

    private void initChecked() {
        setTextColor(Warna.warnaTextPutih);
        setTextSize(Texts.setUkuranTextView());
        setTypeface(null, Texts.setTypeFaceRead());

        setCheckMarkDrawable(Tools.accentDrawable("abc_btn_check_material"));
        // Centers the text vertically so it lines up with the check mark.
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
