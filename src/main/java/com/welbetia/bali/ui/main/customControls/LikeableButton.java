/*
 * A button that adds a custom liked state to its drawable state so selectors can style it.
 * setLiked flips the flag and rebuilds the drawable state.
 */
package com.welbetia.bali.ui.main.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zennonix.app.R;

public class LikeableButton extends Button {
	private static final int[] likedStateSet = { R.attr.state_liked };
	private boolean liked;

	public LikeableButton(Context context) {
		super(context);
	}

	public LikeableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState;
		if (liked) {
			// Asks for one extra slot so that mergeDrawableStates can write state_liked into it.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, likedStateSet);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}

		return drawableState;
	}

	public void setLiked(boolean liked) {
		// Setting the same value again skips the refresh.
		if (this.liked != liked) {
			this.liked = liked;
			refreshDrawableState();
		}
	}

	public boolean getLiked() {
		return liked;
	}
}
