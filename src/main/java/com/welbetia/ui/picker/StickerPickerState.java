package com.welbetia.ui.picker;

import android.content.Intent;

import com.welbetia.model.Channel;
import com.welbetia.model.Contact2;
import com.welbetia.ui.state.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing sticker picker state
 */
public final class StickerPickerState implements State {

    /**
     * Session of the picker
     */
    public Contact2 session;

    /**
     * Currently selected pack
     */
    public SelectedPack selectedPack;

    /**
     * List of the menu items to display in sticker list
     */
    public List<MenuItem> items;

    /**
     * List of sticker packs
     */
    public List<Channel> packs;

    /**
     * Stores the given references as they are, so a state shares its lists with the builder that
     * built it.
     */
    private StickerPickerState(Contact2 session, List<MenuItem> items, List<Channel> packs, SelectedPack selectedPack) {
        this.session = session;
        this.items = items;
        this.packs = packs;
        this.selectedPack = selectedPack;
    }

    /**
     * Creates builder that can create new instance based on this instance values
     */
    public Builder toBuilder() {
        // The builder gets copies of this state's lists, so adding to builder.items or
        // builder.packs leaves this state's lists as they are.
        Builder state = new Builder();
        state.session = this.session;
        state.selectedPack = this.selectedPack;
        state.items = new ArrayList<>(this.items);
        state.packs = new ArrayList<>(this.packs);
        return state;
    }


    /**
     * Builder for class's instance
     */
    public static final class Builder {

        /**
         * Session of the picker
         */
        public Contact2 session;

        /**
         * Currently selected pack
         */
        public SelectedPack selectedPack;

        /**
         * List of the menu items to display in sticker list
         */
        public List<MenuItem> items = new ArrayList<>();

        /**
         * List of sticker packs
         */
        public List<Channel> packs = new ArrayList<>();

        /**
         * Creates instance of the state class
         */
        public final StickerPickerState build() {
            // Each call passes the builder's current lists, so two builds from one builder share
            // the same lists.
            return new StickerPickerState(session, items, packs, selectedPack);
        }
    }

    /**
     * Class represents menu item.
     */
    public static final class MenuItem {

        /**
         * id of menu item
         */
        public final int id;

        /**
         * display title for the item
         */
        public final String title;

        /**
         * intent that describes action associated with item
         */
        public final Intent intent;

        /**
         * whether menu item is enabled or not
         */
        public final boolean enabled;

        public MenuItem(int id, String title, Intent intent, boolean enabled) {
            this.id = id;
            this.title = title;
            this.intent = intent;
            this.enabled = enabled;
        }

        /**
         * Items are equal only when id, title, intent and enabled all match. The other item's
         * title and intent must be non-null.
         */
        @Override
        public boolean equals(Object other) {
            return (other instanceof MenuItem) &&
                    ((MenuItem) other).enabled == this.enabled &&
                    ((MenuItem) other).title.equals(this.title) &&
                    ((MenuItem) other).id == this.id &&
                    ((MenuItem) other).intent.equals(this.intent);
        }
    }

    /**
     * Class represents selected pack.
     */
    public static final class SelectedPack {

        public final int position;

        public final String id;

        /**
         * position is always 0 here. Only the pack id comes from the caller.
         */
        public SelectedPack(String id) {
            this.position = 0;
            this.id = id;
        }
    }
}
