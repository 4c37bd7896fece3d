/*
 * An image view with a custom splat drawable state. setSplat flips the flag and
 * refreshDrawableState rebuilds the state, and onCreateDrawableState appends state_splat while the
 * flag is true.
 */
package com.welbetia.bali.ui.main.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennonix.app.R;

public class SplatableImageView extends ImageView {
	private static final int[] splatStateSet = { R.attr.state_splat };
	private boolean splat;

	public SplatableImageView(Context context) {
		super(context);
	}

	public SplatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState;
		if (splat) {
			// The extra slot requested here holds state_splat after mergeDrawableStates.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, splatStateSet);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}

		return drawableState;
	}

	public void setSplat(boolean splat) {
		// Setting the same value again does nothing and avoids a needless drawable refresh.
		if (this.splat != splat) {
			this.splat = splat;
			refreshDrawableState();
		}
	}

	public boolean getSplat() {
		return splat;
	}
}
