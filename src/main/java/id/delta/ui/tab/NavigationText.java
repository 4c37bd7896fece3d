/*
 * Sets a navigation label's caps, visibility and text colors from stored preferences, once, in
 * every constructor. The color choice follows the same priority as NavigationIcon, passing a pair
 * of colors to Warna.stateSelect.
 */
package id.delta.ui.tab;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;

public class NavigationText extends TextView {

	public NavigationText(Context context) {
		super(context);
		init();
	}
	
	public NavigationText(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NavigationText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		// As in NavigationIcon, a non-numeric stored value throws NumberFormatException.
		if (Integer.parseInt(Prefs.getString("delta_navicon_key", "0")) == 6) {
			// In this branch the text-hiding preference is not checked, so the label keeps its
			// visibility from the layout.
			this.setAllCaps(true);
		} else {
			this.setAllCaps(false);
			if (Prefs.getBoolean("delta_navtextview_key", false) == true)this.setVisibility(View.GONE);
			else this.setVisibility(View.VISIBLE);
		}			
		// The custom color path reuses delta_icontab_key, so the label and the icon share the same
		// chosen color.
		if (Prefs.getBoolean("delta_iconcolor_key", false) == true)this.setTextColor(Warna.stateSelect(Prefs.getInt("delta_icontab_key", Warna.setPrimerSolid()), Warna.warnaNavigationText));
		else if (Prefs.getBoolean("delta_tabcolor_key", false) == true)this.setTextColor(Warna.stateSelect(Warna.warnaTextPutih, Warna.warnaWhite50));
		else this.setTextColor(Warna.stateSelect(Warna.setPrimerSolid(), Warna.warnaNavigationText));
	}

}
