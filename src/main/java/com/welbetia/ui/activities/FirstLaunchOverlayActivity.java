/*
 * Shows a first-launch overlay in a ViewFlipper. Each touch release slides in the next child from
 * the right, and a release while child index 1 is showing closes the activity instead.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.zennonix.app.R;

public class FirstLaunchOverlayActivity extends Activity {

	private ViewFlipper viewFlipper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_launch_overlay);

		viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
		viewFlipper.setInAnimation(this, R.anim.in_from_right);
		viewFlipper.setOutAnimation(this, R.anim.out_to_left);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case (MotionEvent.ACTION_UP): {
			if (viewFlipper.getDisplayedChild() == 1) {
				finish();
				break;
			}
			viewFlipper.showNext();
			break;
				}
			}

			// Even a release handled above still returns the default touch-handling result.
			return super.onTouchEvent(event);
		}
}
