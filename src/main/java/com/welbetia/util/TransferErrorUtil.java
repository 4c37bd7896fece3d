/*
 * Turns the error of a file transfer or of its entry into shown text: both getErrorText overloads
 * pass that error (null for a null argument) to errorText, which picks the generic string or the
 * reason string filled with the trimmed error.
 */
package com.welbetia.util;

import android.content.Context;

import com.welbetia.model.FileTransfer;
import com.welbetia.model.FileTransferEntry;
import com.zennonix.app.R;

/**
 * The text a failed file transfer shows: the failure the core reported, when it gave one.
 */
public final class TransferErrorUtil {

    private TransferErrorUtil() {
    }

    static String errorText(Context context, String error) {
        // Whitespace alone counts as no error, so "  " gives the generic text rather than an empty
        // reason.
        if (error == null || error.trim().isEmpty()) {
            return context.getString(R.string.transfer_error_generic);
        }
        return context.getString(R.string.transfer_error_with_reason, error.trim());
    }

    public static String getErrorText(Context context, FileTransferEntry entry) {
        return errorText(context, entry == null ? null : entry.error);
    }

    public static String getErrorText(Context context, FileTransfer transfer) {
        return errorText(context, transfer == null ? null : transfer.error);
    }
}
