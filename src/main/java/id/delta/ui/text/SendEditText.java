/*
 * Extends the imported SendEditText and, in every constructor, replaces its background with the
 * drawable Tools.accentDrawable returns for round_corner_20. This runs after the superclass
 * constructor, so it overrides any background the layout set.
 */
package id.delta.ui.text;

import android.content.Context;
import android.util.AttributeSet;

import id.delta.utils.tool.Tools;

public class SendEditText extends com.welbetia.ui.SendEditText{
    public SendEditText(Context context) {
        super(context);
        initText();
    }

    public SendEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public SendEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initText();
    }

    private void initText(){
        setBackgroundDrawable(Tools.accentDrawable("round_corner_20"));
    }
}
