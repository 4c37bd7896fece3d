package id.delta.ui.primary;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import id.delta.utils.color.Warna;

/**
 * Layout whose background drawable is tinted with the primary color. Without a background,
 * init() leaves the layout as it is.
 */
public class GetPrimaryLinearLayout extends LinearLayout {

	public GetPrimaryLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public GetPrimaryLinearLayout(Context context) {
		super(context);
		init();
	}
	
	public GetPrimaryLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		Drawable background = getBackground();
		if (background == null) {
			return;
		}
		// SRC_IN keeps only the drawable's opaque area and fills it with the color, so the shape
		// stays and its colors are replaced.
		background.setColorFilter(Warna.setWarnaPrimer(), PorterDuff.Mode.SRC_IN);
		setBackgroundDrawable(background);
	}

}
