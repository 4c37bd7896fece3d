/*
 * A plain View that is hidden when the delta_tabcolor_key preference is on and shown otherwise.
 * Visibility is decided once, at construction, so a change to the preference takes effect only
 * when the layout is inflated again.
 */
package id.delta.ui.bg;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import id.delta.utils.pref.Prefs;

public class ToolbarShadow extends View {

    public ToolbarShadow(Context context) {
        super(context);
        init();
    }

    public ToolbarShadow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolbarShadow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Prefs.getBoolean("delta_tabcolor_key", false)) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

}
