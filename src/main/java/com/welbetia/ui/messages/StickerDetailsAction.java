/*
 * Opens the sticker details screen for the sticker bound in a StickerHolder, as a Task2 whose
 * boolean result tells whether the action was handled. It reads the holder's sticker id, looks up
 * the sticker pack and the holder's smallest sticker image, and starts the screen only when both
 * exist.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.model.StickerImage;
import com.welbetia.model.StickerPack;
import com.welbetia.network.ConfigEntries;
import com.welbetia.ui.activities.StickerDetailsActivity;
import com.welbetia.util.TriState;

public final class StickerDetailsAction implements Task2 {

    final StickerHolder holder;
    final Activity activity;
    final int requestCode;

    public StickerDetailsAction(StickerHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
        // Request code passed to startActivityForResult when an Activity is given.
        this.requestCode = 2;
    }

    @Override
    public boolean run() throws TaskException {
        boolean actionHandled = true;
        final String stickerId = holder.getStickerId();

        // An empty sticker id returns true without any lookup.
        if (!TextUtils.isEmpty(stickerId)) {
            StickerPack stkPack = Alaska.getMainModel().getSticker(stickerId);
            StickerImage stkImage = holder.findStickerImage();

            // Handled unless the image or the pack is still MAYBE; for example, image YES with
            // pack MAYBE returns false and opens nothing, while a NO state returns true without
            // opening anything.
            actionHandled = stkImage.exists != TriState.MAYBE && stkPack.exists != TriState.MAYBE;
            if (stkImage.exists == TriState.YES && stkPack.exists == TriState.YES) {

                String stkImageId = stkImage.url;
                String stkPackId = stkPack.packId;
                final Intent intent = new Intent(holder.context, StickerDetailsActivity.class);
                intent.putExtra("pack_id", stkPackId);
                intent.putExtra("showStickerDetail", stkImageId);
                intent.putExtra("externalStickerId", stkPack.externalId);
                intent.putExtra("viewSource", ConfigEntries.ViewSourceKind.FullSticker);

                // With an Activity the screen is started for a result and told to update after
                // purchase; without one it is started from the holder's context and no result
                // comes back.
                if(activity != null) {
                    intent.putExtra("updateAfterPurchase", true);
                    activity.startActivityForResult(intent, requestCode);
                }
                else {
                    holder.context.startActivity(intent);
                }
            }
        }
        return actionHandled;
    }
}
