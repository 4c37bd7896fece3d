/*
 * Lets the user pick a contact or a PIN to start a chat with, and returns that choice to the
 * activity that launched it. Two search lists share one cached contact loader. contactFilter
 * narrows contacts by the search query and the protected-contacts mode, and searchResults wraps
 * that output with placeholder rows such as "start group" and "find more". The search box drives
 * the query, the PIN state and the start-chat panel. Vanity PIN lookups are answered through
 * onEvent, which fills pinResult, and a delayed check in pinTouchListener reads it before
 * returning the result.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.ClickableContactsLoader;
import com.welbetia.model.ClickableContactRowsLoader;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.ContactSearchList;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.ContactViewUpdater;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MultiAvatarView;
import com.welbetia.ui.ViewUpdater;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.decoration.ListDividerDecoration;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.OuterCircleTips;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as an EventListener only between onResume and onPause, so vanity PIN results are
 * received only while the activity is in the foreground.
 */
public final class StartChatActivity extends BaseActivity implements EventListener {
    public SearchView searchView;
    boolean pinSearch;
    boolean pinNotFound;
    /**
     * Comes from an intent extra and defaults to 0. The values 1, 2 and 3 each enable a
     * protected-contact filter (see hasContactFilter), and any other value shows contacts
     * unfiltered.
     */
    private int protectedContactsMode;
    private boolean showFindMore;
    private boolean showFindCoworkers;
    private RecyclerView targetList;
    private ContactAdapter resultAdapter;
    private ContactSearchList<ViewUpdater> contactFilter;
    private ContactSearchList<ViewUpdater> searchResults;
    DataStore dataManager;
    /**
     * Starts true, which matches the search action view being expanded in onCreateOptionsMenu when
     * no contact filter is set. Collapsing the view clears it, and then both the PIN panel touch
     * and updateStartChatPanel do nothing.
     */
    boolean searchActive = true;
    /**
     * Started in onResume and stopped in onPause. Each run re-evaluates the empty-list message and
     * the start-chat panel, then refreshes the adapter if it has already been created.
     */
    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() {
            updateNoContactsMessage();
            updateStartChatPanel();
            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Holds the trimmed query from onQueryTextChange. After a vanity PIN resolves it may be
     * replaced with the resolved PIN before it is returned.
     */
    String searchText;
    /**
     * Returns false so the touch still reaches the list or root view. Hiding the keyboard is only
     * a side effect, and it runs only when some view in the window has focus.
     */
    private final View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent ev) {
            if (getWindow() != null && getWindow().getCurrentFocus() != null) {
                UiUtils.hideKeyboard(StartChatActivity.this, true);
            }
            return false;
        }
    };
    /**
     * Handles touches on the "start chat by PIN" panel. It consumes the touch while search is
     * active, even when the text is not a PIN, so that nothing underneath reacts.
     */
    private final View.OnTouchListener pinTouchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            if (searchActive) {
                if (pinSearch) {
                    // A plain PIN is returned immediately. A vanity PIN first needs the
                    // asynchronous lookup answered in onEvent.
                    if (InviteHelper.isPin(searchText)) {
                        returnSelectedContact(searchText);
                    } else if (InviteHelper.isVanityPinCandidate(searchText)) {
                        findPinProgress.setVisibility(View.VISIBLE);
                        startChatIcon.setVisibility(View.GONE);
                        pinResult.setPin(searchText);
                        // Check the vanity PIN lookup result after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checks the text because the user may have typed something
                                // else during the delay. In that case the current text is returned
                                // as it stands.
                                if (InviteHelper.isVanityPinCandidate(searchText)) {
                                    findPinProgress.setVisibility(View.GONE);
                                    startChatIcon.setVisibility(View.VISIBLE);
                                    // pinSubmitted is set only by onEvent, on a SUCCESS result
                                    // that carries a non-empty pin. Otherwise the panel switches
                                    // to the "contact not found" state and the activity stays
                                    // open.
                                    if (pinResult.pinSubmitted) {
                                        searchText = pinResult.displayName;
                                    } else {
                                        pinNotFound = true;
                                        updateStartChatPanel();
                                        return;
                                    }
                                }
                                returnSelectedContact(searchText);
                            }
                        }, 1000);
                    }

                }
                return true;
            } else {
                return false;
            }
        }
    };
    VanityPinRequest pinResult;
    TextView startChatText;
    ImageView startChatIcon;
    ProgressBar findPinProgress;
    private View startChatByPinView;
    View startChatPanel;

    public StartChatActivity() {
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    /**
     * Give the pin result back to the launching activity.
     */
    private void returnSelectedContact(String contact) {
        final Intent intent = new Intent();
        final ArrayList<String> vanityPIN = new ArrayList<String>();
        vanityPIN.add(contact);
        intent.putStringArrayListExtra("com.welbetia.selectedcontactspins", vanityPIN);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_start_chat);
        // Injection must happen before the dataManager call a few lines below, which would
        // otherwise see a null field.
        getComponent3().inject(this);
        getWindow();
        Intent intent = getIntent();
        showFindMore = intent.getBooleanExtra("com.welbetia.showfindmore", false);
        pinSearch = false;
        // The coworkers row appears only if the caller asks for it and the data store also allows
        // it. Both must be true.
        showFindCoworkers = intent.getBooleanExtra("com.welbetia.showFindCoworkersWhenAllowed", false) && dataManager.isFindCoworkersAllowed();
        protectedContactsMode = intent.getIntExtra("com.welbetia.showprotectedcontacts", 0);

        this.targetList = (RecyclerView) findViewById(R.id.startchat_target_list);

        startChatByPinView = findViewById(R.id.start_chat_by_pin);
        startChatPanel = findViewById(R.id.startchat);
        startChatIcon = (ImageView) findViewById(R.id.start_chat_icon);
        startChatText = (TextView) findViewById(R.id.start_chat);
        findPinProgress = (ProgressBar) findViewById(R.id.find_pin_progress);

        // The PIN panel and the root view may be absent from the layout, so both are null-checked.
        // The target list is assumed to exist.
        if (startChatByPinView != null) {
            startChatByPinView.setOnTouchListener(pinTouchListener);
        }

        View rootView = findViewById(R.id.select_contact_root);
        if (rootView != null) {
            rootView.setOnTouchListener(hideKeyboardListener);
        }

        this.targetList.setOnTouchListener(hideKeyboardListener);

        registerForContextMenu(targetList);
        // Starts with empty values. onEvent and setPin update the same instance later, so the
        // delayed check and the event handler share it.
        pinResult = new VanityPinRequest("", "", "");
        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getString(R.string.start_chat));

        ClickableContactsLoader sClickableContacts = new ClickableContactsLoader(dataManager);
        // The loader is shared through a weak reference in the data store. It is reused while some
        // holder keeps it alive, and rebuilt and stored again once it has been collected.
        CachedLoader clickableCachedLoader = dataManager.clickableContactsRef.get();
        if (clickableCachedLoader == null) {
            clickableCachedLoader = new ClickableContactRowsLoader(dataManager, sClickableContacts);
            dataManager.clickableContactsRef = new WeakReference<>(clickableCachedLoader);
        }
        this.contactFilter = new ContactSearchList(clickableCachedLoader) {
            @Override
            protected final boolean matches(final Object item) {
                final ViewUpdater contactItemUpdater = (ViewUpdater) item;
                if (contactItemUpdater instanceof ContactViewUpdater) {
                    ContactItem contactItem = ((ContactViewUpdater) contactItemUpdater).contactItem;
                    if (ContactItem.Kind.USER == contactItem.kind || ContactItem.Kind.CHATBOT == contactItem.kind) {
                        Contact2 contact = contactItem.contact;

                        // With a filter active, mode 2 keeps protected contacts, mode 1 keeps
                        // unprotected ones and mode 3 keeps unprotected and unlocked ones. A
                        // contact that fails its mode is rejected outright.
                        if (!hasContactFilter() ||
                                (((2 == protectedContactsMode && PassphraseUtil.isProtected(contact)) ||
                                        (1 == protectedContactsMode && PassphraseUtil.isUnprotected(contact)) ||
                                        (3 == protectedContactsMode && PassphraseUtil.isUnprotectedAndUnlocked(contact))))) {


                            String query = this.query;
                            if (!TextUtils.isEmpty(query)) {
                                query = query.toLowerCase();

                                if (!TextUtils.isEmpty(contact.displayName) && contact.displayName.toLowerCase().contains(query)) {
                                    return true;
                                }

                                if (!TextUtils.isEmpty(contact.nickname) && contact.nickname.toLowerCase().contains(query)) {
                                    return true;
                                }

                                if (!contact.pins.isEmpty() && !TextUtils.isEmpty(contact.pins.get(0)) && contact.pins.get(0).toLowerCase().contains(query)) {
                                    return true;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else if (ContactItem.Kind.LOCAL_CONTACT == contactItem.kind && hasContactFilter()) {
                        return false;
                    }
                }
                return super.matches(contactItemUpdater);
            }

            @Override
            public final String getSearchText(final Object contactItemUpdater) {
                return ((ViewUpdater) contactItemUpdater).getName();
            }
        };


        this.searchResults = new ContactSearchList(clickableCachedLoader) {

            @Override
            protected final List<ViewUpdater> compute() throws TaskException {
                final List<ViewUpdater> clickableContacts = new ArrayList<>();
                // Start group chat list item
                if (TextUtils.isEmpty(contactFilter.query)) {
                    // The placeholder rows are contacts whose only field set is a marker URI. The
                    // row's updater decides what such a row shows and does when tapped.
                    final Contact2 fakeContact = new Contact2();
                    fakeContact.uri = "select_contact_activity_start_group_user_uri";
                    clickableContacts.add(new ContactViewUpdater(new ContactItem(fakeContact)));
                }

                if (showFindMore) {
                    final Contact2 fakeContact = new Contact2();
                    fakeContact.uri = "select_contact_activity_find_more_fake_user_uri";
                    clickableContacts.add(new ContactViewUpdater(new ContactItem(fakeContact)));
                }

                clickableContacts.addAll(contactFilter.get());

                if (showFindCoworkers) {
                    final Contact2 fakeContact = new Contact2();
                    fakeContact.uri = "select_contact_activity_find_more_cloud_ds_user_uri";
                    clickableContacts.add(new ContactViewUpdater(new ContactItem(fakeContact)));
                }

                return clickableContacts;
            }

            @Override
            public final String getSearchText(final Object contactItemUpdater) {
                return ((ViewUpdater) contactItemUpdater).getName();
            }
        };

        this.resultAdapter = new ContactAdapter(this, this.targetList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // 1 is LinearLayoutManager.VERTICAL, so the list scrolls vertically.
        layoutManager.setOrientation(1);
        targetList.setLayoutManager(layoutManager);
        targetList.addItemDecoration(new ListDividerDecoration(this));
        targetList.setAdapter(this.resultAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false for a null menu means no menu is shown.
        if (menu == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);

        if (menu.findItem(R.id.menu_contact_search) != null) {
            final MenuItem item = menu.findItem(R.id.menu_contact_search);
            // With no protected filter, search is expanded at once so the user can type straight
            // away. With a filter, it stays collapsed.
            if (!hasContactFilter()) {
                MenuItemCompat.expandActionView(item);
            }
            this.searchView = (SearchView) MenuItemCompat.getActionView(item);
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchActive = true;
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Hides the panel directly, because updateStartChatPanel does nothing once
                    // searchActive is false.
                    searchActive = false;
                    startChatPanel.setVisibility(View.GONE);
                    return true;
                }
            });
            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // Returning false leaves a submit to the SearchView's default handling.
                    // Filtering happens entirely on text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String query) {
                    UiUtils.checkMainThread();
                    // Any edit clears a previous "not found" state, so the panel shows the plain
                    // PIN prompt again.
                    pinNotFound = false;
                    searchText = query.trim();
                    contactFilter.setQuery(searchText);
                    updateNoContactsMessage();
                    searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // The user's own local PIN, compared case-insensitively, never counts as a PIN
                    // search. Any other valid PIN or vanity candidate enables the "start chat
                    // with" panel.
                    pinSearch = !searchText.equalsIgnoreCase(Alaska.getMainModel().getLocalPin()) &&
                            (InviteHelper.isValidPin(searchText) || InviteHelper.isVanityPinCandidate(searchText));
                    updateStartChatPanel();
                    resultAdapter.notifyDataSetChanged();
                    return true;
                }
            });
            UiUtils.checkMainThread();
            searchView.setQueryHint(getString(R.string.contacts_search));

        }
        // This screen has no multi-select, so the select-all and done items from the shared menu
        // are hidden.
        setItemVisible(menu.findItem(R.id.menu_select_all_contact), false);
        setItemVisible(menu.findItem(R.id.menu_done), false);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Measures the wrapped list, placeholder rows included. With an empty query the "start group"
     * row alone is enough to keep the list visible.
     */
    private void updateNoContactsMessage() {
        if (searchResults.get().size() > 0) {
            targetList.setVisibility(View.VISIBLE);
            findViewById(R.id.no_contacts_message).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_contacts_message).setVisibility(View.VISIBLE);
            targetList.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one of three states for a non-empty query: not found (error colour), a usable PIN, or
     * a prompt to type a PIN. An empty query hides the panel.
     */
    private void updateStartChatPanel() {
        if (searchActive) {
            if (!TextUtils.isEmpty(searchText)) {
                startChatPanel.setVisibility(View.VISIBLE);

                if (pinNotFound) {
                    startChatIcon.setImageResource(R.drawable.ic_chat_pin_disabled);
                    startChatText.setText(R.string.contact_not_found);
                    startChatText.setTextColor(getResources().getColorStateList(R.color.error_text_color));
                } else if (pinSearch) {
                    startChatIcon.setImageResource(R.drawable.ic_chat_pin);
                    startChatText.setText(String.format(getString(R.string.start_chat_with_contact), searchText));
                    startChatText.setTextColor(getResources().getColorStateList(R.color.grid_item_text_color));
                } else {
                    startChatIcon.setImageResource(R.drawable.ic_chat_pin_disabled);
                    startChatText.setText(R.string.start_chat_by_type_pin);
                    startChatText.setTextColor(getResources().getColorStateList(R.color.conversation_send_text_color_disabled));
                }
            } else {
                startChatPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final void onPause() {
        // Stopped before the listener is removed, so neither refreshes nor PIN results reach a
        // paused activity.
        refreshTask.stop();
        Alaska.getMainNativeModel().removeListener(this);
        super.onPause();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        Alaska.getMainNativeModel().addListener(this);
        refreshTask.start();
    }

    @Override
    public final void onResync() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tip is shown each time the window attaches until the preference flag is true. This
        // method never sets the flag itself.
        if (!Alaska.getPreferences().getBoolean("has_shown_outer_circle_contacts_tab_tip", false)) {
            OuterCircleTips.showTip(this, getWindow().getDecorView());
        }
    }

    /**
     * Only modes 1, 2 and 3 count as a filter. Mode 0, the default, and any other value show every
     * contact kind.
     */
    private boolean hasContactFilter() {
        return protectedContactsMode == 2 ||
                protectedContactsMode == 1 ||
                protectedContactsMode == 3;
    }

    @Override
    public final void onEvent(ServiceMessage serviceMessage) {
        // All other message types are ignored. A result applies only if its vanityPin equals the
        // current search text, ignoring case, so late answers for old queries are dropped.
        if ("resolveVanityPinResult".equals(serviceMessage.type)) {
            try {
                final JSONObject result = serviceMessage.data;

                String searchPin = result.optString("vanityPin");

                if (searchText.equalsIgnoreCase(searchPin) && pinResult != null) {
                    // getString throws if "result" is missing. The catch below logs that case and
                    // leaves pinResult unchanged.
                    final DataStore.ResultStatus status = DataStore.ResultStatus.parse(result.getString("result"));

                    if (status.equals(DataStore.ResultStatus.SUCCESS)) {
                        // On success the resolved PIN becomes displayName, which the delayed check
                        // then returns in place of the vanity text. An empty pin counts as a
                        // temporary failure.
                        String resultPin = result.optString("pin");
                        if (resultPin != null && !resultPin.isEmpty()) {
                            pinResult.displayName = resultPin;
                            if (!searchPin.isEmpty()) {
                                pinResult.pin = searchPin;
                            }
                            pinResult.pinSubmitted = true;
                        } else {
                            pinResult.status = DataStore.ResultStatus.TEMPORARY_FAILURE;
                            pinResult.pinSubmitted = false;
                        }
                    } else {
                        pinResult.pinSubmitted = false;
                    }
                }
            } catch (JSONException e) {
                AppLogger.logError("Cannot verify Custom PIN - error", new Object[0]);
                AppLogger.logDebug(e);
            }
        }
    }

    /**
     * Shows the rows of searchResults through the activity's own fields, so the data changes only
     * when the activity's lists change and notifyDataSetChanged is called.
     */
    final class ContactAdapter extends BaseListAdapter {

        public ContactAdapter(final Context context, final RecyclerView target) {
            super(context, target);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the item id, so ids are not stable when rows shift.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while searchResults is still unset or empty. getItem uses the same
            // guard and returns null in that case.
            if (searchResults == null || searchResults.size() == 0) {
                return 0;
            }

            return searchResults.size();
        }

        @Override
        public BindableItem<ViewUpdater> createItem(int viewType) {
            return new BindableItem() {

                InlineImageTextView nameView;
                MultiAvatarView avatarView;
                View itemView;


                @Override
                public void bind(final Object object, int position) throws TaskException {
                    final ViewUpdater updater = (ViewUpdater) object;

                    // Skips invalid positions and missing updaters, leaving the row as recycle
                    // left it.
                    if (position < 0 || updater == null) {
                        return;
                    }
                    updater.applyToInlineImage(nameView);
                    updater.applyToAvatar(avatarView);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping any row, placeholders included, lets its updater act on this
                            // activity and then closes the screen.
                            updater.applyToContext(StartChatActivity.this);
                            finish();
                        }
                    });

                }

                @Override
                public View createView(LayoutInflater inflater, ViewGroup parent) {
                    // Inflates with the activity's inflater rather than the one passed in, without
                    // attaching to parent, because the list adds the view itself.
                    itemView = LayoutInflater.from(StartChatActivity.this).inflate(R.layout.start_chat_item, parent, false);
                    nameView = (InlineImageTextView) itemView.findViewById(R.id.contact_name);
                    avatarView = (MultiAvatarView) itemView.findViewById(R.id.contact_photo);
                    avatarView.setCircular(true);
                    return itemView;
                }

                @Override
                public void recycle() {
                    // Clears the avatar, the text and the inline drawables so that a reused view
                    // does not show the previous contact.
                    avatarView.clear();
                    nameView.setText(null);
                    nameView.setCompoundDrawables(null, null, null, null);
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return searchResults != null && searchResults.size() != 0 ? (ViewUpdater) searchResults.getItem(position) : null;
        }

    }

}
