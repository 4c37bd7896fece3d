/*
 * Lets the user pick contacts and start a multi-person chat, create a new group with its first
 * chat, or add a named chat to an existing group when opened with a group URI. Contacts flow from
 * the main model through a category filter (contactList), then a search-text filter
 * (filteredContacts), into the selectable RecyclerView adapter. Taps and long presses toggle
 * selection, checked against group or multi-person size limits. The Start menu item sends one of
 * three requests. Group requests carry a random cookie that groupEventListener matches against
 * requestId; after a group is created, GroupCreateTask waits for the new group before inviting
 * members and opening its chat.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.PYK.LocalContact;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.model.Category;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.AdFilter;
import com.welbetia.conversation.format.ContactSearchList;
import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.invite.InviteHelper;
import com.welbetia.models.GroupCreateEvent;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.adapters.SelectableListAdapter;
import com.welbetia.ui.decoration.ListDividerDecoration;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StartGroupChatActivity extends BaseActivity {

    private static final String TAG = "StartGroupChatActivity";

    private MenuItem startMenuItem;
    private SearchView contactSearchView;
    private RecyclerView targetList;
    private ContactListAdapter adapter;
    private View createRoot;
    private CheckBox createCheckBox;
    private EditText createEditText;
    private Spinner categorySpinner;
    private Toolbar toolbar;
    /**
     * Category filter for contactList: -1 shows every non-chatbot contact, -2 shows only phone or
     * cloud contacts, and any other value is a category id matched through contactGroupMap.
     */
    private long selectedGroupId = -1L;
    private View noContactsView;
    private View maxParticipantsView;
    private GroupCreateTask groupCreateTask;
    private GestureDetectorCompat gestureDetector;
    /**
     * Cookie of the pending group request, compared with the cookie echoed in service events; set
     * to null once the listAdd reply is handled.
     */
    private String requestId;
    private View progressView;
    /**
     * Re-read in onCreate, but contactList below is built with the value read here during field
     * initialization.
     */
    private boolean showPhoneContacts = Alaska.getSettings().isPhoneContactsEnabled();
    /** Max number of participants in MPC */
    private int mpcMaxMembership = 250;
    /**
     * Defaults stand until refreshTask replaces them with the loader values; both are counted
     * against selected contacts plus one for the local user.
     */
    private int maxGroupMembership = 50;
    private int maxGroupLimit = 30;
    /**
     * Caps the chat name at 20 characters while the create-group box is checked and 128 otherwise.
     */
    private MaxLengthWatcher nameInputFilter;

    /**
     * Empty unless the activity was opened for a group or a just-created group's URI arrived in a
     * listAdd event; GroupCreateTask polls it.
     */
    private ObservableValue<String> groupUri = new ObservableValue<String>("");

    /**
     * Disposed in onPause but not recreated in onResume, so later reads use the same loader
     * instances.
     */
    private Loader<Integer> currentGroupCount = Alaska.getBbidModel().getGroupCountLoader();
    private Loader<Integer> maxGroupCount = Alaska.getBbidModel().getMaxGroupCountLoader();
    private Loader<Map<String, Long>> contactGroupMap = Alaska.getMainModel().loadContactGroups();
    /**
     * Field initializers run before onCreate, so this loader is created with the account setting
     * read when showPhoneContacts is initialized.
     */
    private AdFilter<ContactItem> contactList = new AdFilter<ContactItem>(Alaska.getMainModel().getContactItems(showPhoneContacts)) {
        @Override
        protected boolean accept(ContactItem contact) throws TaskException {
            // A contact passes only if a branch below sets result to true; chatbots and unmatched
            // kinds stay false whenever a specific category is selected.
            boolean result = false;
            if (selectedGroupId == -1L) {
                // show all: not chat bot
                result = contact.kind != ContactItem.Kind.CHATBOT;
            } else {
                switch (contact.kind) {
                    case USER:
                        String key = contact.contact.uri;
                        // Users appear only if the map assigns them a category, e.g. with
                        // selectedGroupId 7 a user mapped to 7 passes, while a user with no entry
                        // (null) or mapped to 3 is hidden.
                        Long contactGroup = contactGroupMap.get().get(key);
                        if (contactGroup != null) {
                            result = (contactGroup == selectedGroupId);
                        }
                        break;
                    case LOCAL_CONTACT:
                    case CLOUD_DS_USER:
                        // show only phone contacts for the special (-2) category, none others
                        result = selectedGroupId == -2L;
                        break;
                }
            }
            return result;
        }
    };

    /**
     * Applies the search query on top of the category filter; the adapter reads its items only
     * from this list.
     */
    private ContactSearchList<ContactItem> filteredContacts = new ContactSearchList<ContactItem>(contactList) {
        @Override
        public String getSearchText(Object item) {
            // Items are matched against their key(), so the search matches whatever text key()
            // returns.
            return ((ContactItem) item).key();
        }
    };

    /**
     * Empty until categoriesTask succeeds; after that it holds at least the "all" entry, which
     * keeps onResume from reloading it.
     */
    private List<Category> categories = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_group_chat);
        setTitle("");
        // The extra switches the Start action into the add-a-chat-to-group branch of
        // onOptionsItemSelected.
        if (getIntent().hasExtra("groupUri")) {
            // opened for a group (its chat list's Start chat): the chat started is one of its chats
            groupUri.set(getIntent().getStringExtra("groupUri"));
        }
        showPhoneContacts = Alaska.getSettings().isPhoneContactsEnabled();
        mpcMaxMembership = getResources().getInteger(R.integer.mpc_max_membership);
        toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        if(toolbar!=null) {
            setToolbar(toolbar, "", true, false);
        }
        categorySpinner = (Spinner)findViewById(R.id.category_spinner);
        targetList = (RecyclerView) findViewById(R.id.start_group_chat_target_list);
        createRoot = findViewById(R.id.start_group_chat_create_root);
        createCheckBox = (CheckBox) findViewById(R.id.start_group_chat_create_checkbox);
        createEditText = (EditText) findViewById(R.id.start_group_chat_create_edit_text);
        noContactsView = findViewById(R.id.no_contacts_message);
        maxParticipantsView = findViewById(R.id.max_group_participants_message);
        progressView = findViewById(R.id.progress_bar_view);
        createCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The limits hint is shown only while the box is checked; setChecked(false) below
                // re-enters this listener with isChecked false, which hides it again and restores
                // the 128-character cap.
                maxParticipantsView.setVisibility(isChecked? View.VISIBLE: View.GONE);
                if (isChecked) {
                    String groupNameLength = createEditText.getText().toString();
                    // A name longer than 20 characters blocks group creation, e.g. a 25-character
                    // name unchecks the box and shows the limit toast.
                    if(!TextUtils.isEmpty(groupNameLength) && groupNameLength.length() > 20) {
                        createCheckBox.setChecked(false);
                        UiUtils.showToast(StartGroupChatActivity.this, getString(R.string.start_group_chat_activity_max_group_name_size_limit, 20));
                    } else if(currentGroupCount.get() > maxGroupLimit) {
                        createCheckBox.setChecked(false);
                        UiUtils.showToast(StartGroupChatActivity.this, getString(R.string.group_max_limit, maxGroupLimit));
                    } else {
                        // The +1 counts the local user, so with a limit of 50 and 50 contacts
                        // selected (51 members) the box cannot be checked.
                        if ((adapter.getSelectedCount() + 1) > maxGroupMembership) {
                            createCheckBox.setChecked(false);
                            UiUtils.showToast(StartGroupChatActivity.this, getString(R.string.start_group_chat_activity_max_group_membership_size_limit_enabling_checkbox, maxGroupMembership));
                        } else {
                            nameInputFilter.maxLength = 20;
                        }
                    }
                } else {
                    nameInputFilter.maxLength = 128;
                }
            }
        });
        // Attached after the checkbox listener is registered; that listener changes maxLength on
        // this instance.
        nameInputFilter = MaxLengthWatcher.attachTo(createEditText, 128);
        adapter = new ContactListAdapter(this, targetList);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        targetList.setLayoutManager(lm);
        targetList.addItemDecoration(new ListDividerDecoration(this));
        targetList.setAdapter(adapter);
        // The gesture detector decides which touches count as taps; returning its result lets a
        // recognized tap be consumed before child views see it.
        targetList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) { }
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
        });

        // Both single taps and long presses toggle the contact under the finger.
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                selectContactAt(e);
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                selectContactAt(e);
            }
        });
    }

    /**
     * Toggles the contact under the touch point, then undoes the toggle if the new selection
     * breaks the active size limit. The limit is maxGroupMembership when the create-group box is
     * checked and mpcMaxMembership otherwise. Each time, the toolbar title, category spinner and
     * Start item are updated to match the selection count.
     */
    public void selectContactAt(MotionEvent e) {
        int pos = targetList.getChildAdapterPosition(targetList.findChildViewUnder(e.getX(), e.getY()));
        boolean isSelected = adapter.toggleSelection(pos);
        // Only a newly selected item can exceed a limit; deselecting never triggers the undo.
        if(isSelected && createCheckBox.isChecked() && adapter.getSelectedCount() + 1 > maxGroupMembership) {
            adapter.toggleSelection(pos); // undo
            UiUtils.showToast(StartGroupChatActivity.this, getString(R.string.start_group_chat_activity_max_group_membership_size_limit, maxGroupMembership));
        } else if(isSelected && !createCheckBox.isChecked() && adapter.getSelectedCount() + 1 > mpcMaxMembership) {
                adapter.toggleSelection(pos); // undo
                UiUtils.showToast(StartGroupChatActivity.this, getString(R.string.start_group_chat_activity_max_mpc_membership_size_limit, mpcMaxMembership));
        } else {
            // With a selection the spinner is hidden and the title shows the count; clearing the
            // selection restores the spinner and disables Start.
            if (adapter.getSelectedCount() > 0) {
                String title = getString(R.string.start_group_chat_activity_selected_contacts, adapter.getSelectedCount());
                toolbar.setTitle(title);
                categorySpinner.setVisibility(View.GONE);
                if(startMenuItem!=null) {
                    startMenuItem.setEnabled(true);
                }
            } else {
                toolbar.setTitle("");
                categorySpinner.setVisibility(View.VISIBLE);
                if(startMenuItem!=null) {
                    startMenuItem.setEnabled(false);
                }
            }
        }
    }

    /**
     * Stops both tasks and releases the group-count and contact-group loaders while the screen is
     * hidden.
     */
    @Override
    protected void onPause() {
        refreshTask.stop();
        categoriesTask.stop();
        currentGroupCount.dispose();
        contactGroupMap.dispose();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTask.start();
        // Categories are loaded once; later resumes reuse the spinner built by the first
        // successful run.
        if (categories.isEmpty()) {
            categoriesTask.start();
        }
    }

    /**
     * Also stops a pending group creation and detaches the service listener, so no reply arrives
     * for a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        contactList.dispose();
        filteredContacts.dispose();
        if (groupCreateTask != null) {
            groupCreateTask.stop();
        }
        Alaska.getBbidNativeModel().removeListener(groupEventListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(menu==null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_start_group_chat, menu);
        // Search wiring is skipped when the inflated menu has no search item; startMenuItem then
        // stays null, which selectContactAt checks for.
        if (menu.findItem(R.id.menu_contact_search) != null) {
            startMenuItem = menu.findItem(R.id.menu_start_group_chat);
            MenuItem item = menu.findItem(R.id.menu_contact_search);
            contactSearchView = (SearchView)MenuItemCompat.getActionView(item);

            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Do Nothing
                    return true;
                }

                // Closing search resets the spinner to position 0, the "all" entry, which sets
                // selectedGroupId back to -1 through the spinner listener.
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Revert back to Start Group Chat
                    if (categorySpinner != null) {
                        categorySpinner.setSelection(0);
                    }
                    return true;
                }
            });

            contactSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Returning false leaves submit handling to the SearchView default; filtering
                    // already happens on each keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String queryText) {
                    // Each keystroke re-filters the list and redraws the whole adapter.
                    filteredContacts.setQuery(queryText);
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });
            UiUtils.initSearchView();
            contactSearchView.setQueryHint(getString(R.string.contacts_search));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Start item picks one of three paths: add a chat to the existing group, create a new
     * group, or start a multi-person chat. Every path needs a chat name that is not blank.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_start_group_chat:
                List<ContactItem> targets = adapter.getSelectedItems();
                boolean createGroup = createCheckBox.isChecked();
                String chatName = createEditText.getText().toString();
                // Whitespace-only names are rejected with a centered toast, before any limit
                // checks run.
                if(chatName.trim().isEmpty()) {
                    UiUtils.showToast(this, getString(R.string.invalid_group_chat_name), Gravity.CENTER, 0, 100, Toast.LENGTH_LONG);
                    return true;
                }
                // In the group branch, selected contacts are ignored; only the name is sent, and
                // the chat opens when the matching listAdd event arrives.
                if (!TextUtils.isEmpty(groupUri.get())) {
                    // A new chat of the group, named as the user named it; it opens once the core
                    // has made it.
                    Alaska.getBbidNativeModel().addListener(groupEventListener);
                    progressView.setVisibility(View.VISIBLE);
                    // A fresh cookie per request lets the listener ignore replies to other
                    // requests.
                    requestId = UUID.randomUUID().toString();
                    ServiceMessage newChat = ContactStore.GroupRequestBuilder.create(Collections.singletonList(
                            new JSONObject(Collections.singletonMap("title", chatName))), "groupConversation").withGroupUri(groupUri.get());
                    try {
                        // If the cookie cannot be stored the request is still sent, and the
                        // listener will not match its reply.
                        newChat.data.put("cookie", requestId);
                    } catch (JSONException e) {
                        UiLogger.logError(e);
                    }
                    Alaska.getBbidModel().send(newChat);
                    return true;
                }
                // Too many members for a group quietly downgrades the request to a multi-person
                // chat instead of rejecting it, e.g. 60 contacts with a limit of 50.
                if ((targets.size() + 1) > maxGroupMembership && createGroup) {
                    createGroup = false;
                }

                // A multi-person chat is capped too, with the local user again counted as the +1.
                if ((targets.size() + 1) > mpcMaxMembership) {
                    UiUtils.showToast(StartGroupChatActivity.this, getString(R.string.start_group_chat_activity_max_mpc_membership_size_limit, mpcMaxMembership));
                    return true;
                }

                // Targets are split by kind: registered users go in as URIs (tagged), phone and
                // cloud contacts as local ids (untagged).
                ArrayList<String> tagged = new ArrayList<>();
                ArrayList<String> untagged = new ArrayList<>();
                ArrayList<String> syncIds = new ArrayList<>();
                boolean recruit = true;
                for (ContactItem target : targets) {
                    switch (target.kind) {
                        case USER:
                            String userId = target.contact.uri;
                            tagged.add(userId);
                            // recruit stays true only if every target is a registered user with a
                            // passphrase available; any phone or cloud contact clears it.
                            if (!PassphraseUtil.isAvailable(target.contact)) {
                                recruit = false;
                            }
                            break;
                        case LOCAL_CONTACT:
                        case CLOUD_DS_USER:
                            untagged.add(target.localContactId());
                            recruit = false;
                            break;
                    }
                    syncIds.add(target.key());
                }
                // Group creation uses >= against the loaded maximum, e.g. 30 existing groups with
                // a maximum of 30 is refused.
                if(createGroup) {
                    if (currentGroupCount.get() >= maxGroupCount.get()) {
                        UiUtils.showToast(this, String.format(getString(R.string.group_max_limit), maxGroupCount.get()),
                            Gravity.TOP, 0, 100, 1);
                        return true;
                    }
                    if (TextUtils.isEmpty(chatName)) {
                        UiLogger.logError("%s: Chat name is empty, this should never happen.", TAG);
                        return true;
                    }
                    // The listener must be registered before sending, so the listAdd reply
                    // carrying requestId is not missed.
                    Alaska.getBbidNativeModel().addListener(groupEventListener);
                    progressView.setVisibility(View.VISIBLE);
                    requestId = UUID.randomUUID().toString();
                    // Requests a new group named after the chat, with offset 0 and the localized
                    // general-discussion topic.
                    Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.create(true, requestId, chatName).withOffset(0L)
                        .withTopic(getString(R.string.group_chat_general_discussion)));

                    // The first argument is the untagged local ids and the second the tagged user
                    // URIs; the task runs alongside the listener and waits for groupUri.
                    groupCreateTask = new GroupCreateTask(untagged, tagged);
                    groupCreateTask.start();
                } else {

                    // Guards against starting a multi-person chat with nobody selected.
                    int p_numContacts = untagged.size() + tagged.size();
                    if(p_numContacts<=0){
                        UiLogger.logWarning("cannot start mpc since the total select number < 1", getClass());
                        return true;
                    }

                    // The client chooses the conversation URI, so it can open the conversation
                    // screen right away without waiting for a reply.
                    String newId = "bbmpim://conversation/" + MessageFormatter.generateRandomId();
                    // Tell the message channel to create a new conversation
                    ChannelConstants.ChannelKind.NewConversationRequest channel = DataStore.AppRequestFactory.createNewConversation(newId, JsonConverter.toJsonList(untagged, tagged));
                    if (!TextUtils.isEmpty(chatName)) {
                        // Names over 128 characters are truncated to their first 128.
                        channel.setName(chatName.length() > 128 ? chatName.substring(0, 128) : chatName);
                    }
                    // The chat is marked private only when every member is a passphrase-capable
                    // user, as computed in the loop above.
                    if (recruit) {
                        channel.setPrivate(true);
                    }
                    Alaska.getMainModel().send(channel);
                    Alaska.getEventTracker().trackCreate(newId, p_numContacts);

                    // Navigate to the new conversation
                    Intent conversationIntent = new Intent(StartGroupChatActivity.this, ConversationActivity.class);
                    conversationIntent.putExtra("conversation_uri", newId);
                    startActivity(conversationIntent);

                    // Finish this activity
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set once the group's chat opening is scheduled, so a later run of GroupCreateTask does not
     * open it again.
     */
    private boolean conversationLaunched;
    /**
     * Handles replies to group requests from the native service. Error events end the request with
     * a toast. A listAdd event whose cookie equals requestId either opens the new group chat or
     * records the new group's URI for GroupCreateTask. In both cases the listener then removes
     * itself.
     */
    private final EventListener groupEventListener = new EventListener() {
        @Override
        public void onResync() {

        }

        @Override
        public void onEvent(ServiceMessage serviceMessage) {

            try {
                String type = serviceMessage.type;
                // getString throws JSONException when the payload has no cookie, so such events
                // fall into the catch below and hide the progress view.
                String cookie = serviceMessage.payload.getString("cookie");
                JSONObject payload = serviceMessage.payload;

                // Errors are handled only while group chat is enabled and only for this request's
                // cookie; an Unspecified error code is ignored and the request stays pending.
                if(UiUtils.isGroupChatEnabled() && "groupCreateError".equals(serviceMessage.type)) {
                    GroupCreateEvent message = new GroupCreateEvent(serviceMessage.getPayload());
                    if (!cookie.equals(requestId) || GroupCreateEvent.ErrorCode.Unspecified.equals(message.errorCode)) {return;}
                    Alaska.getBbidNativeModel().removeListener(this);
                    UiLogger.logDebug(TAG + "new group creation failed: " + message.errorCode.toString());
                    if(progressView!=null) {
                        progressView.setVisibility(View.GONE);
                    }
                    UiUtils.showToast(StartGroupChatActivity.this, Alaska.getAppContext().getString(R.string.start_group_chat_activity_create_failed));
                }

                // Bbid sends cookie back
                else if (requestId.equals(cookie)) {

                    // Only listAdd is treated as completion; other event types with this cookie
                    // leave the listener waiting.
                    if ("listAdd".equals(type)) {
                        if(progressView!=null) {
                            progressView.setVisibility(View.GONE);
                        }
                        if (payload != null) {
                            // Only the first element of the list is used as the created item.
                            JSONArray uris = payload.getJSONArray("elements");
                            JSONObject obj = (JSONObject)uris.get(0);
                            String newUri = obj.getString("uri");
                            // An empty URI ends the request as a failure, but the listener still
                            // detaches below.
                            if (TextUtils.isEmpty(newUri)) {
                                UiLogger.logWarning(TAG + "new group creation failed: uri is empty");
                                UiUtils.showToast(StartGroupChatActivity.this, Alaska.getAppContext().getString(R.string.start_group_chat_activity_create_failed));
                            } else if ("groupConversation".equals(payload.optString("type"))) {
                                // the group's new chat opens
                                ChatLogUtils.openConversation(StartGroupChatActivity.this, groupUri.get(), newUri);
                                // A chat added to an existing group opens directly, and this
                                // screen closes.
                                finish();
                            } else {
                                UiLogger.logDebug(TAG + "new group creation finished, starting conversation");
                                // For a new group, publishing its URI is what lets GroupCreateTask
                                // move past its wait.
                                groupUri.set(newUri);
                            }
                        }
                        // Clearing requestId after removal stops a repeated reply with the same
                        // cookie from matching again.
                        Alaska.getBbidNativeModel().removeListener(this);
                        requestId = null;
                    }
                }
            } catch (JSONException e) {
                // Parse failures are logged and the spinner hidden, but the listener stays
                // registered.
                UiLogger.logError(e);
                UiLogger.logError("Unable to parse incoming protocol message:\n" + serviceMessage.toString());
                if(progressView!=null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Started on every resume; refreshes the membership and group-count limits, switches between
     * the list and the empty message, and hides the create-group box when there are no phone
     * contacts.
     */
    private BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            // maxGroupLimit reads the same max-group-count loader that the Start action checks, so
            // both group-count checks compare against one maximum.
            maxGroupMembership = Alaska.getBbidModel().getMaxGroupMembershipLoader().get();
            maxGroupLimit = Alaska.getBbidModel().getMaxGroupCountLoader().get();

            if(filteredContacts.get().size()>0){
                targetList.setVisibility(View.VISIBLE);
                noContactsView.setVisibility(View.GONE);
            } else {
                noContactsView.setVisibility(View.VISIBLE);
                targetList.setVisibility(View.GONE);
            }

            // Hiding the box also unchecks it, so a hidden box can never leave the group path
            // selected.
            boolean noPhoneContacts = Alaska.getMainModel().hasNoPhoneContacts();
            createCheckBox.setVisibility(noPhoneContacts? View.GONE: View.VISIBLE);
            if (noPhoneContacts) {
                createCheckBox.setChecked(false);
            }
        }
    };

    /**
     * Builds the category spinner; a failed query returns false so the task is not marked done,
     * and the list is rebuilt from scratch on success.
     */
    private TaskRunner categoriesTask = new TaskRunner() {

        @Override
        protected boolean runUntilTrue() throws TaskException {

            QueryResult<Category> categoriesResult = Alaska.getMainModel().getList(DataStore.ListType.CATEGORIES);
            if (categoriesResult.isError()) {
                return false;
            }

            // Copies the query result so the synthetic entries added next do not change the
            // model's list.
            categories = new ArrayList<>(categoriesResult.get());
            Category allContacts = new Category();
            allContacts.id = -1;
            allContacts.name = getString(R.string.update_all);
            // Index 0 is always the "all" entry with id -1, which the search-collapse handler and
            // the closed spinner label rely on.
            categories.add(0, allContacts);

            // The phone-contacts entry (id -2) goes at the end and only when phone contacts were
            // enabled as read during field initialization.
            if (showPhoneContacts) {
                Category recommendations = new Category();
                recommendations.id = -2;
                recommendations.name = getString(R.string.outer_circle_category_phone_contacts);
                categories.add(recommendations);
            }

            ArrayList<String> categoryNames = new ArrayList<>();
            for (Category category : categories) {
                categoryNames.add(MessageFormatter.categoryName(category));
            }

            // getView draws only the closed spinner, so the closed spinner shows the "start group
            // chat" title at position 0, while the dropdown rows use their category names.
            ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<String>(StartGroupChatActivity.this,
                    R.layout.nav_spinner_item, categoryNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Call original implementation to let it deal with ViewHolder pattern
                    View v = super.getView(position, convertView, parent);
                    TextView text1 = (TextView)v.findViewById(android.R.id.text1);
                    if (position == 0) {
                        text1.setText(getString(R.string.start_group_chat));
                    } else {
                        text1.setText(getItem(position));
                    }
                    return v;
                }
            };
            // Dropdown rows use a separate layout from the closed spinner.
            categoriesAdapter.setDropDownViewResource(R.layout.nav_spinner_dropdown_item);
            categorySpinner.setAdapter(categoriesAdapter);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map one-to-one onto categories, since the adapter was built from
                    // the same list in order.
                    if (position < categories.size()) {
                        selectedGroupId = categories.get(position).id;
                        contactList.refresh();
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With nothing selected the filter falls back to all contacts.
                    selectedGroupId = -1;
                    contactList.refresh();
                    adapter.notifyDataSetChanged();
                }
            });
            return true;
        }

    };

    /**
     * Adds the selected people to a newly created group once it exists, then opens its chat and
     * closes the screen. runUntilTrue returns true only after the invites are sent; until then it
     * returns false.
     */
    private final class GroupCreateTask extends TaskRunner {

        private List<String> userIds;
        private List<String> pendingIds;

        /**
         * userIds receives the first argument and pendingIds the second; at the call site these
         * are the untagged local ids and the tagged user URIs.
         */
        public GroupCreateTask(List<String> addRequested, List<String> userIds) {
            this.userIds = addRequested;
            this.pendingIds = userIds;
        }

        @Override
        protected boolean runUntilTrue() throws TaskException {
            boolean result = false;

            // userIds go into the invite list unchanged; pendingIds are added only after each
            // contact's trust state is checked.
            ArrayList<String> memberList = new ArrayList<>();
            if (userIds != null) {
                memberList.addAll(userIds);
            }

            boolean invitePending = false;
            if (pendingIds != null) {
                for (String pendingId : pendingIds) {
                    Contact2 user = Alaska.getMainModel().getContact(pendingId);
                    // A MAYBE trust state blocks the whole run; YES adds the contact's first tag;
                    // any other state leaves the contact out of the invite.
                    if (user.trustState == TriState.MAYBE) {
                        invitePending = true;
                    } else if (user.trustState == TriState.YES) {
                        memberList.add(MessageFormatter.firstTag(user));
                    }
                }
            }

            // Invites wait for the group URI from the listAdd event and for the group's membership
            // to become something other than MAYBE.
            if (!invitePending) {
                final String uri = groupUri.get();
                if (!TextUtils.isEmpty(uri)) {
                    Group group = Alaska.getBbidModel().getGroup(uri);
                    if (group.membership != TriState.MAYBE) {
                        final String groupName = group.name;
                        // Invites go out using the group's stored name, not the name typed here.
                        InviteHelper.getInstance(StartGroupChatActivity.this).sendGroupInvite(uri, groupName, memberList);
                        final ListenableFuture<String> future = ChatLogUtils.loadChatLog(uri);
                        // Opening the chat waits for the chat-log future; directExecutor runs the
                        // listener on whichever thread completes the future.
                        if (!conversationLaunched) {
                            UiLogger.logDebug(TAG + "new group creation finished: launchGroupConversation");
                            future.addListener(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String chatLinkKey = future.get();
                                        ChatLogUtils.openConversation(StartGroupChatActivity.this, uri, chatLinkKey);
                                    } catch (Exception e) {
                                        UiLogger.logError(e);
                                    }
                                }
                            }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
                        }
                        // Marked and finished even when the chat was already opened, so repeated
                        // completions do nothing more.
                        conversationLaunched = true;
                        StartGroupChatActivity.this.finish();
                        result = true;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Shows the filtered contacts with name, avatar, optional protected icon and status; selection
     * state comes from SelectableListAdapter.
     */
    final class ContactListAdapter extends SelectableListAdapter {

        public ContactListAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        /**
         * Every row uses the same holder type, matching the constant view type below.
         */
        @Override
        public BindableItem<ContactItem> createViewHolder(int viewType) {
            return new BindableItem<ContactItem>() {
                private TextView nameView;
                private AvatarView avatarView;
                private TextView statusView;

                @Override
                public View createView(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(StartGroupChatActivity.this).inflate(R.layout.list_item_select_contact, parent, false);

                    nameView =(TextView)itemView.findViewById(R.id.contact_name);
                    avatarView = (AvatarView)itemView.findViewById(R.id.contact_photo);
                    statusView = (TextView)itemView.findViewById(R.id.contact_status);
                    itemView.setClickable(true);

                    return itemView;
                }

                @Override
                public void bind(final ContactItem contact, int position) throws TaskException {
                    // Cloud users are drawn from their Contact2 record like registered users;
                    // local phone contacts use only name and avatar.
                    if (contact.kind == ContactItem.Kind.USER || contact.kind == ContactItem.Kind.CLOUD_DS_USER) {
                        Contact2 user = contact.contact;
                        nameView.setText(MessageFormatter.rawDisplayName(user));

                        Drawable drawable = null;
                        // The protected icon is drawn left of the name; passing null clears it on
                        // reused rows.
                        if (PassphraseUtil.isProtected(user)) {
                            drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_protected, null);
                        }
                        nameView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                        avatarView.setContent(user);

                        String statusText = MessageFormatter.statusText(StartGroupChatActivity.this, user);

                        // Rows with an empty status text hide the status line to save its height.
                        if (!statusText.isEmpty()) {
                            statusView.setText(statusText);
                            statusView.setVisibility(View.VISIBLE);
                        } else {
                            statusView.setVisibility(View.GONE);
                        }
                    } else if (contact.kind == ContactItem.Kind.LOCAL_CONTACT) {
                        LocalContact contact_ = contact.localContact;
                        nameView.setText(contact_.name);
                        avatarView.setContent(contact_);
                        statusView.setVisibility(View.GONE);
                        nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                }

                // Clears the avatar and texts so a reused row shows no stale contact.
                @Override
                public void recycle() {
                    avatarView.clear();
                    statusView.setText("");
                    nameView.setText("");
                }
            };
        }

        /**
         * Ids are positions, so they change whenever the filter or search changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return filteredContacts.get().size();
        }

        /**
         * Returns null when the list is empty or the position is out of range, e.g. position 5 in
         * a 5-item list.
         */
        @Override
        public Object getItemAt(int position) {
            if (filteredContacts != null) {
                int count = filteredContacts.get().size();
                return  (count == 0 || position < 0 || count <= position) ? null : filteredContacts.get().get(position);
            }
            return null;
        }
    }
}
