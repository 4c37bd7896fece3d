/*
 * Shows a preference row that opens the settings dialog from DialogSettings when tapped. Every
 * constructor registers the preference as its own click listener, so the dialog opens however the
 * preference is created.
 */
package id.delta.ui.dp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import id.delta.utils.dialog.DialogSettings;

public class RoundedPreference extends Preference implements Preference.OnPreferenceClickListener {

	public RoundedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnPreferenceClickListener(this);
	}

	public RoundedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceClickListener(this);
	}
	
	public RoundedPreference(Context context) {
		super(context);
		setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		DialogSettings.tampilkanDialog(getContext()); // Tampilkan Dialog ketika diklik
		// Returning false reports the click as not consumed, so the preference's default click
		// handling still runs after the dialog is shown.
		return false;
	}

}
