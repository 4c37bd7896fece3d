/*
 * Builds an invite screen where the user enters PINs that appear as removable tags in a grid,
 * picks a contact category (or targets a group), may add a security question, and sends the
 * invites through InviteHelper. Entered PINs live in the static invites list. The PIN, security
 * and tag-delete handlers and onEvent (which receives vanity PIN lookup results) rerun
 * validationTask. That task enables or disables the send button and rebuilds the tags through
 * refreshTags. The send button runs sendTask, which checks invitees against blocked contacts, may
 * offer to unblock them, then validates the security answer and calls sendInvites.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Category;
import com.welbetia.model.Contact2;
import com.welbetia.core.ContactUpdate;
import com.welbetia.model.DataStore;
import com.welbetia.model.InviteeRecord;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.HeaderSpinnerAdapter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends BaliWatchedActivity implements EventListener {

    /**
     * Static list shared by all instances and the static helpers. onCreate replaces it with a new
     * list, and onBackPressed replaces it again, so entries from an earlier screen are dropped.
     */
    static ArrayList<VanityPinRequest> invites;
    private final QueryResult<ContactUpdate> blockedContacts = Alaska.getMainModel().getContactUpdates();
    protected final AppModels appModels = Alaska.getAppModels();
    final Contact2 selfContact = Alaska.getMainModel().getMyUser();
    /**
     * Recomputes whether sending is allowed and rebuilds the tag grid. It needs at least one
     * invite, no entries counted in customPinCount, a valid security answer, a valid category, and
     * no vanity entry that is failed or still awaiting its lookup result.
     */
    final BackgroundTask validationTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            boolean isValid = true;

            // An empty list cannot be sent, and there is no PIN error to show.
            if (invites.size() == 0) {
                isValid = false;
                customPinErrorText.setVisibility(View.GONE);
            }

            if (customPinCount != 0 || !isSecurityAnswerValid(InviteActivity.this) || !isCategoryValid(InviteActivity.this)) {
                isValid = false;
            }

            boolean hasVanityErrors = false;
            boolean hasUnvalidatedVanityPins = false;

            // Only type 1 entries take part in lookups. One that is neither submitted nor valid
            // has failed, so its status message is shown. One with valid set is still awaiting a
            // result: refreshTags shows it with a progress bar, and onEvent clears the flag.
            for (VanityPinRequest v : invites) {
                if (v.type == 1) {
                    if (!v.pinSubmitted && !v.valid) {
                        customPinErrorText.setText(v.getStatusMessage());
                        customPinErrorText.setVisibility(View.VISIBLE);
                        hasVanityErrors = true;
                        isValid = false;
                    } else if (v.valid) {
                        hasUnvalidatedVanityPins = true;
                    }
                }
            }

            // The error text is hidden again once no failed entry remains, for example after the
            // user deletes it.
            if (!hasVanityErrors) {
                customPinErrorText.setVisibility(View.GONE);
            }
            // Pending or failed vanity entries override an otherwise valid state. So with one
            // submitted entry plus one still resolving, the button stays disabled until onEvent
            // clears the second one's valid flag.
            if (isValid) {
                isValid = !hasVanityErrors && !hasUnvalidatedVanityPins;
            }
            buttonToolbar.setPositiveButtonEnabled(isValid);

            refreshTags();
        }
    };
    /**
     * Fills the category spinner from the cached category query, once that query is no longer
     * pending. It does nothing for group invites, which have no category spinner.
     */
    private final BackgroundTask categoryLoadTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() {
            if (!isGroupInvite) {
                ArrayList<String> categoryNameList = new ArrayList<String>();

                QueryResult<Category> result = getCategoryList(InviteActivity.this);
                if (!result.isPending()) {
                    // The map is rebuilt from scratch, so categories removed from the query result
                    // do not linger as lookup keys for sendInvites.
                    categoryContacts.clear();

                    // The global default category is keyed by a localized label instead of its own
                    // name and is moved to the front of the list. sendInvites looks categories up
                    // by the spinner text, so both must use the same label.
                    long defaultCategoryId = Alaska.getMainModel().getGlobal("defaultCategory").data.optInt("value");

                    for (Category category : result.get()) {
                        if (category.id == defaultCategoryId) {
                            categoryContacts.put(getString(R.string.outer_circle_category_bbm_contacts), category);
                            categoryNameList.add(0, getString(R.string.outer_circle_category_bbm_contacts));
                        } else {
                            categoryContacts.put(category.name, category);
                            categoryNameList.add(category.name);
                        }
                    }

                    categoryAdapter.replaceItems(categoryNameList);
                    // Set the default selected category to the first category in
                    // the list if nothing valid is selected
                    if (categoryAdapter.selectedPosition < 0 || categoryAdapter.selectedPosition >= categoryAdapter.getCount()) {
                        categoryAdapter.selectedPosition = 0;
                    }
                }
                // Category validity depends on the adapter contents, so validation is rerun after
                // every reload.
                if (validationTask.active) {
                    validationTask.runNow();
                }
            }
        }
    };

    /**
     * Plugins are registered in the constructor so they are in place before any lifecycle callback
     * runs.
     */
    public InviteActivity() {
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    /**
     * Returns true when the entry equals, ignoring case, the display name or the PIN of any invite
     * already added. The PIN text watcher uses it to hide the suggestion for duplicates. An empty
     * entry never matches.
     */
    static boolean matchesInvite(String entry) {
        if (!entry.isEmpty()) {
            for (VanityPinRequest vpr : invites) {
                if (vpr.displayName != null && vpr.displayName.equalsIgnoreCase(entry)) {
                    return true;
                }
                if (vpr.pin != null && vpr.pin.equalsIgnoreCase(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only when validation is active do the rules apply: index 0 needs nothing, index 5 needs both
     * a custom question and a response, and every other index needs only a response. For example,
     * index 2 with an empty response fails.
     */
    static boolean isSecurityAnswerValid(InviteActivity inviteActivity) {
        boolean valid = true;
        // Only validate when security questions are enabled and the group
        // is not protected
        boolean validate = (!inviteActivity.groupProtected && inviteActivity.preferences.getBoolean("security_question_invite", false));
        if (validate) {
            switch (inviteActivity.selectedSecurityIndex) {
                case 0:
                    break;

                case 5:
                    valid = inviteActivity.customQuestionInput.length() > 0 && inviteActivity.customResponseInput.length() > 0;
                    break;

                default:
                    valid = inviteActivity.customResponseInput.length() > 0;
                    break;
            }
        }

        return valid;
    }

    /**
     * Group invites skip the category check. Otherwise the adapter must have items and
     * selectedPosition must be a valid index into them.
     */
    static boolean isCategoryValid(InviteActivity inviteActivity) {
        return inviteActivity.isGroupInvite || !inviteActivity.categoryAdapter.isEmpty() && inviteActivity.categoryAdapter.selectedPosition < inviteActivity.categoryAdapter.getCount() && inviteActivity.categoryAdapter.selectedPosition >= 0;
    }

    /**
     * Resolves the selected category to its id, keeping -1 for group invites or when the lookup
     * fails. It then picks the group or contact invite call, with or without a security question
     * and answer.
     */
    static void sendInvites(InviteActivity inviteActivity, ArrayList<VanityPinRequest> invites) {
        long categoryId = -1;
        if (!inviteActivity.isGroupInvite) {
            // The category name in categoryAdapter is either the outer circle category name or the name in the contact list
            // The categoryContacts list contains the outer circle category name (if available) and the contact list category names, so lookup using this
            String categoryName = inviteActivity.categoryAdapter.getItem(inviteActivity.categoryAdapter.selectedPosition);
            Category category = inviteActivity.categoryContacts.get(categoryName);

            if (category != null) {
                categoryId = category.id;
            }
        }

        // Index 0 sends without a question, passing null for both question and answer.
        if (inviteActivity.selectedSecurityIndex == 0) {
            if (inviteActivity.isGroupInvite) {
                InviteHelper.getInstance(inviteActivity.getApplicationContext()).sendGroupInvite(inviteActivity.groupUri, inviteActivity.groupName,
                        invites, null, null);
            } else {
                InviteHelper.getInstance(inviteActivity.getApplicationContext()).sendInvite(inviteActivity.inviteMessageInput.getText().toString(),
                        invites, categoryId, null, null, inviteActivity.displayName);
            }
        } else {
            String securityQuestion;
            // Index 5 takes the question the user typed. Other indexes use the matching entry of
            // the securityQuestions resource array.
            if (inviteActivity.selectedSecurityIndex == 5) {
                securityQuestion = inviteActivity.customQuestionInput.getText().toString();
            } else {
                securityQuestion = inviteActivity.securityQuestions[inviteActivity.selectedSecurityIndex];
            }
            String securityAnswer = inviteActivity.customResponseInput.getText().toString();
            // An empty question, such as a custom question left blank, results in no invite call
            // at all.
            if (securityQuestion.length() > 0) {
                if (inviteActivity.isGroupInvite) {
                    InviteHelper.getInstance(inviteActivity.getApplicationContext()).sendGroupInvite(inviteActivity.groupUri,
                            inviteActivity.groupName, invites, securityQuestion, securityAnswer);
                } else {
                    InviteHelper.getInstance(inviteActivity.getApplicationContext()).sendInvite(inviteActivity.inviteMessageInput.getText().toString(
                            ), invites, categoryId, securityQuestion, securityAnswer, inviteActivity.displayName);
                }
            }
        }
    }

    /**
     * Final check before sending: if a question is in effect, the answer must be at least 3
     * characters, otherwise a toast is shown and false is returned. A missing response field is
     * treated as an empty answer.
     */
    static boolean validateSecurityAnswer(InviteActivity inviteActivity) {
        boolean success = true;
        String securityQuestion = inviteActivity.selectedSecurityIndex == 5 ? inviteActivity.customQuestionInput.getText().toString() : inviteActivity.securityQuestions[inviteActivity.selectedSecurityIndex];
        String securityAnswer = inviteActivity.customResponseInput == null ? "" : inviteActivity.customResponseInput.getText().toString();

        // validate in the case when a security question is used without a
        // response
        if (securityQuestion.length() > 0 && securityAnswer.length() < 3) {
            success = false;
            UiUtils.showToast(inviteActivity, inviteActivity.getString(R.string.security_answer_min_length_notice,
                    3), Gravity.CENTER_VERTICAL, 0, 0, Toast.LENGTH_LONG);
        }
        return success;
    }

    private QueryResult<Category> categoryList;
    private boolean groupProtected;
    /**
     * Position chosen in securitySpinner. Index 0 means no question and index 5 means a custom
     * question. It is read by the static helpers and the dropdown adapter.
     */
    private int selectedSecurityIndex = 0;
    /**
     * Set from the "group_invite" extra in onCreate. It decides the layout, whether the category
     * views exist, and which InviteHelper send method is used.
     */
    private Boolean isGroupInvite = false;
    GridLayout inviteGrid;
    private SharedPreferences preferences;

    private ScrollView scrollView;
    private TextView pinSuggestion;
    private EditText pinInput;
    private EditText inviteMessageInput;
    private TextView groupInviteMessage;
    private RelativeLayout optionsLayout;
    private ButtonToolbar buttonToolbar;

    private EditText customQuestionInput;
    private EditText customResponseInput;

    private HeaderSpinnerAdapter categoryAdapter;
    private Spinner categorySpinner;
    private Spinner securitySpinner;
    private SecurityTitleAdapter securityAdapter;
    private LinearLayout securityCustomContainer;
    private TextView securityQuestionLabel;
    private TextView customPinErrorText;

    private String[] securityTitles;
    private String[] securityQuestions;

    /**
     * Maps each spinner label to its Category. It is rebuilt by categoryLoadTask and read by
     * sendInvites.
     */
    private final Hashtable<String, Category> categoryContacts = new Hashtable<String, Category>();


    private String groupUri;
    private String groupName = "";

    // Display name passed along with the user PIN extra; sent with the invite.
    private String displayName;

    /**
     * Shared by both spinners. It returns false so the spinner still handles the touch after the
     * keyboard is hidden.
     */
    private final View.OnTouchListener hideKeyboardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hide keyboard when the spinner is touched
            UiUtils.hideKeyboard(InviteActivity.this, true);
            return false;
        }
    };

    /**
     * Grid child index of the activated tag, or -1 when no tag is selected. refreshTags uses it to
     * restore the highlight after a rebuild.
     */
    int selectedTagIndex = -1;

    /**
     * Number of invites added with type -1 (input that is neither a standard nor a vanity PIN). It
     * is incremented in the editor action and decremented when such a tag is deleted. Any nonzero
     * value blocks sending.
     */
    int customPinCount = 0;

    /**
     * Live feedback while typing: offers a tappable suggestion when the text forms a PIN not
     * already added, and hides the options while any text is present.
     */
    private final TextWatcher pinTextWatcher = new TextWatcher() {

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(final Editable s) {
            // Uppercasing with Locale.US keeps the conversion independent of the device locale,
            // matching how standard PINs are stored.
            final String vanityEntry = s.toString().toUpperCase(Locale.US);
            pinSuggestion.setText(String.format(getResources().getString(R.string.invite_activity_pin), vanityEntry));
            boolean isPin = InviteHelper.isStandardPin(vanityEntry);
            boolean isVanity = InviteHelper.isVanityPin(vanityEntry);
            pinSuggestion.setVisibility((isPin || isVanity) && !matchesInvite(vanityEntry) ? View.VISIBLE : View.GONE);
            // Clearing the field after an add, which sets the text to empty, brings the options
            // layout back.
            optionsLayout.setVisibility(vanityEntry.isEmpty() ? View.VISIBLE : View.GONE);
            pinSuggestion.setActivated(pinSuggestion.getVisibility() == View.VISIBLE);
            if (pinSuggestion.getVisibility() == View.VISIBLE) {
                // The scroll is posted so it runs after the newly visible suggestion has been laid
                // out; otherwise it would scroll to the old bottom.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    };

    /**
     * Adds the typed text as an invite when the keyboard's Done action fires. Returning false lets
     * the default editor handling continue.
     */
    private final TextView.OnEditorActionListener pinEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                EditText et = (EditText) v;
                final String pinEntry = et.getText().toString().toUpperCase(Locale.US);
                // Standard PINs are stored uppercased as type 0, with a formatted display name.
                if (InviteHelper.isStandardPin(pinEntry)) {
                    invites.add(new VanityPinRequest(String.format(getResources().getString(R.string.invite_activity_pin),
                            pinEntry), pinEntry, 0));
                } else if (InviteHelper.isVanityPin(pinEntry)) {
                    String vp = et.getText().toString(); // vanity pins are
                    // displayed
                    // as entered
                    invites.add(new VanityPinRequest(String.format(getResources().getString(R.string.invite_activity_pin),
                            vp), "", vp));
                } else {
                    // This is a hard error. there is no valid pin in input
                    if (!TextUtils.isEmpty(pinEntry)) {
                        // Unrecognized non-empty text is still added as a type -1 tag so the user
                        // sees it in error colour. The counter keeps sending disabled until it is
                        // deleted. Empty text adds nothing.
                        invites.add(new VanityPinRequest(pinEntry, null, -1));
                        customPinCount++;
                    }
                }

                // Validation also rebuilds the grid, so the new tag appears here. The field is
                // cleared afterwards.
                if (validationTask.active) {
                    validationTask.runNow();
                }
                et.setText("");
            }
            return false;
        }
    };

    /**
     * Any change to the custom question or response can change isSecurityAnswerValid, so
     * validation is rerun.
     */
    private final TextWatcher securityTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (validationTask.active) {
                validationTask.runNow();
            }
        }
    };

    /**
     * Send pipeline. It returns false, sending nothing, while the blocked-contact query or any
     * invitee record is still pending. Once data is available it either shows the unblock dialog
     * or validates and sends, then returns true.
     */
    private final TaskRunner sendTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() {
            boolean didInvite = false;
            final ArrayList<VanityPinRequest> inviteList = new ArrayList<VanityPinRequest>();
            ArrayList<String> blockedNames = new ArrayList<String>();
            final ArrayList<String> identifiers = new ArrayList<String>();

            boolean pendingBlockedOrBlockedList = blockedContacts.isPending();
            boolean anyContactsBlocked = false;

            // Only type 0 and type 1 entries are sent; type -1 entries are skipped.
            for (VanityPinRequest request : invites) {
                switch (request.type) {
                    case 0:
                    case 1:
                        inviteList.add(request);
                        InviteeRecord invitee = Alaska.getMainModel().getInviteeRecord(request.displayName);
                        // An invitee record in the MAYBE state is not yet resolved, so the whole
                        // decision is deferred.
                        if (invitee.state == TriState.MAYBE) {       //pending mode
                            pendingBlockedOrBlockedList = true;
                        } else if (invitee.state == TriState.YES) {  //blocked mode
                            // For a blocked invitee (YES), each matching identifier in the
                            // blocked-contact list is collected so it can be unblocked before
                            // sending.
                            for (ContactUpdate block : blockedContacts.get()) {
                                if(block.identifier.equalsIgnoreCase(invitee.identifier)){
                                    blockedNames.add(invitee.displayName);
                                    identifiers.add(invitee.identifier);
                                    anyContactsBlocked = true;
                                }
                            }
                        }
                        break;
                }
            }

            if (!pendingBlockedOrBlockedList) {
                if (anyContactsBlocked) {

                    // Title and message switch to plural when more than one identifier matched.
                    final String dialogTitle = identifiers.size() > 1 ? getString(R.string.contacts_are_blocked) : getString(R.string.contact_is_blocked);
                    final String dialogMessage = identifiers.size() > 1 ? getString(R.string.contacts_will_be_removed_from_blocked_list) : getString(R.string.contact_will_be_removed_from_blocked_list);

                    String names = "";

                    // Each name gets a leading space. For example, names Ann and Bo give " Ann
                    // Bo", which is inserted into the message's format placeholder.
                    for (int i = 0; i < blockedNames.size(); i++) {
                        names += " " + blockedNames.get(i);
                    }

                    AlertDialog.Builder createNewAlert = new AlertDialog.Builder(InviteActivity.this, R.style.BBMAppTheme_dialog);
                    AlertDialog alert = createNewAlert.setTitle(dialogTitle).setMessage(String.format(dialogMessage, names))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppLogger.logGestureEvent("unblockContacts Dialog onPositive button Clicked", InviteActivity.class);

                                    // Unblock the contacts and sync the change to the server
                                    ContactUpdate.Source specifiedSource = ContactUpdate.Source.ContactInvitation;
                                    // Unblocking happens before sending so the invitees are no
                                    // longer blocked when the invites go out. Cancel just closes
                                    // the dialog and leaves the screen open.
                                    InviteHelper.unblockContacts(identifiers, specifiedSource);
                                    // Since we now unblocked the contacts,
                                    // send the invite
                                    if (validateSecurityAnswer(InviteActivity.this)) {
                                        sendInvites(InviteActivity.this, inviteList);
                                        InviteActivity.this.finish();
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null).create();
                    alert.show();
                } else if (validateSecurityAnswer(InviteActivity.this)) {
                    sendInvites(InviteActivity.this, inviteList);
                    InviteActivity.this.finish();
                }
                // Set even when the dialog is shown or the answer check fails, because a decision
                // was made and the user acts from there.
                didInvite = true;
            }
            return didInvite;
        }
    };
    /**
     * Stores the chosen security index and shows or hides the custom container, question label and
     * custom-question field by comparing the selected title with the "none" and "custom" resource
     * strings.
     */
    private final AdapterView.OnItemSelectedListener securityItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            InviteActivity.this.selectedSecurityIndex = position;
            securityCustomContainer.setVisibility(securityAdapter.getSecurityTitle(position).equalsIgnoreCase(getResources().getString(
                    R.string.invite_activity_security_title_none)) ? LinearLayout.GONE : LinearLayout.VISIBLE);
            securityQuestionLabel.setText(securityQuestions[position]);
            securityQuestionLabel.setVisibility(securityAdapter.getSecurityTitle(position).equalsIgnoreCase(getResources().getString(
                    R.string.invite_activity_security_title_none)) ? LinearLayout.GONE : LinearLayout.VISIBLE);
            customQuestionInput.setVisibility(securityAdapter.getSecurityTitle(position).equalsIgnoreCase(getResources().getString(
                    R.string.invite_activity_security_title_custom)) ? LinearLayout.VISIBLE : LinearLayout.GONE);
            if (validationTask.active) {
                validationTask.runNow();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, index 0 applies, which needs no answer.
            InviteActivity.this.selectedSecurityIndex = 0;
            if (validationTask.active) {
                validationTask.runNow();
            }
        }
    };

    /**
     * Reads the extras, inflates the group or contact layout, wires every view and listener,
     * resets invites, optionally pre-adds a PIN from the intent, and registers for native service
     * events.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        getComponent3().inject(this);
        if (getIntent().getExtras() != null) {
            isGroupInvite = getIntent().getExtras().getBoolean("group_invite", false);
            if (isGroupInvite) {
                groupUri = getIntent().getStringExtra("group_uri");

                // Finish activity if the groupUri is empty or null
                if (UiUtils.checkFailed(this, !TextUtils.isEmpty(groupUri), "Group InviteActivity invoked without group uri")) {
                    return;
                }

                AppLogger.logInfo("InviteActivity: isGroupInvite=" + isGroupInvite);
                groupName = getIntent().getStringExtra("group_name");
                groupProtected = getIntent().getBooleanExtra("group_is_protected", false);
            }
        }

        int res = R.layout.activity_invite;
        if (isGroupInvite) {
            res = R.layout.activity_group_invite;
        }

        setContentView(res);
        buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        buttonToolbar.setTitle(getResources().getString(R.string.invite));
        buttonToolbar.setPositiveButtonLabel(getResources().getString(R.string.invite_send_button));
        // Disabled until validationTask, first run in onResume, finds the input valid.
        buttonToolbar.setPositiveButtonEnabled(false);
        buttonToolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar onPositive button Clicked", InviteActivity.class);
                sendTask.runNow();
            }
        });
        buttonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar onNegative button Clicked", InviteActivity.class);
                InviteActivity.this.finish();
            }
        });
        setupToolbar(buttonToolbar);

        // Group invites show a fixed message built from the group name. Contact invites get an
        // editable message with a 136-character limit passed to MaxLengthWatcher.
        if (isGroupInvite) {
            groupInviteMessage = (TextView) findViewById(R.id.invite_message);
            InviteHelper helper = InviteHelper.getInstance(getApplicationContext());
            String message = helper.buildMessage(groupName);
            groupInviteMessage.setText(message);
        } else {
            inviteMessageInput = (EditText) findViewById(R.id.invite_message);
            inviteMessageInput.setText(R.string.invite_message_default);
            MaxLengthWatcher.attachTo(inviteMessageInput, 136);
        }
        optionsLayout = (RelativeLayout) findViewById(R.id.invite_options);
        pinSuggestion = (TextView) findViewById(R.id.invite_pin_suggestion);
        // Tapping the suggestion adds the current text in the same way the Done action does, for
        // standard and vanity PINs only, then clears the field and revalidates.
        pinSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mPinSuggestion Clicked", InviteActivity.class);
                final String vanityEntry = pinInput.getText().toString();
                if (InviteHelper.isStandardPin(vanityEntry)) {
                    String vanityUpper = vanityEntry.toUpperCase(Locale.US);
                    invites.add(new VanityPinRequest(String.format(getResources().getString(R.string.invite_activity_pin), vanityUpper),
                            vanityUpper, 0));
                } else if (InviteHelper.isVanityPin(vanityEntry)) {
                    invites.add(new VanityPinRequest(String.format(getResources().getString(R.string.invite_activity_pin), vanityEntry),
                            "", vanityEntry));
                }

                pinInput.setText("");
                if (validationTask.active) {
                    validationTask.runNow();
                }
            }
        });
        pinInput = (EditText) findViewById(R.id.invite_pin);
        // Focus is requested after a 100 ms delay, once the view is attached.
        pinInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                pinInput.requestFocus();
            }
        }, 100L);
        pinInput.addTextChangedListener(pinTextWatcher);
        pinInput.setOnEditorActionListener(pinEditorActionListener);

        // The category spinner exists only in the contact layout. categoryAdapter stays null for
        // group invites, which is why every category path checks isGroupInvite first.
        if (!isGroupInvite) {
            categoryAdapter = new HeaderSpinnerAdapter(this, getString(R.string.invite_activity_category));

            categorySpinner = (Spinner) findViewById(R.id.invite_category_spinner);
            categorySpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(categoryAdapter, null));
            categorySpinner.setAdapter(categoryAdapter);
            categorySpinner.setOnTouchListener(hideKeyboardTouchListener);
        }

        securitySpinner = (Spinner) findViewById(R.id.invite_security_spinner);

        securityCustomContainer = (LinearLayout) findViewById(R.id.invite_security_custom_container);
        customQuestionInput = (EditText) findViewById(R.id.invite_security_custom_question);
        MaxLengthWatcher.attachTo(customQuestionInput, 63);
        customResponseInput = (EditText) findViewById(R.id.invite_security_custom_response);
        MaxLengthWatcher.attachTo(customResponseInput, 32);
        securityQuestionLabel = (TextView) findViewById(R.id.invite_security_question_label);
        securityTitles = getResources().getStringArray(R.array.invite_activity_security_title);
        securityQuestions = getResources().getStringArray(R.array.invite_activity_security_question);
        // The security spinner and custom container are shown only when the group is not protected
        // and the preference is on, the same condition isSecurityAnswerValid uses.
        securitySpinner
                .setVisibility(!groupProtected && preferences.getBoolean("security_question_invite", false) ? View.VISIBLE :
                        View.GONE);
        securityCustomContainer
                .setVisibility(!groupProtected && preferences.getBoolean("security_question_invite", false) ? View.VISIBLE :
                        View.GONE);
        securitySpinner.setOnItemSelectedListener(securityItemSelectedListener);
        securityAdapter = new SecurityTitleAdapter(getApplicationContext());
        securitySpinner.setAdapter(securityAdapter);
        securitySpinner.setOnTouchListener(hideKeyboardTouchListener);
        customQuestionInput.addTextChangedListener(securityTextWatcher);
        customResponseInput.addTextChangedListener(securityTextWatcher);
        scrollView = (ScrollView) findViewById(R.id.invite_scroll_view);
        scrollView.requestDisallowInterceptTouchEvent(true);
        scrollView.setEnabled(false);
        scrollView.setActivated(false);
        // The error view may be missing from the chosen layout, so it is looked up and cast only
        // when present.
        View errorView = this.findViewById(R.id.custom_pin_error_text);
        if (errorView != null) {
            customPinErrorText = (TextView) errorView;
            customPinErrorText.setVisibility(View.GONE);
        }

        invites = new ArrayList<VanityPinRequest>();
        inviteGrid = (GridLayout) findViewById(R.id.invite_grid);
        // When opened for a specific user, that PIN is pre-added as a type 0 invite. It is
        // labelled with the passed display name, or with the formatted PIN when no name is given.
        final String extraUserPin = getIntent().getStringExtra("extra_user_pin");
        if (extraUserPin != null) {
            String displayName = getIntent().getStringExtra("extra_display_name");
            this.displayName = displayName;

            String dn = displayName != null ? displayName : String.format(getResources().getString(R.string.invite_activity_pin), extraUserPin);

            invites.add(new VanityPinRequest(dn, extraUserPin, 0));
            refreshTags();
        }

        // Registers for onEvent callbacks. The matching removal is in onDestroy.
        Alaska.getMainNativeModel().addListener(this);
    }

    @Override
    protected void onPause() {
        if (!isGroupInvite) {
            categoryLoadTask.stop();
        }
        validationTask.stop();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);

        if (resultcode == Activity.RESULT_OK && requestcode == 0) {

            InviteHelper helper = InviteHelper.getInstance(getApplicationContext());
            helper.handle(intent, this);
            finish();

        } else if (resultcode == Activity.RESULT_OK && requestcode == 1) {

            final InviteHelper helper = InviteHelper.getInstance(getApplicationContext());
            TaskRunner.run(helper.new SendInviteAsyncTask(intent, this));
            finish();
        }
    }

    /**
     * Runs the category query only once per activity and returns the cached QueryResult
     * afterwards, so repeated reloads just poll the same result.
     */
    private static QueryResult<Category> getCategoryList(InviteActivity inviteActivity) {
        if (inviteActivity.categoryList == null) {
            inviteActivity.categoryList = Alaska.getMainModel().query(DataStore.Query.CATEGORIES);
        }

        return inviteActivity.categoryList;
    }

    /**
     * Rebuilds every tag view from invites in list order. Each tag's colour, delete button, click
     * handlers and grid cell depend on its position and type.
     */
    private void refreshTags() {
        inviteGrid.removeAllViews();
        for (final VanityPinRequest pr : invites) {
            final GridLayout grid = inviteGrid;
            int colorResId;
            boolean hasError;

            final InviteTagViewHolder holder = new InviteTagViewHolder();
            View row = LayoutInflater.from(this).inflate(R.layout.list_invite_tag, inviteGrid, false);
            // don't attach it just yet, we need to know the child count to
            // set the index and the target node properties
            holder.row = row;
            holder.tagRight = (LinearLayout) row.findViewById(R.id.invite_tag_right);
            holder.targetName = (InlineImageTextView) row.findViewById(R.id.list_invite_target_name);
            holder.deleteButton = (ImageView) row.findViewById(R.id.list_invite_target_delete);
            holder.pinProgress = (ProgressBar) row.findViewById(R.id.list_pin_progress);
            row.setTag(holder);

            holder.targetName.setText(pr.name);
            // A submitted type 1 entry is shown normally, with a progress bar while valid is set.
            // An unsubmitted type 1 entry falls through to the error case, like type -1.
            switch (pr.type) {
                case 1:
                    if (pr.pinSubmitted) {
                        colorResId = R.color.grid_item_text_color;
                        getResources().getColorStateList(colorResId);
                        holder.pinProgress.setVisibility(pr.valid ? View.VISIBLE : View.GONE);
                        hasError = false;
                        break;
                    }
                    // no break
                case -1:
                    colorResId = R.color.error_text_color;
                    getResources().getColorStateList(colorResId);
                    hasError = true;
                    break;
                default:
                    colorResId = R.color.grid_item_text_color;
                    getResources().getColorStateList(colorResId);
                    hasError = false;
                    break;
            }
            holder.targetName.setTextColor(getResources().getColorStateList(colorResId));
            // Before the row is added, the child count equals this row's index, so this restores
            // the highlight for the previously selected tag.
            boolean rowActivated = selectedTagIndex == inviteGrid.getChildCount();
            row.setActivated(rowActivated);
            // The delete button is shown for the selected tag and always for tags in error, so
            // invalid entries can be removed without selecting them first.
            holder.deleteButton.setVisibility(rowActivated || hasError ? View.VISIBLE : View.GONE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logGestureEvent("deleteButton Clicked", InviteActivity.class);
                    ((View) v.getParent()).setActivated(false);
                    getResources().getColor(R.color.grid_item_text_color);
                    // Deleting a type -1 entry undoes its customPinCount increment. Selection is
                    // cleared because indexes shift after removal. Validation then rebuilds the
                    // grid.
                    if (pr.type == -1) {
                        customPinCount--;
                    }
                    selectedTagIndex = -1;
                    invites.remove(pr);
                    if (validationTask.active) {
                        validationTask.runNow();
                    }
                }
            });

            // One-based position of this row, fixed for the click handler and used to compute the
            // grid cell.
            final int position = inviteGrid.getChildCount() + 1;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previously selected tag is found by its child index and deactivated
                    // before this one is activated, so at most one tag shows its delete button.
                    if (selectedTagIndex != -1) {
                        InviteTagViewHolder holder = (InviteTagViewHolder) inviteGrid.getChildAt(selectedTagIndex).getTag();
                        holder.deleteButton.setVisibility(View.GONE);
                        holder.row.setActivated(false);
                    }
                    selectedTagIndex = position - 1;
                    holder.row.setActivated(true);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
            });

            // Fills the grid row by row. With 3 columns, position 4 gives row ceil(4/3)-1 = 1 and
            // column 4%3-1 = 0. Position 3 gives column -1, which is corrected to 2 (the last
            // column) on row 0.
            final int rowIdx = (int) Math.ceil((double) position / inviteGrid.getColumnCount()) - 1;
            int colIdx = (int) ((position) % inviteGrid.getColumnCount()) - 1;
            if (colIdx == -1) {
                colIdx = inviteGrid.getColumnCount() - 1;
            }
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) row.getLayoutParams();
            layoutParams.columnSpec = GridLayout.spec(colIdx, GridLayout.CENTER);
            layoutParams.rowSpec = GridLayout.spec(rowIdx, GridLayout.CENTER);
            row.setLayoutParams(layoutParams);
            grid.addView(row);
        }
    }


    /**
     * Starts the category load for contact invites and runs validation so the send button reflects
     * the current input.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isGroupInvite) {
            categoryLoadTask.runNow();
        }
        UiUtils.hideKeyboard(this, true);
        AppLogger.logPerformance("close", "Invite");
        validationTask.runNow();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Alaska.getMainNativeModel().removeListener(this);
    }

    /**
     * Clears the shared invite list before leaving.
     */
    @Override
    public void onBackPressed() {
        invites = new ArrayList<VanityPinRequest>();
        super.onBackPressed();
    }

    /**
     * Handles vanity PIN lookup results. It updates the first invite whose PIN matches, ignoring
     * case, then revalidates so the tag and send button reflect the outcome.
     */
    @Override
    public void onEvent(ServiceMessage msg) {
        if ("resolveVanityPinResult".equals(msg.type)) {
            try {
                JSONObject payload = msg.payload;
                String vanityPin = payload.optString("vanityPin");
                for (VanityPinRequest vpr : invites) {
                    if (vpr.pin.equalsIgnoreCase(vanityPin)) {
                        vpr.status = DataStore.ResultStatus.parse(payload.getString("result"));
                        // The lookup has returned, so the entry is no longer awaiting a result
                        // whatever the outcome.
                        vpr.valid = false;
                        switch (vpr.status) {
                            case SUCCESS:
                                // On success the resolved PIN becomes the display name and the
                                // vanity PIN takes the server's casing. A success without a PIN is
                                // downgraded to TEMPORARY_FAILURE and falls through to the failure
                                // handling.
                                String pin = payload.optString("pin");
                                if (pin != null && !pin.isEmpty()) {
                                    vpr.displayName = pin;
                                    if (!vanityPin.isEmpty()) {
                                        vpr.pin = vanityPin; // normalisation of case
                                    }
                                    vpr.pinSubmitted = true; // hold on asynch confirmation
                                    break;
                                } else {
                                    vpr.status = DataStore.ResultStatus.TEMPORARY_FAILURE;
                                }
                            case NOT_FOUND: // intentional fallthrough
                            case TEMPORARY_FAILURE:
                                // A failed entry is marked unsubmitted, which makes validationTask
                                // and refreshTags treat it as an error, and its status message is
                                // shown.
                                vpr.pinSubmitted = false;
                                customPinErrorText.setText(vpr.getStatusMessage());
                                customPinErrorText.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                        if (validationTask.active) {
                            validationTask.runNow();
                        }
                        break;
                    }
                }
            } catch (JSONException ex) {
                AppLogger.logError("Cannot verify Custom PIN - error");
                AppLogger.logDebug(ex);
            }
        }
    }

    @Override
    public void onResync() {
    }

    /**
     * Supplies the security spinner from the securityTitles and securityQuestions resource arrays,
     * which are indexed by the same position. The closed spinner shows only the title; the
     * dropdown rows show title and question, with a mark on the current selection.
     */
    public final class SecurityTitleAdapter extends ArrayAdapter implements ListAdapter {
        private final LayoutInflater inflater;

        public SecurityTitleAdapter(final Context context) {
            super(context, R.layout.list_item_security_question_head);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count comes from securityTitles alone, so securityQuestions must have at least
            // as many entries.
            return securityTitles.length;
        }

        public final String getSecurityTitle(int position) {
            return securityTitles[position];
        }

        @Override
        public Object getItem(final int position) {
            return getSecurityTitle(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SecurityItemViewHolder holder = null;

            // Reuses the recycled view and its holder when one is passed in, inflating only on
            // first use.
            if (convertView == null) {
                // this layout is shown behind the currently opened spinner
                holder = new SecurityItemViewHolder();
                convertView = inflater.inflate(R.layout.list_item_security_question_head, parent, false);

                holder.question = (TextView) convertView.findViewById(R.id.list_head_security_current);
                holder.mark = (ImageView) convertView.findViewById(R.id.list_head_security_mark);

                convertView.setTag(holder);
            } else {
                holder = (SecurityItemViewHolder) convertView.getTag();
            }

            final String securityTitle = securityTitles[position];
            holder.question.setText(securityTitle);
            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            SecurityItemViewHolder holder = null;

            if (convertView == null) {
                // this is the layout to show in the list of spinner items
                holder = new SecurityItemViewHolder();
                convertView = inflater.inflate(R.layout.list_item_security_question_dropdown, parent, false);

                holder.title = (TextView) convertView.findViewById(R.id.list_security_title);
                holder.question = (TextView) convertView.findViewById(R.id.list_security_question);
                holder.mark = (ImageView) convertView.findViewById(R.id.list_security_badge);

                convertView.setTag(holder);
            } else {
                holder = (SecurityItemViewHolder) convertView.getTag();
            }

            final String securityTitle = securityTitles[position];
            final String securityQuestion = securityQuestions[position];
            holder.title.setText(securityTitle);
            holder.question.setText(securityQuestion);

            // The mark and activated state follow selectedSecurityIndex, which the selection
            // listener updates, so the dropdown highlights the stored choice.
            holder.mark.setVisibility(selectedSecurityIndex == position ? View.VISIBLE : View.INVISIBLE);
            convertView.setActivated(selectedSecurityIndex == position);

            return convertView;
        }

        final class SecurityItemViewHolder {
            TextView title;
            TextView question;
            ImageView mark;
        }
    }

    /**
     * Holds one tag's views. refreshTags stores it as the row tag so the row click handler can
     * find a previously selected tag's delete button and row by grid index.
     */
    final class InviteTagViewHolder {
        View row;
        LinearLayout tagRight;
        InlineImageTextView targetName;
        ImageView deleteButton;
        ProgressBar pinProgress;
    }
}
