/*
 * Shows a titled list of two labels and returns the dialog already on screen. The row position
 * decides which of the two listeners runs.
 */
package com.welbetia.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.R;

/**
 * Asks where a picture comes from: the gallery or the camera; the listener of the choice is told.
 */
public final class PhotoSourceDialog {

    public static final class Options {
        private Options() {
        }

        public interface OnSelectedListener {
            void onSelected();
        }
    }

    /**
     * Not instantiable: the static show is the only entry point.
     */
    private PhotoSourceDialog() {
    }

    public static AlertDialog show(Context context, final Options.OnSelectedListener gallery,
            final Options.OnSelectedListener camera) {
        CharSequence[] choices = {
                context.getString(R.string.photo_source_gallery),
                context.getString(R.string.photo_source_camera)
        };
        return new AlertDialog.Builder(context, R.style.BBMAppTheme_dialog)
                .setTitle(R.string.photo_source_title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 is the gallery; any other row is the camera. A null listener makes
                        // that choice only close the list, which setItems does on every click.
                        Options.OnSelectedListener chosen = which == 0 ? gallery : camera;
                        if (chosen != null) {
                            chosen.onSelected();
                        }
                    }
                })
                .show();
    }
}
