package id.delta.ui.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import id.delta.utils.tool.Tools;

/**
 * A text colour row of the mod's text settings: a tap lists the colours, and the one picked is
 * stored under the row's key as the int colour that Texts reads.
 */
public class TextColorPreference extends Preference implements Preference.OnPreferenceClickListener {

    public TextColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final int[] colors = getContext().getResources().getIntArray(Tools.getID("delta_textcolor_values", "array"));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(Tools.getID("delta_textcolor_entries", "array"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        persistInt(colors[which]);
                    }
                })
                .show();
        return true;
    }
}
