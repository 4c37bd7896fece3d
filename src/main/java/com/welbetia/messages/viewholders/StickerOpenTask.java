/*
 * Resolves the tapped sticker and its pack through the holder's data store and, once both exist,
 * opens the sticker details screen and records a click event. The task reads the holder's sticker
 * id when it runs, not when it is created. run() returns false while either lookup is still MAYBE.
 * It returns true otherwise, including when there is no id or when either item is known not to
 * exist.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.welbetia.model.StickerPack;
import com.welbetia.model.StickerImage;
import com.welbetia.analytics.StickerEvents;
import com.welbetia.ui.activities.StickerDetailsActivity;
import com.welbetia.util.TriState;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;

final class StickerOpenTask implements Task2 {

    final StickerViewHolder holder;
    final Activity activity;
    final int requestCode = 10;

    StickerOpenTask(StickerViewHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final boolean run() throws TaskException {
        String stickerId = holder.stickerId == null ? "" : holder.stickerId;

        // Nothing to resolve without a sticker id
        if (TextUtils.isEmpty(stickerId)) {
            return true;
        }

        StickerPack stickerPack = holder.dataStore.getStickerPack(stickerId);
        StickerImage stickerToShow = holder.resolveSticker();
        // resolveSticker() also returns a MAYBE image when its query is pending or returns no
        // images, so both of those cases end here with false.
        if (stickerToShow.exists == TriState.MAYBE || stickerPack.exists == TriState.MAYBE) {
            return false;
        }

        if (stickerToShow.exists == TriState.YES
                && stickerPack.exists == TriState.YES) {
            String image = stickerToShow.url;
            String pack = stickerPack.packId;

            Intent i = new Intent(holder.getActivity(), StickerDetailsActivity.class);
            i.putExtra("pack_id", pack);
            i.putExtra("showStickerDetail", image);
            i.putExtra("externalStickerId", stickerPack.externalId);
            i.putExtra("viewSource", com.welbetia.network.ConfigEntries.ViewSourceKind.FullSticker);
            // StickerClickListener passes the holder's activity here, so its taps take this path
            // whenever that activity is non-null: the screen starts for a result under request
            // code 10, with updateAfterPurchase set.
            if (activity != null) {
                i.putExtra("updateAfterPurchase", true);
                activity.startActivityForResult(i, requestCode);
            } else {
                holder.getActivity().startActivity(i);
            }

            holder.analyticsTracker.track(StickerEvents.stickerClick(stickerPack.packId, stickerPack.externalId));
        }
        return true;
    }
}
