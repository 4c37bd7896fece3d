/*
 * A RelativeLayout whose background each constructor replaces with the solid Background item
 * colour. The call comes after super, so it overrides any background set through XML attributes.
 */
package id.delta.ui.bg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import id.delta.utils.background.Background;

public class ItemRelative extends RelativeLayout {

    public ItemRelative(Context context) {
        super(context);
        setBackgroundColor(Background.backgroundItem());
    }

    public ItemRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Background.backgroundItem());
    }

    public ItemRelative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Background.backgroundItem());
    }

}
