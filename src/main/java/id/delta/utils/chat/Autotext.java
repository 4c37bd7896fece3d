package id.delta.utils.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import id.delta.utils.pref.Keys;
import id.delta.utils.pref.Prefs;

public class Autotext {

    /**
     * Edits the saved auto (bom) text. The input starts with the saved text, or is empty while none
     * is saved; OK saves it.
     */
    public static void showDialogBom(Activity activity, int type) {
        final EditText input = new EditText(activity);
        input.setText(Prefs.getString(Keys.KEY_BOMTEXT, ""));
        new AlertDialog.Builder(activity)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.putString(Keys.KEY_BOMTEXT, input.getText().toString());
                    }
                })
                .show();
    }
}
