/*
 * Lets the user pick several contacts and send one message to all of them as a broadcast.
 * Recipients are kept in selectedUris. They come from the start intent's extras, from search
 * suggestions and from the contact picker launched with request code 0. InviteTagAdapter shows
 * them as tags in a grid, while SuggestionAdapter lists contacts filtered by searchText. Text
 * watchers copy the search and message text into observable values, which two background tasks
 * read to show the suggestion list and to enable the send button; the tasks are started in
 * onResume and stopped in onPause. The done button sends one request flagged as broadcast with
 * every selected uri, shows a count toast and closes, while emoticonPickerVisible coordinates the
 * emoticon picker with the soft keyboard.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.ProtocolMessages.Requests.MessageRequest;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.AdFilter;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.CustomGridView;
import com.welbetia.ui.CustomListView;
import com.welbetia.ui.EmoticonPicker;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.AdList;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BroadcastActivity extends BaliWatchedActivity {

    private CustomListView suggestionList;
    private SuggestionAdapter suggestionAdapter;
    private CustomGridView selectedGrid;
    private InviteTagAdapter selectedAdapter;
    private LinearLayout contactAddButton;
    private EditText searchInput;
    private EditText messageInput;
    /**
     * keyboardButtonArea is shown when the emoticon picker opens and hidden again by
     * hideEmoticonPicker; emoticonButtonArea starts hidden and is shown while the message editor
     * is in use with the picker closed.
     */
    LinearLayout keyboardButtonArea;
    LinearLayout emoticonButtonArea;
    private ImageButton keyboardButton;
    private ImageButton emoticonButton;
    EmoticonPicker emoticonPicker;
    private ButtonToolbar buttonToolbar;

    /**
     * Main model contacts narrowed by the accept method set up in onCreate; it is the suggestion
     * adapter's source and is read by suggestionVisibilityUpdater to count matches.
     */
    private AdFilter<Contact2> contactList;

    /**
     * Uris of the chosen recipients in the order added; it backs the tag grid, drives the send
     * button, and is copied both as the picker's exclusion list and as the request's recipient
     * list.
     */
    final AdList<String> selectedUris = new AdList<String>();
    /**
     * Uri of the tag the user last tapped, or empty when none; bindView shows the delete button
     * only on the tag whose uri equals this value.
     */
    final ObservableValue<String> selectedContact = new ObservableValue<String>("");

    /**
     * Main-thread handler for the delayed picker and layout steps, each posted with a 200 ms
     * delay.
     */
    private final Handler handler = new Handler();
    /**
     * True while the emoticon picker is showing; the show and hide paths check it first so a
     * repeated tap does not apply the same state twice.
     */
    boolean emoticonPickerVisible = false;

    ViewGroup rootView;
    /**
     * Hides the soft keyboard when a touch starts on the root layout; returning false leaves the
     * event unconsumed, so it still goes on to normal handling.
     */
    private final View.OnTouchListener rootTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            UiLogger.logGestureEvent("mOnRootTouchListener onTouch", BroadcastActivity.class);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                UiUtils.hideKeyboard(BroadcastActivity.this, true);
            }
            return false;
        }
    };

    /**
     * Shared by the contact-add row and both toolbar buttons, dispatching on the clicked view's
     * id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            UiLogger.logGestureEvent("mOnClickListener Clicked: " + v.getId(), BroadcastActivity.class);
            switch (v.getId()) {
                case R.id.broadcast_contact_add:
                    try {
                        // The current recipients are passed to the picker as its excluded
                        // contacts; its answer comes back to onActivityResult under request code
                        // 0.
                        ArrayList<String> exclude = new ArrayList<String>();
                        for (String s : selectedUris.get()) {
                            exclude.add(s);
                        }

                        final Intent i = new Intent(BroadcastActivity.this, SelectContactActivity.class);
                        i.putStringArrayListExtra("com.welbetia.excludedcontacts", exclude);
                        i.putExtra("com.welbetia.showphonecontacts", false);
                        i.putExtra("com.welbetia.showifbusy", true);
                        i.putExtra("com.welbetia.selectforbroadcast", true);
                        i.putExtra("com.welbetia.showStartChatFromPin", false);

                        startActivityForResult(i, 0);
                    } catch (final TaskException e) {
                    }
                    break;
                case R.id.toolbar_done_button:
                    try {
                        // A snapshot of the recipients taken at tap time; the same list supplies
                        // the request's recipients and the count shown in the toast.
                        ArrayList<String> selected = new ArrayList<String>();
                        for (String s : selectedUris.get()) {
                            selected.add(s);
                        }

                        DataStore model = Alaska.getMainModel();
                        MessageRequest req = DataStore.AppRequestFactory.createMessage(messageInput.getText().toString(), selected);

                        // One request carries the text and all recipients, marked with the
                        // broadcast flag, and goes to the main model in a single send call.
                        req.put("broadcast", true);
                        model.send(req);

                        // The recipient count both picks the plural form and fills its
                        // placeholder, e.g. 3 recipients gives the quantity-3 form with 3
                        // inserted. The toast and finish run only if send returns without
                        // throwing; on a TaskException the screen stays open.
                        String message = getResources().getQuantityString(R.plurals.broadcast_activity_done, selected.size(), selected.size());
                        UiUtils.showToast(BroadcastActivity.this, message);
                        finish();

                    } catch (final TaskException e) {
                    }
                    break;
                case R.id.toolbar_cancel_button:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Tapping a tag makes it the selected one, so the next bind activates it and shows its delete
     * button.
     */
    private final AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter1, View view, int position, long id) {
            UiLogger.logGestureEvent("mGridOnItemClickListener onItemClick", BroadcastActivity.class);
            selectedContact.set((String) selectedAdapter.getItem(position));
        }
    };

    /**
     * Picking a suggestion adds its uri as a recipient and clears both the search field and
     * searchText, so the contact filter sees an empty search and suggestionVisibilityUpdater hides
     * the list.
     */
    private final AdapterView.OnItemClickListener suggestionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter1, View view, int position, long id) {
            UiLogger.logGestureEvent("mListOnItemClickListener onItemClick", BroadcastActivity.class);
            String contact = ((Contact2) suggestionAdapter.getItem(position)).uri;
            addSelected(contact);
            searchInput.setText(getResources().getString(R.string.blank));
            searchText.set("");
        }
    };

    /**
     * Lifecycle plugins are registered in the constructor, so they are in place before onCreate
     * runs.
     */
    public BroadcastActivity() {
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    /**
     * A non-null uri already in the list is skipped, so a contact that arrives from both the start
     * intent and the picker gets only one tag.
     */
    private void addSelected(String uri) {
        if (!(uri != null && selectedUris.items.contains(uri))) {
            selectedUris.add(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_broadcast);

        buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        buttonToolbar.setTitle(getResources().getString(R.string.broadcast_activity_title));
        buttonToolbar.setPositiveButtonLabel(getResources().getString(R.string.invite_send_button));
        // Send starts disabled; sendButtonUpdater enables it once there is at least one recipient
        // and non-empty message text.
        buttonToolbar.setPositiveButtonEnabled(false);
        buttonToolbar.setNegativeButtonOnClickListener(clickListener);
        buttonToolbar.setPositiveButtonOnClickListener(clickListener);
        setupToolbar(buttonToolbar);

        // The tag grid is bound directly to selectedUris, so additions and removals there decide
        // which tags are shown.
        selectedAdapter = new InviteTagAdapter(selectedUris, this);
        selectedGrid = (CustomGridView) findViewById(R.id.broadcast_grid);
        selectedGrid.setAdapter(selectedAdapter);
        selectedGrid.setOnItemClickListener(gridItemClickListener);

        rootView = (ViewGroup) findViewById(R.id.activity_send_broadcast_root);
        rootView.setOnTouchListener(rootTouchListener);

        messageInput = (EditText) findViewById(R.id.broadcast_message);
        messageInput.addTextChangedListener(messageTextWatcher);
        messageInput.setOnFocusChangeListener(focusListener);
        messageInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiLogger.logGestureEvent("on click broadcast message edit text", BroadcastActivity.class);
                // when the user clicks on message input,
                // hide emoticon kb if it is open
                hideEmoticonPicker();

                emoticonButtonArea.setVisibility(View.VISIBLE);
            }
        });

        // limit message length
        MaxLengthWatcher.attachTo(messageInput, 2000);

        searchInput = (EditText) findViewById(R.id.broadcast_input);
        searchInput.addTextChangedListener(searchTextWatcher);

        contactAddButton = (LinearLayout) findViewById(R.id.broadcast_contact_add);
        contactAddButton.setOnClickListener(clickListener);

        contactList = new AdFilter<Contact2>(Alaska.getMainModel().getContacts()) {

            @Override
            protected boolean accept(Contact2 value) throws TaskException {
                Contact2 contact = (Contact2) value;
                Contact2 c = Alaska.getMainModel().getContact(contact.uri);
                // Each contact is re-read from the model by uri and kept when its display name,
                // lowercased with Locale.US, contains the lowercased search text and it is not
                // already a recipient. For example, the search "An" becomes "an", so "Dana"
                // matches unless already selected; an empty search matches every unselected
                // contact.
                String pattern = searchText.get().toLowerCase(Locale.US);
                return MessageFormatter.rawDisplayName(c).toLowerCase(Locale.US).contains(pattern)
                        && !selectedUris.get().contains(c.uri);
            }
        };
        suggestionAdapter = new SuggestionAdapter(contactList, this);
        suggestionList = (CustomListView) findViewById(R.id.broadcast_contact_suggestion);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(suggestionItemClickListener);

        // Set up the emoticon picker
        keyboardButtonArea = (LinearLayout) findViewById(R.id.keyboard_button_area);
        emoticonButtonArea = (LinearLayout) findViewById(R.id.emoticon_button_area);
        emoticonButtonArea.setVisibility(View.GONE); // by default, hide
                                                     // emoticon
                                                     // button (will be made
                                                     // visible when user
                                                     // clicks on textbox)

        emoticonPicker = (EmoticonPicker) findViewById(R.id.emoticon_picker);
        // Selected emoticons are inserted into the message editor only, never into the search
        // field.
        emoticonPicker.setEmoticonPickerListener(new EmoticonPicker.EmoticonPickerListener() {

            @Override
            public void onEmoticonSelected(String emoticon) {
                if (messageInput != null) {
                    EmoticonPicker.insert(messageInput, emoticon);
                }
            }
        });
        emoticonButton = (ImageButton) findViewById(R.id.emoticon_button);
        // Toggles between the emoticon picker and the keyboard. Closing the picker restores the
        // emoticon button and the keyboard, and opening it first dismisses the keyboard.
        emoticonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiLogger.logGestureEvent("mEmoticonButton Clicked", BroadcastActivity.class);
                if (emoticonPickerVisible) {
                    hideEmoticonPicker();
                    // show the emoticon button
                    emoticonButtonArea.setVisibility(View.VISIBLE);

                    // bring the keyboard back
                    UiUtils.showKeyboard(BroadcastActivity.this);
                } else {
                    // Hide the keyboard, then show the emoticon picker
                    // after a short delay
                    UiUtils.hideKeyboard(BroadcastActivity.this);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The flag is checked again when the delayed step runs, so two taps
                            // within 200 ms post two runnables but only the first one opens the
                            // picker.
                            if (!emoticonPickerVisible) {
                                emoticonPickerVisible = true;
                                emoticonPicker.setVisibility(View.VISIBLE);
                                keyboardButtonArea.setVisibility(View.VISIBLE);
                                emoticonButtonArea.setVisibility(View.GONE);
                                rootView.requestLayout();
                            }
                        }
                    }, 200);

                }
            }
        });

        // tapping the keyboard area hides the emoticon picker
        keyboardButtonArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiLogger.logGestureEvent("mKeyboardButtonArea Clicked", BroadcastActivity.class);
                hideEmoticonPicker();

                // show the emoticon button area
                emoticonButtonArea.setVisibility(View.VISIBLE);
            }
        });

        // tapping the emoticon area hides the keyboard
        emoticonButtonArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiLogger.logGestureEvent("mEmoticonButtonArea Clicked", BroadcastActivity.class);
                UiUtils.hideKeyboard(BroadcastActivity.this);
            }
        });

        keyboardButton = (ImageButton) findViewById(R.id.keyboard_button);
        // Runs the same toggle as the emoticon button, so either button opens or closes the picker
        // with identical delays and visibility changes.
        keyboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiLogger.logGestureEvent("mKeyboardButton Clicked", BroadcastActivity.class);
                if (emoticonPickerVisible) {
                    hideEmoticonPicker();

                    // show the emoticon button
                    emoticonButtonArea.setVisibility(View.VISIBLE);

                    // bring the keyboard back
                    UiUtils.showKeyboard(BroadcastActivity.this);
                } else {

                    // Hide the keyboard, then show the emoticon picker
                    // after a short delay
                    UiUtils.hideKeyboard(BroadcastActivity.this);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!emoticonPickerVisible) {
                                emoticonPickerVisible = true;
                                emoticonPicker.setVisibility(View.VISIBLE);
                                keyboardButtonArea.setVisibility(View.VISIBLE);
                                emoticonButtonArea.setVisibility(View.GONE);
                                rootView.requestLayout();
                            }
                        }
                    }, 200);
                }
            }
        });

        // Uris passed in the start intent under the excluded-uris key become the initial
        // recipients; the grid is refreshed once after all of them are added.
        Intent startIntent = getIntent();
        Bundle bundle = startIntent.getExtras();
        if (bundle != null) {
            ArrayList<String> uris = bundle.getStringArrayList("com.welbetia.excludeduris");
            if (null != uris) {
                for (String s : uris) {
                    addSelected(s);
                }
                selectedAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume focuses the search field and raises the keyboard. Both updaters run only
        // between onResume and onPause.
        searchInput.requestFocus();
        UiUtils.showKeyboard(BroadcastActivity.this);
        suggestionVisibilityUpdater.start();
        sendButtonUpdater.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        suggestionVisibilityUpdater.stop();
        sendButtonUpdater.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request code 0 adds contacts; its uris go through addSelected so
        // duplicates are dropped, and the grid is refreshed once. Any other result leaves the
        // recipients unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        ArrayList<String> uris = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                        for (String s : uris) {
                            addSelected(s);
                        }
                        selectedAdapter.notifyDataSetChanged();
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Grid adapter over selectedUris; each item is a uri string, which also serves as its key.
     */
    public final class InviteTagAdapter extends BaseListAdapter {

        final class TagViewHolder {
            InlineImageTextView name;
            ImageView deleteButton;
        }

        private final LayoutInflater inflater;

        public InviteTagAdapter(Result<List<String>> source, Context context) {
            super(source);
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected Object getItemKey(Object element) {
            return (String) element;
        }

        /**
         * Inflates a fresh tag view on every call without reusing convertView; the holder stored
         * in the view's tag lets bindView reach the name and delete views.
         */
        @Override
        protected View newView(int position, View convertView, ViewGroup parent) {
            TagViewHolder holder = new TagViewHolder();

            convertView = inflater.inflate(R.layout.list_invite_tag, parent, false);
            holder.name = (InlineImageTextView) convertView.findViewById(R.id.list_invite_target_name);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.list_invite_target_delete);
            convertView.setTag(holder);

            return convertView;
        }

        @Override
        protected void bindView(View view, Object element) throws TaskException {
            // The display name comes from the model's contact for this uri. Only the tag equal to
            // selectedContact is activated and shows its delete button; the others keep the button
            // hidden.
            final String pin = (String) element;
            TagViewHolder holder = (TagViewHolder) view.getTag();
            Contact2 pc = Alaska.getMainModel().getContact(pin);
            final boolean active = pin.equals(selectedContact.get());
            view.setActivated(active);
            holder.name.setText(MessageFormatter.rawDisplayName(pc));
            holder.deleteButton.setVisibility(active ? View.VISIBLE : View.GONE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UiLogger.logGestureEvent("deleteButton Clicked", BroadcastActivity.class);
                    ((View) v.getParent()).setActivated(false);
                    selectedUris.remove(pin);
                    selectedContact.set("");
                }
            });
        }
    }

    /**
     * List adapter over the filtered contactList; items are Contact2 values keyed by their uri.
     */
    public final class SuggestionAdapter extends BaseListAdapter implements ListAdapter {

        final class SuggestionViewHolder {
            RelativeLayout root;
            InlineImageTextView name;
        }

        private final LayoutInflater inflater;

        public SuggestionAdapter(Result<List<Contact2>> source, Context context) {
            super(source);
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected Object getItemKey(Object element) {
            return ((Contact2) element).uri;
        }

        @Override
        protected View newView(int position, View convertView, ViewGroup parent) {
            SuggestionViewHolder holder = new SuggestionViewHolder();

            convertView = inflater.inflate(R.layout.list_item_broadcast_suggestion, parent, false);
            holder.root = (RelativeLayout) convertView.findViewById(R.id.list_item_broadcast_suggestion_root);
            holder.name = (InlineImageTextView) convertView.findViewById(R.id.list_item_broadcast_suggestion_name);
            convertView.setTag(holder);

            return convertView;
        }

        @Override
        protected void bindView(View view, Object element) throws TaskException {
            // The contact is fetched again from the model by uri, so the name shown is taken from
            // the model's stored contact, not the filtered list's copy.
            Contact2 contact = (Contact2) element;
            SuggestionViewHolder holder = (SuggestionViewHolder) view.getTag();
            Contact2 c = Alaska.getMainModel().getContact(contact.uri);
            holder.name.setText(MessageFormatter.rawDisplayName(c));
        }
    }

    /**
     * When the message editor gains focus, the emoticon button appears and the keyboard is raised.
     * When it loses focus, the picker closes and the emoticon button is hidden.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // hide emoticon picker when message editor loses focus
            if (!hasFocus) {
                hideEmoticonPicker();
                emoticonButtonArea.setVisibility(View.GONE);
            } else {
                // show the emoticon button area if message editor is focused
                emoticonButtonArea.setVisibility(View.VISIBLE);

                UiUtils.showKeyboard(BroadcastActivity.this);
            }
        }
    };

    /**
     * Does nothing unless the picker is open. Otherwise it clears the flag, hides the picker and
     * the keyboard button at once, and requests a root layout 200 ms later, the same delay used
     * when opening.
     */
    private void hideEmoticonPicker() {
        if (emoticonPickerVisible) {
            emoticonPickerVisible = false;
            emoticonPicker.setVisibility(View.GONE);
            keyboardButtonArea.setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.requestLayout();
                }
            }, 200);
        }
    }

    /**
     * Current search text, written by searchTextWatcher and cleared when a suggestion is picked;
     * read by the contact filter and by suggestionVisibilityUpdater.
     */
    private final ObservableValue<String> searchText = new ObservableValue<String>("");
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            UiLogger.logGestureEvent("afterTextChanged", BroadcastActivity.class);
            // The whole field is copied after every edit, so searchText always mirrors the search
            // box.
            searchText.set(searchInput.getText().toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Shows the suggestion list only when there is search text and the filter has at least one
     * match. For example, a search with no matching names hides it, and so does an empty field.
     */
    private final BackgroundTask suggestionVisibilityUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            if (!searchText.get().isEmpty()) {
                suggestionList.setVisibility(contactList.get().size() == 0 ? View.GONE : View.VISIBLE);
            } else {
                suggestionList.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Copy of the message editor's text, updated on every edit by messageTextWatcher and read by
     * sendButtonUpdater.
     */
    private final ObservableValue<String> messageText = new ObservableValue<String>("");
    private final BackgroundTask sendButtonUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            // Send is enabled only with at least one recipient and non-empty text; for example, 2
            // recipients with empty text keep it disabled, as does text with no recipients.
            buttonToolbar.setPositiveButtonEnabled(selectedUris.get().size() > 0 && messageText.get().length() > 0);
        }
    };

    private final TextWatcher messageTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The full editor text is copied on every change, so messageText never lags behind
            // what the user typed.
            messageText.set(messageInput.getText().toString());
        }
    };

}
