package com.welbetia.ui.action;

import com.welbetia.model.Channel;
import com.welbetia.model.Contact2;
import com.welbetia.ui.picker.StickerPickerState;
import com.welbetia.ui.state.Action;
import com.welbetia.ui.state.Reducer;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes of the Me tab's state (StickerPickerState): the user, the user's channels, the settings
 * entries and the wallet entry.
 */
public abstract class StickerPickerAction implements Action {

    private StickerPickerAction() {
    }

    /** The user the tab shows at its top. */
    public static final class SetSession extends StickerPickerAction {
        final Contact2 session;

        public SetSession(Contact2 session) {
            this.session = session;
        }
    }

    /** The channels the user owns. */
    public static final class SetChannels extends StickerPickerAction {
        final List<Channel> channels;

        public SetChannels(List<Channel> channels) {
            this.channels = channels;
        }
    }

    /** The settings entries, in the order they show. */
    public static final class SetItems extends StickerPickerAction {
        final List<StickerPickerState.MenuItem> items;

        public SetItems(List<StickerPickerState.MenuItem> items) {
            this.items = items;
        }
    }

    /** The wallet entry; null takes it away. */
    public static final class SetWallet extends StickerPickerAction {
        final StickerPickerState.SelectedPack wallet;

        public SetWallet(StickerPickerState.SelectedPack wallet) {
            this.wallet = wallet;
        }
    }

    /**
     * Makes the next state from the current one and an action; the other parts stay.
     */
    public static final class StickerPickerReducer implements Reducer<StickerPickerState, StickerPickerAction> {
        @Override
        public StickerPickerState reduce(StickerPickerState state, StickerPickerAction action) {
            StickerPickerState.Builder next = state.toBuilder();
            if (action instanceof SetSession) {
                next.session = ((SetSession) action).session;
            } else if (action instanceof SetChannels) {
                next.packs = new ArrayList<Channel>(((SetChannels) action).channels);
            } else if (action instanceof SetItems) {
                next.items = new ArrayList<StickerPickerState.MenuItem>(((SetItems) action).items);
            } else if (action instanceof SetWallet) {
                next.selectedPack = ((SetWallet) action).wallet;
            }
            return next.build();
        }
    }
}
