package com.welbetia.ui.presenter;

import android.app.Activity;

import com.zennonix.app.Alaska;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelListItem;
import com.welbetia.model.Contact2;
import com.welbetia.model.MainModel;
import com.welbetia.ui.action.StickerPickerAction;
import com.welbetia.ui.fragments.MeTabFragment;
import com.welbetia.ui.fragments.MeTabListUpdater;
import com.welbetia.ui.picker.StickerPickerState;
import com.welbetia.ui.state.Store;
import com.welbetia.ui.state.Subscriber;
import com.welbetia.util.TriState;
import com.welbetia.wallet.WalletAvailability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the Me tab: keeps its state (the user, the channels the user owns, the settings entries,
 * the wallet entry) in the store from the main model while the tab shows (contactMonitor,
 * walletMonitor), and lays each new state out in the tab's list.
 */
public final class MeTabPresenter {
    public final Store<StickerPickerState, StickerPickerAction> store;
    public final WalletAvailability walletAvailability;
    /**
     * The tab, while it shows; cleared when it hides.
     */
    public WeakReference<MeTabFragment> viewRef = new WeakReference<MeTabFragment>(null);

    public MeTabPresenter(Store<StickerPickerState, StickerPickerAction> store, WalletAvailability walletAvailability) {
        this.store = store;
        this.walletAvailability = walletAvailability;
        store.subscribe(new Subscriber<StickerPickerState>() {
            @Override
            public void onChange(StickerPickerState state) {
                MeTabFragment fragment = viewRef.get();
                Activity activity = fragment == null ? null : fragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new MeTabListUpdater(fragment, state));
                }
            }
        });
    }

    /**
     * The user and the channels the user owns (those the store knows), in the list's order.
     */
    public final BackgroundTask contactMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            MainModel model = Alaska.getMainModel();
            Contact2 self = model.getMyUser();
            if (self.exists == TriState.YES) {
                store.dispatch(new StickerPickerAction.SetSession(self));
            }
            List<Channel> owned = new ArrayList<Channel>();
            for (ChannelListItem item : model.getChannelList().get()) {
                Channel channel = model.getChannel(item.uri);
                if (channel.exists == TriState.YES && channel.isOwner) {
                    owned.add(channel);
                }
            }
            store.dispatch(new StickerPickerAction.SetChannels(owned));
        }
    };

    /**
     * Takes the wallet entry away when the wallet is no longer available (the tab adds it when it
     * shows and the wallet is available).
     */
    public final BackgroundTask walletMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            if (!walletAvailability.isAvailable() && store.state.selectedPack != null) {
                store.dispatch(new StickerPickerAction.SetWallet(null));
            }
        }
    };
}
