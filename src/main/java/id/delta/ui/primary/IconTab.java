/*
 * Tints a tab icon from stored preferences and, for known tab ids, swaps in the drawable chosen by
 * TabUtils. Everything happens once in init() from the constructor, so a later preference change
 * only shows on views built after it. Tint priority is the custom icon color, then white when
 * colored tabs are on, then the solid primary color.
 */
package id.delta.ui.primary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import id.delta.utils.color.Warna;
import id.delta.utils.main.old.TabUtils;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class IconTab extends ImageView {

	public IconTab(Context context) {
		super(context);
		init();
	}
	
	public IconTab(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IconTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * Holds the last view whose image was replaced; it is only assigned inside init().
	 */
	ImageView iv;
	
	/**
	 * The id checks rely on android:id already being applied by the View constructor from attrs;
	 * the one-argument constructor has no id, so only the tint is applied.
	 */
	private void init() {
		if (Prefs.getBoolean("delta_iconcolor_key", false) == true)this.setColorFilter(Prefs.getInt("delta_icontab_key", Warna.setPrimerSolid()), PorterDuff.Mode.SRC_ATOP);
		else if (Prefs.getBoolean("delta_tabcolor_key", false) == true)this.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		else this.setColorFilter(Warna.setPrimerSolid(), PorterDuff.Mode.SRC_ATOP);
		// Icon BBM built-in
		if (this.getId() == Tools.intId("icon_chat")) {
			// View.findViewById returns the view itself when its own id matches, so iv ends up
			// referring to this icon.
			iv = ((ImageView)findViewById(Tools.intId("icon_chat")));
			iv.setImageResource(TabUtils.setNavChat());
		}
		if (this.getId() == Tools.intId("icon_contact")) {
			iv = ((ImageView)findViewById(Tools.intId("icon_contact")));
			iv.setImageResource(TabUtils.setNavContact());
		}
		if (this.getId() == Tools.intId("icon_services")) {
			iv = ((ImageView)findViewById(Tools.intId("icon_services")));
			iv.setImageResource(TabUtils.setNavDiscover());
		}
		if (this.getId() == Tools.intId("icon_update")) {
			iv = ((ImageView)findViewById(Tools.intId("icon_update")));
			iv.setImageResource(TabUtils.setNavFeed());
		}
		if (this.getId() == Tools.intId("icon_me")) {
			iv = ((ImageView)findViewById(Tools.intId("icon_me")));
			iv.setImageResource(TabUtils.setNavMe());
		}
		// Icon BBM Channels
		if (this.getId() == Tools.intId("icon_ch_disvover")) {
			// The resource name is looked up exactly as written, so it must match the id declared
			// in the layout.
			iv = ((ImageView)findViewById(Tools.intId("icon_ch_disvover")));
			iv.setImageResource(TabUtils.setChannelDiscover());
		}
		if (this.getId() == Tools.intId("icon_ch_mychannel")) {
			iv = ((ImageView)findViewById(Tools.intId("icon_ch_mychannel")));
			iv.setImageResource(TabUtils.setChannelBookmark());
		}
		if (this.getId() == Tools.intId("icon_ch_notif")) {
			iv = ((ImageView)findViewById(Tools.intId("icon_ch_notif")));
			iv.setImageResource(TabUtils.setChannelNotification());
		}
	}

}
