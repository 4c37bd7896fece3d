/*
 * Holds an immutable snapshot of three loading flags and the ordered list of featured stickers.
 * New values come either from the initial state or from copy$default, which replaces some fields
 * and keeps others according to a bit mask. Both paths end in the private constructor, which
 * rejects nulls. equals and hashCode use all four fields, so states with the same flags and equal
 * lists are equal.
 */
package com.welbetia.stickers.featured;

import com.welbetia.ui.state.State;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class FeaturedStickerState implements State {
    final LoadingState bannerLoadingState;
    final LoadingState categoriesLoadingState;
    final LoadingState newStickerPackLoadingState;
    /**
     * The list is stored as passed in, without copying. The reducer passes either a newly built
     * list or the previous state's list.
     */
    final List<FeaturedSticker> stickerPacks;

    /**
     * Every flag starts at None in the initial state; the reducer moves each one between Load,
     * Loaded and Error.
     */
    public enum LoadingState {
        None,
        Load,
        Loaded,
        Error
    }

    // Each set bit in mask keeps the corresponding value of the given state
    public static FeaturedStickerState copy$default(FeaturedStickerState featuredStickerState, LoadingState bannerLoadingState, LoadingState newStickerPackLoadingState, LoadingState categoriesLoadingState, List stickerPacks, int mask) {
        // The mask bits are 1 for bannerLoadingState, 2 for newStickerPackLoadingState, 4 for
        // categoriesLoadingState and 8 for stickerPacks. For example, mask 13 (1+4+8) keeps all
        // but newStickerPackLoadingState, so only newStickerPackLoadingState is used.
        if ((mask & 1) != 0) {
            bannerLoadingState = featuredStickerState.bannerLoadingState;
        }
        if ((mask & 2) != 0) {
            newStickerPackLoadingState = featuredStickerState.newStickerPackLoadingState;
        }
        if ((mask & 4) != 0) {
            categoriesLoadingState = featuredStickerState.categoriesLoadingState;
        }
        if ((mask & 8) != 0) {
            stickerPacks = featuredStickerState.stickerPacks;
        }
        // These checks run after substitution, so a null is rejected only when its keep bit is
        // clear. For example, mask 11 with a null categoriesLoadingState throws, while a null list
        // passes because bit 8 replaces it.
        Intrinsics.checkParameterIsNotNull(bannerLoadingState, "bannerLoadingState");
        Intrinsics.checkParameterIsNotNull(newStickerPackLoadingState, "newStickerPackLoadingState");
        Intrinsics.checkParameterIsNotNull(categoriesLoadingState, "categoriesLoadingState");
        Intrinsics.checkParameterIsNotNull(stickerPacks, "stickerPacks");
        return new FeaturedStickerState(bannerLoadingState, newStickerPackLoadingState, categoriesLoadingState, stickerPacks);
    }

    /**
     * Private, so outside code can only use the initial constructor or copy$default.
     */
    private FeaturedStickerState(LoadingState bannerLoadingState, LoadingState newStickerPackLoadingState, LoadingState categoriesLoadingState, List<FeaturedSticker> stickerPacks) {
        Intrinsics.checkParameterIsNotNull(bannerLoadingState, "bannerLoadingState");
        Intrinsics.checkParameterIsNotNull(newStickerPackLoadingState, "newStickerPackLoadingState");
        Intrinsics.checkParameterIsNotNull(categoriesLoadingState, "categoriesLoadingState");
        Intrinsics.checkParameterIsNotNull(stickerPacks, "stickerPacks");
        this.bannerLoadingState = bannerLoadingState;
        this.newStickerPackLoadingState = newStickerPackLoadingState;
        this.categoriesLoadingState = categoriesLoadingState;
        this.stickerPacks = stickerPacks;
    }

    private FeaturedStickerState() {
        // All flags None and an empty list: the starting point before any action.
        this(LoadingState.None, LoadingState.None, LoadingState.None, (List) EmptyList.INSTANCE);
    }

    // Creates the initial state with nothing loaded
    public FeaturedStickerState(byte marker) {
        // The marker value is ignored; every call produces the same initial state.
        this();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FeaturedStickerState)) {
            return false;
        }
        FeaturedStickerState featuredStickerState = (FeaturedStickerState) obj;
        // Enums compare by identity and the list by List.equals, so both the order and the
        // elements of stickerPacks matter.
        return Intrinsics.areEqual(this.bannerLoadingState, featuredStickerState.bannerLoadingState) && Intrinsics.areEqual(this.newStickerPackLoadingState, featuredStickerState.newStickerPackLoadingState) && Intrinsics.areEqual(this.categoriesLoadingState, featuredStickerState.categoriesLoadingState) && Intrinsics.areEqual(this.stickerPacks, featuredStickerState.stickerPacks);
    }

    @Override
    public final int hashCode() {
        LoadingState loadingState = this.bannerLoadingState;
        int i = 0;
        // Combines the fields with multiplier 31, as ((banner*31 + newPack)*31 + categories)*31 +
        // list hash. It uses the same four fields as equals, so equal states hash alike.
        int hashCode = (loadingState != null ? loadingState.hashCode() : 0) * 31;
        loadingState = this.newStickerPackLoadingState;
        hashCode = (hashCode + (loadingState != null ? loadingState.hashCode() : 0)) * 31;
        loadingState = this.categoriesLoadingState;
        hashCode = (hashCode + (loadingState != null ? loadingState.hashCode() : 0)) * 31;
        List list = this.stickerPacks;
        if (list != null) {
            i = list.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public final String toString() {
        return "FeaturedStickerState(bannerLoadingState=" + this.bannerLoadingState + ", newStickerPackLoadingState=" + this.newStickerPackLoadingState + ", categoriesLoadingState=" + this.categoriesLoadingState + ", stickerPacks=" + this.stickerPacks + ")";
    }
}
