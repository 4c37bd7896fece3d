/*
 * Gives the badge a circular background, the bg_circle drawable from Tools.colorDrawable, tinted
 * with the badge color from Main using SRC_ATOP. It runs once from every constructor, so a changed
 * badge color only appears on badges created afterwards.
 */
package id.delta.ui.tab;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import id.delta.utils.main.Main;
import id.delta.utils.tool.Tools;

public class NavigationBadge extends TextView {

	public NavigationBadge(Context context) {
		super(context);
		init();
	}
	
	public NavigationBadge(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NavigationBadge(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		this.setBackgroundDrawable(Tools.colorDrawable("bg_circle", Main.setBadgeColor(), PorterDuff.Mode.SRC_ATOP));
	}

}
