/*
 * Lets the user pick participants for a team chat, either to start a new protected chat or, when
 * the launching intent carries a conversation URI, to invite more people to that chat. Typing in
 * the search box shows a merged, name-sorted list of matching enterprise contacts and directory
 * users after a short debounce. Checking a result adds it to the checked set, may trigger a PIN
 * lookup for directory users, and then copies every checked user with a usable PIN into the
 * confirmed UserSelection. The confirmed selection drives the participants list, the positive
 * button's enabled state and the JSON user list sent in the start or invite request. onResume
 * starts the result and button tasks and registers the PIN lookup listener; onPause undoes each of
 * these.
 */
package com.welbetia.ui.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember;
import com.welbetia.model.GroupMembersQuery;
import com.welbetia.model.Messages;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.common.SortedListResult;
import com.welbetia.async.BackgroundTask;
import com.welbetia.util.ObservableValue;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.InlineImageEditText;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.util.AdList;
import com.welbetia.util.EnterpriseUser;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PrefixFilter;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.directory.DirectorySearch;
import com.welbetia.util.directory.DirectoryUser;
import com.welbetia.util.directory.PinLookupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user see the chosen participants or search for contacts and directory users and
 * add them as protected contacts to start a team chat, or invite them to an existing chat.
 */
public class TeamChatSetupActivity extends BaseActivity {
    /* UI Handler */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /* Field that stores the pending search runnables */
    private Runnable pendingSearch;

    /* Field that stores last search time*/
    private long lastSearchTime;

    /* time in between searches, if we type a second string with-in this delay, the older search is cancelled */
    private final long searchDelayMs = 500L;

    /* Enterprise user adapter for search results */
    private EnterpriseUserAdapter resultsAdapter;

    /* Enterprise user adapter for confirmed selected users */
    private SelectedUsersAdapter selectedUsersAdapter;

    /* sorted search results */
    private SortedListResult<EnterpriseUser> sortedSearchResults;

    /* Views for contact picker layout */
    private View selectedUsersLayout;
    private View cloudDirSearchResults;
    private View contactsEmptyLayout;
    private ListView searchResultsList;
    /**
     * Shows one of three states after a search: more matches exist than were returned, nothing
     * matched, or the search failed, each with its own text and background color.
     */
    private TextView searchStatusText;
    private TextView listTypeHeader;

    /* Control to show the user in progress on his query  */
    private View lookupView;

    /* Search view */
    SearchView searchView;

    /* Team Chat Parent Layout */
    private LinearLayout teamChatParent;

    /* Add BBM Contact button */
    private ImageButton addBbmContactButton;

    /* Tracks the UI state of whether the subject is empty or not. */
    private ObservableValue<Boolean> subjectNotEmpty = new ObservableValue<Boolean>(false);

    /* Tracks the selected users within search results */
    HashSet<EnterpriseUser> selectedUsers = new HashSet<EnterpriseUser>();

    /* Reg ids of the users already in the conversation, left out of the search results */
    HashSet<Long> selectedRegIds = new HashSet<Long>();

    /* Conversation Uri for the existing chat we could invite to */
    private String conversationUri;

    /* Tracks the context menu user */
    private EnterpriseUser contextMenuUser;

    /* If this creates a new chat, else invite users to the existing chat */
    private boolean isNewChat = true;

    /* Exclude list for pins */
    private ArrayList<String> excludedPins = new ArrayList<String>();

    /* Tracks the regid to pin mapping on the selected contacts */
    HashMap<Long, String> regIdToPinMap = new HashMap<Long, String>();

    /* User selection for the meeting */
    public UserSelection selection = new UserSelection();

    /* Looks up the pins for reg ids */
    private final PinLookupManager pinLookupManager = new PinLookupManager();

    /* Subject text box for the team chat */
    private InlineImageEditText subjectEditText;

    /* Button Toolbar  */
    private ButtonToolbar toolbar;

    /* Main model */
    DataStore engine = Alaska.getMainModel();

    /* Directory Search Operation */
    DirectorySearch directorySearch = new DirectorySearch();

    /* Load exclude pins for invite more */
    private TaskRunner loadExcludedTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            // Reads the members of the existing conversation; a false return means the data was
            // not ready yet, and true means every active member was processed.
            QueryResult result =
                    Alaska.getMainModel().getGroupMembers(new GroupMembersQuery().forConversation(conversationUri));

            if (!result.isPending()) {
                // Only active members count; their URIs go into excludedPins, which is later
                // handed to the contact picker so current members cannot be picked again.
                for (GroupMember memberInfo : (List<GroupMember>) result.get()) {
                    if (memberInfo.state == GroupMember.ParticipantState.Active) {
                        excludedPins.add(memberInfo.uri);
                        Contact2 contact = Alaska.getMainModel().getContact(memberInfo.uri);
                        // If the contact is not resolved try again later
                        if (contact.enterpriseState == TriState.MAYBE) {
                            // The list is cleared before giving up so that the next attempt starts
                            // empty instead of appending the same URIs twice; selectedRegIds is a
                            // set, so re-adding reg ids on the next attempt adds no duplicates.
                            excludedPins.clear();
                            return false;
                        } else if (contact.enterpriseState == TriState.YES) {
                            // Enterprise members' reg ids are left out of search results by the
                            // search loader, so existing members never appear as candidates.
                            selectedRegIds.add(contact.regId);
                        }
                    }
                }
            } else {
                return false;
            }
            return true;
        }
    };

    /* Update the enabled state of the confirm button based on conditions met, if this is a new chat
     * we have to have 1 participant or a subject. If this is invite more, we have to have atleast a participant*/
    private BackgroundTask updateButtonTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            // A new chat may start with only a subject, but invite mode always needs at least one
            // confirmed user; for example a typed subject with no users enables the button for a
            // new chat and disables it when inviting.
            toolbar.setPositiveButtonEnabled(selection.users.size() > 0 || ( subjectNotEmpty.get() && isNewChat ));
        }
    };

    /* Subject Text watcher */
    private TextWatcher subjectTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty text counts, including text of only spaces; the start handler trims
            // the subject before sending it.
            subjectNotEmpty.set(s != null && s.length() > 0);
        }
    };

    /* Listener for text changes in search view, filters and searches using request manager */
    private SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; searching is
            // driven entirely by text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            // If there's text in the search box, show the search results only
            if (newText.length() > 0) {
                // Non-empty text switches the screen into results mode: the participants list, the
                // add-contact button, subject, protected message and shadow are hidden and the
                // results panel is shown.
                setLookupVisible(true);
                searchStatusText.setVisibility(View.GONE);
                cloudDirSearchResults.setVisibility(View.VISIBLE);
                selectedUsersLayout.setVisibility(View.GONE);
                addBbmContactButton.setVisibility(View.GONE);
                findViewById(R.id.subject_view).setVisibility(View.GONE);
                findViewById(R.id.protected_message).setVisibility(View.GONE);
                findViewById(R.id.cloud_directory_shadow).setVisibility(View.GONE);
                listTypeHeader.setText(getText(R.string.team_care_chat_search_results));
                // Debounce: if the previous keystroke was under 500 ms ago its queued search is
                // removed. For example typing at 0 ms and again at 300 ms cancels the first search
                // (0 + 500 > 300), and only the second runs, at 800 ms; on the first keystroke
                // lastSearchTime is 0, so nothing is cancelled.
                if (lastSearchTime + searchDelayMs > System.currentTimeMillis()) {
                    AppLogger.logDebug("Cancel search");
                    uiHandler.removeCallbacks(pendingSearch);
                }
                lastSearchTime = System.currentTimeMillis();
                // newText is captured as final so the delayed runnable searches the text as it was
                // when this change happened.
                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        directorySearch.search(newText, false);
                    }
                };
                // The search runs on the main looper after the delay, and pendingSearch keeps the
                // reference needed to cancel it.
                uiHandler.postDelayed(pendingSearch, searchDelayMs);
                return true;
            } else {
                // Show the main list and separator
                if (selection.users.size() > 0) {
                    contactsEmptyLayout.setVisibility(View.GONE);
                }
                // Clear search view
                if (searchView.getQuery()
                              .length() != 0) {
                    searchView.setQuery("", false);
                }

                directorySearch.clear();

                // Checked search results that never reached the confirmed selection are dropped
                // when leaving search, so they do not come back checked in a later search.
                selectedUsers.clear();
                cloudDirSearchResults.setVisibility(View.GONE);
                selectedUsersLayout.setVisibility(View.VISIBLE);
                addBbmContactButton.setVisibility(View.VISIBLE);
                // A new chat shows the subject field, while invite mode shows the protected-invite
                // message instead.
                if (isNewChat) {
                    findViewById(R.id.subject_view).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.protected_message).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.cloud_directory_shadow).setVisibility(View.VISIBLE);
                listTypeHeader.setText(getText(R.string.team_care_chat_participants));
            }
            return true;
        }
    };

    /* Listener for clicks on the search list */
    private final AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
            // Clicking a row just flips its checkbox; the checkbox listener then does the
            // selection and PIN lookup work. The row tag is the holder set in newView.
            EnterpriseUserAdapter.EnterpriseUserHolder holder =
                    (EnterpriseUserAdapter.EnterpriseUserHolder) view.getTag();
            if (holder != null) {
                EnterpriseUser user = (EnterpriseUser) resultsAdapter.getItem(position);
                boolean isChecked = selectedUsers.contains(user);
                holder.checkBox.setChecked(!isChecked);
            }
        }
    };

    /* Sort comparator */
    public static int compareByName(EnterpriseUser user1, EnterpriseUser user2) throws TaskException {
        // Orders users by display name ignoring case; a null first name sorts before anything, so
        // two null names give -1 in either order. For example "bob" against "Bob" is not equal, so
        // compareToIgnoreCase returns 0.
        String name1 = user1.getDisplayName();
        String name2 = user2.getDisplayName();
        return (name1 == null ? -1 : name2 == null ? 1 : name1.equals(name2) ? 0 : name1.compareToIgnoreCase(name2));
    }

    /* Search Complete task as a view model bind */
    private BackgroundTask searchResultsTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            // State 0 is a finished search and 2 a failed one, as the case comments say; any other
            // state leaves the status text as it is.
            if (directorySearch != null) {
                switch (directorySearch.getState()) {
                    case 0:
                        // Search finished
                        hideLookupView();
                        // For example a directory total of 120 with 50 returned shows the
                        // more-results banner; with all results returned and nothing to show, the
                        // no-result message appears.
                        final int hitCount = directorySearch.getResults().size();

                        boolean hasMoreResults = directorySearch.getTotalCount() > hitCount;

                        // Tell the user when there are more results than were returned
                        if (hasMoreResults) {
                            // Show the search status text
                            searchStatusText.setText(getText(R.string.cloud_directory_search_more_results));
                            searchStatusText.setBackgroundColor(
                                    getResources().getColor(R.color.connection_status_background));
                            searchStatusText.setVisibility(View.VISIBLE);
                        } else if (sortedSearchResults.get()
                                                      .size() == 0) {
                            // Show the no results message
                            searchStatusText.setText(getText(R.string.in_app_search_screen_no_result));
                            searchStatusText.setBackgroundColor(Color.TRANSPARENT);
                            getResources().getColor(android.R.color.secondary_text_light);
                            searchStatusText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        // Search failed
                        hideLookupView();
                        searchStatusText.setVisibility(View.VISIBLE);
                        searchStatusText.setBackgroundColor(getResources().getColor(R.color.search_result_error_red));

                        // The failure text depends on whether the merged list still shows entries
                        // from the contact pass: one message when it is empty, another when some
                        // results remain.
                        if (sortedSearchResults.get()
                                                      .size() == 0) {
                            searchStatusText.setText(getString(R.string.cloud_directory_search_failed));
                        } else {
                            searchStatusText.setText(getString(R.string.team_chat_search_failed));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_care_chat_setup);
        teamChatParent = (LinearLayout) findViewById(R.id.team_chat_parent);
        // Removing the start delay makes views hidden when a search begins vanish at once instead
        // of after the default transition delay.
        teamChatParent.getLayoutTransition()
                      .setStartDelay(LayoutTransition.DISAPPEARING, 0L);

        // If we have passed extra data in the intent it indicates this is invite more
        if (getIntent().hasExtra("conversation_uri")) {
            isNewChat = false;
            conversationUri = getIntent().getStringExtra("conversation_uri");
            // Start the pipeline to get all the reg_ids and pins of the existing members
            loadExcludedTask.start();
        }

        // Setup the button toolbar
        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        // Title and positive label both depend on the mode chosen above.
        toolbar.setTitle(isNewChat ? R.string.team_care_chat_label : R.string.invitemore);
        toolbar.setPositiveButtonLabel(getString(isNewChat ? R.string.team_care_chat_start_action : R.string.invite));
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar NegativeButton Clicked", TeamChatSetupActivity.class);
                finish();
            }
        });
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar PositiveButton Clicked", TeamChatSetupActivity.class);
                if (isNewChat) {
                    // Pass in the selection list as the users
                    String subject = subjectEditText.getText()
                                                    .toString()
                                                    .trim();
                    // A fresh conversation URI is made from a random id; the same URI is sent in
                    // the start request and passed to the conversation screen. This local shadows
                    // the conversationUri field, which is null for a new chat.
                    String conversationUri = "bbmpim://conversation/" + MessageFormatter.generateRandomId();

                    Messages.Outgoing.ConversationStart request =
                            DataStore.AppRequestFactory.conversationStart(conversationUri, selection.toJsonList());
                    // The team-chat flag and subject are set before prepare, and prepare is called
                    // before send.
                    request.setTeamChat(true);
                    request.setSubject(subject);

                    request.prepare();
                    Alaska.getMainModel()
                          .send(request);

                    Intent intent = new Intent(TeamChatSetupActivity.this, ConversationActivity.class);
                    intent.putExtra("conversation_uri", conversationUri);
                    startActivity(intent);
                    finish();
                } else {
                    // In invite mode an empty selection sends nothing and just closes the screen.
                    if (selection.users.size() > 0) {
                        Messages.Outgoing.MpcInvite request =
                                DataStore.AppRequestFactory.mpcInvite(conversationUri, selection.toJsonList());
                        Alaska.getMainModel()
                              .send(request);
                    }
                    finish();
                }

                // Disable the button once clicked
                v.setEnabled(false);
            }
        });

        // Add a onClickListener to the scan button - launch barcode scanner
        findViewById(R.id.scan_subject_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner is given the current trimmed subject, and its result comes back with
                // request code 1000, which onActivityResult writes into the subject field.
                Intent intent = new Intent(TeamChatSetupActivity.this, TeamChatBarcodeActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("com.welbetia.ui.activities.DisplayCode128BarcodeActivity.BARCODE_CONTENTS",
                                subjectEditText.getText()
                                               .toString()
                                               .trim());
                startActivityForResult(intent, 1000);
            }
        });

        addBbmContactButton = (ImageButton) findViewById(R.id.add_bbm_contact);
        addBbmContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the soft keyboard
                UiUtils.hideKeyboard(TeamChatSetupActivity.this);
                // The picker receives excludedPins so current conversation members are hidden, and
                // its result returns under request code 1002.
                Intent i = new Intent(TeamChatSetupActivity.this, SelectContactActivity.class);
                i.putExtra("com.welbetia.showifbusy", true);
                i.putExtra("com.welbetia.showStartChatFromPin", false);
                i.putExtra("com.welbetia.showprotectedcontacts", 3);
                i.putStringArrayListExtra("com.welbetia.excludedcontacts", excludedPins);
                startActivityForResult(i, 1002);
                // The custom enter and exit animations must be set right after
                // startActivityForResult to apply to this transition.
                overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
            }
        });

        subjectEditText = (InlineImageEditText) findViewById(R.id.edit_chat_subject);
        subjectEditText.addTextChangedListener(subjectTextWatcher);
        // The subject is capped at 128 characters.
        MaxLengthWatcher.attachTo(subjectEditText, 128);
        subjectEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        subjectEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Done action, or a plain Enter key event, only hides the keyboard; any other
                // action returns false so default handling applies.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                    || (actionId == EditorInfo.IME_NULL && event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Hide the keyboard when done is pressed
                    UiUtils.hideKeyboard(TeamChatSetupActivity.this, true);
                    handled = true;
                }
                return handled;
            }
        });
        // In invite mode there is no subject, so its views are hidden and the protected-invite
        // message is shown instead.
        if (!isNewChat) {
            findViewById(R.id.subject_view).setVisibility(View.GONE);
            subjectEditText.setVisibility(View.GONE);
 
            TextView protectedMessage = (TextView) findViewById(R.id.protected_message);
            protectedMessage.setText(getResources().getString(R.string.protected_mpc_invite_picker_message));
            Drawable d = PassphraseUtil.getProtectedIcon(this, true);
 
            // Description.
            if (UiUtils.isRtl()) {
                protectedMessage.setCompoundDrawables(null, null, d, null);
            } else {
                protectedMessage.setCompoundDrawables(d, null, null, null);
            }
            protectedMessage.setVisibility(View.VISIBLE);
        }

        contactsEmptyLayout = findViewById(R.id.contacts_empty_layout);
        selectedUsersLayout = findViewById(R.id.selected_users_layout);
        searchView = (SearchView) findViewById(R.id.search_enterprise_users);
        searchView.setOnQueryTextListener(searchQueryListener);

        // Setup the views for the selected user list
        ListView selectedUsersList = (ListView) findViewById(R.id.selected_users);
        cloudDirSearchResults = findViewById(R.id.cloud_dir_search_results);
        // Only the confirmed participants list gets a context menu, used to remove a participant.
        registerForContextMenu(selectedUsersList);
        searchResultsList = (ListView) findViewById(R.id.search_results_list_view);
        searchResultsList.setOnItemClickListener(resultClickListener);
        searchStatusText = (TextView) findViewById(R.id.search_status_text);

        lookupView = findViewById(R.id.lookup);

        // A constant true, so the contact pass below always runs when the query is not empty.
        final boolean includeBbmContacts = true;
        CachedLoader<EnterpriseUser> searchLoader = new CachedLoader<EnterpriseUser>() {
            @Override
            protected List<EnterpriseUser> compute() throws TaskException {
                // The filter is built from the search box's current text at compute time, not from
                // the text that scheduled the search.
                final PrefixFilter nameFilter = PrefixFilter.of(searchView.getQuery()
                                                                          .toString());

                boolean bbmContactResolving = false;
                List<EnterpriseUser> matches = new ArrayList<EnterpriseUser>();
                Hashtable<Contact2, EnterpriseUser> contactEnterpriseUserMap = new Hashtable<Contact2, EnterpriseUser>();

                // Check the enterprise directory results
                List regIdResults = directorySearch.getResults();

                // An empty query produces an empty list, so no results are shown when the box is
                // cleared.
                if (searchView.getQuery()
                              .length() != 0) {
                    // Search our contact list first
                    if (includeBbmContacts) {
                        List<Contact2> contacts = (List<Contact2>) engine.getContacts().get();
                        if (!contacts.isEmpty()) {
                            for (Contact2 c : contacts) {
                                // If any contacts are unresolved, then do not use any cached data.
                                if (c.enterpriseState == TriState.MAYBE) {
                                    bbmContactResolving = true;
                                    continue;
                                }
                                // A contact is kept only when it is an enterprise contact, its
                                // display name matches the prefix, it is not already a member of
                                // the conversation and it passes the eligibility check.
                                if (c.enterpriseState == TriState.YES) {
                                    if (nameFilter.matches(
                                            MessageFormatter.rawDisplayName(c))) {
                                        if (!selectedRegIds.contains(c.regId)) {
                                            if (PassphraseUtil.isEligible(c)) {
                                                EnterpriseUser currentUser = new EnterpriseUser(c);
                                                matches.add(currentUser);
                                                contactEnterpriseUserMap.put(c, currentUser);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if( bbmContactResolving == true ) {
                            // clear all the name/enterprise user maps after any existing results
                            // have been displayed.
                            matches.clear();
                            contactEnterpriseUserMap.clear();

                            return matches;
                        }
                    }

                    // Merge the first part list with the directory list to remove all duplicates
                    for (DirectoryUser user : (List<DirectoryUser>) regIdResults) {
                        if (user.regId >= 0 && !selectedRegIds.contains(user.regId)) {
                            if (user.contact != null && contactEnterpriseUserMap.get(user.contact) != null) {
                                matches.remove(contactEnterpriseUserMap.get(user.contact));
                            }
                            // Pins found by earlier lookups are copied onto fresh directory
                            // results, so a user resolved once keeps a valid pin in later
                            // searches.
                            if (regIdToPinMap != null && regIdToPinMap.containsKey(user.regId)) {
                                user.pin = regIdToPinMap.get(user.regId);
                            }
                            matches.add(new EnterpriseUser(user));
                        }
                    }
                    // clear all the name/enterprise user maps after any existing results
                    // have been displayed.
                    contactEnterpriseUserMap.clear();
                }
                return matches;
            }
        };
        // Results are sorted with compareByName before the adapter sees them, so the list order is
        // alphabetical regardless of source.
        sortedSearchResults = new SortedListResult(searchLoader) {
            @Override
            public int compare(Object object1, Object object2) throws TaskException {
                return compareByName((EnterpriseUser) object1, (EnterpriseUser) object2);
            }
        };
        resultsAdapter = new EnterpriseUserAdapter(sortedSearchResults);
        searchResultsList.setAdapter(resultsAdapter);

        // The participants list shows the confirmed selection, sorted by the same name rule.
        selectedUsersAdapter = new SelectedUsersAdapter(selection.sortedUsers);
        selectedUsersList.setAdapter(selectedUsersAdapter);
        listTypeHeader = (TextView) findViewById(R.id.list_type_header);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1002:
                    // Contacts picked
                    searchView.clearFocus();
                    // Without extras the method leaves before the focus request below.
                    if (intent.getExtras() == null) {
                        break;
                    }
                    final ArrayList<String> contactUriStringsOut =
                            intent.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                    if (contactUriStringsOut != null) {
                        // Each returned URI is resolved to a contact, and only those with a yes
                        // enterprise state are kept; null URIs, missing contacts and unresolved or
                        // non-enterprise contacts are dropped silently.
                        List<Contact2> contactsOut = new CachedLoader<Contact2>() {
                            @Override
                            protected List<Contact2> compute() {
                                List<Contact2> result = new ArrayList<Contact2>();
                                if (contactUriStringsOut != null) {
                                    for (String contactUriString : contactUriStringsOut) {
                                        if (contactUriString != null) {
                                            Contact2 c = Alaska.getMainModel()
                                                              .getContact(contactUriString);
                                            if (c != null) {
                                                // Check if the contacts are resolved and enterprise
                                                if (c.enterpriseState == TriState.YES) {
                                                    result.add(c);
                                                }
                                            }
                                        }
                                    }
                                }

                                return result;
                            }
                        }.get();
                        for (Contact2 c : contactsOut) {
                            // Contacts without a valid reg id or already confirmed are skipped, so
                            // picking the same person twice adds them once.
                            if (c.regId >= 0 && !selection.isSelected(c.regId)) {
                                // Add the user to final selection user list
                                selection.addUser(new EnterpriseUser(c));
                            }
                        }
                    }
                    if (selection.users.size() > 0) {
                        contactsEmptyLayout.setVisibility(View.GONE);
                    }
                    // Clearing the query only when something was picked returns the screen to
                    // participants mode through the query listener.
                    if (contactUriStringsOut != null && contactUriStringsOut.size() > 0) {
                        searchView.setQuery("", false);
                    }
                    searchView.requestFocus();
                    break;
                case 1000:
                    // Barcode scanned
                    String scanResult = intent.getStringExtra("SCAN_RESULT");
                    subjectEditText.setText(scanResult);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The long-pressed user is stored in contextMenuUser because onContextItemSelected gets
        // only the menu item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        contextMenuUser = (EnterpriseUser) selectedUsersAdapter.getItem(info.position);

        ViewGroup groupHeader =
                (ViewGroup) getLayoutInflater().inflate(R.layout.context_menu_header, teamChatParent, false);
        InlineImageTextView header = (InlineImageTextView) groupHeader.findViewById(R.id.context_header);
        header.setText(contextMenuUser.getDisplayName());
        menu.setHeaderView(groupHeader);
        menu.add(0, R.id.actionmode_menu_item_enterprise_contact_remove, 0, R.string.remove);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionmode_menu_item_enterprise_contact_remove:
                EnterpriseUser userToRemove = contextMenuUser;
                searchView.clearFocus();
                // Only the confirmed selection changes; the user stays in selectedUsers until the
                // search box is next cleared.
                selection.removeUser(userToRemove);

                // Show the main list and separator, or show the no contacts box
                if (selectedUsersAdapter.getCount() > 0) {
                    contactsEmptyLayout.setVisibility(View.GONE);
                } else {
                    contactsEmptyLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        // The superclass is called even after the removal case is handled.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pausing stops the search, unregisters the PIN lookup listener and stops both tasks;
        // onResume does the reverse in the same order.
        directorySearch.pause();
        engine.protocol.listeners.remove(pinLookupManager);
        searchResultsTask.stop();
        updateButtonTask.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        directorySearch.resume();
        engine.protocol.listeners.add(pinLookupManager);
        searchResultsTask.start();
        updateButtonTask.start();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Every current result not yet checked goes into selectedUsers, and the adapter is
            // refreshed after each one. bindView sets the boxes with the listener detached, so
            // this runs no PIN lookup and adds nobody to the confirmed selection.
            case R.id.menu_select_all_contact:
                // Mark every search result as selected
                EnterpriseUserAdapter adapter = resultsAdapter;
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (!selectedUsers.contains(adapter.getItem(i))) {
                        selectedUsers.add((EnterpriseUser) adapter.getItem(i));
                        adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private final class EnterpriseUserAdapter extends BaseListAdapter {
        /**
         * Fires when a result's checkbox changes; the checkbox tag is its row view, which gives
         * the list position and so the user.
         */
        private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View listItem = (View) buttonView.getTag();
                if (listItem != null) {
                    int position = searchResultsList.getPositionForView(listItem);
                    final EnterpriseUser userItem = (EnterpriseUser) searchResultsList.getItemAtPosition(position);
                    // On check, every checked directory user without a valid pin, not just the new
                    // one, is gathered for a single lookup request.
                    if (isChecked) {
                        selectedUsers.add(userItem);

                        // Collect the regids for the next request
                        List<Long> regIdsToSendPinLookup = new ArrayList<Long>();
                        Iterator<EnterpriseUser> i = selectedUsers.iterator();
                        while (i.hasNext()) {
                            EnterpriseUser user = i.next();
                            if (user.kind == EnterpriseUser.Kind.DIRECTORY) {
                                DirectoryUser userDir = user.directoryUser;

                                // Add only if it has not been looked up before
                                if (!isValidPin(userDir.pin)) {
                                    regIdsToSendPinLookup.add(userDir.regId);
                                }
                            }
                        }

                        // When every checked user already has a pin the lookup is skipped and the
                        // checked set is copied into the selection at once.
                        if (regIdsToSendPinLookup.size() > 0) {
                            try {
                                // Whatever the argument, the lookup view is made visible. onResult
                                // and the catch below hide it again through hideLookupView.
                                setLookupVisible(false);
                                pinLookupManager.lookup(regIdsToSendPinLookup, new PinLookupManager.Callback() {
                                    @Override
                                    public void onResult(boolean success, HashMap<Long, String> regIdToPinMapIn) {
                                        hideLookupView();
                                        if (success) {
                                            regIdToPinMap.putAll(regIdToPinMapIn);

                                            Iterator<EnterpriseUser> i = selectedUsers.iterator();
                                            while (i.hasNext()) {
                                                EnterpriseUser user = i.next();
                                                if (user.kind == EnterpriseUser.Kind.DIRECTORY) {
                                                    DirectoryUser userDir = user.directoryUser;
                                                    if (!isValidPin(userDir.pin) && regIdToPinMapIn.containsKey(
                                                            userDir.regId)) {
                                                        userDir.pin = regIdToPinMapIn.get(userDir.regId);
                                                    }
                                                }
                                            }
                                        }

                                        // Drop the users whose pins could not be found
                                        final List<EnterpriseUser> pinInvalidUser = new ArrayList<EnterpriseUser>();

                                        Iterator i = selectedUsers.iterator();
                                        EnterpriseUser selectedUser = null;

                                        while (i.hasNext()) {
                                            selectedUser = (EnterpriseUser) i.next();

                                            if (!isValidPin(selectedUser.getPin())) {
                                                pinInvalidUser.add(selectedUser);
                                            }
                                        }

                                        selectedUsers.removeAll(pinInvalidUser);

                                        // The message depends on how many failed: one failure
                                        // names that user on a new line; several failures pick a
                                        // message by whether any checked user still has a valid
                                        // pin. For example three checked with two failing leaves
                                        // one valid, giving the multiple-failure text; all three
                                        // failing gives the all-failed text.
                                        int invalidCount = pinInvalidUser.size();
                                        if (invalidCount != 0) {
                                            String name = pinInvalidUser.get(0)
                                                                        .getDisplayName();
                                            name = "\n" + name;

                                            String s;
                                            if (invalidCount == 1) {
                                                s = getResources().getString(
                                                        R.string.enterprise_user_search_single_pin_lookup_failed, name);
                                            } else {
                                                // Check if there are still some users with valid pins (may have already been resolved)
                                                boolean hasValidPins = false;
                                                i = selectedUsers.iterator();
                                                while (i.hasNext()) {
                                                    selectedUser = (EnterpriseUser) i.next();

                                                    if (isValidPin(selectedUser.getPin())) {
                                                        hasValidPins = true;
                                                        break;
                                                    }
                                                }

                                                s = getResources().getString(hasValidPins ?
                                                                              R.string.enterprise_user_search_multiple_pin_lookup_failed :
                                                                              R.string.enterprise_user_search_all_pin_lookup_failed);
                                            }
                                            android.support.v7.app.AlertDialog.Builder alertBuilder =
                                                    new android.support.v7.app.AlertDialog.Builder(TeamChatSetupActivity.this,
                                                                        R.style.BBMAppTheme_dialog);
                                            alertBuilder.setMessage(s);
                                            alertBuilder.setPositiveButton(R.string.button_ok, null);
                                            alertBuilder.create().show();
                                        }
                                        // Runs after the dialog is shown, even when the lookup
                                        // failed, so users who kept a valid pin still reach the
                                        // selection.
                                        syncSelectionAfterLookup();
                                    }

                                    @Override
                                    public String getName() {
                                        return "regid_to_pin_lookup";
                                    }
                                });
                            } catch (Exception e) {
                                AppLogger.logDebug("error in searching: " + e);
                                hideLookupView();
                            }
                        } else {
                            syncSelectionAfterLookup();
                        }
                    } else {
                        // On uncheck, the user is removed from the checked set and, for a non-zero
                        // reg id, from the selection through its reg id index, which may hold a
                        // different object for the same person.
                        selectedUsers.remove(userItem);
                        if(userItem.getRegId() != 0) {
                            UserSelection selection = TeamChatSetupActivity.this.selection;
                            long regid = userItem.getRegId();
                            EnterpriseUser reg1 = selection.usersByRegId.get(regid);
                            if (reg1 != null) {
                                TeamChatSetupActivity.this.selection.removeUser(reg1);
                            }
                        }
                        resultsAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        public EnterpriseUserAdapter(Result<List<EnterpriseUser>> contactsResult) {
            super(contactsResult);
        }

        @Override
        protected Object getItemKey(Object item) {
            // Rows are keyed by user id, so the adapter can match items across list refreshes.
            return ((EnterpriseUser) item).getId(); // Hash it by id value
        }

        @Override
        public View newView(int position, View row, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(TeamChatSetupActivity.this);
            View resultView = inflater.inflate(R.layout.list_item_enterprise_user, parent, false);

            EnterpriseUserHolder holder = new EnterpriseUserHolder();
            holder.avatar = (AvatarView) resultView.findViewById(R.id.contact_avatar);
            holder.nameView = (TextView) resultView.findViewById(R.id.contact_name);
            holder.infoView = (TextView) resultView.findViewById(R.id.contact_info);
            holder.emailView = (TextView) resultView.findViewById(R.id.contact_email);
            holder.checkBox = (CheckBox) resultView.findViewById(R.id.select_contact_checkbox);
            // The checkbox keeps a reference to its row so checkListener can find the row's
            // position.
            holder.checkBox.setTag(resultView);
            holder.checkBox.setOnCheckedChangeListener(checkListener);

            resultView.setTag(holder);
            return resultView;
        }

        @Override
        public void bindView(View row, Object item) throws TaskException {
            boolean isChecked = false;
            final EnterpriseUser user = (EnterpriseUser) item;

            EnterpriseUserHolder holder = (EnterpriseUserHolder) row.getTag();
            holder.nameView.setText(user.getDisplayName());
            if (user.kind == EnterpriseUser.Kind.CONTACT) {
                holder.avatar.setContent(user.contact);
                holder.infoView.setVisibility(View.GONE);
                holder.emailView.setVisibility(View.GONE);
            } else {
                // Directory users with a linked contact show that contact's avatar; otherwise the
                // directory user's own avatar content is used.
                Contact2 contact = user.directoryUser.contact;
                if (contact == null) {
                    holder.avatar.setContent(user.directoryUser.getAvatarContent());
                } else {
                    holder.avatar.setContent(contact);
                }

                String infoText = user.directoryUser.info;
                holder.infoView.setText(infoText);
                holder.infoView.setVisibility(StringUtils.isEmpty(infoText) ? View.GONE : View.VISIBLE);

                // The email line appears only when it differs from the display name, so a name
                // that is the email is not shown twice.
                boolean isEmailVisible = !user.getDisplayName().equals(user.getEmail());
                if (isEmailVisible) {
                    holder.emailView.setText(user.getEmail());
                    holder.emailView.setVisibility(View.VISIBLE);
                } else {
                    holder.emailView.setVisibility(View.GONE);
                }
            }

            holder.checkBox.setVisibility(View.VISIBLE);

            // We need to check if it has been added as a checked item
            if (selectedUsers.contains(user)) {
                isChecked = true;
            }
            if (selection.isSelected(user.getRegId())) {
                isChecked = true;
            }
            // Detaching the listener while setting the state keeps recycled rows from triggering a
            // pin lookup or a removal during binding.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(isChecked);
            holder.checkBox.setOnCheckedChangeListener(checkListener);
            // The row's activated state mirrors the checkbox.
            row.setActivated(isChecked);
        }

        final class EnterpriseUserHolder {
            AvatarView avatar;
            TextView nameView;
            TextView infoView;
            TextView emailView;
            CheckBox checkBox;
        }
    }

    /**
     * Displays the confirmed participants using the same row layout as the results, with the
     * checkbox always hidden.
     */
    private final class SelectedUsersAdapter extends BaseListAdapter {
        public SelectedUsersAdapter(Result<List<EnterpriseUser>> contactsResult) {
            super(contactsResult);
        }

        @Override
        protected Object getItemKey(Object item) {
            return ((EnterpriseUser) item).getId(); // Hash it by id value
        }

        @Override
        public View newView(int position, View row, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(TeamChatSetupActivity.this);
            View resultView = inflater.inflate(R.layout.list_item_enterprise_user, parent, false);

            SelectedUserHolder holder = new SelectedUserHolder();
            holder.avatar = (AvatarView) resultView.findViewById(R.id.contact_avatar);
            holder.nameView = (TextView) resultView.findViewById(R.id.contact_name);
            holder.infoView = (TextView) resultView.findViewById(R.id.contact_info);
            holder.emailView = (TextView) resultView.findViewById(R.id.contact_email);
            holder.checkBox = (CheckBox) resultView.findViewById(R.id.select_contact_checkbox);
            holder.checkBox.setVisibility(View.GONE);

            resultView.setTag(holder);
            return resultView;
        }

        @Override
        public void bindView(View row, Object item) throws TaskException {
            final EnterpriseUser user = (EnterpriseUser) item;

            SelectedUserHolder holder = (SelectedUserHolder) row.getTag();
            holder.nameView.setText(user.getDisplayName());

            // The email is blanked when it matches the display name, so the check below hides the
            // email line.
            final boolean isEmailVisible = !user.getDisplayName().equals(user.getEmail());
            String emailText = isEmailVisible ? user.getEmail() : "";

            // Hide the email field if there is nothing to show
            if (StringUtils.isEmpty(emailText)) {
                holder.emailView.setText("");
                holder.emailView.setVisibility(View.GONE);
            } else {
                holder.emailView.setText(emailText);
                holder.emailView.setVisibility(View.VISIBLE);
            }

            // Contacts show their own avatar and never an info line; directory users show the
            // linked contact's avatar when there is one and the info line only when it is
            // non-empty.
            if (user.kind == EnterpriseUser.Kind.CONTACT) {
                holder.avatar.setContent(user.contact);
                hideInfo(holder);
            } else {
                DirectoryUser userDir = user.directoryUser;
                Contact2 contact = userDir.contact;
                if (contact == null) {
                    holder.avatar.setContent(userDir.getAvatarContent());
                } else {
                    holder.avatar.setContent(contact);
                }

                if (StringUtils.isEmpty(userDir.info)) {
                    hideInfo(holder);
                } else {
                    String infoText = userDir.info;
                    holder.infoView.setText(infoText);
                    holder.infoView.setVisibility(View.VISIBLE);
                }
            }

            // Hidden again on every bind as well as in newView.
            holder.checkBox.setVisibility(View.GONE);
        }

        /**
         * Clears the text as well as hiding the view, so a recycled row shows no stale info.
         */
        private void hideInfo(SelectedUserHolder holder) {
            holder.infoView.setText("");
            holder.infoView.setVisibility(View.GONE);
        }

        final class SelectedUserHolder {
            AvatarView avatar;
            TextView nameView;
            TextView infoView;
            TextView emailView;
            CheckBox checkBox;
        }
    }

    // Adds the selected users that can be invited to the final selection
    final void syncSelectionAfterLookup() {
        // Directory users need a pin that passes the validity check, while contacts need only a
        // non-empty pin. addUser ignores reg ids already present, so repeated calls add nobody
        // twice; both adapters are refreshed afterwards.
        for (EnterpriseUser user : selectedUsers) {
            //Pin valid - Add to the selection
            if ((user.kind == EnterpriseUser.Kind.DIRECTORY) && isValidPin(user.getPin())) {
                selection.addUser(user);
            } else if ((user.kind == EnterpriseUser.Kind.CONTACT)) {
                final Contact2 contact = user.contact;
                // Contacts are added only when their pin is not empty
                if (!StringUtils.isEmpty(contact.pin)) {
                    selection.addUser(user);
                }
            }
        }
        selectedUsersAdapter.notifyDataSetChanged();
        resultsAdapter.notifyDataSetChanged();
    }


    /**
     * Returns whether the parameter can be considered a valid PIN.
     *
     * @param pin Alleged PIN to validate
     * @return True if the Pin is valid.
     */
    private static boolean isValidPin(String pin) {
        // Null is rejected here before the invite helper's check runs.
        return pin != null && InviteHelper.isValidPin(pin);
    }

    /**
     * Show the live lookup control with the lookup in progress text
     */
    private void setLookupVisible(boolean visible) {
        if (!visible) {
            getResources().getColor(R.color.tech_tip_background);
        } else {
            getResources().getColor(R.color.transparent);
        }
        lookupView.setVisibility(View.VISIBLE);
    }

    /**
     * Dismiss the live lookup control with the lookup in progress text
     */
    final void hideLookupView() {
        // Called when a search finishes or fails and when a PIN lookup ends or throws.
        lookupView.setVisibility(View.GONE);
    }

    /**
     * Holds the confirmed participants: the list feeds the sorted view and the JSON request list,
     * and the reg id index allows one user per reg id.
     */
    public final class UserSelection {
        /* List of users the user is considering to invite */
        AdList<EnterpriseUser> users = new AdList<EnterpriseUser>();

        /* Sorted users */
        SortedListResult<EnterpriseUser> sortedUsers = new SortedListResult(users) {
            @Override
            public int compare(Object object1, Object object2) throws TaskException {
                return compareByName((EnterpriseUser) object1, (EnterpriseUser) object2);
            }
        };

        /* Hashtable for faster lookups against the id value */
        Hashtable<Long, EnterpriseUser> usersByRegId = new Hashtable<Long, EnterpriseUser>();

        public void addUser(EnterpriseUser user) {
            // A second user with the same reg id is ignored and the first one is kept.
            if (!usersByRegId.containsKey(user.getRegId())) {
                users.add(user);
                usersByRegId.put(user.getRegId(), user);
            }
        }

        /**
         * Removes the user from the list and the reg id entry from the index, so isSelected turns
         * false for that reg id.
         */
        public void removeUser(EnterpriseUser user) {
            users.remove(user);
            usersByRegId.remove(user.getRegId());
        }

        public boolean isSelected(long id) {
            return usersByRegId.containsKey(id);
        }

        /**
         * Users with a tokenized user URI are sent by that URI alone; the others are sent by reg
         * id, pin and display name. An entry that fails to build is left out, so the list may be
         * shorter than the selection.
         */
        public List<JSONObject> toJsonList() {
            ArrayList<JSONObject> userJsonList = new ArrayList<JSONObject>();

            for (final EnterpriseUser user : users.get()) {
                final String tokenizedId = user.getUserUri();
                final String pin = user.getPin();
                final long regId = user.getRegId();
                final String displayName = user.getDisplayName();

                JSONObject json;
                if (tokenizedId == null) {
                    json = buildRegIdJson(regId, pin, displayName);
                } else {
                    json = buildUserUriJson(tokenizedId);
                }
                if (json != null) {
                    userJsonList.add(json);
                }
            }

            return userJsonList;
        }

        private JSONObject buildUserUriJson(String tokenizedId) {
            JSONObject entry = new JSONObject();

            try {
                // On a JSONException the entry becomes null and toJsonList skips it.
                entry.put("userUri", tokenizedId);
            } catch (JSONException e) {
                entry = null;
            }

            return entry;
        }

        private JSONObject buildRegIdJson(long regId, String pin, String displayName) {
            JSONObject entry = new JSONObject();

            try {
                entry.put("regId", regId);
                entry.put("pin", pin);
                entry.put("displayName", displayName);
                // Every reg id entry asks for protection, so these participants are added as
                // protected contacts.
                entry.put("applyProtected", true);
            } catch (JSONException e) {
                entry = null;
            }

            return entry;
        }
    }
}
