/*
 * Task that decides whether one sticker pack's download state is settled and records a download
 * analytics event when that state is YES. run walks the store's pack list in order and returns
 * true once the target pack is found with a known state. It returns false while an earlier entry
 * is unknown or the pack is absent.
 */
package com.welbetia.stickers.downloads;

import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.model.DataStore;
import com.welbetia.model.StickerPack;
import com.welbetia.util.TriState;

import java.util.HashMap;
import java.util.List;

public final class StickerPackDownloadCheck implements Task2 {

    private final DataStore stickerStore;
    private final AnalyticsTracker eventBus;
    /**
     * Id compared with each listed pack's packId to find the target.
     */
    private final String packId;

    public StickerPackDownloadCheck(DataStore stickerStore, AnalyticsTracker eventBus, String packId) {
        this.stickerStore = stickerStore;
        this.eventBus = eventBus;
        this.packId = packId;
    }

    @Override
    public final boolean run() throws TaskException {
        List<StickerPack> downloadedPacks = stickerStore.getStickerPacks().get();
        for (StickerPack stickerManifest : downloadedPacks) {
            // This test comes before the id match, so a null or MAYBE entry earlier in the list
            // stops the walk even when it is not the target. For packs [A YES, B MAYBE, C YES] and
            // packId C, run returns false at B; for packId A it tracks an event and returns true.
            if (stickerManifest == null ||
                    stickerManifest.downloadState == TriState.MAYBE) {
                // Pack state not known yet, not done
                return false;
            }

            if (!stickerManifest.packId.equals(packId)) {
                continue;
            }

            // Only YES sends an event; a settled non-YES state still returns true below, which
            // ends the check without one.
            if (stickerManifest.downloadState == TriState.YES) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("sticker_pack_id", stickerManifest.packId);
                BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.eventName = "BBM::STICKER::DOWNLOAD";
                builder.properties = params;
                eventBus.track(builder.build());
            }

            return true;
        }

        // Reached when the list is empty or holds no pack with this id, and reported as not done.
        return false;
    }

}
