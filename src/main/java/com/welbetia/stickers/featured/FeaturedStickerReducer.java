/*
 * Computes the next FeaturedStickerState from the current state and an action, building a new
 * state through copy$default rather than changing the old one. Each action sets exactly one
 * loading flag. The three list actions also rebuild stickerPacks: BannerSelected inserts near the
 * front, StickerSelected prepends and FeaturedLoaded appends. Any action type not handled here
 * throws NoWhenBranchMatchedException.
 */
package com.welbetia.stickers.featured;

import com.welbetia.stickers.featured.FeaturedStickerState.LoadingState;
import com.welbetia.ui.state.Action;
import com.welbetia.ui.state.Reducer;
import com.welbetia.ui.state.State;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FeaturedStickerReducer implements Reducer {
    @Override
    public final State reduce(State state, Action action) {
        // Both casts throw ClassCastException if another State or Action type is passed in.
        FeaturedStickerState currentState = (FeaturedStickerState) state;
        FeaturedStickerAction featuredAction = (FeaturedStickerAction) action;
        Intrinsics.checkParameterIsNotNull(currentState, "state");
        Intrinsics.checkParameterIsNotNull(featuredAction, "action");
        FeaturedStickerState copy;
        if (featuredAction instanceof FeaturedStickerAction.BannerSelected) {
            FeaturedStickerAction.BannerSelected bannerSelected = (FeaturedStickerAction.BannerSelected) featuredAction;
            List newStickerPacks;
            // When the list is empty, or its first entry is not a banner, the new sticker is
            // simply prepended. For example, [P1, P2] becomes [N, P1, P2] and [] becomes [N].
            if (currentState.stickerPacks.isEmpty() || !CollectionsKt.first(currentState.stickerPacks).isBanner) {
                newStickerPacks = CollectionsKt.plus((Collection) CollectionsKt.listOf(bannerSelected.featuredSticker), (Iterable) currentState.stickerPacks);
            } else {
                // Keep the leading banner and insert the new sticker pack right after it
                Collection head = (Collection) CollectionsKt.listOf(CollectionsKt.first(currentState.stickerPacks));
                FeaturedSticker featuredSticker = bannerSelected.featuredSticker;
                ArrayList withNewSticker = new ArrayList(head.size() + 1);
                withNewSticker.addAll(head);
                withNewSticker.add(featuredSticker);
                List stickerPacks = currentState.stickerPacks;
                // These are the indices after the leading banner. For a one-element list,
                // lastIndex is 0 and the range 1..0 is empty, so the tail is empty and [B] becomes
                // [B, N].
                IntRange indices = new IntRange(1, CollectionsKt.getLastIndex(currentState.stickerPacks));
                Intrinsics.checkParameterIsNotNull(stickerPacks, "$receiver");
                Intrinsics.checkParameterIsNotNull(indices, "indices");
                List drop;
                if (indices.isEmpty()) {
                    drop = (List) EmptyList.INSTANCE;
                } else {
                    // subList returns a view backed by the old list. A tail of two or more is
                    // copied with toMutableList and a single element goes into listOf, so the new
                    // state does not share that view.
                    Iterable tail = stickerPacks.subList(indices.getStart(), indices.getEndInclusive() + 1);
                    if (tail instanceof Collection) {
                        switch (((Collection) tail).size()) {
                            case 0:
                                drop = (List) EmptyList.INSTANCE;
                                break;
                            case 1:
                                drop = CollectionsKt.listOf(tail instanceof List ? ((List) tail).get(0) : tail.iterator().next());
                                break;
                            default:
                                drop = CollectionsKt.toMutableList((Collection) tail);
                                break;
                        }
                    } else {
                        if (tail instanceof Collection) {
                            drop = CollectionsKt.toMutableList((Collection) tail);
                        } else {
                            drop = (List) CollectionsKt.toCollection(tail, (Collection) new ArrayList());
                        }
                        switch (drop.size()) {
                            case 0:
                                drop = (List) EmptyList.INSTANCE;
                                break;
                            case 1:
                                drop = CollectionsKt.listOf(drop.get(0));
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Example: [B, P1, P2] with new sticker N gives head [B, N] plus tail [P1, P2],
                // which is [B, N, P1, P2].
                newStickerPacks = CollectionsKt.plus((Collection) withNewSticker, (Iterable) drop);
            }
            // Mask 5 keeps the banner and categories flags, so only newStickerPackLoadingState
            // changes (to Loaded), along with the list.
            copy = FeaturedStickerState.copy$default(currentState, null, LoadingState.Loaded, null, newStickerPacks, 5);
        } else if (featuredAction instanceof FeaturedStickerAction.FeaturedLoaded) {
            // Mask 3 keeps the banner and new-pack flags. Categories become Loaded, and the loaded
            // stickers are concatenated after the existing ones, with duplicates kept.
            copy = FeaturedStickerState.copy$default(currentState, null, null, LoadingState.Loaded, CollectionsKt.plus((Collection) currentState.stickerPacks, (Iterable) ((FeaturedStickerAction.FeaturedLoaded) featuredAction).featuredStickers), 3);
        } else if (featuredAction instanceof FeaturedStickerAction.StickerSelected) {
            // Mask 6 keeps the new-pack and categories flags, and bannerLoadingState becomes
            // Loaded. The sticker is prepended without checking the current first entry.
            copy = FeaturedStickerState.copy$default(currentState, LoadingState.Loaded, null, null, CollectionsKt.plus((Collection) CollectionsKt.listOf(((FeaturedStickerAction.StickerSelected) featuredAction).featuredSticker), (Iterable) currentState.stickerPacks), 6);
        } else if (featuredAction instanceof FeaturedStickerAction.Dismissed) {
            // Mask 11 (1+2+8) keeps everything except categoriesLoadingState, which becomes Load.
            // The null arguments are replaced by the kept values, so they never reach the null
            // checks.
            copy = FeaturedStickerState.copy$default(currentState, null, null, LoadingState.Load, null, 11);
        } else if (featuredAction instanceof FeaturedStickerAction.Retry) {
            // Uses the same mask as Dismissed, but categories become Error.
            copy = FeaturedStickerState.copy$default(currentState, null, null, LoadingState.Error, null, 11);
        } else if (featuredAction instanceof FeaturedStickerAction.LoadFailed) {
            // Mask 14 (2+4+8) changes only bannerLoadingState, here to Load.
            copy = FeaturedStickerState.copy$default(currentState, LoadingState.Load, null, null, null, 14);
        } else if (featuredAction instanceof FeaturedStickerAction.Empty) {
            // Mask 13 (1+4+8) changes only newStickerPackLoadingState, here to Load.
            copy = FeaturedStickerState.copy$default(currentState, null, LoadingState.Load, null, null, 13);
        } else if (featuredAction instanceof FeaturedStickerAction.LoadStarted) {
            // Mask 14 again; bannerLoadingState becomes Error.
            copy = FeaturedStickerState.copy$default(currentState, LoadingState.Error, null, null, null, 14);
        } else if (featuredAction instanceof FeaturedStickerAction.Refresh) {
            // Mask 13 again; newStickerPackLoadingState becomes Error.
            copy = FeaturedStickerState.copy$default(currentState, null, LoadingState.Error, null, null, 13);
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return copy;
    }
}
