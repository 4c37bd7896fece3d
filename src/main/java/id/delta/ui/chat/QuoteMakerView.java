/*
 * A View whose background is built by Tools.colorDrawable from the resource named
 * new_chat_bubble_quote_marker_background, with a colour applied in SRC_ATOP mode. The colour is
 * delta_quotebubble_key, or Warna.warnaPING when that key is unset, passed through
 * Warna.calculateStatusBarColor with 25, and it is read only once, when the view is constructed.
 */
package id.delta.ui.chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class QuoteMakerView extends View {

    public QuoteMakerView(Context context) {
        super(context);
        init();

    }

    public QuoteMakerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuoteMakerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Warna Setting
        setBackgroundDrawable(Tools.colorDrawable("new_chat_bubble_quote_marker_background"
                , Warna.calculateStatusBarColor(Prefs.getInt("delta_quotebubble_key", Warna.warnaPING), 25), PorterDuff.Mode.SRC_ATOP));
    }

}
