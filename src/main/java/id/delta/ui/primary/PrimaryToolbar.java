/*
 * A support Toolbar whose background is set from Warna.setWarnaPrimer() as it is made.
 */
package id.delta.ui.primary;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import id.delta.utils.color.Warna;

/**
 * A toolbar in the primary colour of the settings.
 */
public class PrimaryToolbar extends Toolbar {

	public PrimaryToolbar(Context context) {
		super(context);
		init();
	}

	public PrimaryToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PrimaryToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Called from every constructor after super, so the colour applies whether the toolbar is
	 * built in code or inflated from a layout.
	 */
	private void init() {
		setBackgroundColor(Warna.setWarnaPrimer());
	}
}
