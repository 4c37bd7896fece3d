/*
 * Shows a searchable list of chat contacts, and optionally phone contacts, so the user can pick
 * one or more of them, then returns the picked URIs and PINs to the caller as the activity result
 * or sends a group or channel invite itself. Intent extras set the mode: single pick, multi pick,
 * broadcast, protected-only filtering, exclusions and extra rows. Model items pass through
 * contactsSource, which filters by the search query and the exclusions, then feed allContacts and
 * displayedContacts; the category spinner rewrites displayedContacts, and the adapter renders it.
 * Selection lives in selectedUris and selectedPins, which the click and checkbox listeners, row
 * binding, menus and result building all read and write. A typed PIN or vanity PIN candidate shows
 * a start-chat row, and vanity PINs are resolved through a service event that fills
 * vanityPinLookup, which a delayed check then reads.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.SpinnerToolbar;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.ContactSearchList;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Category;
import com.welbetia.model.CategoryMember;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.PYK.ContactItem.Kind;
import com.zennonix.app.PYK.LocalContact;
import com.welbetia.invite.InviteHelper;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.AvatarBinder;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.OuterCircleTips;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the category spinner's selection listener and as a native-service listener, but only
 * between onResume and onPause, where it picks up vanity PIN lookup results.
 */
@Deprecated
public final class SelectContactActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, EventListener {
    /**
     * URIs of virtual contact rows that are not real contacts; a tap on either row finishes with a
     * flag instead of a selection, and both rows are skipped by select-all and drawn without a
     * checkbox.
     */
    private static final String FIND_MORE_FAKE_USER_URI = "select_contact_activity_find_more_fake_user_uri";
    private static final String FIND_MORE_CLOUD_DS_USER_URI = "select_contact_activity_find_more_cloud_ds_user_uri";
    /**
     * Intent extra keys read from the request or written to the result; the two URI and PIN lists
     * are the selection returned to the caller.
     */
    private static final String SELECTED_CONTACTS_URIS = "com.welbetia.selectedcontactsuris";
    private static final String SELECTED_CONTACTS_PINS = "com.welbetia.selectedcontactspins";
    private static final String SELECTED_CATEGORY = "com.welbetia.selectedcategoryid";
    private static final String EXCLUDED_CONTACTS = "com.welbetia.excludedcontacts";
    private static final String EXCLUDED_PINS = "com.welbetia.excludedpins";
    private static final String PASSTHROUGH_BUNDLE = "com.welbetia.selectcontact.bundle.passthrough";
    private static final String SHOW_IF_BUSY = "com.welbetia.showifbusy";
    private static final String SHOW_PHONE_CONTACTS = "com.welbetia.showphonecontacts";
    private static final String SHOW_FIND_MORE = "com.welbetia.showfindmore";
    private static final String SHOW_INVITES = "com.welbetia.result.show.invites.tab";
    private static final String SHOW_FIND_COWORKERS_WHEN_ALLOWED = "com.welbetia.showFindCoworkersWhenAllowed";
    private static final String SHOW_CLOUD_DS = "com.welbetia.result.show.cloud.ds.search";
    private static final String SHOW_CLOUD_DS_SEARCH_TEXT = "com.welbetia.result.cloud.ds.search.text";
    private static final String SHOW_PROTECTED_CONTACTS = "com.welbetia.showprotectedcontacts";
    private static final String SHOW_IF_PROTECTED = "com.welbetia.showifprotected";
    private static final String SHOW_START_CHAT_FROM_PIN = "com.welbetia.showStartChatFromPin";
    private static final String SELECT_ONLY_ONE = "com.welbetia.onlyone";
    private static final String SELECT_ONLY_MULTIPLE = "com.welbetia.onlymultiple";
    private static final String ALL_SELECTED_ARE_PROTECTED = "com.welbetia.allSelectedAreProtectedEnabled";
    private static final String ADDITIONAL_MESSAGE = "com.welbetia.additionalmessage";
    public static final String GROUP_INVITE = "group_invite";
    public static final String CHANNEL_INVITE = "channel_invite";
    public static final String INVITE_MESSAGE = "invite_message";
    /**
     * Keys under which the checkbox flag and both selection sets are saved across activity
     * recreation.
     */
    private static final String CHECKBOXCLICKED = "bundlecheckboxclicked";
    private static final String CHECKBOXES = "bundleslelecteduris";
    private static final String CHECKBOXESPINS = "bundleselectedpins";

    /**
     * The plugins are registered in the constructor so they are in place before any lifecycle
     * callback runs.
     */
    public SelectContactActivity() {
        super();
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    /**
     * Set by the checkbox listener just before it fires performItemClick, so the item click takes
     * the toggle path instead of returning a single contact at once; the item click clears it
     * again at its end.
     */
    private volatile boolean checkboxClicked;
    private ListView contactList;
    private ContactListAdapter contactAdapter;
    private View startChatByPinView;
    ImageView startChatIcon;
    TextView startChatText;
    ProgressBar progressBar;
    /**
     * Filled from the request extras in onCreate; isSelectable and the phone-contact filter reject
     * any match, so callers can hide members who are already present.
     */
    private Set<String> excludedContactUris;
    private Set<String> excludedPins;
    private Bundle passthroughBundle;
    private boolean showFindCoworkers;
    private boolean onlyOne; // Show only one option of return
    private boolean onlyMultiple; // Show only Multiple option of return
    private boolean showStartChatFromPin = true; // Show start chat by typing a pin
    /**
     * True when the trimmed query looks like a PIN or a vanity PIN candidate and is not the local
     * user's own URI; it drives the start-chat row and the pin touch handler.
     */
    private boolean isPinSearch;
    /**
     * Trimmed search text, written on every query change; it stays null until the search view
     * reports its first change.
     */
    String searchQuery;
    private MenuItem selectAllMenuItem;
    private SpinnerToolbar spinnerToolbar;
    private Spinner categorySpinner;
    private TextView toolbarTitleButton;
    private List<Category> categories;
    private ArrayList<String> categoryLabels;
    private boolean isGroupInvite;
    private boolean isChannelInvite;
    private boolean isBroadcast;
    private boolean isChannelPost;
    private boolean showBusy;
    private SearchView searchView;
    private boolean pinNotFound;
    /**
     * Last title shown in the toolbar; updateTitle stores into it, so calls that pass title again
     * keep the current category name.
     */
    private String title = "";
    /**
     * Selection state. Users are keyed by URI, while phone contacts and every entry in a group
     * invite are keyed by PIN; a row counts as selected if either set holds its key.
     */
    private HashSet<String> selectedUris = new HashSet<>();
    private HashSet<String> selectedPins = new HashSet<>();
    /**
     * Cleared once the selection covers every source contact or select-all has run; it gates the
     * select-all menu action and the context menu entry.
     */
    private boolean selectAllEnabled = true;
    /**
     * When true, allContacts appends the find-more row.
     */
    private final ObservableValue<Boolean> findMoreEnabled = new ObservableValue<>(false);

    /**
     * 0 turns filtering off, 1 keeps only enterprise contacts, and 2 or 3 keep only protected
     * contacts (see isSelectable); phone contacts are hidden in every nonzero mode.
     */
    private int protectedMode;
    private boolean showIfProtected;

    private Drawable protectedDrawable;

    /**
     * Echoed in the result only when it is not -1.
     */
    private long selectedCategoryId;

    /**
     * Utility to set checked status on a checkbox, skipping any listener.
     */
    private void setCheckedSilently(final CheckBox checkbox, final boolean checked) {
        // Make sure the listener is turned off before checking/unchecking;
        // otherwise the listener may be triggered.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(checked);
        // Puts back the same shared listener that newView installs, so later user taps are routed
        // again.
        checkbox.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Decides whether a chat contact may be shown: false if its URI or any of its PINs is
     * excluded, or if protected mode is on and the contact fails that mode's test; for example,
     * with protectedMode 1 a contact that is not an enterprise contact is rejected. Used by the
     * search filter and the category filter.
     */
    private boolean isSelectable(final Contact2 contact) {
        // Avoid displaying contact that is excluded
        if (this.excludedContactUris.contains(contact.uri)) {
            return false;
        }

        if (contact.pins != null) {
            for (String pin : contact.pins) {
                if (this.excludedPins.contains(pin)) {
                    return false;
                }
            }
        }

        // Modes 2 and 3 apply the same protected check; any other value skips this block because
        // isProtectedMode is false.
        if (isProtectedMode()) {
            if (this.protectedMode == 2 && !PassphraseUtil.isProtected(contact)) {
                return false;
            }
            if (this.protectedMode == 1 && !PassphraseUtil.isEnterpriseContact(contact)) {
                return false;
            }
            if (this.protectedMode == 3 && !PassphraseUtil.isProtected(contact)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the start-chat row to one of three states: a failed vanity lookup shows the not-found
     * text in the error colour, a PIN-like query offers to start a chat with that text, and
     * anything else shows the disabled "type a PIN" prompt.
     */
    private void updateStartChatView() {
        int textColorId;
        if (this.pinNotFound) {
            this.startChatIcon.setImageResource(R.drawable.ic_chat_pin_disabled);
            this.startChatText.setText(R.string.contact_not_found);
            textColorId = R.color.error_text_color;
        } else {
            if (this.isPinSearch) {
                this.startChatIcon.setImageResource(R.drawable.ic_chat_pin);
                this.startChatText.setText(String.format(getString(R.string.start_chat_with_contact), searchQuery));
                textColorId = R.color.grid_item_text_color;
            } else {
                this.startChatIcon.setImageResource(R.drawable.ic_chat_pin_disabled);
                this.startChatText.setText(R.string.start_chat_by_type_pin);
                textColorId = R.color.conversation_send_text_color_disabled;
            }
        }
        // Applies the colour chosen by the branch above as a colour state list.
        this.startChatText.setTextColor(getResources().getColorStateList(textColorId));
        // progressBar is only looked up here, so the pin touch listener depends on this method
        // having run at least once before it shows the spinner.
        progressBar = (ProgressBar) findViewById(R.id.find_pin_progress);
    }
    /**
     * Hides the keyboard when the background or the list is touched; it returns false so the touch
     * still reaches the list for scrolling and item clicks.
     */
    private final View.OnTouchListener backgroundTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent ev) {
            // When background/contact list is touched, try close keyboard if it is shown.
            if (getWindow() != null && getWindow().getCurrentFocus() != null) {
                UiUtils.hideKeyboard(SelectContactActivity.this, true);
            }
            return false;
        }
    };
    /**
     * A plain PIN is returned at once. A vanity PIN candidate swaps the chat icon for a spinner,
     * stores the text in the lookup, and checks the result one second later, by which time onEvent
     * may have filled vanityPinLookup.
     */
    private final View.OnTouchListener pinTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isPinSearch) {
                if (InviteHelper.isPin(searchQuery)) {
                    returnSelectedPin(searchQuery);
                } else if (InviteHelper.isVanityPinCandidate(searchQuery)) {
                    progressBar.setVisibility(View.VISIBLE);
                    startChatIcon.setVisibility(View.GONE);
                    vanityPinLookup.setPin(searchQuery);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The query is tested again because it may have changed during the
                            // one-second delay; if it is no longer a vanity candidate, the current
                            // text is returned as it stands.
                            if (InviteHelper.isVanityPinCandidate(searchQuery)) {
                                progressBar.setVisibility(View.GONE);
                                startChatIcon.setVisibility(View.VISIBLE);
                                if (!vanityPinLookup.pinSubmitted) {
                                    // With no confirmed result, the row switches to its not-found
                                    // state and nothing is returned.
                                    pinNotFound = true;
                                    updateStartChatView();
                                    return;
                                } else {
                                    // On success the value that onEvent stored from the payload's
                                    // "pin" field replaces the typed vanity text, so the caller
                                    // receives the resolved value.
                                    searchQuery = vanityPinLookup.displayName;
                                }
                            }

                            returnSelectedPin(searchQuery);
                        }
                    }, 1000);
                }
            }
            // Returns false so the touch is not consumed.
            return false;
        }
    };
    /**
     * Created in onCreate with empty values; onEvent writes its status, pin, display name and
     * pinSubmitted flag, and the delayed check in the pin touch listener reads them.
     */
    VanityPinRequest vanityPinLookup;
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View row, final int pos, final long id) {
            // Items come from the adapter over displayedContacts, so the position refers to the
            // list as currently filtered or category-restricted.
            final ContactItem contactItem = (ContactItem) SelectContactActivity.this.contactAdapter.getItem(pos);
            if (contactItem == null) {
                return;
            }

            // The coworker entry hands the current search text back to the caller.
            if (contactItem.kind == Kind.USER && TextUtils.equals(contactItem.contact.uri, FIND_MORE_CLOUD_DS_USER_URI)) {
                String text = null;
                if (searchView != null) {
                    text = searchView.getQuery().toString();
                }

                Intent intent = new Intent();
                intent.putExtra(SHOW_CLOUD_DS, true);
                intent.putExtra(SHOW_CLOUD_DS_SEARCH_TEXT, text == null ? "" : text);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }

            // The find-more row finishes at once with only the show-invites flag and no selection.
            if (contactItem.kind == Kind.USER && TextUtils.equals(contactItem.contact.uri, FIND_MORE_FAKE_USER_URI)) {
                final Intent result = new Intent();
                result.putExtra(SHOW_INVITES, true);
                setResult(Activity.RESULT_OK, result);
                finish();
                return;
            }

            // Single-pick mode adds the tapped key to its set and finishes with the whole set; in
            // a group invite a user item also goes down the URI branch here, because only the kind
            // is checked.
            if (onlyOne) {
                final Intent result = new Intent();
                if (contactItem.kind == Kind.USER && TextUtils.equals(contactItem.contact.uri, FIND_MORE_FAKE_USER_URI)) {
                    result.putExtra(SHOW_INVITES, true);
                } else if (contactItem.kind == Kind.USER) {
                    final String uri = contactItem.contact.uri;
                    selectedUris.add(uri);
                    result.putStringArrayListExtra(SELECTED_CONTACTS_URIS, new ArrayList<>(selectedUris));
                    if (null != passthroughBundle) {
                        result.putExtra(PASSTHROUGH_BUNDLE, passthroughBundle);
                    }
                } else {
                    final String pin = contactItem.getPin();
                    selectedPins.add(pin);
                    result.putStringArrayListExtra(SELECTED_CONTACTS_PINS, new ArrayList<>(selectedPins));
                    if (null != passthroughBundle) {
                        result.putExtra(PASSTHROUGH_BUNDLE, passthroughBundle);
                    }
                }
                setResult(Activity.RESULT_OK, result);
                finish();
                return;
            }
            // The tap returns that single contact immediately only if nothing is selected yet, the
            // tap did not come from a checkbox, and either the mode is plain (not multi-only, not
            // a group invite, not a broadcast) or this is a channel post; because && binds tighter
            // than ||, a channel post always qualifies. Otherwise the row's selection is toggled.
            if (selectedUris.size() + selectedPins.size() == 0 && !checkboxClicked
                    && (!onlyMultiple && !isGroupInvite && !isBroadcast || isChannelPost)) {
                // Only happens when the list has nothing selected and the user taps a contact

                // Select the tapped contact and return the result right away
                if (isGroupInvite || contactItem.kind == Kind.LOCAL_CONTACT) {
                    selectedPins.add(contactItem.getPin());
                } else {
                    selectedUris.add(contactItem.contact.uri);
                }
                finishWithResult();
            } else {
                // A row's activated state mirrors its selection, so flipping it gives the new
                // state.
                final boolean newChecked = !row.isActivated();
                row.setActivated(newChecked);
                final ContactListAdapter.ContactViewHolder holder = (ContactListAdapter.ContactViewHolder) row.getTag();
                if (null != holder) {
                    // Set silently so the checkbox listener does not fire performItemClick again
                    // and start a loop.
                    setCheckedSilently(holder.selectCheckBox, newChecked);
                }
                if (newChecked) {
                    // Group invites key every entry by PIN, even user contacts, which is the form
                    // sendGroupInvite expects from selectedPins.
                    if (isGroupInvite || contactItem.kind == Kind.LOCAL_CONTACT) {
                        selectedPins.add(contactItem.getPin());
                    } else {
                        selectedUris.add(contactItem.contact.uri);
                    }
                } else {
                    if (isGroupInvite || contactItem.kind == Kind.LOCAL_CONTACT) {
                        selectedPins.remove(contactItem.getPin());
                    } else {
                        selectedUris.remove(contactItem.contact.uri);
                    }
                }
                int numSelected = selectedUris.size();
                int totalSelected = numSelected + selectedPins.size();
                // The protected title is used only when showIfProtected is on and the selection
                // holds URIs and no PINs; the loop stops at the first contact that is not
                // protected.
                boolean allSelectedAreProtected = (selectedPins.size() == 0 && showIfProtected && selectedUris.size() > 0);
                Iterator<String> iterator = selectedUris.iterator();
                while (iterator.hasNext() && allSelectedAreProtected) {
                    String uri = iterator.next();
                    allSelectedAreProtected = PassphraseUtil.isProtected(Alaska.getMainModel().getContact(uri));
                }
                updateTitle(title, allSelectedAreProtected);
                // Select-all stays available until the selection count reaches the size of the
                // contact source; for example, with 5 contacts and 5 selected it becomes false.
                selectAllEnabled = totalSelected < contactsSource.get().size();

                // Rebinds the rows so the activated state and checkboxes match the sets.
                contactAdapter.notifyDataSetChanged();

                Boolean hasSelected = !selectedUris.isEmpty() || !selectedPins.isEmpty();
                if (spinnerToolbar != null && spinnerToolbar.getMenu() != null) {
                    updateDoneMenu(spinnerToolbar.getMenu());
                }
                // In broadcasts the select-all action is visible only while nothing is selected.
                selectAllMenuItem.setVisible(isBroadcast && !hasSelected);
            }
            // Clears the checkbox flag in both branches; the early-return paths above finish the
            // activity.
            checkboxClicked = false;
        }
    };

    /**
     * Replaces any existing selection with the single PIN and finishes, carrying along the
     * pass-through bundle when there is one.
     */
    private void returnSelectedPin(String pin) {
        // Start a chat now by returning the PIN that was typed in
        final Intent intent = new Intent();
        selectedPins.clear();
        selectedPins.add(pin);
        intent.putStringArrayListExtra(SELECTED_CONTACTS_PINS, new ArrayList<>(selectedPins));
        if (null != passthroughBundle) {
            intent.putExtra(PASSTHROUGH_BUNDLE, passthroughBundle);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
        return;
    }

    /**
     * The checkbox's tag is its row (set in newView and bindView). A checkbox change is turned
     * into a row click, so checkbox taps and row taps share one selection path, and
     * checkboxClicked forces that click into toggle mode.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            final View row = (View) buttonView.getTag();
            if (null != row) {
                checkboxClicked = true;
                final int pos = SelectContactActivity.this.contactList.getPositionForView(row);
                SelectContactActivity.this.contactList.performItemClick(row, pos, SelectContactActivity.this.contactList.getItemIdAtPosition(pos));
            }
        }
    };

    /**
     * Started in onResume and stopped in onPause; it refreshes the empty state and the start-chat
     * row.
     */
    private final BackgroundTask pinLookupTask = new BackgroundTask() {
        @Override
        protected void run() {
            updateEmptyState();
            updateStartChatView();
        }
    };

    /**
     * Fills the category spinner from the model: a query error returns false, an empty result
     * hides the spinner, and otherwise it builds the labels and attaches this activity as the
     * selection listener.
     */
    private final TaskRunner loadCategoriesTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            boolean success = true;
            QueryResult<Category> result = Alaska.getMainModel().queryCategories(DataStore.CategoryQuery.CATEGORIES);
            if (result.isError()) {
                success = false;
            } else if (result.get().size() == 0) {
                // Hide the spinner when there are no categories.
                categorySpinner.setVisibility(View.GONE);
            } else {
                categorySpinner.setVisibility(View.VISIBLE);
                // The label layout is fixed, and onItemSelected depends on it: index 0 means all,
                // indexes 1 to n are categories, and the last index is phone contacts unless this
                // is a broadcast. With 3 categories outside a broadcast there are 5 labels;
                // position 4 is phone contacts and position 2 maps to categories.get(1).
                categoryLabels = new ArrayList<>();
                categoryLabels.add(0, getResources().getString(R.string.update_all));
                categories = result.get();
                for (Category cat : categories) {
                    categoryLabels.add(MessageFormatter.categoryName(cat));
                }
                if (!isBroadcast) {
                    categoryLabels.add(getResources().getString(R.string.outer_circle_category_phone_contacts_v1));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(SelectContactActivity.this, R.layout.nav_spinner_item, categoryLabels) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        // Blanks the text of the collapsed spinner view; dropdown rows use
                        // getDropDownView, which is not overridden, so they still show their
                        // labels.
                        textView.setText("");
                        return view;
                    }
                };
                adapter.setDropDownViewResource(R.layout.nav_spinner_dropdown_item);
                categorySpinner.setAdapter(adapter);
                categorySpinner.setOnItemSelectedListener(SelectContactActivity.this);
            }
            return success;
        }
    };
    /**
     * contactsSource is the model list filtered by the query and by selectability; allContacts and
     * displayedContacts build on it, and only displayedContacts feeds the adapter.
     */
    private ContactSearchList<ContactItem> contactsSource;
    private CachedLoader<ContactItem> allContacts;
    private ContactSearchList<ContactItem> displayedContacts;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        getWindow();

        // The pass-through bundle is copied back into every result that returns a selection.
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            this.passthroughBundle = extras.getBundle(PASSTHROUGH_BUNDLE);
        }

        this.showBusy = getIntent().getBooleanExtra(SHOW_IF_BUSY, false);
        final boolean showPhoneContacts = getIntent().getBooleanExtra(SHOW_PHONE_CONTACTS, true);
        this.findMoreEnabled.set(getIntent().getBooleanExtra(SHOW_FIND_MORE, false));
        this.isPinSearch = false;

        // The coworker row needs both the request flag and the model's permission.
        this.showFindCoworkers = getIntent().getBooleanExtra(SHOW_FIND_COWORKERS_WHEN_ALLOWED, false)
            && Alaska.getMainModel().isFindCoworkersEnabled();
        this.protectedMode = getIntent().getIntExtra(SHOW_PROTECTED_CONTACTS, 0);
        this.showIfProtected = getIntent().getBooleanExtra(SHOW_IF_PROTECTED, false);
        this.protectedDrawable = getResources().getDrawable(R.drawable.ic_protected);
        // -1 means no category. finishWithResult adds SELECTED_CATEGORY to the result only for other
        // values.
        this.selectedCategoryId = getIntent().getLongExtra(SELECTED_CATEGORY, -1);
        this.onlyOne = getIntent().getBooleanExtra(SELECT_ONLY_ONE, false);
        this.onlyMultiple = getIntent().getBooleanExtra(SELECT_ONLY_MULTIPLE, false);
        this.showStartChatFromPin = getIntent().getBooleanExtra(SHOW_START_CHAT_FROM_PIN, true);
        // When the extra is true (its default), the start-chat tip is cleared and the flag is then
        // turned off, so the query listener hides the pin row and the plain search hint is used.
        if (this.showStartChatFromPin) {
            UiUtils.clearStartChatTip();
            this.showStartChatFromPin = false;
        }

        // Exclusion sets always exist after this point, even if the request carries no lists, so
        // later lookups need no null checks.
        this.excludedContactUris = new HashSet<>();
        final ArrayList<String> excludedUris = getIntent().getStringArrayListExtra(EXCLUDED_CONTACTS);
        if (null != excludedUris) {
            this.excludedContactUris.addAll(excludedUris);
        }

        this.excludedPins = new HashSet<>();
        final ArrayList<String> excludedPins = getIntent().getStringArrayListExtra(EXCLUDED_PINS);
        if (null != excludedPins) {
            this.excludedPins.addAll(excludedPins);
        }

        // Group and channel invites exclude each other, and group wins; a channel invite also
        // shows an editable message field prefilled from the request and capped at 250 characters.
        if (getIntent().getBooleanExtra(GROUP_INVITE, false)){
            isGroupInvite = true;
        } else if (getIntent().getBooleanExtra(CHANNEL_INVITE, false)) {
            isChannelInvite = true;
            findViewById(R.id.invite_message_section).setVisibility(View.VISIBLE);
            EditText inviteMessageField = (EditText) findViewById(R.id.invite_message);
            inviteMessageField.setText(getIntent().getStringExtra(INVITE_MESSAGE));
            MaxLengthWatcher.attachTo(inviteMessageField, 250);
        }

        // An extra message adds a banner with dividers above the list, plus the protected icon
        // when protected mode is on.
        if (getIntent().hasExtra(ADDITIONAL_MESSAGE)) {
            String additionalMessage = getIntent().getStringExtra(ADDITIONAL_MESSAGE);
            boolean protectedModeOn = isProtectedMode();
            TextView additionMessageBox = (TextView) findViewById(R.id.additional_message);
            additionMessageBox.setText(additionalMessage);
            additionMessageBox.setVisibility(View.VISIBLE);
            findViewById(R.id.greyDividingLine2).setVisibility(View.VISIBLE);
            findViewById(R.id.greyDividingLine1).setVisibility(View.VISIBLE);
            if (protectedModeOn) {
                additionMessageBox.setCompoundDrawables(PassphraseUtil.getProtectedIcon(this, true), null, null, null); // Add the protected icon to the left of text
            }
        }
        this.isBroadcast = getIntent().getBooleanExtra("com.welbetia.selectforbroadcast", false);
        // This counts as a channel post only when both the channel id and the post id extras are
        // present; a channel post still allows tap-to-return in the item click handler.
        isChannelPost = getIntent().hasExtra("com.welbetia.ui.activities.ViewSubscribedChannelActivity.channel_id")
                && getIntent().hasExtra("com.welbetia.ui.activities.ViewSubscribedChannelActivity.post_id");

        this.contactList = (ListView) findViewById(R.id.startchat_target_list);
        this.startChatByPinView = findViewById(R.id.start_chat_by_pin);
        this.startChatByPinView.setVisibility(View.GONE);
        this.startChatIcon = (ImageView) findViewById(R.id.start_chat_icon);
        this.startChatText = (TextView) findViewById(R.id.start_chat);
        // Wires the listeners; registering the list for a context menu provides the long-press
        // select-all entry.
        this.contactList.setOnItemClickListener(this.itemClickListener);
        this.startChatByPinView.setOnTouchListener(pinTouchListener);
        findViewById(R.id.select_contact_root).setOnTouchListener(backgroundTouchListener);
        this.contactList.setOnTouchListener(backgroundTouchListener);
        registerForContextMenu(this.contactList);

        // Starts with empty values so the pin touch handler and onEvent always have an object to
        // write to.
        this.vanityPinLookup = new VanityPinRequest("", "","");

        this.spinnerToolbar = (SpinnerToolbar) findViewById(R.id.counts_toolbar);
        this.toolbarTitleButton = (TextView) findViewById(R.id.toolbar_title_button);
        // With the title still empty, updateTitle falls back to the activity title and stores it
        // in title.
        updateTitle(title, false);
        setToolbar(this.spinnerToolbar, title, true, false);

        // Chatbots never match. A user must pass isSelectable, and with a non-empty query it
        // matches on a case-insensitive substring of its name, its nickname or its first PIN.
        // Phone contacts are dropped in protected mode, when invalid, or when their first number
        // is excluded. Anything left falls through to the base matching.
        contactsSource = new ContactSearchList<ContactItem>(Alaska.getMainModel().getContactItems(showPhoneContacts)) {
            @Override
            protected boolean matches(Object element) {
                final ContactItem item = (ContactItem) element;
                if (item.kind == Kind.CHATBOT) {
                    return false;
                }

                if (item.kind == Kind.USER) {
                    final Contact2 contact = item.contact;
                    if (!isSelectable(contact)) {
                        return false;
                    }

                    // query is the text set by setQuery in the search listener.
                    final String letters = query;
                    if (!TextUtils.isEmpty(letters)) {
                        final String lowercaseLetters = letters.toLowerCase();

                        // name
                        if (!TextUtils.isEmpty(contact.name) && contact.name.toLowerCase().contains(lowercaseLetters)) {
                            return true;
                        }

                        // nickname
                        if (!TextUtils.isEmpty(contact.nickname) && contact.nickname.toLowerCase().contains(lowercaseLetters)) {
                            return true;
                        }

                        // pin
                        if (!contact.pins.isEmpty() && !TextUtils.isEmpty(contact.pins.get(0)) && contact.pins.get(0).toLowerCase().contains(lowercaseLetters)) {
                            return true;
                        }
                    }
                } else if (item.kind == Kind.LOCAL_CONTACT) {
                    if (isProtectedMode()) return false;
                    LocalContact localContact = item.localContact;
                    if (!localContact.isValid()) return false;
                    // Only the first phone number is checked against the excluded pins
                    String phone = localContact.phoneNumbers.get(0);
                    if (SelectContactActivity.this.excludedPins.contains(phone)){
                        return false;
                    }
                }
                // Users that failed every field test above, and everything else that got this far,
                // are decided by the base matching, which uses getSearchText.
                return super.matches(item);
            }

            @Override
            public String getSearchText(Object element) {
                return ((ContactItem) element).getDisplayName();
            }
        };
        // Adds the virtual rows to the filtered source: find-more goes at the end when enabled,
        // and the coworker row at the front when allowed.
        allContacts = new CachedLoader<ContactItem>() {
            @Override
            protected List<ContactItem> compute() throws TaskException {
                final List<ContactItem> modelList = new ArrayList<>(contactsSource.get());
                if (findMoreEnabled.get()) {
                    Contact2 findMoreContact = new Contact2();
                    findMoreContact.uri = FIND_MORE_FAKE_USER_URI;
                    modelList.add(new ContactItem(findMoreContact));
                }
                if (showFindCoworkers) {
                    Contact2 findCoworkerContact = new Contact2();
                    findCoworkerContact.uri = FIND_MORE_CLOUD_DS_USER_URI;
                    modelList.add(0, new ContactItem(findCoworkerContact));
                }
                return modelList;
            }
        };

        // The list that is actually shown. It wraps contactsSource with the coworker row in front
        // but no find-more row; the category handlers clear and refill it in place.
        displayedContacts = new ContactSearchList<ContactItem>(contactsSource) {
            @Override
            public String getSearchText(Object element) {
                return ((ContactItem) element).getDisplayName();
            }

            @Override
            protected List<ContactItem> compute() throws TaskException {
                final List<ContactItem> modelList = new ArrayList<>(contactsSource.get());
                /*
                 * Add a "virtual" entry to search for coworkers
                 */
                if (showFindCoworkers) {
                    Contact2 findCoworkerContact = new Contact2();
                    findCoworkerContact.uri = FIND_MORE_CLOUD_DS_USER_URI;
                    modelList.add(0, new ContactItem(findCoworkerContact));
                }
                return modelList;
            }
        };

        // The adapter reads displayedContacts, so every change to that list is followed by
        // notifyDataSetChanged.
        this.contactAdapter = new ContactListAdapter(displayedContacts);
        this.contactList.setAdapter(this.contactAdapter);

        // The spinner reference comes from the toolbar set up above; loadCategoriesTask uses it
        // once it is started in onResume.
        this.categorySpinner = spinnerToolbar.getSpinner();
     }

    /**
     * Position 0 restores the full list, including the find-more row. The last label, outside
     * broadcasts, keeps only phone contacts and the coworker row. Any other position loads that
     * category's members in a background task.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View selectedItemView, final int position, final long id) {
        if (position == 0){
            this.displayedContacts.get().clear();
            this.displayedContacts.get().addAll(this.allContacts.get());
            updateTitle(this.getTitle().toString(), false);
            contactAdapter.notifyDataSetChanged();
        } else if (!isBroadcast && position == categoryLabels.size()-1) {
            displayedContacts.get().clear();

            for (int i = 0; i< allContacts.get().size(); i++) {
                ContactItem item = allContacts.getItem(i);
                // The phone-contact test comes first, so the URI is only read for items that are
                // not phone contacts.
                if (item.kind.equals(Kind.LOCAL_CONTACT) || TextUtils.equals(item.contact.uri, FIND_MORE_CLOUD_DS_USER_URI)) {
                    displayedContacts.get().add(item);
                }
            }

            sortContacts(displayedContacts.get());
            updateTitle(getResources().getString(R.string.outer_circle_category_phone_contacts_v1), false);
            contactAdapter.notifyDataSetChanged();

        } else {
            // Subtracts one because label 0 is the "all" entry.
            final String categoryId = String.valueOf(categories.get(position - 1).id);
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    QueryResult<CategoryMember> categoryResult = Alaska.getMainModel().getCategoryMembers(categoryId);
                    if (categoryResult.isError()) {
                        return false;
                    }

                    displayedContacts.get().clear();
                    final List<CategoryMember> members = categoryResult.get();
                    for (CategoryMember member : members) {
                        Contact2 contact = Alaska.getMainModel().getContact(member.contactUri);
                        // Members are filtered by the same exclusion and protected rules as
                        // search, then sorted by display name.
                        if (isSelectable(contact)) {
                            displayedContacts.get().add(new ContactItem(contact));
                        }
                    }
                    // In broadcasts select-all is offered only when the category has at least one
                    // allowed member.
                    selectAllMenuItem.setVisible(isBroadcast && displayedContacts.get().size() > 0);
                    sortContacts(displayedContacts.get());
                    updateTitle(MessageFormatter.categoryName(categories.get(position - 1)), false);
                    contactAdapter.notifyDataSetChanged();
                    return true;
                }
            });
        }
    }
    @Override
    public void onNothingSelected(final AdapterView<?> parent) { }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both sets are HashSets, which are Serializable, so they can go into the bundle directly.
        outState.putBoolean(CHECKBOXCLICKED, this.checkboxClicked);
        outState.putSerializable(CHECKBOXES, this.selectedUris);
        outState.putSerializable(CHECKBOXESPINS, this.selectedPins);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.checkboxClicked = savedInstanceState.getBoolean(CHECKBOXCLICKED);
        // Replaces the sets created at field initialisation with the saved ones, so the selection
        // survives recreation.
        this.selectedUris = (HashSet<String>) savedInstanceState.getSerializable(CHECKBOXES);
        this.selectedPins = (HashSet<String>) savedInstanceState.getSerializable(CHECKBOXESPINS);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (null == menu) {
            return false;
        }

        // The search view opens expanded except in broadcast or protected mode.
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);
        if (menu.findItem(R.id.menu_contact_search) != null) {
            MenuItem searchMenuItem = menu.findItem(R.id.menu_contact_search);
            if (!isBroadcast && !isProtectedMode()) {
                MenuItemCompat.expandActionView(searchMenuItem);
            }
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Closing search resets the spinner to "all", which lets onItemSelected
                    // rebuild the full list.
                    if (categorySpinner != null) {
                        categorySpinner.setSelection(0);
                    }
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String newText) { return false; }

                @Override
                public boolean onQueryTextChange(final String newText) {
                    // The pin row is shown while the query is non-empty only when
                    // showStartChatFromPin is on; otherwise it is forced hidden.
                    if (SelectContactActivity.this.showStartChatFromPin) {
                        SelectContactActivity.this.startChatByPinView.setVisibility(TextUtils.isEmpty(newText) ? View.GONE : View.VISIBLE);
                    } else if (SelectContactActivity.this.startChatByPinView.getVisibility() != View.GONE) {
                        SelectContactActivity.this.startChatByPinView.setVisibility(View.GONE);
                    }
                    pinNotFound = false;
                    // Typing clears any earlier not-found state, trims the query and pushes it
                    // into the source filter before the empty state and start-chat row are
                    // refreshed.
                    searchQuery = newText.trim();
                    contactsSource.setQuery(searchQuery);
                    updateEmptyState();
                    searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    // A query equal to the user's own URI, compared case-insensitively, never
                    // counts as a PIN search.
                    isPinSearch = !searchQuery.equalsIgnoreCase(Alaska.getMainModel().localUri())
                            && (InviteHelper.isPin(searchQuery) || InviteHelper.isVanityPinCandidate(searchQuery));
                    updateStartChatView();
                    return true;
                }
            });
            if (showStartChatFromPin) {
                searchView.setQueryHint(getString(R.string.contacts_search_or_type_pin));
            } else {
                searchView.setQueryHint(getString(R.string.contacts_search));
            }
        }
        // selectAllMenuItem is only assigned here; the click handler, updateDoneMenu and selectAll
        // call setVisible on it.
        selectAllMenuItem = menu.findItem(R.id.menu_select_all_contact);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Select-all is hidden in every non-broadcast mode before the done item is updated.
        if (!isBroadcast) {
            // Show only for broadcasts
            selectAllMenuItem.setVisible(false);
        }
        updateDoneMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_done:
                AppLogger.logGestureEvent("mSpinnerToolbar PositiveButton Clicked", SelectContactActivity.class);
                // Group invites send only the PINs, while channel invites send both PINs and URIs
                // with the typed message. Both reset their flag and finish without setting a
                // result, and every other mode goes through finishWithResult.
                if (isGroupInvite) {
                    InviteHelper.getInstance(getApplicationContext()).sendGroupInvite(
                            getIntent().getStringExtra("group_uri"),
                            getIntent().getStringExtra("group_name"),
                            new ArrayList<String>(selectedPins));
                    isGroupInvite = false;
                    finish();
                } else if (isChannelInvite) {
                    String message = ((EditText) findViewById(R.id.invite_message)).getText().toString();
                    AvatarBinder.sendChannelInvite(
                            getIntent().getStringExtra("channel_uri"),
                            message,
                            new ArrayList<>(selectedPins),
                            new ArrayList<>(selectedUris));

                    isChannelInvite = false;
                    finish();
                } else {
                    finishWithResult();
                }
                return true;
            case R.id.menu_select_all_contact:
                if (selectAllEnabled) {
                    selectAll();
                    return true;
                }
                //NO BREAK fall down to the super call if we did not select all (i.e. all were selected)!
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Shows the done action only when something is selected. It also hides select-all, and updates
     * the title with the protected variant when every selected URI is protected and no PINs are
     * selected.
     */
    private void updateDoneMenu(final Menu menu) {
        if (menu != null && menu.findItem(R.id.menu_done) != null) {
            final MenuItem done = menu.findItem(R.id.menu_done);
            // Show done only if user selected contacts.
            if (selectedUris.size() + selectedPins.size() > 0) {
                boolean allSelectedAreProtected = (showIfProtected && selectedPins.size() == 0 && selectedUris.size() > 0);
                Iterator<String> iterator = selectedUris.iterator();
                while (iterator.hasNext()) {
                    String uri = iterator.next();
                    // Combines with a non-short-circuit & across all URIs, so one unprotected
                    // contact makes the whole result false.
                    allSelectedAreProtected = PassphraseUtil.isProtected(Alaska.getMainModel().getContact(uri)) & allSelectedAreProtected;
                }
                selectAllMenuItem.setVisible(false); // Hide select all once something is selected
                if (showIfProtected && selectedUris.size() > 0 && allSelectedAreProtected) {
                    updateTitle(title, true);
                } else {
                    updateTitle(title, false);
                }
                setDoneMenuItem(done, true);
            } else {
                selectAllMenuItem.setVisible(isBroadcast);
                setDoneMenuItem(done, false);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // If they can use context menu and select all is enabled
        if (!onlyOne && selectAllEnabled && !isChannelPost) {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.add(0, R.id.context_menu_item_contact_select_all, 0, R.string.select_all);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-press entry runs the same select-all as the menu action.
        switch (item.getItemId()) {
            case R.id.context_menu_item_contact_select_all:
                selectAll();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Generates the result for this Activity.
     */
    private void finishWithResult() {
        // In channel invite mode an empty selection cancels, while a non-empty one sends the
        // invite directly and finishes without a result intent.
        if (isChannelInvite) {
            if (selectedUris.isEmpty() && selectedPins.isEmpty()) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                String message = ((EditText) findViewById(R.id.invite_message)).getText().toString();
                AvatarBinder.sendChannelInvite(
                        getIntent().getStringExtra("channel_uri"),
                        message,
                        new ArrayList<>(selectedPins),
                        new ArrayList<>(selectedUris));

                isChannelInvite = false;
                finish();
            }
        } else {
            final Intent result = new Intent();
            if (!selectedUris.isEmpty()) {
                result.putStringArrayListExtra(SELECTED_CONTACTS_URIS, new ArrayList<>(selectedUris));
            }
            if (!selectedPins.isEmpty()) {
                result.putStringArrayListExtra(SELECTED_CONTACTS_PINS, new ArrayList<>(selectedPins));
            }
            if (selectedCategoryId != -1) {
                result.putExtra(SELECTED_CATEGORY, selectedCategoryId);
            }
            if (null != passthroughBundle) {
                result.putExtra(PASSTHROUGH_BUNDLE, passthroughBundle);
            }

            // Tells the caller whether every returned contact is protected; this is true only when
            // showIfProtected is on, at least one URI is selected, no PINs are selected and every
            // URI is protected.
            boolean allSelectedAreProtected = (showIfProtected && selectedPins.isEmpty() && selectedUris.size() > 0);
            Iterator<String> iterator = selectedUris.iterator();
            while (iterator.hasNext() && allSelectedAreProtected) {
                String uri = iterator.next();
                allSelectedAreProtected = PassphraseUtil.isProtected(Alaska.getMainModel().getContact(uri));
            }
            result.putExtra(ALL_SELECTED_ARE_PROTECTED, allSelectedAreProtected);
            // The request extras are added last, so any request key that shares a name with a
            // result key replaces the value set above.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // Make sure any primary keys in the request gets passed along to the result.
                result.putExtras(b);
            }
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * The empty message depends on allContacts rather than the filtered view, and since
     * allContacts includes virtual rows, the list stays visible whenever a find-more or coworker
     * row is present.
     */
    private void updateEmptyState() {
        // Display an empty state
        if (this.allContacts.get().size() > 0) {
            this.contactList.setVisibility(View.VISIBLE);
            findViewById(R.id.no_contacts_message).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_contacts_message).setVisibility(View.VISIBLE);
            this.contactList.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the selection with every row currently displayed, skipping virtual rows. For group
     * invites it first checks capacity: with a maximum of 10, a current count of 7 and 5 source
     * contacts, 3 is less than 5, so a toast is shown and nothing changes.
     */
    private void selectAll() {
        if (isGroupInvite){
            int maxNbOfGroupMembers = getIntent().getIntExtra("group_max_member_count", 0);
            int currentGroupMembers = getIntent().getIntExtra("group_member_count", 0);
            if ((maxNbOfGroupMembers - currentGroupMembers) < contactsSource.size()) {
                UiUtils.showToast(this, getString(R.string.group_max_members));
                return;
            }
        }

        selectedUris.clear();
        selectedPins.clear();
        boolean allSelectedAreProtected = true;
        for (int i=0; i<displayedContacts.get().size(); i++) {
            ContactItem item = displayedContacts.get().get(i);
            if (item.kind == Kind.USER && (TextUtils.equals(item.contact.uri, FIND_MORE_FAKE_USER_URI)
                    || TextUtils.equals(item.contact.uri, FIND_MORE_CLOUD_DS_USER_URI))) {
                continue;
            }
            // Outside group invites, users go in by URI and also feed the protected check;
            // everything else, including users in a group invite, goes in by PIN.
            if (item.kind == Kind.USER && !isGroupInvite) {
                allSelectedAreProtected = allSelectedAreProtected & PassphraseUtil.isProtected(item.contact);
                selectedUris.add(item.contact.uri);
            } else {
                selectedPins.add(item.getPin());
            }
        }
        // Any selected PIN makes the protected flag false.
        allSelectedAreProtected = (selectedPins.size() == 0) & allSelectedAreProtected;
        int totalSelected = selectedUris.size() + selectedPins.size();

        if (showIfProtected && selectedUris.size() > 0 && allSelectedAreProtected) {
            selectAllMenuItem.setVisible(false);
            updateTitle(title, true);
        } else {
            if (totalSelected > 0) {
                selectAllMenuItem.setVisible(false);
            } else {
                selectAllMenuItem.setVisible(isBroadcast);
            }
            updateTitle(title, false);
        }

        // After select-all the action cannot run again until a tap lowers the count below the
        // source size.
        selectAllEnabled = false;
        contactAdapter.notifyDataSetChanged();
        if (spinnerToolbar != null && spinnerToolbar.getMenu() != null) {
            updateDoneMenu(spinnerToolbar.getMenu());
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: both tasks stop and the listener is removed, so no vanity PIN events
        // arrive while paused.
        this.loadCategoriesTask.stop();
        this.pinLookupTask.stop();
        Alaska.getMainNativeModel().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Alaska.getMainNativeModel().addListener(this);
        this.pinLookupTask.start();
        this.loadCategoriesTask.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tips are shown each time the window attaches until the named preference is set to
        // true.
        if (!Alaska.getPreferences().getBoolean("has_shown_outer_circle_contacts_tab_tip", false)) {
            OuterCircleTips.showTips(this, getWindow().getDecorView());
        }
    }

    /**
     * Values 1, 2 and 3 enable protected filtering, and any other value, including the default 0,
     * disables it.
     */
    private boolean isProtectedMode() {
        return protectedMode == 2
                || protectedMode == 1
                || protectedMode == 3;
    }

    @Override
    public void onEvent(ServiceMessage message) {
        // Handles only vanity PIN results for the current query, compared case-insensitively. On
        // success with a non-empty "pin" it stores that value as the display name and marks the
        // lookup as submitted; a success with an empty "pin" becomes a temporary failure; any
        // other status leaves it unsubmitted.
        if ("resolveVanityPinResult".equals(message.name)) {
            try {
                JSONObject payload = message.payload;
                String vanityPin = payload.optString("vanityPin");
                // Only apply the result if it belongs to the current query.
                if (searchQuery.equalsIgnoreCase(vanityPin) && vanityPinLookup != null) {
                    // getString throws JSONException when "result" is missing, and the catch below
                    // logs it and leaves the lookup unchanged.
                    DataStore.ResultStatus status = DataStore.ResultStatus.parse(payload.getString("result"));
                    if (status.equals(DataStore.ResultStatus.SUCCESS)) {
                        String displayName = payload.optString("pin");
                        if (displayName == null || displayName.isEmpty()) {
                            vanityPinLookup.status = DataStore.ResultStatus.TEMPORARY_FAILURE;
                            vanityPinLookup.pinSubmitted = false;
                        } else {
                            vanityPinLookup.displayName = displayName;
                            if (!vanityPin.isEmpty()) {
                                vanityPinLookup.pin = vanityPin;
                            }
                            vanityPinLookup.pinSubmitted = true;
                        }
                    } else {
                        vanityPinLookup.pinSubmitted = false;
                    }
                }
            } catch (JSONException jex) {
                AppLogger.logError("Cannot verify Custom PIN - error");
                AppLogger.logDebug(jex);
            }
        }
    }

    @Override
    public void onResync() { }

    /**
     * Shows the selection count next to the title, or the protected-format string with the count
     * when allSelectedAreProtected is set. An empty title falls back to the activity title, and
     * the title button turns INVISIBLE while anything is selected, so the layout keeps its space.
     */
    private void updateTitle(String newTitle, boolean allSelectedAreProtected) {
        int selectedContactsCount = selectedUris.size() + selectedPins.size();
        String toolbarTitleText = newTitle.isEmpty() ? getTitle().toString() : newTitle;
        if (spinnerToolbar != null) {
            String selectedContactCountString = "";
            if (selectedContactsCount > 0) {
                selectedContactCountString = allSelectedAreProtected ?
                                             getResources().getString(R.string.select_contact_activity_protected_title,
                                                                     String.valueOf(selectedContactsCount)
                                                                     ) :
                                             String.valueOf(selectedContactsCount);
            }
            toolbarTitleButton.setVisibility(selectedContactsCount > 0 ? View.INVISIBLE : View.VISIBLE);
            spinnerToolbar.setCount(selectedContactCountString);
            spinnerToolbar.setTitle(toolbarTitleText);
            // Stores the displayed title so later calls that pass title keep showing it.
            if (title != null) {
                title = toolbarTitleText;
            }
        }
    }

    /**
     * Sorts in place by display name, ignoring case; used after the category filters rebuild the
     * list.
     */
    private void sortContacts(List<ContactItem> contacts) {
        Collections.sort(contacts, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                ContactItem firstContact = (ContactItem)(first);
                ContactItem secondContact = (ContactItem)(second);
                return firstContact.getDisplayName().compareToIgnoreCase(secondContact.getDisplayName());
            }
        });
    }

    /**
     * Adapter for the selectable contacts.
     */
    private final class ContactListAdapter extends BaseListAdapter {
        /**
         * The source is displayedContacts, which the activity mutates and then signals with
         * notifyDataSetChanged.
         */
        public ContactListAdapter(final Result<List<ContactItem>> source) {
            super(source);
        }

        @Override
        protected Object getItemKey(final Object element) {
            // Each item's key() identifies it to the base adapter.
            return ((ContactItem) element).key();
        }

        @Override
        protected View newView(final int index, final View convertView, final ViewGroup parent) {
            View row;
            // Caches the child views in a holder set as the row tag, and tags the checkbox with
            // its row so the checkbox listener can find the position.
            row = LayoutInflater.from(SelectContactActivity.this).inflate(R.layout.list_item_select_contact, parent, false);
            final ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.contact_name);
            holder.avatarView = (AvatarView) row.findViewById(R.id.contact_photo);
            holder.avatarView.setShowBusy(showBusy);
            holder.statusView = (TextView) row.findViewById(R.id.contact_status);
            holder.selectCheckBox = (CheckBox) row.findViewById(R.id.select_contact_checkbox);
            holder.selectCheckBox.setTag(row);
            holder.selectCheckBox.setOnCheckedChangeListener(checkedChangeListener);
            row.setTag(holder);
            return row;
        }

        @Override
        protected void bindView(final View view, final Object element) throws TaskException {
            final ContactItem item = (ContactItem) element;

            final ContactViewHolder holder = (ContactViewHolder) view.getTag();

            // Points the checkbox at this row again so the checkbox listener resolves the right
            // position for the row being bound.
            holder.selectCheckBox.setTag(view);

            // Show check box only if they can have multiple selections
            holder.selectCheckBox.setVisibility(onlyOne ? View.GONE : View.VISIBLE);

            Contact2 contact;
            // Virtual rows get fixed text and icon, no status line and no checkbox, and are never
            // shown as activated.
            if (item.kind == Kind.USER &&
                    TextUtils.equals(item.contact.uri, FIND_MORE_FAKE_USER_URI)) {
                // Find more entry
                holder.nameView.setText(R.string.find_more_friends);
                holder.statusView.setVisibility(View.GONE);
                holder.avatarView.setContent(R.drawable.ic_menu_add_contact);
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                view.setActivated(false);
            } else if (item.kind == Kind.USER &&
                    TextUtils.equals(item.contact.uri, FIND_MORE_CLOUD_DS_USER_URI)) {
                // Cloud directory coworkers entry
                holder.nameView.setText(R.string.cloud_directory_contact_add_coworkers);
                holder.statusView.setVisibility(View.GONE);
                holder.avatarView.setContent(R.drawable.find_coworker_list);
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                view.setActivated(false);
            } else if (item.kind == Kind.USER){
                contact = item.contact;

                holder.nameView.setText(MessageFormatter.rawDisplayName(contact));
                // The protected icon sits before the name only when showIfProtected is on and the
                // contact is protected.
                Drawable drawableStart = (showIfProtected && PassphraseUtil.isProtected(contact)) ?
                     protectedDrawable :
                     null;
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(drawableStart, null, null, null);
                holder.avatarView.setContent(contact);

                final String status = MessageFormatter.statusText(SelectContactActivity.this, contact);
                if (!status.isEmpty()) {
                    holder.statusView.setText(status);
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }
                // A user row counts as selected if its URI or its PIN is in either set, which
                // covers group invites where users are keyed by PIN.
                final boolean isSelected = SelectContactActivity.this.selectedUris.contains(contact.uri) || SelectContactActivity.this.selectedPins.contains(item.getPin());
                view.setActivated(isSelected);
                setCheckedSilently(holder.selectCheckBox, isSelected);
            } else if (item.kind == Kind.LOCAL_CONTACT) {
                // Phone contact

                LocalContact localContact = item.localContact;
                holder.nameView.setText(localContact.name);
                holder.avatarView.setContent(localContact);
                holder.statusView.setVisibility(View.GONE);

                // Phone contacts are only ever keyed by PIN.
                final boolean isSelected = SelectContactActivity.this.selectedPins.contains(item.getPin());
                view.setActivated(isSelected);
                setCheckedSilently(holder.selectCheckBox, isSelected);
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reports that not every row is enabled, so the list consults per-row enablement.
            return false;
        }

        /**
         * Holds the views of a row so binding does not call findViewById again; it is stored as
         * the row's tag.
         */
        private final class ContactViewHolder {
            TextView nameView;
            AvatarView avatarView;
            TextView statusView;
            CheckBox selectCheckBox;
        }
    }
}
