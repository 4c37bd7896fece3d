/*
 * Colors and shows or hides the horizontal tab strip from stored preferences, once, at
 * construction. With colored tabs on it takes the primary color, otherwise the list background
 * from Background.
 */
package id.delta.ui.primary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import id.delta.utils.background.Background;
import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;

public class PrimaryTabLayout extends HorizontalScrollView {

	public PrimaryTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PrimaryTabLayout(Context context) {
		super(context);
		init();
	}
	
	public PrimaryTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		if (Prefs.getBoolean("delta_tabcolor_key", false) == true)this.setBackgroundColor(Warna.setWarnaPrimer());
		else this.setBackgroundColor(Background.backgroundList());
		// The background is still set when the strip is hidden, so it is right if the view is
		// shown again.
		if (Prefs.getBoolean("delta_tabview_key", false) == true)this.setVisibility(View.GONE);
	}

}
