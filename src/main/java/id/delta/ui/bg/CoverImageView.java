/*
 * An ImageView that hides itself when the delta_coverview_key preference is on and is visible
 * otherwise. Every constructor runs this check once, so a change to the preference shows only when
 * the view is next created.
 */
package id.delta.ui.bg;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import id.delta.utils.pref.Prefs;

public class CoverImageView extends ImageView {

    public CoverImageView(Context context) {
        super(context);
        init();
    }

    public CoverImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoverImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Prefs.getBoolean("delta_coverview_key", false)) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

}
