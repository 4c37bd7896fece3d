/*
 * Tests that FeaturedStickerReducer keeps its list of sticker rows in a fixed order: banners
 * first, then new packs, then categories, whatever order the actions come in. They also check how
 * single actions set each source's loading state. Every test passes a FeaturedStickerState and an
 * action to reduce and casts the returned state back.
 */
package com.welbetia.stickers.featured;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class FeaturedStickerReducerTest {
    private final FeaturedStickerReducer reducer = new FeaturedStickerReducer();

    /**
     * Only the name and the banner and new flags change from row to row. The other fields stay
     * null and the last argument stays fixed, so any reordering comes from those two flags.
     */
    private static FeaturedSticker row(String name, boolean isBanner, boolean isNew) {
        return new FeaturedSticker(null, null, isNew, isBanner, null, name, 1 | 2 | 16);
    }

    @Test
    public void bannersStayFirstThenNewPacksThenCategories() {
        FeaturedSticker banners = row("banners", true, false);
        FeaturedSticker newPacks = row("new", false, true);
        FeaturedSticker category = row("animals", false, false);

        FeaturedStickerState state = new FeaturedStickerState((byte) 0);
        // The rows arrive in the order new pack, banner, category, but the assertions below expect
        // banner, new pack, category.
        state = (FeaturedStickerState) reducer.reduce(state, new FeaturedStickerAction.BannerSelected(newPacks));
        state = (FeaturedStickerState) reducer.reduce(state, new FeaturedStickerAction.StickerSelected(banners));
        state = (FeaturedStickerState) reducer.reduce(state, new FeaturedStickerAction.FeaturedLoaded(Collections.singletonList(category)));

        assertEquals(3, state.stickerPacks.size());
        assertSame(banners, state.stickerPacks.get(0));
        assertSame(newPacks, state.stickerPacks.get(1));
        assertSame(category, state.stickerPacks.get(2));
        assertEquals(FeaturedStickerState.LoadingState.Loaded, state.bannerLoadingState);
        assertEquals(FeaturedStickerState.LoadingState.Loaded, state.newStickerPackLoadingState);
        assertEquals(FeaturedStickerState.LoadingState.Loaded, state.categoriesLoadingState);

        // New packs arriving after the banners go right behind them; the other rows follow.
        FeaturedSticker newer = row("newer", false, true);
        // A new pack that arrives later goes in at index 1, right behind the banner. The earlier
        // new pack moves to index 2 and the list grows to four rows.
        state = (FeaturedStickerState) reducer.reduce(state, new FeaturedStickerAction.BannerSelected(newer));
        assertSame(banners, state.stickerPacks.get(0));
        assertSame(newer, state.stickerPacks.get(1));
        assertSame(newPacks, state.stickerPacks.get(2));
        assertEquals(4, state.stickerPacks.size());
    }

    @Test
    public void eachFailedSourceIsMarkedInError() {
        FeaturedStickerState state = new FeaturedStickerState((byte) 0);
        // Each of the three actions marks a different source: LoadStarted the banners, Retry the
        // categories, Refresh the new packs.
        state = (FeaturedStickerState) reducer.reduce(state, new FeaturedStickerAction.LoadStarted());
        assertEquals(FeaturedStickerState.LoadingState.Error, state.bannerLoadingState);
        state = (FeaturedStickerState) reducer.reduce(state, new FeaturedStickerAction.Retry());
        assertEquals(FeaturedStickerState.LoadingState.Error, state.categoriesLoadingState);
        state = (FeaturedStickerState) reducer.reduce(state, new FeaturedStickerAction.Refresh());
        assertEquals(FeaturedStickerState.LoadingState.Error, state.newStickerPackLoadingState);
    }
}
