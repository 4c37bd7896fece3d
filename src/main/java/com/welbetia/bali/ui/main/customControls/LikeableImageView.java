/*
 * An image view with a custom liked drawable state, set through setLiked, so state-list drawables
 * can show a liked look.
 */
package com.welbetia.bali.ui.main.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennonix.app.R;

public class LikeableImageView extends ImageView {
	private static final int[] likedStateSet = { R.attr.state_liked };
	private boolean liked;

	public LikeableImageView(Context context) {
		super(context);
	}

	public LikeableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState;
		if (liked) {
			// Reserves one extra slot for state_liked; without it, the merge would have no free
			// slot to write into.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, likedStateSet);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}

		return drawableState;
	}

	public void setLiked(boolean liked) {
		// The drawable state is rebuilt only when the flag actually changes.
		if (this.liked != liked) {
			this.liked = liked;
			refreshDrawableState();
		}
	}

	public boolean getLiked() {
		return liked;
	}
}
