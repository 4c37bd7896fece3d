/*
 * A FrameLayout that tints its existing background drawable with the Background item colour when
 * it is constructed. SRC_IN keeps the drawable's shape and alpha but replaces its colours, so a
 * shaped background keeps its outline; a layout with no background is left alone.
 */
package id.delta.ui.bg;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import id.delta.utils.background.Background;

public class GetFrameLayout extends FrameLayout {

    public GetFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GetFrameLayout(Context context) {
        super(context);
        init();
    }

    public GetFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
        Drawable dr = getBackground();
        // A layout created without a background has nothing to tint
        if (dr == null) {
            return;
        }
        dr.setColorFilter(Background.backgroundItem(), PorterDuff.Mode.SRC_IN);
        setBackgroundDrawable(dr);
    }
}
