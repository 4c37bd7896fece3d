/*
 * Tints a navigation icon and sets its visibility from stored preferences, once, in every
 * constructor. Tint priority is the custom icon color, then white when colored tabs are on, then
 * the solid primary color.
 */
package id.delta.ui.tab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;

public class NavigationIcon extends ImageView {

	public NavigationIcon(Context context) {
		super(context);
		init();
	}
	
	public NavigationIcon(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NavigationIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		if (Prefs.getBoolean("delta_iconcolor_key", false) == true)this.setColorFilter(Prefs.getInt("delta_icontab_key", Warna.setPrimerSolid()), PorterDuff.Mode.SRC_ATOP);
		else if (Prefs.getBoolean("delta_tabcolor_key", false) == true)this.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		else this.setColorFilter(Warna.setPrimerSolid(), PorterDuff.Mode.SRC_ATOP);
		// The stored value is parsed as an integer, so a non-numeric string throws
		// NumberFormatException here. At 6 the icon becomes INVISIBLE, keeping its space in the
		// layout; any other value forces VISIBLE.
		if (Integer.parseInt(Prefs.getString("delta_navicon_key", "0")) == 6) this.setVisibility(View.INVISIBLE);
		else this.setVisibility(View.VISIBLE);
	}

}
