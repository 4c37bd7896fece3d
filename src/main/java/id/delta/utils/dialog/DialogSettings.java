/*
 * Shows an alert dialog with four seek bars for the corner radii read through Avatar. Each bar
 * starts at the current value and shows it in a TextView beside it. On every change, a bar writes
 * its new progress to its own Prefs key and updates that label. Because values are saved while the
 * bar moves, however the dialog closes, the last positions stay stored.
 */
package id.delta.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import id.delta.utils.avatar.Avatar;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class DialogSettings {
    	
  	static public void tampilkanDialog (Context activity) {
  		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
	    LayoutInflater adbInflater = LayoutInflater.from(activity);
	    // The layout is inflated with a null parent because the AlertDialog attaches the view
	    // itself. The layout must hold all eight ids looked up below; otherwise findViewById
	    // returns null and the calls that follow throw.
	    View dialogLayout = adbInflater.inflate(Tools.intLayout("delta_rounded_dialog"), null);
	    adb.setView(dialogLayout);
		adb.setTitle("Rounded Settings");

		final TextView mLeft = (TextView) dialogLayout.findViewById(Tools.intId("mLeftTop"));
		final TextView mtRight = (TextView) dialogLayout.findViewById(Tools.intId("mRightTop"));
		final TextView mbLeft = (TextView) dialogLayout.findViewById(Tools.intId("mBottomLeft"));
		final TextView mbRight = (TextView) dialogLayout.findViewById(Tools.intId("mBottomRight"));

		final SeekBar topLeft = (SeekBar) dialogLayout.findViewById(Tools.intId("seekbar_top_left"));
		final SeekBar topRight = (SeekBar) dialogLayout.findViewById(Tools.intId("seekbar_top_right"));
		final SeekBar bottomLeft = (SeekBar) dialogLayout.findViewById(Tools.intId("seekbar_bottom_left"));
		final SeekBar bottomRight = (SeekBar) dialogLayout.findViewById(Tools.intId("seekbar_bottom_right"));

		// Progress is set before any listener is attached, so these initial values are not written
		// back to Prefs.
		topLeft.setProgress(Avatar.leftTop());
		topRight.setProgress(Avatar.rightTop());
		bottomLeft.setProgress(Avatar.leftBottom());
		bottomRight.setProgress(Avatar.rightBottom());

		// The labels are filled here because no listener exists yet to update them.
		mLeft.setText(String.valueOf(Avatar.leftTop()));
		mtRight.setText(String.valueOf(Avatar.rightTop()));
		mbLeft.setText(String.valueOf(Avatar.leftBottom()));
		mbRight.setText(String.valueOf(Avatar.rightBottom()));

		topLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This runs for drags and for programmatic changes alike, since fromUser is not
				// checked, and each step is saved immediately.
				Prefs.putInt("delta_leftop_key", progress);
				mLeft.setText(String.valueOf(progress));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		topRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This follows the same pattern as the top-left bar, under delta_rightop_key.
				Prefs.putInt("delta_rightop_key", progress);
				mtRight.setText(String.valueOf(progress));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) { 
			}
		});

		bottomLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This follows the same pattern, under delta_leftbot_key.
				Prefs.putInt("delta_leftbot_key", progress);
				mbLeft.setText(String.valueOf(progress));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) {
			 }
		});

		bottomRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This follows the same pattern, under delta_rightbot_key.
				Prefs.putInt("delta_rightbot_key", progress);
				mbRight.setText(String.valueOf(progress));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) { 
			}
		});

	    // The handler is empty because the listeners have already saved every value; the button
	    // only closes the dialog.
	    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	@Override 
	      	public void onClick(DialogInterface dialog, int which) {
	    	}
		});
	    adb.show(); 
	}
}
