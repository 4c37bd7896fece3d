/*
 * A LinearLayout whose background is the drawable resource returned by Bubble.backgroundLog(). The
 * resource is loaded through the static Alaska.ctx instead of the view's own context, so
 * Alaska.ctx must be set before any of these views is created.
 */
package id.delta.ui.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zennonix.app.Alaska;

import id.delta.utils.chat.Bubble;

public class LogBubble extends LinearLayout {

    public LogBubble(Context context) {
        super(context);
        init();
    }

    public LogBubble(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LogBubble(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundDrawable(Alaska.ctx.getResources().getDrawable(Bubble.backgroundLog()));
    }
}
