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

    /** Hides a view of the activity by its id name; nothing when the screen has no such view. */
    static void hideView(Activity activity, String idName) {
        int viewId = id.delta.utils.tool.Tools.intId(idName);
        android.view.View view = viewId == 0 ? null : activity.findViewById(viewId);
        if (view != null) {
            view.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * The chat screen's top bar (add or block a phone contact) shows unless the settings hide it
     * (delta_topview_key).
     */
    public static void showTopView(Activity activity) {
        if (!Prefs.getBoolean(Keys.KEY_TOPVIEW, true)) {
            hideView(activity, "bbm_phone_contact_add_block");
        }
    }

    /**
     * The chat screen's attachment pane shows unless the settings hide it (delta_attachview_key).
     */
    public static void setAttachView(Activity activity) {
        if (!Prefs.getBoolean(Keys.KEY_ATTACHVIEW, true)) {
            hideView(activity, "attachment_pane");
        }
    }

    /**
     * The group chat's input starts with the saved auto (bom) text when the settings turn the
     * group auto text on (delta_groupbom_key) and the input is empty.
     */
    public static void initAutoText(Activity activity) {
        if (!Prefs.getBoolean(Keys.KEY_GROUPAUTO, false)) {
            return;
        }
        int inputId = id.delta.utils.tool.Tools.intId("message_input_text");
        android.view.View view = inputId == 0 ? null : activity.findViewById(inputId);
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            ((EditText) view).setText(Prefs.getString(Keys.KEY_BOMTEXT, ""));
        }
    }
}
