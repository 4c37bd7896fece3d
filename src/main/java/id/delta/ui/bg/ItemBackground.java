/*
 * A LinearLayout whose background each constructor replaces with the solid Background item colour.
 * The call comes after super, so it overrides any background set through XML attributes.
 */
package id.delta.ui.bg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import id.delta.utils.background.Background;

public class ItemBackground extends LinearLayout {

    public ItemBackground(Context context) {
        super(context);
        setBackgroundColor(Background.backgroundItem());
    }

    public ItemBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Background.backgroundItem());
    }

    public ItemBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Background.backgroundItem());
    }

}
