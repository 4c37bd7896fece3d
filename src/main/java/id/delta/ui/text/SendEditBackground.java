/*
 * Gives a frame layout the outgoing bubble shape as its background, tinted with one of two colors
 * depending on a stored preference that is read once at construction.
 */
package id.delta.ui.text;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import id.delta.utils.background.Background;
import id.delta.utils.chat.Bubble;
import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class SendEditBackground extends FrameLayout{
    public SendEditBackground(@NonNull Context context) {
        super(context);
        init();
    }

    public SendEditBackground(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SendEditBackground(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With the delta_colorbubblein_key preference off (its default), the bubble is tinted with
        // Background.backgroundWhite() instead. SRC_IN keeps the drawable's shape and alpha and
        // replaces its colors, so only the tint changes. Toggling the preference affects only
        // views built afterward.
        if (Prefs.getBoolean("delta_colorbubblein_key", false)) {
            setBackgroundDrawable(Tools.colorDrawable(Bubble.outgoingDrawable(), Warna.setWarnaBubbleOutgoing(), PorterDuff.Mode.SRC_IN));
        } else {
            setBackgroundDrawable(Tools.colorDrawable(Bubble.outgoingDrawable(), Background.backgroundWhite(), PorterDuff.Mode.SRC_IN));
        }
    }
}
