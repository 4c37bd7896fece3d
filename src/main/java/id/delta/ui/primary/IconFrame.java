package id.delta.ui.primary;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import id.delta.utils.color.Warna;

/**
 * Frame whose background is tinted with the solid primary color. Without a background, init()
 * leaves the frame as it is, as in GetPrimaryLinearLayout.
 */
public class IconFrame extends FrameLayout {

	public IconFrame(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public IconFrame(Context context) {
		super(context);
		init();
	}
	
	public IconFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		Drawable background = getBackground();
		if (background == null) {
			return;
		}
		background.setColorFilter(Warna.setPrimerSolid(), PorterDuff.Mode.SRC_ATOP);
		setBackgroundDrawable(background);
	}

}
