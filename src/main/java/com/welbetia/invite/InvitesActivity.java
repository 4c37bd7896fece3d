/*
 * Shows the invite list as a one-column sticky-header grid that mixes contacts with sponsored ad
 * items, and offers search, a contact-upload switch and a contextual menu for single ad items.
 * onCreate builds the data Result from contactsLoader, passing it the same searchQuery instance
 * that the toolbar search view later writes to, and the adapter renders that Result. A polling
 * BackgroundTask reads the Result's size and the query to switch between the grid and the empty
 * layout. onCreate must run before onResume, onPause and onDestroy, because it creates the poller,
 * the adapter and the selection handler that those callbacks start, stop or release.
 */
package com.welbetia.invite;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.zennonix.app.PYK.PykConfig;
import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.scroll.ScrollTracker;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.SyncRequests;
import com.welbetia.errors.UncheckedJsonException;
import com.welbetia.model.DataStore;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.Section;
import com.welbetia.ui.activities.SettingsCategoriesActivity;
import com.welbetia.ui.activities.SponsoredAdActivity;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public final class InvitesActivity extends BaseActivity implements ContextualMenuHandler.ActionCallback {

    /**
     * Starts as the empty string. The same instance goes to contactsLoader.load, is written by
     * both search view listeners, and is read by the poller to decide whether the no-results label
     * shows.
     */
    private final ObservableValue<String> searchQuery = new ObservableValue<>("");
    private ContactInviteAdapter invitesAdapter;
    private View noContactsLayout;
    private StickyGridHeadersGridView contactsGrid;
    @Inject
    DataStore appSettings;
    @Inject
    AdsModel adEventSender;
    @Inject
    ContactStore syncScheduler;
    @Inject
    PykConfig pykConfig;
    @Inject
    ContactsLoader contactsLoader;
    @Inject
    AppSettings userSettings;

    /**
     * Shared by the adapter and the poller; the poller shows the empty layout when get() holds
     * zero sections.
     */
    private Result<List<Section<InviteItem, InviteSection>>> contactsData;
    private SwitchCompat allowPykSwitch;
    private ContextualMenuHandler<InviteItem> selectionController;
    private final CompoundButton.OnCheckedChangeListener allowPykChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            AppLogger.logGestureEvent("allow contact upload onCheckedChanged", SettingsCategoriesActivity.class);
            // While the passphrase lock is on, the switch still moves on screen but
            // setPykUploadAllowed is never called.
            if (!PassphraseUtil.isLocked()) {
                // request READ_CONTACTS permission if uploading is being switched on
                if (isChecked) {
                    // Request code 15 must match the case in onRequestPermissionsResult. When this
                    // returns false the switch is turned back off and false is stored; a later
                    // grant turns the switch on again, which re-enters this listener.
                    if (!PermissionUtils.checkOrRequestPermission(InvitesActivity.this, Manifest.permission.READ_CONTACTS, 15, R.string.rationale_read_contacts)) {
                        isChecked = false;
                        // setChecked fires this listener again with false when the state changes,
                        // so false may be stored twice.
                        buttonView.setChecked(isChecked);
                    }
                }

                Alaska.getInstance().setPykUploadAllowed(isChecked);
            }
        }
    };

    private BackgroundTask periodicUpdater;


    /**
     * Callback in response to clicking on an invitation item.
     */
    @Override
    public void onItemClicked(Object obj) {
        // A null item, or any item outside the IncomingAds section, is ignored.
        InviteItem item = (InviteItem) obj;
        if (item != null && item.section == InviteSection.IncomingAds) {
            // For IncomingAds items, the contact of the source is expected to be a SponsoredAd;
            // any other type would fail this cast.
            SponsoredAd sponsoredAd = (SponsoredAd) item.source.contact;
            Intent i = new Intent(this, SponsoredAdActivity.class);
            i.putExtra("sponsored_ad_id", sponsoredAd.adId);
            i.putExtra("sponsored_ad_subtype", sponsoredAd.subtype);
            i.putExtra("sponsored_ad_type", sponsoredAd.type);
            i.putExtra("sponsored_ad_has_interstitial", AdConfigs.hasInterstitial(sponsoredAd));
            // A payload without callToAction sends an empty string rather than null.
            i.putExtra("sponsored_ad_interstitial_cta", sponsoredAd.payload.optString("callToAction", ""));
            SponsoredAdActivity.LaunchSource.INVITE.writeTo(i);
            this.startActivity(i);
            overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
            // The Opened event is recorded after the ad screen has been launched, with Banner as
            // the context.
            adEventSender.adTracker.recordAction(sponsoredAd, TrackingEvents.TrackAd.AdAction.Opened, TrackingEvents.TrackAd.AdContext.Banner);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_contacts);
        // Injection must come before the next line, because contactsLoader, adEventSender and
        // userSettings are null until this call.
        getComponent3().inject(this);
        // The ads-enabled and upload-allowed flags are read once here, while the search query is
        // passed as a live observable.
        this.contactsData = contactsLoader.load(adEventSender.isAdsEnabled(), this.searchQuery, userSettings.isPykAllowed());
        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.invites));
        ScrollTracker scrollTracker = new ScrollTracker();
        // The same ScrollTracker is attached to the grid as its scroll listener below, so the
        // adapter and the grid share the scroll state.
        this.invitesAdapter = new ContactInviteAdapter(this, this.contactsData, scrollTracker,appSettings);
        //----------------
        // Manged UI
        //----------------
        // 1. No contacts found layout
        this.noContactsLayout = findViewById(R.id.nocontactsfound_layout);

        // 2. Sticky grid
        this.contactsGrid = (StickyGridHeadersGridView) findViewById(R.id.addContactsList);
        // One column with no spacing makes the grid behave as a plain list that keeps sticky
        // section headers.
        contactsGrid.setNumColumns(1);
        contactsGrid.setHorizontalSpacing(0);
        contactsGrid.setVerticalSpacing(0);
        contactsGrid.setAdapter(this.invitesAdapter);
        contactsGrid.setOnScrollListener(scrollTracker);

        // 3. Selection control
        this.selectionController = new ContextualMenuHandler<InviteItem>(this, this, contactsGrid, R.id.main_toolbar);

        // 4. Toolbar items
        findViewById(R.id.barcode_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1000 is matched in onActivityResult, which passes the returned data
                // to InviteHelper.
                InviteHelper.startPicker(InvitesActivity.this, 1000, appSettings.getPickerMode());
            }
        });
        // The same listener serves the toolbar add button and the no-contacts button, and both
        // open the invite flow.
        findViewById(R.id.add_contact).setOnClickListener(inviteClickListener);

        // Find relevant views
        final Button noContactsFoundButton = (Button) findViewById(R.id.no_contacts_found_button);
        noContactsFoundButton.setOnClickListener(inviteClickListener);

        final View noContactsFoundLabel = findViewById(R.id.no_contacts_found_label);
        final View allowPykLabel  = findViewById(R.id.allow_pyk_label);
        this.allowPykSwitch = (SwitchCompat)findViewById(R.id.allow_pyk_switch);
        allowPykSwitch.setOnCheckedChangeListener(allowPykChangeListener);

        // 5. Periodically poll the loading state.

        this.periodicUpdater = new BackgroundTask()
        {
            @Override
            protected void run() throws TaskException {
                // With zero sections, the empty layout replaces the grid; otherwise the grid shows
                // and the empty layout is hidden.
                if (InvitesActivity.this.contactsData.get().size() == 0) {
                    InvitesActivity.this.noContactsLayout.setVisibility(View.VISIBLE);

                    // When upload is already allowed or the lock is on, the switch is hidden and
                    // forced on. If it was off, setChecked(true) fires allowPykChangeListener,
                    // which may ask for the contacts permission.
                    if (userSettings.isPykAllowed() || PassphraseUtil.isLocked()) {
                        allowPykLabel.setVisibility(View.GONE);
                        allowPykSwitch.setVisibility(View.GONE);
                        allowPykSwitch.setChecked(true);
                        noContactsFoundButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        allowPykLabel.setVisibility(View.VISIBLE);
                        allowPykSwitch.setVisibility(View.VISIBLE);
                        // Reached only when upload is not allowed and no lock is set. Unchecking
                        // fires the listener, which stores false; the check avoids calling
                        // setChecked when the switch is already off.
                        if (allowPykSwitch.isChecked()) {
                            allowPykSwitch.setChecked(false);
                        }
                        noContactsFoundButton.setVisibility(View.GONE);
                    }

                    InvitesActivity.this.contactsGrid.setVisibility(View.GONE);
                } else {
                    InvitesActivity.this.noContactsLayout.setVisibility(View.GONE);
                    InvitesActivity.this.contactsGrid.setVisibility(View.VISIBLE);
                }
                // INVISIBLE rather than GONE keeps the label's space in the layout when there is
                // no query.
                if(TextUtils.isEmpty(searchQuery.get()))
                {
                    noContactsFoundLabel.setVisibility(View.INVISIBLE);
                }
                else
                {
                    noContactsFoundLabel.setVisibility(View.VISIBLE);
                }
            }
        };

    }

    @Override
    public String itemKey(Object obj) {
        // Returns no key for any item.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebug("requestCode="+requestCode+" "+PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with both arrays empty is logged and ignored, and the switch keeps its state.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        switch (requestCode) {
            case 15:
                if (PermissionUtils.allGranted(grantResults)) {
                    // Checking the switch re-enters allowPykChangeListener with true. Because the
                    // permission is now held, the check passes and true is stored.
                    allowPykSwitch.setChecked(true);
                } else {
                    // On denial the switch stays off, since the listener already reverted it when
                    // the request was made.
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.READ_CONTACTS, R.string.rationale_read_contacts_denied);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open contextual menu so a selection does not survive the pause.
        if(selectionController != null) {
            selectionController.finishActionMode();
        }
        // Polling runs only between onResume and onPause.
        this.periodicUpdater.stop();
        this.invitesAdapter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.periodicUpdater.start();
        this.invitesAdapter.resume();
        // Clears the new-invite marker by sending a global setting change with hasNewInvite set to
        // false, then clears the local flag below.
        if (adEventSender.isNewInviteAvailable()) {
            try {
                List<JSONObject> settings = new ArrayList<>();
                settings.add(new JSONObject().put("name", "hasNewInvite").put("value", Boolean.FALSE));
                adEventSender.loadAd(AdsModel.DefaultAd.newRequestListChange(settings, "global"));
            } catch (JSONException e) {
                // A JSONException from building the setting object is rethrown unchecked, so
                // onResume stops at this point.
                throw new UncheckedJsonException(e);
            }
        }
        if (appSettings.isNewInviteSet()) {
            appSettings.setGlobal("hasNewInvite", false);
        }

        if (syncScheduler.isReady()) {
            // A default sync request is sent only when the scheduler reports it is ready;
            // otherwise nothing is sent.
            syncScheduler.send(new SyncRequests.Request.Builder().build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poller is stopped before contactsGrid is set to null, because its run method
        // dereferences the grid.
        periodicUpdater.stop();
        periodicUpdater = null;
        invitesAdapter.pause();
        invitesAdapter.dispose();
        invitesAdapter = null;
        // Removes the child views and the scroll listener from the grid before the reference is
        // dropped.
        contactsGrid.removeAllViewsInLayout();
        contactsGrid.setOnScrollListener(null);
        contactsGrid.setAreHeadersSticky(false);
        contactsGrid = null;
        // selectionController is not null-checked here, unlike in onPause.
        selectionController.release();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invites_search_bar_menu, menu);

        // Search
        if(menu.findItem(R.id.invite_search) != null) {
            // The action view is cast to the support SearchView, which matches the import and the
            // menu resource.
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.invite_search));
            searchView.setQueryHint(getString(R.string.search));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Submitting and typing both overwrite the query; returning false leaves the
                    // search view's default handling in place.
                    searchQuery.set(s);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    searchQuery.set(newText);
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InviteHelper.getInstance(Alaska.getInstance()).open(InvitesActivity.this,true,true,true,null,null);
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker, are dropped before the request
        // code is examined.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1000:
                InviteHelper.getInstance(getApplicationContext()).handle(data, this);
                break;
        }
    }
    @Override
    public boolean onMenuItemClicked(MenuItem item, ArrayList contacts) {
        // Only a selection of exactly one IncomingAds item is handled; returning false tells the
        // caller the click was not consumed.
        if (contacts.size() != 1) {
            return false;
        }
        InviteItem inviteItem = (InviteItem) contacts.get(0);
        if (inviteItem.section != InviteSection.IncomingAds) {
            return false;
        }
        final SponsoredAd ad = (SponsoredAd) inviteItem.source.contact;
        switch (item.getItemId()) {
            case R.id.actionmode_menu_invites_block_ad: {
                final InfoDialog infoDialog = InfoDialog.newInstance(true);
                infoDialog.title = getResources().getString(R.string.update_list_menu_ads_block_sponsor, ad.sponsorName);
                // Only the Display and Channel subtypes set the first info text; any other subtype
                // shows the dialog without it.
                switch (ad.subtype) {
                    case Display:
                        infoDialog.setFirstInfoText(getResources().getString(R.string.ad_block_sponsor, ad.sponsorName));
                        break;
                    case Channel:
                        infoDialog.setFirstInfoText(getResources().getString(R.string.ad_block_channel, ad.sponsorName));
                        break;
                }
                infoDialog.setNegativeText(getString(R.string.button_cancel));
                infoDialog.setPositiveText(getString(R.string.button_block));
                infoDialog.positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the positive button sends the block-sponsor request, with Banner as
                        // the context and the ad's id.
                        adEventSender.loadAd(AdsModel.DefaultAd.newBlockSponsor(TrackingEvents.BlockSponsor.BlockSponsorContext.Banner, ad.adId));
                    }
                };
                infoDialog.negativeListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                infoDialog.showDialog(this);
                // The action mode ends right after the dialog is shown, so the selection is
                // cleared before the user chooses.
                selectionController.finishActionMode();
                }
                return true;
            case R.id.actionmode_menu_invites_join_ad:
                {
                    // A DisplayInvite opens the join URL and acknowledges the ad id; a
                    // SponsoredInvite opens the channel ad; any other display type only ends the
                    // action mode.
                    switch (AdConfigs.getDisplayType(ad)) {
                        case DisplayInvite:
                            AdConfigs.openAdWithUrl(ad, ad.joinTarget, AdConfigs.joinSource, 0, this);
                            AdConfigs.acknowledgeAd(ad.adId);
                            break;
                        case SponsoredInvite:
                            AdConfigs.openChannelAd(ad, AdConfigs.joinSource, this, 0);
                            break;
                    }
                    selectionController.finishActionMode();
                }
                return true;
        }
        return false;
    }

    @Override
    public void populateMenu(ActionMode actionMode, final Menu menu, ArrayList contacts) {
        // With no selection the menu is left untouched. With two or more items it is cleared and
        // left empty, because items are inflated only for a single selection.
        final int contactsCount = contacts.size();
        // Populate action mode menu
        if (contactsCount > 0) {
            InviteItem inviteItem = (InviteItem) contacts.get(0);
            menu.clear();

            // Single item selected
            if(contactsCount == 1) {
                actionMode.getMenuInflater().inflate(R.menu.actionmode_invites, menu);
                if(inviteItem.section == InviteSection.IncomingAds) {
                    final SponsoredAd ad = (SponsoredAd)inviteItem.source.contact;
                    // The block entry from the inflated menu is hidden when the ad does not allow
                    // blocking.
                    if (!ad.canBlock) {
                        menu.findItem(R.id.actionmode_menu_invites_block_ad).setVisible(false);
                    }
                    // Rendered and Viewed are both recorded each time the menu is filled for a
                    // single ad item.
                    adEventSender.adTracker.recordAction(ad, TrackingEvents.TrackAd.AdAction.Rendered, TrackingEvents.TrackAd.AdContext.Banner);
                    adEventSender.adTracker.recordAction(ad, TrackingEvents.TrackAd.AdAction.Viewed, TrackingEvents.TrackAd.AdContext.Banner);
                    // A blank sponsor name gives a null header title rather than an empty one.
                    selectionController.setHeaderTitle(StringUtils.isBlank(ad.sponsorName) ? null : ad.sponsorName);

                    final String buttonText;
                    // The marker value NO_BUTTON and a blank text both fall back to the localized
                    // open label.
                    if (TextUtils.equals(ad.buttonText, "NO_BUTTON") || StringUtils.isBlank(ad.buttonText)) {
                        buttonText = getString(R.string.open);
                    } else {
                        buttonText = ad.buttonText;
                    }
                    switch (AdConfigs.getDisplayType(ad)) {
                        case SponsoredInvite:
                            // The join entry is added hidden, with a download icon when the ad is
                            // downloadable and the add-channel icon otherwise; the task below
                            // decides whether it shows.
                            menu.add(Menu.NONE, R.id.actionmode_menu_invites_join_ad, Menu.NONE, buttonText).setIcon(ad.isDownloadable ? R.drawable.download_channel_overflow_ic : R.drawable.addchannel_icon).setVisible(false);
                            TaskRunner.run(new Task2()
                            {
                                // Returns false while the sponsor status is still undetermined
                                @Override
                                public boolean run() throws TaskException {
                                    // A MAYBE status shows the entry and returns false; NO shows
                                    // it and returns true; any other status hides it and returns
                                    // true.
                                    final TriState tristate = appSettings.getSponsorStatus(ad.sponsorId);
                                    if (tristate == TriState.MAYBE) {
                                        menu.findItem(R.id.actionmode_menu_invites_join_ad).setVisible(true);
                                        return false;
                                    }
                                    else if (tristate == TriState.NO) {
                                        menu.findItem(R.id.actionmode_menu_invites_join_ad).setVisible(true);
                                    } else {
                                        menu.findItem(R.id.actionmode_menu_invites_join_ad).setVisible(false);
                                    }
                                    return true;
                                }
                            });
                            break;
                        case DisplayInvite:
                            // For a DisplayInvite the join entry is added visible at once, with no
                            // sponsor-status check.
                            menu.add(Menu.NONE, R.id.actionmode_menu_invites_join_ad, Menu.NONE, buttonText).setIcon(R.drawable.open_ad_menu);
                            break;
                    }
                }
            }
        }
    }
}
