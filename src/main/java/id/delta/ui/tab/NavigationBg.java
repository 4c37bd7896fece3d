/*
 * Colors the navigation bar background and can hide it, following the same two preferences and the
 * same order as PrimaryTabLayout. The check runs once from every constructor, so existing views
 * keep their look until they are rebuilt.
 */
package id.delta.ui.tab;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import id.delta.utils.background.Background;
import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;

public class NavigationBg extends LinearLayout {

	public NavigationBg(Context context) {
		super(context);
		init();
	}
	
	public NavigationBg(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public NavigationBg(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		if (Prefs.getBoolean("delta_tabcolor_key", false) == true)this.setBackgroundColor(Warna.setWarnaPrimer());
		else this.setBackgroundColor(Background.backgroundList());
		// GONE removes the bar from layout entirely, not just from view.
		if (Prefs.getBoolean("delta_tabview_key", false) == true)this.setVisibility(View.GONE);
	}

}
