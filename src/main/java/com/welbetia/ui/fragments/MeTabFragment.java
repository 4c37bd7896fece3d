/*
 * Shows the "Me" tab as a RecyclerView backed by MeTabAdapter, whose rows are driven by the
 * injected MeTabPresenter's store. onCreateView builds an avatar image loader and the adapter.
 * enableMonitors, run from onResume when the tab is visible, points the presenter back at this
 * fragment, starts its contact and wallet monitors and dispatches the settings menu and an
 * optional wallet entry; disableMonitors, run on every pause, reverses this. Group settings run as
 * a loop between a group picker and GroupSettingsActivity through onActivityResult, and
 * onWalletClicked hands the wallet URL to the wallet manager.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.ui.action.StickerPickerAction;
import com.welbetia.ui.activities.GroupSettingsActivity;
import com.welbetia.ui.activities.LegalActivity;
import com.welbetia.ui.activities.SelectGroupActivity;
import com.welbetia.ui.activities.SettingsAccountActivity;
import com.welbetia.ui.activities.SettingsChatsActivity;
import com.welbetia.ui.activities.SettingsContactsActivity;
import com.welbetia.ui.activities.SettingsGeneralActivity;
import com.welbetia.ui.activities.SettingsNotificationsActivity;
import com.welbetia.ui.adapters.MeTabAdapter;
import com.welbetia.ui.lifecycle.ActivityLifecycleDispatcher;
import com.welbetia.ui.picker.StickerPickerState;
import com.welbetia.ui.presenter.MeTabPresenter;
import com.welbetia.ui.state.Store;
import com.welbetia.ui.viewholders.metab.MeTabWalletViewHolder;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageCache;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletLifecycleCallbacks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MeTabFragment extends MonitoredFragment implements MeTabWalletViewHolder.WalletListener {
    /**
     * Created anew in each onCreateView and dropped in onDestroyView; MeTabListUpdater replaces
     * its rows and notifies it.
     */
    MeTabAdapter adapter;
    private ImageLoader imageLoader;
    /**
     * Its viewRef, monitors, store and walletAvailability are driven directly by enableMonitors
     * and disableMonitors; onDestroyView nulls it and onCreateView injects it again.
     */
    MeTabPresenter presenter;
    @BindView(R.id.me_tab_list)
    RecyclerView recyclerView;
    /**
     * Its settings supply the wallet redirect URL read in onWalletClicked.
     */
    WalletAvailability walletConfig;
    /**
     * Receives the wallet launch bundle built in onWalletClicked.
     */
    WalletLifecycleCallbacks walletManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logLifecycle("onCreate", MeTabFragment.class);
        // Injection needs the host activity to be a BaliWatchedActivity; any other host makes the
        // cast throw ClassCastException.
        super.onCreate(savedInstanceState);
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
    }

    @Override
    public void onResume() {
        AppLogger.logLifecycle("onResume", MeTabFragment.class);
        super.onResume();
        // A resumed but hidden tab leaves the monitors off, so the presenter does not update an
        // unseen view.
        if (isVisibleToUser()) {
            enableMonitors();
        }
    }

    @Override
    public void onPause() {
        AppLogger.logLifecycle("onPause", MeTabFragment.class);
        super.onPause();
        // Pausing stops the monitors whether or not the tab was visible.
        disableMonitors();
    }

    @Override
    public void onDestroyView() {
        AppLogger.logLifecycle("onDestroyView", MeTabFragment.class);
        super.onDestroyView();
        // Everything built in onCreateView is dropped here, so a new view must rebuild adapter,
        // presenter and loader; the loader is released against the activity, which is still
        // attached at this point.
        this.adapter = null;
        this.presenter = null;
        this.recyclerView.removeAllViewsInLayout();
        this.recyclerView = null;
        this.imageLoader.release(getActivity());
        this.imageLoader = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logLifecycle("onCreateView", MeTabFragment.class);
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter is null only after onDestroyView, so a re-created view injects again while
        // the first view reuses the injection done in onCreate.
        if (this.presenter == null) {
            ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
        }
        // The loader decodes avatars at the channel avatar size, shows default_channel until an
        // image arrives, uses a 0.15 memory fraction for its cache and skips the fade-in.
        this.imageLoader = new ImageLoader(getActivity(), getResources().getDimensionPixelSize(R.dimen.my_channel_avatar_size));
        this.imageLoader.setPlaceholder(R.drawable.default_channel);
        ImageCache.ImageLoaderConfig config = new ImageCache.ImageLoaderConfig();
        config.setMemoryFraction(0.15f);
        this.imageLoader.setConfig(config);
        this.imageLoader.fadeIn = false;
        // The host activity must also be an ActivityLifecycleDispatcher, or this cast throws.
        this.imageLoader.setFetcher(new HttpFetcher(getActivity(), (ActivityLifecycleDispatcher) getActivity(), true, 604800, HttpFetcher.Priority.MEDIUM));
        this.adapter = new MeTabAdapter(this, this.imageLoader);
        View view = inflater.inflate(R.layout.me_tab_fragment, container, false);
        // Binding must come before the next two lines, because recyclerView is only set by
        // ButterKnife.
        ButterKnife.bind(this, view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.adapter);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 789 is the group picker and 790 is group settings. RESULT_OK from the
        // picker opens settings for the chosen group. RESULT_CANCELED from settings reopens
        // the picker, so backing out of a group's settings returns to the group list.
        switch (requestCode) {
            case 789:
                AppLogger.logInfo("SettingsActivity: group selected. resultCode = " + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    handleGroupSelection(data);
                    return;
                }
                return;
            case 790:
                AppLogger.logInfo("SettingsActivity: done group selected. resultCode = " + resultCode);
                if (resultCode == Activity.RESULT_CANCELED) {
                    handleGroupSelection(null);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * A null data (group settings were cancelled) reopens the single-choice group picker under
     * request 789. Otherwise only the first selected URI is used: a selection of two groups opens
     * settings for the first under request 790, and an empty selection opens nothing.
     */
    private void handleGroupSelection(Intent data) {
        if (data == null) {
            Intent intent = new Intent(getActivity(), SelectGroupActivity.class);
            intent.putExtra("com.welbetia.onlyone", true);
            intent.putExtra("com.welbetia.source", SelectGroupActivity.TargetType.Setting);
            intent.putExtra("com.welbetia.usedefaultanim", true);
            startActivityForResult(intent, 789);
            return;
        }
        List<String> groupUris = data.getStringArrayListExtra("com.welbetia.selectedgroupuri");
        if (!groupUris.isEmpty()) {
            String groupUri = groupUris.get(0);
            Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
            intent.putExtra("groupUri", groupUri);
            startActivityForResult(intent, 790);
        }
    }

    /**
     * viewRef has to be set before the context is read back through it. Seven menu entries are
     * built in a fixed order (account, general, chats, notifications, groups, contacts, legal),
     * and the whole list is dispatched again on each call.
     */
    @Override
    public final void enableMonitors() {
        resetToolbar(getResources().getString(R.string.nav_me));
        MeTabPresenter meTabPresenter = this.presenter;
        meTabPresenter.viewRef = new WeakReference<>(this);
        meTabPresenter.contactMonitor.start();
        meTabPresenter.walletMonitor.start();
        Store<StickerPickerState, StickerPickerAction> menuStore = meTabPresenter.store;
        Context context = meTabPresenter.viewRef.get().getContext();
        List<StickerPickerState.MenuItem> items = new ArrayList<>();
        String account = context.getString(R.string.account);
        Intent accountIntent = new Intent(context, SettingsAccountActivity.class);
        items.add(new StickerPickerState.MenuItem(R.drawable.ic_settings_account, account, accountIntent, false));
        String general = context.getString(R.string.general);
        Intent generalIntent = new Intent(context, SettingsGeneralActivity.class);
        items.add(new StickerPickerState.MenuItem(R.drawable.ic_settings_general, general, generalIntent, false));
        String chats = context.getString(R.string.chats);
        Intent chatsIntent = new Intent(context, SettingsChatsActivity.class);
        items.add(new StickerPickerState.MenuItem(R.drawable.ic_settings_chats, chats, chatsIntent, false));
        String notifications = context.getString(R.string.pref_notifications);
        Intent notificationsIntent = new Intent(context, SettingsNotificationsActivity.class);
        // The notifications entry is flagged until its settings have been checked
        boolean flagNotifications = UiUtils.isNotificationWarningEnabled() && !Alaska.getSettings().isNotificationSettingsVisited();
        items.add(new StickerPickerState.MenuItem(R.drawable.ic_settings_notifications, notifications, notificationsIntent, flagNotifications));
        // Carries the same extras as the picker started in handleGroupSelection.
        Intent groupsIntent = new Intent(context, SelectGroupActivity.class);
        groupsIntent.putExtra("com.welbetia.onlyone", true);
        groupsIntent.putExtra("com.welbetia.source", SelectGroupActivity.TargetType.Setting);
        groupsIntent.putExtra("com.welbetia.usedefaultanim", true);
        String groups = context.getString(R.string.groups);
        items.add(new StickerPickerState.MenuItem(R.drawable.ic_settings_groups, groups, groupsIntent, false));
        String contacts = context.getString(R.string.contacts);
        Intent contactsIntent = new Intent(context, SettingsContactsActivity.class);
        items.add(new StickerPickerState.MenuItem(R.drawable.ic_settings_contacts, contacts, contactsIntent, false));
        String legal = context.getString(R.string.settings_activity_legal);
        Intent legalIntent = new Intent(context, LegalActivity.class);
        items.add(new StickerPickerState.MenuItem(R.drawable.ic_settings_legal, legal, legalIntent, false));
        menuStore.dispatch(new StickerPickerAction.SetItems(items));
        // The wallet entry, labelled with R.string.dana, is dispatched only while the wallet is
        // available.
        if (meTabPresenter.walletAvailability.isAvailable()) {
            Store<StickerPickerState, StickerPickerAction> store = meTabPresenter.store;
            String string = meTabPresenter.viewRef.get().getContext().getString(R.string.dana);
            StickerPickerState.SelectedPack walletEntry = new StickerPickerState.SelectedPack(string);
            store.dispatch(new StickerPickerAction.SetWallet(walletEntry));
        }
    }

    @Override
    public final void disableMonitors() {
        MeTabPresenter meTabPresenter = this.presenter;
        // Clearing the weak reference keeps the presenter from reaching this fragment while it is
        // paused.
        meTabPresenter.viewRef.clear();
        meTabPresenter.contactMonitor.stop();
        meTabPresenter.walletMonitor.stop();
    }

    @Override
    public final void refreshData() {
        // Only scrolls back to the top; no rows are reloaded.
        this.recyclerView.scrollToPosition(0);
    }

    @Override
    public final void onWalletClicked() {
        // The wallet manager gets the redirect URL taken from the wallet settings, with the
        // auth-code flag set to true.
        Bundle extras = new Bundle();
        extras.putString("REDIRECT_URL", this.walletConfig.settings.getString("bbm_dana_wallet_url"));
        extras.putBoolean("AUTH_CODE_REQUIRED", true);
        this.walletManager.onFragmentCreated(this, extras);
    }
}
