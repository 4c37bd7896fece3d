/*
 * Shows the user's contacts as a sticky-header grid, grouped into one section per category plus
 * sections for phone contacts and chat bots, and handles search, selection actions and category
 * menus for it. The sectionedContacts list builds sections from the search-filtered
 * contactSearchList and the category data, and the adapter created in enableMonitors binds those
 * sections to the grid. updateTask then decides whether the initializing, empty or contacts area
 * is visible. enableMonitors and disableMonitors, called from onResume and onPause, start and stop
 * the adapter and the task together. Deletions started from the action mode set
 * pendingDeleteCount; each recompute adds drops in the contact count to deletedCount, and
 * updateTask shows a snackbar once the two counts match.
 */
package com.welbetia.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.PYK.LocalContact;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.invite.InviteHelper;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.analytics.EventTracker;
import com.welbetia.model.Category;
import com.welbetia.model.CategoryMember;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.ContactSearchList;
import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.conversation.format.SectionedList;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.SearchEditText;
import com.welbetia.ui.Section;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.ui.activities.BroadcastActivity;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.SelectCategoryActivity;
import com.welbetia.ui.activities.SelectContactActivity;
import com.welbetia.ui.activities.SelectGroupActivity;
import com.welbetia.ui.activities.StartGroupChatActivity;
import com.welbetia.ui.activities.TeamChatSetupActivity;
import com.welbetia.ui.activities.ViewProfileActivity;
import com.welbetia.ui.dialogs.CheckboxInfoDialog;
import com.welbetia.ui.views.ContextMenuAnchorView;
import com.welbetia.ui.widget.TechTipView;
import com.welbetia.util.AddCategoryDialog;
import com.welbetia.util.CategoryHelper;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.OuterCircleTips;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.crashlytics.android.Crashlytics;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import id.delta.ui.primary.PrimaryFloatingActionButton;
import id.delta.utils.avatar.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Class for displaying the list of contacts
 */
public class ContactsFragment extends MonitoredFragment implements SearchEditText.QueryListener, ContextualMenuHandler.ActionCallback
{
    /**
     * Starts as UNSET, which is never a computed area, so the first run of updateTask always
     * differs from it and sets the layout visibility.
     */
    private int currentArea = ContactAreaState.UNSET;
    /**
     * Built once in enableMonitors, paused in disableMonitors, and paused, disposed and set to
     * null in onDestroy. A later enableMonitors builds a new one.
     */
    private StickyGridAdapter<ContactItem, String, Long> contactsAdapter;
    /**
     * Posts the delayed tip on the main looper. disableMonitors removes every callback on this
     * handler, so a tip still waiting is dropped when the tab stops being monitored.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PrimaryFloatingActionButton floatingActionButton;
    private Button addCoworkersButton;
    private TextView noContactsLabel;
    private View emptyLayout;
    private View nonEmptyLayout;
    /**
     * Static, so the value outlives this fragment instance: onDestroy stores the first visible
     * position and the next onCreateView restores it.
     */
    private static int scrollPosition = 0;
    Context context;
    public SafeValidator conversationManager;
    AnalyticsTracker helper;
    private final AppModels services = Alaska.getAppModels();
    private TechTipView outerCircleTip;
    /**
     * Latest query from either search input, the toolbar SearchView or the SearchEditText
     * listener. updateTask uses it to choose the empty-list label, and startSearch forwards it (or
     * "" when null).
     */
    private String searchQuery;
    private StickyGridHeadersGridView contactsList;
    private View noContactsFoundLayout;

    // category tracking
    private boolean categoryListMissing;
    /**
     * These three flags, together with categoryListMissing above, are set only by
     * sectionedContacts.isPending and read only by the diagnostic log in updateTask.
     */
    private boolean defaultCategoryMissing;
    private boolean categoryValueMissing;
    private boolean userMissing;
    /**
     * Set to the number of items confirmed for deletion in the delete dialog; updateTask compares
     * it with deletedCount.
     */
    private int pendingDeleteCount; // how many contacts are Pending Delete?
    /**
     * Grows in compute() whenever the contact count drops between two computes, and is reset once
     * the snackbar has been shown.
     */
    private int deletedCount; // How many contacts were successfully deleted?
    /**
     * Number of user and phone contacts counted by the previous compute(); the next compute
     * compares its new count against it.
     */
    private int previousUserCount; // .. on the last load

    /**
     * Inflates the layout, stores the inflater's context for later use by the adapter and header
     * views, wires the buttons and the header long-press menu, creates the selection handler and
     * restores the saved scroll position. The adapter is attached later, in enableMonitors.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu to run, which adds the search view and the chat, category
        // and broadcast entries.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_contacts, container, false);
        // Later code casts this context to Activity when starting the contact picker after a new
        // category is created, so the inflater must carry the host activity.
        context = inflater.getContext();

        AppLogger.logLifecycle("onCreateView", ContactsFragment.class);

        // find the various views
        emptyLayout = root.findViewById(R.id.contacts_empty_layout);
        nonEmptyLayout = root.findViewById(R.id.contacts_nonempty_layout);
        noContactsFoundLayout = root.findViewById(R.id.nocontactsfound_layout);
        // The fragment's root container. Touches on it, as on the list, go to
        // keyboardHideListener, which hides the soft keyboard.
        final ViewGroup pendingSyncCounterLayout = (ViewGroup) root.findViewById(R.id.contacts_fragment_root);
        pendingSyncCounterLayout.setOnTouchListener(keyboardHideListener);

        // initialize the contacts list
        contactsList = (StickyGridHeadersGridView)root.findViewById(R.id.contacts_list);
        // The grid itself does not open context menus for its headers. This invisible anchor view,
        // added as the first child so it sits beneath the others, carries the menu info of the
        // header that was long-pressed.
        final ContextMenuAnchorView contextMenuAnchor = new ContextMenuAnchorView(context);
        pendingSyncCounterLayout.addView(contextMenuAnchor, 0);
        contactsList.setOnHeaderLongClickListener(new StickyGridHeadersGridView.OnHeaderLongClickListener()
        {
            @Override
            public boolean onHeaderLongClick(android.widget.AdapterView<?> parent, View headerView, long id)
            {
                // The user may have long pressed on the header top, or the footer.
                if (headerView instanceof ListHeaderView)
                {
                    // Copies the header's category info onto the anchor, so onCreateContextMenu
                    // and onContextItemSelected receive a ListContextMenuInfo whose id is the
                    // section's category id. Any other view leaves the previous info in place.
                    contextMenuAnchor.setContextMenuInfo(((ListHeaderView)headerView).getContextMenuInfo());
                }
                // Registering only around showContextMenu means the anchor opens a menu only
                // through this long-press path.
                ContactsFragment.this.registerForContextMenu(contextMenuAnchor);
                contextMenuAnchor.showContextMenu();
                ContactsFragment.this.unregisterForContextMenu(contextMenuAnchor);
                return true;
            }
        });
        contactsList.setOnTouchListener(keyboardHideListener);

        // initialize the action mode of the contacts list
        selectionHelper = new ContextualMenuHandler<ContactItem>(
            getActivity(), this, contactsList, R.id.main_toolbar);

        // Initialize common listener for add contact click
        final View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogger.logGestureEvent("inviteButton Clicked", ContactsFragment.class);
                ((MainActivity)getActivity()).showInviteMenu();
            }
        };

        // The empty-state button, the no-results button and the floating action button share one
        // listener, which needs the host to be a MainActivity and opens its invite menu.
        Button btn = (Button)root.findViewById(R.id.add_first_contact_button);
        btn.setOnClickListener(listener);
        btn = (Button)root.findViewById(R.id.no_contacts_found_button);
        btn.setOnClickListener(listener);
        floatingActionButton = (PrimaryFloatingActionButton)root.findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(listener);

        final View.OnClickListener findCoworkerListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogger.logGestureEvent("find Coworker Clicked", ContactsFragment.class);
                startSearch();
            }
        };

        noContactsLabel = (TextView)root.findViewById(R.id.no_contacts_label);
        addCoworkersButton = (Button)root.findViewById(R.id.add_coworkers_button);
        addCoworkersButton.setOnClickListener(findCoworkerListener);

        // On the first creation scrollPosition is still 0, so the grid starts at the top.
        contactsList.setSelection(scrollPosition); // Restore the saved scroll position

        return root;
    }

    /**
     * The cast requires the host activity to be a BaliWatchedActivity; the injection runs before
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((BaliWatchedActivity)getActivity()).getComponent3().inject(this);
    }

    /**
     * Called from onResume only while the fragment is visible to the user. It sets the toolbar
     * title, starts the time-in-tab timer and updateTask, then builds the adapter if needed,
     * attaches it to the grid and resumes it. Finally it schedules the one-time tip. Every start
     * here has a matching stop in disableMonitors.
     */
    @Override
    public final void enableMonitors()
    {
        resetToolbar(getResources().getString(R.string.new_nav_contacts));
        Alaska.getEventTracker().startTimer(EventTracker.Metric.TimeInContactsTab);
        updateTask.start();

        // The adapter is reused across calls to enableMonitors and is rebuilt only after onDestroy
        // has set it to null.
        if (contactsAdapter == null)
        {
            if (contactsAdapter != null)
            {
                contactsAdapter.pause();
                contactsAdapter = null;
            }
            if (contactsAdapter == null)
            {
                // Construct the adapter
                contactsAdapter = new CategorizedContactsAdapter(context, sectionedContacts, HandlerExecutor.getInstance())
                {
                    // Every item view is inflated from the layout that Contact.contactLayout()
                    // returns, using the context from Alaska.getInstance() rather than the
                    // fragment's context.
                    @Override
                    public View newItemView(ViewGroup parent, int viewType)
                    {
                        LayoutInflater inflater = LayoutInflater.from(Alaska.getInstance());
                        View newView = inflater.inflate(Contact.contactLayout(), parent, false);
                        AvatarView avatar = (AvatarView) newView.findViewById(R.id.contact_avatar);
                        avatar.setLimitedLengthAnimation(false);
                        return newView;
                    }

                    // Phone contacts have no status or last-message line, so the message view is
                    // hidden.
                    @Override
                    protected void bindLocalContact(final View v, final LocalContact localContact)
                    {
                        TextView contactName = (TextView) v.findViewById(Contact.idNameGrid());
                        AvatarView avatarImage = (AvatarView) v.findViewById(R.id.contact_avatar);

                        v.findViewById(R.id.contact_message).setVisibility(View.GONE);
                        contactName.setText(localContact.name);
                        // Views are recycled, and bindContact may have left the name bold for an
                        // unread message, so the typeface is reset here.
                        contactName.setTypeface(null, Typeface.NORMAL);
                        avatarImage.setContent(localContact);
                    }

                    // Fills a user or chat bot row. The two placeholder URIs turn into fixed
                    // action rows. For a real contact, the second line shows the bot's item text,
                    // the unread last incoming message of the one-to-one conversation, or else the
                    // status text or formatted status. An unread incoming message also makes the
                    // name bold and sets an icon that depends on the message type.
                    @Override
                    protected void bindContact(final View v, final ContactItem item) throws TaskException
                    {
                        Drawable endDrawable = null;
                        TextView contactName = (TextView) v.findViewById(Contact.idNameGrid());
                        AvatarView avatarImage = (AvatarView) v.findViewById(R.id.contact_avatar);
                        InlineImageTextView message = (InlineImageTextView) v.findViewById(R.id.contact_message);

                        Contact2 contact = item.contact;

                        // Placeholder rows come from compute(), which appends synthetic Contact2
                        // objects with these URIs. They are recognised by URI alone.
                        if (TextUtils.equals(contact.uri, ContactsFragment.FIND_MORE_PLACEHOLDER_URI))
                        {
                            contactName.setText(R.string.find_more_friends);
                            // Clears any compound drawables left on a recycled view.
                            contactName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            avatarImage.setContent(R.drawable.add_more_friends_list);
                            ContactsFragment.this.getResources().getColor(R.color.invite_more_background);
                            message.setVisibility(View.GONE);
                        }
                        else if (TextUtils.equals(contact.uri, ContactsFragment.FIND_COWORKERS_PLACEHOLDER_URI))
                        {
                            contactName.setText(R.string.cloud_directory_contact_add_coworkers);
                            contactName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            avatarImage.setContent(R.drawable.find_coworker_list);
                            message.setVisibility(View.GONE);
                        }
                        else
                        {
                            contactName.setText(MessageFormatter.rawDisplayName(contact));
                            contactName.setTypeface(null, Typeface.NORMAL);
                            avatarImage.setContent(contact);
                            avatarImage.setLimitedLengthAnimation(false);

                            // To find a peer conversation, this scans the whole conversation list
                            // each time a row is bound.
                            DataStore ms = Alaska.getMainModel();
                            String userURI = contact.uri;
                            Conversation peerConversation = null;

                            // While the conversation list is still pending, peerConversation stays
                            // null and the row falls back to the status text below.
                            QueryResult<Conversation> result = ms.getConversations();
                            if (!result.isPending())
                            {
                                List<Conversation> conversations = result.get();

                                for (int i = 0; i < conversations.size(); ++i)
                                {
                                    Conversation conv = conversations.get(i);

                                    // check if peer conversation
                                    if (
                                            conv.exists == TriState.YES &&
                                                    !conv.isGroup &&
                                                    !conv.isHidden &&
                                                    !ConversationUtil.isBotConversation(conv) &&
                                                    conv.participants != null &&
                                                    conv.participants.size() == 1 &&
                                                    conv.participants.get(0).equals(userURI))
                                    {
                                        // The first conversation that exists, is neither a group,
                                        // hidden nor a bot conversation, and has exactly one
                                        // participant equal to this contact's URI counts as the
                                        // peer chat. Later matches are ignored.
                                        peerConversation = conv;
                                        break;
                                    }
                                }
                            }

                            String messageText;

                            // Bot rows show item.text and never get the unread styling or icon.
                            if (contact.isBot)
                            {
                                messageText = item.text;
                            }
                            else
                            {
                                if (peerConversation != null && peerConversation.exists == TriState.YES)
                                {
                                    String conversationId = MessageFormatter.lastPathSegment(peerConversation.uri);
                                    // Messages are looked up by the conversation id, taken as the
                                    // last path segment of the conversation URI, together with the
                                    // conversation's lastMessageId.
                                    Message2 newSentMessage = Alaska.getMainModel().getMessage(conversationId, peerConversation.lastMessageId);

                                    // Bold only when the last message came from the peer and has
                                    // not reached the Read state. For example, an incoming message
                                    // that is only Delivered gives a bold name; a message the user
                                    // sent gives a normal name.
                                    contactName.setTypeface(
                                            null,
                                            newSentMessage.isIncoming &&
                                                    newSentMessage.deliveryState != Message2.DeliveryState.Read
                                                    ? Typeface.BOLD :
                                                    Typeface.NORMAL);

                                    if (newSentMessage.isIncoming && newSentMessage.deliveryState != Message2.DeliveryState.Read)
                                    {
                                        final Spanned contactMsgSpanned = MessageFormatter.buildMessageSpanned(ContactsFragment.this.context, Alaska.getMainModel(), newSentMessage);

                                        // A message that formats to nothing becomes "", which
                                        // hides the message line further down.
                                        if (!TextUtils.isEmpty(contactMsgSpanned))
                                        {
                                            messageText = contactMsgSpanned.toString();
                                        }
                                        else
                                        {
                                            messageText = "";
                                        }
                                    }
                                    else
                                    {
                                        // Fall back to the formatted status when there is no status text.
                                        if (TextUtils.isEmpty(contact.statusText))
                                        {
                                            messageText = MessageFormatter.formatStatus(getActivity(), "", contact.status);
                                        }
                                        else
                                        {
                                            messageText = contact.statusText;
                                        }
                                    }

                                    // The icon follows the message type: Ping, picture or file
                                    // transfer, Broadcast, and a generic unread icon for every
                                    // other type. When the message is read or outgoing,
                                    // endDrawable stays null.
                                    if (newSentMessage.isIncoming && newSentMessage.deliveryState != Message2.DeliveryState.Read)
                                    {
                                        if (newSentMessage.type == Message2.MessageType.Ping)
                                        {
                                            endDrawable = ContactsFragment.this.getResources().getDrawable(
                                                            R.drawable.ic_item_message_ping);
                                        }
                                        else if (newSentMessage.type == Message2.MessageType.PictureTransfer ||
                                                newSentMessage.type == Message2.MessageType.FileTransfer)
                                        {
                                            endDrawable = ContactsFragment.this.getResources().getDrawable(
                                                            R.drawable.ic_item_message_file);
                                        }
                                        else if (newSentMessage.type == Message2.MessageType.Broadcast)
                                        {
                                            endDrawable = ContactsFragment.this.getResources().getDrawable(
                                                            R.drawable.ic_item_message_broadcast_unread);
                                        }
                                        else
                                        {
                                            endDrawable = ContactsFragment.this.getResources().getDrawable(
                                                            R.drawable.ic_item_message_unread);
                                        }
                                    }
                                }
                                else
                                {
                                    // Fall back to the formatted status when there is no status text.
                                    if (TextUtils.isEmpty(contact.statusText))
                                    {
                                        messageText = MessageFormatter.formatStatus(getActivity(), "", contact.status);
                                    }
                                    else
                                    {
                                        messageText = contact.statusText;
                                    }
                                }
                            }

                            // The layout may not contain a message view. When there is one, a null
                            // endDrawable removes the icon left by a recycled row, and an empty
                            // text both hides the view and clears its old text.
                            if (message != null)
                            {
                                message.setEndDrawable(endDrawable);
                                if (TextUtils.isEmpty(messageText))
                                {
                                    message.setVisibility(View.GONE);
                                    message.setText("");
                                }
                                else
                                {
                                    message.setVisibility(View.VISIBLE);
                                    message.setText(messageText);
                                }
                            }
                        }
                    }
                };
            }
        }
        // Columns, spacing and the adapter are set up only while no adapter is attached, so later
        // calls to enableMonitors leave the grid's attachment unchanged.
        if (contactsList.getAdapter() == null)
        {
            contactsAdapter.setNumColumns(3);
            contactsList.setNumColumns(getResources().getInteger(Contact.contactGrid()));
            contactsList.setHorizontalSpacing(0);
            contactsList.setVerticalSpacing(0);
            contactsList.setAdapter(contactsAdapter);
        }

        if (contactsAdapter != null)
        {
            contactsAdapter.resume();
        }
        else
        {
            final Throwable t = new Throwable("ContactsFragment cannot enable contact adapter monitor because it is null.  See issue #143414951");
            AppLogger.logInfo(t);
            Crashlytics.logException(t);
        }

        // The tip is shown at most until the preference flag
        // "has_shown_outer_circle_contacts_tab_tip" is true. It also needs the fragment to be
        // attached and no tip to be showing already.
        if (isAdded()
                && !isDetached()
                && !Alaska.getPreferences().getBoolean("has_shown_outer_circle_contacts_tab_tip", false)
                && outerCircleTip == null)
        {
            // show outer circle tips after a bit delay so views are initialized before showing tips
            mainHandler.postDelayed(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The conditions are checked again after the 300 ms delay, because the
                    // activity or its window may be gone by then, or another call may already have
                    // shown a tip.
                    if (outerCircleTip == null
                            && !Alaska.getPreferences().getBoolean("has_shown_outer_circle_contacts_tab_tip", false)
                            && getActivity() != null
                            && getActivity().getWindow() != null
                            && getActivity().getWindow().getDecorView() != null)
                    {
                        outerCircleTip = OuterCircleTips.showContactsTabTip(getActivity(), getActivity().getWindow().getDecorView());
                    }
                }
            }, 300);
        }
        UiUtils.remember(context);
    }

    /**
     * Undoes enableMonitors: it ends any selection mode, pauses the adapter, dismisses the tip,
     * drops pending handler posts, stops updateTask and the timer, and closes popups. It runs on
     * every onPause.
     */
    @Override
    public final void disableMonitors()
    {
        if (selectionHelper != null)
        {
            selectionHelper.finishActionMode();
        }
        if (contactsAdapter != null)
        {
            contactsAdapter.pause();
        }
        if (outerCircleTip != null)
        {
            outerCircleTip.dismiss();
            outerCircleTip = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        updateTask.stop();
        selectionHelper.finishActionMode();
        Alaska.getEventTracker().stopTimer(EventTracker.Metric.TimeInContactsTab);
        UiUtils.dismissPopups();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppLogger.logLifecycle("onResume", ContactsFragment.class);

        // Monitors start only for the visible tab. A fragment that is resumed but hidden leaves
        // the adapter and updateTask stopped.
        if (isVisibleToUser())
        {
            enableMonitors();
        }

        // Without the contacts permission, contact upload is switched off.
        if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS))
        {
            // Without the READ_CONTACTS permission the stored upload flag is cleared; apply()
            // writes it asynchronously. With the permission, the sync manager is started instead.
            SharedPreferences.Editor prefs = Alaska.getPreferences().edit();
            prefs.putBoolean("icerberg_upload_allowed", false);
            prefs.apply();
        }
        else
        {
            ContactsUtil.initSyncManager();
        }
    }

    /**
     * Stops the monitors before the fragment's own pause, so the adapter and updateTask never run
     * while the fragment is paused.
     */
    @Override
    public void onPause()
    {
        AppLogger.logLifecycle("onPause", ContactsFragment.class);
        disableMonitors();
        super.onPause();
    }

    /**
     * Scrolls back to the top. contactsList is null after onDestroy, and then this call does
     * nothing.
     */
    @Override
    public final void refreshData()
    {
        if (contactsList != null)
        {
            contactsList.smoothScrollToPositionFromTop(0,0);
        }
    }

    /**
     * Adds the contacts menu and sets up the search action view. Typing feeds contactSearchList,
     * and the visibility of the list, the floating button and the no-results layout follows the
     * filtered item count. The shop entry is hidden while search is expanded.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_contacts_fragment, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_contact_search);
        if (searchMenuItem != null)
        {
            SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchMenuItem);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Allows the expanded search view to grow to the full screen width in pixels instead
            // of the default maximum.
            searchView.setMaxWidth(displayMetrics.widthPixels);
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextChange(String query)
                {
                    // Changing the query changes which items contactSearchList returns, and with
                    // it what sectionedContacts computes and updateTask reads.
                    contactSearchList.setQuery(query);
                    searchQuery = query;

                    // While the sections are still pending the list stays shown, so a slow load is
                    // not mistaken for "no results". Once they are ready, a count of 0 shows the
                    // no-results layout and hides the list and the floating button.
                    final boolean sectionsPending = sectionedContacts.isPending();
                    if (sectionsPending)
                    {
                        noContactsFoundLayout.setVisibility(View.GONE);
                        floatingActionButton.setVisibility(View.VISIBLE);
                        if (contactsList == null)
                        {
                            return true;
                        }
                        contactsList.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        final int totalCount = sectionedContacts.getItemCount();
                        noContactsFoundLayout.setVisibility(totalCount == 0 ? View.VISIBLE : View.GONE);
                        floatingActionButton.setVisibility(totalCount == 0 ? View.GONE : View.VISIBLE);
                        if (contactsList == null)
                        {
                            return true;
                        }
                        contactsList.setVisibility(totalCount == 0 ? View.GONE : View.VISIBLE);
                    }
                    return true;
                }

                // Returning false leaves the submit action to the SearchView's default handling;
                // filtering already happens on each text change.
                @Override
                public boolean onQueryTextSubmit(final String query)
                {
                    return false;
                }
            });
            android.support.v4.view.MenuItemCompat.setOnActionExpandListener(
                    searchMenuItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener()
                    {
                        // Returning true from both callbacks lets the action view expand and
                        // collapse; the only side effect is toggling the shop item.
                        @Override
                        public boolean onMenuItemActionExpand(final MenuItem item)
                        {
                            MenuItem shopMenuItem = menu.findItem(R.id.menu_shop);
                            if (shopMenuItem != null)
                            {
                                shopMenuItem.setVisible(false);
                            }
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(final MenuItem item)
                        {
                            MenuItem shopMenuItem = menu.findItem(R.id.menu_shop);
                            if (shopMenuItem != null)
                            {
                                shopMenuItem.setVisible(true);
                            }
                            return true;
                        }
                    });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Shows the team care entry only when the model reports it enabled. This is re-evaluated each
     * time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        if (menu != null)
        {
            final MenuItem item = menu.findItem(R.id.menu_bbm_team_care);
            if (item != null)
            {
                item.setVisible(Alaska.getMainModel().isTeamCareEnabled());
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar entries. Add category shows a naming dialog, and once the category
     * exists it opens the contact picker with request code 5, started from the host activity so
     * the result goes to the activity. The other entries start chat, group chat, team care or
     * broadcast screens.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_start_chat:
                ContactNavigator.startNewChat(((MainActivity)getActivity()));
                return true;
            case R.id.menu_add_category:
                AppLogger.logGestureEvent("Add Category handleSlideMenuItemClick", ContactsFragment.class);
                AddCategoryDialog.show(
                        getActivity(),
                        /* onDialogDismissListener */
                        new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface finishedDialog)
                            {
                                UiUtils.hideKeyboard(ContactsFragment.this.getActivity());
                            }
                        },
                        /* showPickerListener */
                        new AddCategoryDialog.CategoryNameListener()
                        {
                            // Opens the picker on the new category id, with a prompt naming the
                            // category, and with phone contacts and starting a chat from a PIN
                            // both turned off.
                            @Override
                            public void onCategoryCreated(final String oldCategoryName, final long chosenCategoryId)
                            {
                                Intent intent = new Intent(context, SelectContactActivity.class);

                                intent.putExtra(
                                        "com.welbetia.selectedcategoryid",
                                        chosenCategoryId);

                                intent.putExtra(
                                        "com.welbetia.additionalmessage",
                                        Alaska.getInstance().getResources()
                                                    .getString(
                                                            R.string.select_contacts_to_move,
                                                            oldCategoryName));

                                intent.putExtra(
                                        "com.welbetia.showphonecontacts",
                                        false);

                                intent.putExtra(
                                        "com.welbetia.showStartChatFromPin",
                                        false);

                                ((Activity) (context)).startActivityForResult(
                                        intent,
                                        5);

                            }
                        });
                return true;
            // Both the group chat and broadcast entries use MainActivity.startActivityAndClose, so
            // the host must be a MainActivity.
            case R.id.menu_bbm_group_chat:
                ((MainActivity)getActivity()).startActivityAndClose(StartGroupChatActivity.class);
                return true;
            case R.id.menu_bbm_team_care:
                Intent intent = new Intent(getActivity(), TeamChatSetupActivity.class);
                getActivity().startActivity(intent);
                return true;
            case R.id.menu_broadcast_message:
                ((MainActivity)getActivity()).startActivityAndClose(BroadcastActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Releases the adapter and the grid and saves the first visible position into the static
     * scrollPosition for the next instance. The adapter is paused before dispose, and the list's
     * touch listener and sticky headers are cleared before the reference is dropped.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (contactsAdapter != null)
        {
            contactsAdapter.pause();
            contactsAdapter.dispose();
            contactsAdapter = null;
        }
        if (contactsList != null)
        {
            scrollPosition = contactsList.getFirstVisiblePosition();
            contactsList.setOnTouchListener(null);
            contactsList.setAreHeadersSticky(false);
            contactsList = null;
        }

        // The selection handler is created in onCreateView and released here; afterwards
        // selectionDismissListener sees null and does nothing.
        selectionHelper.release();
        selectionHelper = null;
    }

    /**
     * Builds the menu for a long-pressed section header. The phone contacts and chat bot sections
     * use made-up ids that are not real categories, so they get no menu. Real categories get
     * rename and move entries, plus delete when the category is deletable, and only when the
     * category exists.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
    {
        if (menuInfo instanceof ListHeaderView.ListContextMenuInfo)
        {
            ListHeaderView.ListContextMenuInfo info = (ListHeaderView.ListContextMenuInfo)menuInfo;
            long categoryId = info.id;

            AppLogger.logGestureEvent("on popup category context menu", ContactsFragment.class);

            if (categoryId == LOCAL_CONTACTS_CATEGORY_ID || categoryId == CHATBOTS_CATEGORY_ID)
            {
                return;
            }

            // Category ids are stored as longs and the model is queried with their decimal string
            // form, for example 12 becomes "12".
            Category category = Alaska.getMainModel().getCategory(Long.toString(categoryId));

            if (category.exists == TriState.YES)
            {
                menu.setHeaderTitle(R.string.title_activity_category);
                menu.add(0, R.id.slide_menu_item_contacts_rename_category, 0, R.string.contact_rename_category);
                menu.add(0, R.id.slide_menu_item_contacts_move_contacts, 0, R.string.contacts_move_contacts);
                if (category.isDeletable)
                {
                    menu.add(0, R.id.slide_menu_item_contacts_delete_category, 0, R.string.contact_delete_category);
                }
            }
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * Acts on header menu choices. Any item whose menu info is a ListContextMenuInfo is reported
     * as handled, even one that matches no case. Other menu info falls through as unhandled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final ContextMenu.ContextMenuInfo mi = item.getMenuInfo();
        boolean handled = false;
        if (mi instanceof ListHeaderView.ListContextMenuInfo)
        {
            ListHeaderView.ListContextMenuInfo info = (ListHeaderView.ListContextMenuInfo)mi;
            long categoryId = info.id;
            Category category = Alaska.getMainModel().getCategory(Long.toString(categoryId));
            switch (item.getItemId())
            {
                case R.id.slide_menu_item_contacts_delete_category:
                    AppLogger.logGestureEvent("delete category", ContactsFragment.class);
                    // Ends any contact selection mode as well, since the selected items may have
                    // belonged to the deleted category.
                    CategoryHelper.deleteCategory(category);
                    selectionHelper.finishActionMode();
                    break;
                case R.id.slide_menu_item_contacts_move_contacts:
                    AppLogger.logGestureEvent("move contacts", ContactsFragment.class);
                    Activity parent = getActivity();
                    if (category != null)
                    {
                        // Members with an empty contact URI are skipped, and the rest go to the
                        // picker as excluded contacts, so contacts already in the category are not
                        // offered again. With no members, the exclusion extra is left out.
                        QueryResult<CategoryMember> queryResult = Alaska.getMainModel().getCategoryMembers(String.valueOf(category.id));
                        List<CategoryMember> members = queryResult.get();

                        ArrayList<String> memberIds = new ArrayList<String>();

                        for (CategoryMember categoryMember : members)
                        {
                            String categoryMemberId = categoryMember.contactUri;
                            if (!TextUtils.isEmpty(categoryMemberId))
                            {
                                memberIds.add(categoryMemberId);
                            }
                        }

                        Intent intent = new Intent(parent, SelectContactActivity.class);

                        if (memberIds.size() > 0)
                        {
                            intent.putStringArrayListExtra(
                                "com.welbetia.excludedcontacts",
                                memberIds);
                        }

                        intent.putExtra("com.welbetia.selectedcategoryid", category.id);
                        intent.putExtra("com.welbetia.additionalmessage",
                                        parent.getResources()
                                                .getString(
                                                        R.string.select_contacts_to_move,
                                                        MessageFormatter.categoryName(category)));

                                    intent.putExtra("com.welbetia.showphonecontacts", false);
                                // Request code 5 is the same code the add-category flow uses for
                                // the picker; the result goes to the host activity.
                                parent.startActivityForResult(intent,
                                                              5);
                    }
                    break;
                case R.id.slide_menu_item_contacts_rename_category:
                    AppLogger.logGestureEvent("rename category", ContactsFragment.class);
                    // The rename dialog hides the soft keyboard when it closes, as the add dialog
                    // does.
                    AddCategoryDialog.showRename(
                        getActivity(), category,
                                    /* onDialogDismissListener */
                                    new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            UiUtils.hideKeyboard(ContactsFragment.this.getActivity());
                                        }
                                    });
                    break;
                default:
                    break;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * These URIs mark the synthetic rows appended by compute(). bindContact, onItemClicked,
     * itemKey, isEnabled, the delete filter and updateTask's user check all compare against them.
     */
    private static final String FIND_MORE_PLACEHOLDER_URI = "contacts_fragment_find_more_fake_user_uri";
    private static final String FIND_COWORKERS_PLACEHOLDER_URI = "contacts_fragment_search_cloud_directory_user_uri";
    /**
     * Negative ids used as section keys for the phone contacts and chat bot sections.
     * onCreateContextMenu skips them, and bindHeaderView picks its header text by them.
     */
    private static final long LOCAL_CONTACTS_CATEGORY_ID = -777L;
    private static final long CHATBOTS_CATEGORY_ID = -778L;

    /**
     * True for either placeholder URI; TextUtils.equals also treats null safely, returning false.
     */
    private static boolean isPlaceholderUri(String uri)
    {
        return TextUtils.equals(uri, FIND_MORE_PLACEHOLDER_URI) ||
               TextUtils.equals(uri, FIND_COWORKERS_PLACEHOLDER_URI);
    }

    /**
     * Diagnostic values reset to " none" by each isPending call and filled in with the last
     * missing item found; only updateTask's log reads them.
     */
    private String missingCategoryId = " none";
    private String missingUserKey = " none";
    /**
     * Groups the filtered contacts into sections, one per category plus the
     * phone contacts and chat bots sections.
     */
    private SectionedList<Section<ContactItem, Long>> sectionedContacts = new SectionedList<Section<ContactItem, Long>>()
    {
        /**
         * Builds the section list, adding the placeholder items where needed.
         */
        @Override
        protected List<Section<ContactItem, Long>> compute() throws TaskException
        {
            // Builds the sections in order. Categories come first, in sorted order, with users
            // placed by category membership and users without one placed in the default category.
            // Chat bots are appended next, then the phone contacts section (at the top or the
            // end), and finally at most one placeholder row. If the data is still pending the
            // result is an empty list, so the grid shows nothing until everything is available.
            List<Section<ContactItem, Long>> sectionsIncludingPlaceholder;

            if (isPending())
            {
                return Collections.emptyList();
            }
            sectionsIncludingPlaceholder = new ArrayList<Section<ContactItem, Long>>();
            // SORTED decides the order of the category sections on screen.
            List<Category> categories = Alaska.getMainModel().getCategories(DataStore.CategoryListType.SORTED).get();
            // The default category id comes from the "value" field of the "defaultCategory"
            // global, or 0 when that field is absent.
            long defaultCategoryId = Alaska.getMainModel().getGlobal(
                "defaultCategory").value.optLong("value", 0);
            Section<ContactItem, Long> defaultSection = null;

            // First, map from each contact ID to the category it is from.
            Hashtable<String, Long> contactToCategoryId = new Hashtable<String, Long>();
            // Next, put the section IDs into the list. We also have a mapping
            // of the category IDs to the sections.
            Hashtable<Long, Section<ContactItem, Long>> categoryIdToSection =
                new Hashtable<Long, Section<ContactItem, Long>>();
            // Each category gets a section, even an empty one. Membership is recorded as contact
            // URI to category id; a contact listed in two categories ends up under the later one
            // in sorted order, because put overwrites.
            for (Category category : categories)
            {
                Long id = category.id;
                Section<ContactItem, Long> section =
                    new Section<ContactItem, Long>(category.id);

                // Keep track of the default category. This will be used as the
                // catch-all for contacts without a category.
                if (id == defaultCategoryId)
                {
                    defaultSection = section;
                }

                categoryIdToSection.put(id, section);
                sectionsIncludingPlaceholder.add(section);


                // isPending has already confirmed that every category's member list is loaded, so
                // get() here returns complete lists.
                QueryResult<CategoryMember> contactsInCategoryPR =
                    Alaska.getMainModel().getCategoryMembers(id.toString());
                List<CategoryMember> contactsInCategory = contactsInCategoryPR.get();

                for (CategoryMember contact2 : contactsInCategory)
                {
                    contactToCategoryId.put(contact2.contactUri, id);
                }
            }

            // Synthetic sections that are filled during the walk and added to the result only when
            // the conditions below hold.
            Section<ContactItem, Long> localContactsSection = new Section<ContactItem, Long>(
                LOCAL_CONTACTS_CATEGORY_ID);
            Section<ContactItem, Long> chatBotsSection = new Section<ContactItem, Long>(
                CHATBOTS_CATEGORY_ID);
            boolean localContacts = false;
            boolean gotContactsWithoutCategory = false;
            boolean gotContactsInChatbotCategory = false;
            int userContactsCount = 0;
            // contactSearchList.get() returns only the items matching the current query, so the
            // sections, and the counts below, reflect the filter.
            Iterator<ContactItem> iterator = contactSearchList.get().iterator();
            // Walk the sorted contact list, adding the contact to its
            // category.
            while (iterator.hasNext())
            {
                ContactItem contactItem = iterator.next();
                // Phone contacts always go to the phone contacts section, whatever their category
                // membership.
                if (contactItem.kind == ContactItem.Kind.LOCAL_CONTACT)
                {
                    localContactsSection.items.add(contactItem);
                    localContacts = true;
                    // Phone contacts are counted too, so their deletion reaches deletedCount.
                    ++userContactsCount;
                    continue;
                }
                // User, or chat bot
                else if (contactItem.kind == ContactItem.Kind.USER)
                {
                    ++userContactsCount;
                    // Users are looked up by ContactItem.key() in a map filled from
                    // CategoryMember.contactUri, so a user's key must equal its contact URI for
                    // its category to be found. With no match, the user falls back to the default
                    // category.
                    Long id = contactToCategoryId.get(contactItem.key());
                    if (id == null)
                    {
                        id = defaultCategoryId;
                    }
                    Section<ContactItem, Long> sectionItem =
                        categoryIdToSection.get(id);
                    // When the default category is not in the category list, a default section is
                    // created on first use and stored in the map, so every later uncategorized
                    // user joins that same section.
                    if (sectionItem == null && id == defaultCategoryId)
                    {
                        sectionItem = new Section<ContactItem, Long>(defaultCategoryId);
                        categoryIdToSection.put(id, sectionItem);
                    }

                    // When no section exists for the id, the contact is only logged. It then
                    // appears in no section at all.
                    if (sectionItem != null && sectionItem.items != null)
                    {
                        // The flag named gotContactsWithoutCategory is set for every user placed
                        // in any section, including users in their own category.
                        sectionItem.items.add(contactItem);
                        gotContactsWithoutCategory = true;
                    }
                    else
                    {
                        // When no section exists for the id, the contact is only logged. It then
                        // appears in no section at all.
                        AppLogger.logWarning("ContactsFragment: Missing section (null) for "
                            + id);
                    }
                }
                else if (contactItem.kind == ContactItem.Kind.CHATBOT)
                {
                    // Chat bots go only to the chat bot section, which is appended after the
                    // categories.
                    chatBotsSection.items.add(contactItem);
                    gotContactsInChatbotCategory = true;
                }
            }


            // Any drop in the count since the last compute counts as deletions. For example, a
            // previous count of 10 and a new count of 8 add 2 to deletedCount. A rise changes
            // nothing but is still stored as the new baseline.
            if (previousUserCount > userContactsCount)
            {
                deletedCount += previousUserCount - userContactsCount;
            }
            previousUserCount = userContactsCount;

            // Add the default section at the top when the default
            // category is not in the category list.
            if (defaultSection == null && gotContactsWithoutCategory)
            {
                // Reached only when the default category is missing from the list. The section
                // created during the walk, or a fresh empty one, is placed first.
                defaultSection = categoryIdToSection.containsKey(defaultCategoryId) ?
                    categoryIdToSection.get(defaultCategoryId) :
                    new Section<ContactItem, Long>(defaultCategoryId);
                sectionsIncludingPlaceholder.add(0, defaultSection);
            }

            if (gotContactsInChatbotCategory)
            {
                sectionsIncludingPlaceholder.add(chatBotsSection);
            }

            // The phone contacts section appears when it has items, or even empty when upload is
            // off. It goes first when the cloud directory is enabled and last otherwise.
            boolean canUpload = Alaska.getSettings().isContactUploadEnabled();
            boolean showAtTop = Alaska.getMainModel().isCloudDirectoryEnabled();

            // Add the phone contacts section if it has contacts or upload is off
            if (localContacts || !canUpload)
            {
                if (showAtTop)
                {
                    sectionsIncludingPlaceholder.add(0, localContactsSection);
                }
                else
                {
                    sectionsIncludingPlaceholder.add(localContactsSection);
                }
            }

            // At most one placeholder is added, since the two conditions differ on showAtTop. With
            // upload on and no cloud directory, the find-more row goes at the end of the last
            // section. For example, sections [Default, Work, Bots] put it after the last bot.
            if (!sectionsIncludingPlaceholder.isEmpty() && canUpload && !showAtTop)
            {
                Section<ContactItem, Long> addMoreFriendsSection = sectionsIncludingPlaceholder.get(
                    sectionsIncludingPlaceholder.size() - 1);
                Contact2 addMoreFriends = new Contact2();
                addMoreFriends.uri = FIND_MORE_PLACEHOLDER_URI;
                ContactItem addMorePlaceHolder = new ContactItem(addMoreFriends);
                addMoreFriendsSection.items.add(addMorePlaceHolder);
            }

            // With the cloud directory on, the find-coworkers row is appended to the first
            // section, which may be the phone contacts section placed at the top just above.
            if (!sectionsIncludingPlaceholder.isEmpty() && showAtTop)
            {
                Section<ContactItem, Long> searchCloudDirectorySection = sectionsIncludingPlaceholder.get(
                    0);
                Contact2 cloudDirectoryContact = new Contact2();
                cloudDirectoryContact.uri = FIND_COWORKERS_PLACEHOLDER_URI;
                ContactItem cloudDirectoryPlaceHolder = new ContactItem(
                    cloudDirectoryContact);
                searchCloudDirectorySection.items.add(cloudDirectoryPlaceHolder);
            }

            return sectionsIncludingPlaceholder;
        }

        @Override
        public boolean isPending() throws TaskException
        {
            // Flags and keys are cleared on every call, so they describe only this check.
            categoryListMissing = defaultCategoryMissing =
                categoryValueMissing = userMissing = false;
            missingUserKey = " none";
            missingCategoryId = " none";
            QueryResult<Category> queryResult = Alaska.getMainModel().getCategories();

            // A pending category list returns at once, and the remaining flags stay false.
            if (queryResult.isPending())
            {
                categoryListMissing = true;
                return categoryListMissing;
            }

            // check that the default category is set
            if (Alaska.getMainModel().getGlobal("defaultCategory").exists == TriState.MAYBE)
            {
                // A default category global that is still MAYBE counts as missing data, and the
                // check goes on to collect more diagnostics.
                defaultCategoryMissing = true;
            }

            // check that we have a category value
            for (Category category : queryResult.get())
            {
                // Stops at the first category whose member list is still loading and records its
                // id.
                String catId = String.valueOf(category.id);
                QueryResult<CategoryMember> membersResult = Alaska.getMainModel().getCategoryMembers(catId);
                if (membersResult.isPending())
                {
                    categoryValueMissing = true;
                    missingCategoryId = catId;
                    break;
                }
            }

            // check that all categorized contacts are available
            for (ContactItem contactItem : contactSearchList.getAllItems())
            {
                // we only care about the unavailability of User and Chatbot contacts
                if (contactItem.kind != ContactItem.Kind.USER && contactItem.kind != ContactItem.Kind.CHATBOT)
                {
                    continue;
                }

                // Every user or bot contact still in the MAYBE state marks the list as pending;
                // missingUserKey ends up holding the last one found.
                if (contactItem.contact.exists == TriState.MAYBE)
                {
                    userMissing = true;
                    missingUserKey = contactItem.contact.uri;
                }
            }

            // Any one missing piece makes the whole sectioned list pending, which makes compute()
            // return an empty list.
            return categoryListMissing || defaultCategoryMissing ||
                categoryValueMissing || userMissing;
        }

    };

    /**
     * Once set by updateTask, this stays true, so later pending states keep the current area
     * instead of going back to INITIALIZING.
     */
    protected boolean hasLoaded = false;

    /**
     * The task that monitors all changes that could affect the contacts display
     * and triggers the update. Only one such task is used per instance of this
     * fragment.
     */
    private final BackgroundTask updateTask = new BackgroundTask((byte) 0)
    {
        // Recomputes what the contact area shows. It first checks whether any section holds a real
        // contact, then decides readiness, and picks INITIALIZING, EMPTY or CONTACTS. Next it
        // updates the coworker button and the empty label, switches layouts only when the area
        // changed, and shows the delete snackbar once all expected deletions have appeared.
        @Override
        protected void run() throws TaskException
        {
            boolean haveUsers = false;

            // Check whether any section holds a real contact
            for (Section<ContactItem, Long> section : sectionedContacts.get())
            {
                // Placeholders are always appended after a section's contacts, so only the last
                // item needs checking. For example, [user, placeholder] gives 2 - 1 = 1, so real
                // contacts exist; [placeholder] gives 0.
                int sectionItemCount = section.items.size();
                if (sectionItemCount > 0)
                {
                    if (isPlaceholderUri(section.items.get(sectionItemCount - 1).contact.uri))
                    {
                        --sectionItemCount;
                    }
                    if (sectionItemCount > 0)
                    {
                        haveUsers = true;
                        break;
                    }
                }
            }

            int newArea;

            final boolean isReady;
            // Until the first full load, readiness needs both the sectioned list and the model's
            // contact list to be available. Each failed check logs the missing-data flags gathered
            // by isPending.
            if (hasLoaded)
            {
                isReady = true;
            }
            else if (sectionedContacts.isPending())
            {
                // Check if the categories were missing
                AppLogger.logInfo("ContactsFragment "
                      + " the categorized full contacts list is unavailable."
                      + " This could cause the contacts list to disappear."
                      + " See #146783331 & #143414951 "
                      + " category list missing " + categoryListMissing
                      + " category list missing value" + categoryValueMissing
                      + " default category missing " + defaultCategoryMissing
                      + " user is missing " + userMissing
                      + " missing user primary key " + missingUserKey
                      + " missing category id " + missingCategoryId);
                isReady = false;
            }
            else if (Alaska.getMainModel().isContactListPending())
            {
                AppLogger.logInfo("ContactsFragment "
                      + " the user contacts list is pending or a user is unavailable,"
                      + " which could hide the contacts list."
                      + " See #146783331 & #143414951 ");
                isReady = false;
            }
            else
            {
                hasLoaded = true;
                isReady = true;
            }

            // After loading, a temporary pending state keeps whatever area is already shown, which
            // avoids flashing the initializing layout.
            if (!isReady)
            {
                newArea = ContactAreaState.INITIALIZING;
            }
            else if (sectionedContacts.isPending() || Alaska.getMainModel().isContactListPending())
            {
                // Keep the current area while the data is pending again after a load.
                newArea = currentArea;
            }
            else
            {
                final boolean canUpload = Alaska.getSettings().isContactUploadEnabled();
                // The empty area appears only when there are no real contacts and upload is on.
                // With upload off, the contacts area is used, showing the phone contacts section
                // even when it is empty.
                if (!haveUsers && canUpload)
                {
                    newArea = ContactAreaState.EMPTY;
                }
                else
                {
                    // The contact panel will be shown.
                    newArea = ContactAreaState.CONTACTS;
                }
            }

            // The find-coworkers button appears only when the cloud directory is enabled, and this
            // is applied on every run.
            final boolean shopAllowed = Alaska.getMainModel().isCloudDirectoryEnabled();
            addCoworkersButton.setVisibility(shopAllowed ? View.VISIBLE : View.GONE);

            // A non-empty query means an empty list is due to filtering, so the label says all
            // contacts are filtered out rather than that there are none.
            if (!TextUtils.isEmpty(searchQuery))
            {
                noContactsLabel.setText(R.string.select_contact_all_filtered);
            }
            else
            {
                noContactsLabel.setText(R.string.contacts_status_no_contacts);
            }

            // Update view visibility
            if (newArea != currentArea)
            {
                // Layouts change only on a real area change. The first run always applies, because
                // currentArea starts as UNSET.
                currentArea = newArea;
                if (newArea == ContactAreaState.INITIALIZING)
                {
                    AppLogger.logInfo("Contact area: initializing");

                    emptyLayout.setVisibility(View.GONE);
                    nonEmptyLayout.setVisibility(View.GONE);
                }
                else if (newArea == ContactAreaState.CONTACTS)
                {
                    AppLogger.logInfo("Contact area: normal contacts");

                    emptyLayout.setVisibility(View.GONE);
                    nonEmptyLayout.setVisibility(View.VISIBLE);
                }
                else if (newArea == ContactAreaState.EMPTY)
                {
                    AppLogger.logInfo("Contact area: empty");

                    emptyLayout.setVisibility(View.VISIBLE);
                    nonEmptyLayout.setVisibility(View.GONE);
                }
            }

            // The snackbar waits until every confirmed deletion has been seen as a drop in the
            // count. For example, deleting 3 contacts sets pendingDeleteCount to 3; once
            // recomputes have added up to 3, the plural message is formatted with 3. Clearing
            // pendingDeleteCount to 0 stops the message from repeating.
            if (pendingDeleteCount > 0 && pendingDeleteCount == deletedCount)
            {
                // only show the message once all the valid contacts are handled
                String message = pendingDeleteCount > 1 ?
                        String.format(getString(R.string.contact_delete_notification_multiple), pendingDeleteCount) :
                        getString(R.string.contact_delete_notification);
                UiUtils.showSnackbar(getActivity(), message, Snackbar.LENGTH_SHORT);
                deletedCount = -1;
                pendingDeleteCount = 0;
            }
        }
    };

    /** Hides the soft keyboard when the user touches the list */
    private final View.OnTouchListener keyboardHideListener = new View.OnTouchListener()
    {
        // Hides the soft keyboard and clears focus whenever the root or the list is touched while
        // something has focus. Returning false lets the touch go on to scrolling and item clicks.
        @Override
        public final boolean onTouch(View v, MotionEvent event)
        {
            // isAdded() is checked first, so getActivity() is not dereferenced after the fragment
            // has been detached.
            if (isAdded() && getActivity().getWindow() != null
                && getActivity().getWindow().getCurrentFocus() != null)
            {
                InputMethodManager imm =
                    (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(
                        getActivity().getWindow().getCurrentFocus().getWindowToken(),
                        0);
                }
                getActivity().getWindow().getCurrentFocus().clearFocus();
            }
            return false;
        }
    };

    /**
     * Created in onCreateView and released in onDestroy; it tracks the selection and the action
     * mode that populateMenu and onMenuItemClicked rely on.
     */
    private ContextualMenuHandler<ContactItem> selectionHelper;
    /**
     * Filters the model's contact items by display name against the current query.
     * sectionedContacts reads its filtered items and isPending reads getAllItems.
     */
    private ContactSearchList<ContactItem> contactSearchList = new ContactSearchList<ContactItem>(
        Alaska.getMainModel().getContactItems(true))
    {
        @Override
        public String getSearchText(Object parent)
        {
            return ((ContactItem)parent).getDisplayName();
        }
    };

    /**
     * Same visibility rule as the toolbar SearchView's text listener. While the sections are
     * pending the list stays visible; otherwise an empty result shows the no-results layout in
     * place of the list and the floating button.
     */
    @Override
    public void onQueryChanged(String newQuery)
    {
        contactSearchList.setQuery(newQuery);
        searchQuery = newQuery;

        final boolean noUnsectionedContacts = sectionedContacts.isPending();
        if (!noUnsectionedContacts && sectionedContacts.getItemCount() == 0)
        {
            noContactsFoundLayout.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.GONE);
        }
        else
        {
            noContactsFoundLayout.setVisibility(View.GONE);
            contactsList.setVisibility(View.VISIBLE);
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the group picker with request code 6, passing the selected user URIs and phone contact
     * PINs, and asks it to list only groups that allow invites. Nothing happens if the host is
     * gone.
     */
    private void startGroupInvite(final ArrayList<ContactItem> items)
    {
        ArrayList<String> excludeList = collectUserUris(items);
        final ArrayList<String> pinList = collectLocalContactUris(items);

        final MainActivity parent = (MainActivity)getActivity();
        if (parent != null)
        {
            Intent i = new Intent(parent, SelectGroupActivity.class);
            i.putStringArrayListExtra("com.welbetia.selecteduris", excludeList);
            i.putStringArrayListExtra("com.welbetia.selectedpins", pinList);
            i.putExtra("com.welbetia.source", SelectGroupActivity.TargetType.Contact);
            i.putExtra("com.welbetia.filterInviteAllowedGroups", true);
            parent.startActivityForResult(i, 6);
        }
    }

    /**
     * Only users can be moved; a selection with no user URIs opens nothing.
     */
    private void moveToCategory(final ArrayList<ContactItem> items)
    {
        final ArrayList<String> userUris = collectUserUris(items);
        if (userUris.size() > 0)
        {
             Intent intent = new Intent(getActivity(), SelectCategoryActivity.class);
             intent.putStringArrayListExtra("user_uri_list", userUris);
             startActivity(intent);
        }
    }

    /**
     * Collects the first PIN of each selected phone contact. Phone contacts without a PIN and all
     * other kinds are skipped, and null input gives an empty list.
     */
    private static ArrayList<String> collectLocalContactUris(final ArrayList<ContactItem> items)
    {
        ArrayList<String> result = new ArrayList<String>();
        if (items != null)
        {
            for (ContactItem item : items)
            {
                if (item.kind == ContactItem.Kind.LOCAL_CONTACT)
                {
                    LocalContact localContact = item.localContact;
                    if (localContact.hasPin())
                    {
                        result.add(localContact.pins.get(0));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects the URI of each selected user, skipping empty URIs. Phone contacts and bots are
     * left out, and null input gives an empty list.
     */
    private static ArrayList<String> collectUserUris(final ArrayList<ContactItem> items)
    {
        ArrayList<String> result = new ArrayList<String>();
        if (items != null)
        {
            for (ContactItem item : items)
            {
                if (item.kind == ContactItem.Kind.USER)
                {
                    String userUri = item.contact.uri;
                    if (!TextUtils.isEmpty(userUri))
                    {
                        result.add(userUri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the chosen action-mode command on the selection. An empty selection is reported as
     * unhandled. The single-item commands (add, view profile, view channel, remove bot) use only
     * the first selected item.
     */
    @Override
    public boolean onMenuItemClicked(final MenuItem item, final ArrayList contacts)
    {
        if (contacts.isEmpty())
        {
            return false;
        }
        final ArrayList<String> pinList = collectLocalContactUris(contacts);
        final ArrayList<String> excludeList = collectUserUris(contacts);

        boolean isMenuItemHandled = false;

        switch (item.getItemId())
        {
            case R.id.actionmode_start_group_chat:
                // The new conversation gets a URI made of a fixed prefix and a random id. The
                // start request carries the PINs and user URIs as its participant list, and the
                // chat screen is opened on the same URI without waiting for a reply.
                String conversationUriString = "bbmpim://conversation/" + MessageFormatter.generateRandomId();
                final com.welbetia.model.Messages.Outgoing.ConversationStart createRequest = DataStore.AppRequestFactory.conversationStart(conversationUriString, JsonConverter.toJsonList(pinList, excludeList));
                Alaska.getMainModel().send(createRequest);
                // The participant count logged is the number of user URIs plus one.
                Alaska.getEventTracker().logConversationStarted(conversationUriString, excludeList.size() + 1);
                Intent i = new Intent(getActivity(), ConversationActivity.class);
                i.putExtra("conversation_uri", conversationUriString);
                startActivity(i);
                isMenuItemHandled = true;
                break;
            // The selected user URIs are passed under the "com.welbetia.excludeduris" key.
            case R.id.actionmode_send_broadcast_message:
                Intent broadcastIntent = new Intent(getActivity(), BroadcastActivity.class);
                broadcastIntent.putStringArrayListExtra("com.welbetia.excludeduris", excludeList);
                startActivity(broadcastIntent);
                isMenuItemHandled = true;
                break;
            case R.id.actionmode_add_contacts:
                AppLogger.logGestureEvent("Add Contact Action Item", ContactsFragment.class);
                // Only a phone contact as the first item gets an invite. Any other kind is still
                // reported as handled but does nothing.
                ContactItem contactItem = (ContactItem)contacts.get(0);

                if (contactItem != null && contactItem.kind == ContactItem.Kind.LOCAL_CONTACT)
                {
                    final LocalContact localContact = contactItem.localContact;
                    InviteHelper.getInstance(getActivity()).sendInvite(localContact, getActivity());
                }
                isMenuItemHandled = true;
                break;
            // Both delete entries share this path. The dialog's first checkbox decides whether
            // users are blocked as well as deleted.
            case R.id.actionmode_delete_block:
            case R.id.actionmode_delete_contact:
                AppLogger.logGestureEvent("Delete Contact Action Item", ContactsFragment.class);

                final List<ContactItem> deletable = new ArrayList<ContactItem>();

                for (ContactItem itemToDelete : (ArrayList<ContactItem>)contacts)
                {
                    // By Java precedence this reads as (user and not a placeholder) or phone
                    // contact, so chat bots are never deleted here.
                    if (itemToDelete.kind == ContactItem.Kind.USER &&
                            !TextUtils.equals(itemToDelete.contact.uri, ContactsFragment.FIND_MORE_PLACEHOLDER_URI) &&
                            !TextUtils.equals(itemToDelete.contact.uri, ContactsFragment.FIND_COWORKERS_PLACEHOLDER_URI) ||
                        itemToDelete.kind == ContactItem.Kind.LOCAL_CONTACT)
                    {
                        deletable.add(itemToDelete);
                    }
                }

                // The dialog text depends on the count: several items get a numbered title, and a
                // single item is named by its display name or its phone contact name. With nothing
                // deletable, no dialog appears, yet the item is still reported as handled.
                if (deletable.size() > 0)
                {
                    final CheckboxInfoDialog dialog = CheckboxInfoDialog.newInstance();

                    final String title, message;
                    if (deletable.size() > 1)
                    {
                        title = String.format(getString(R.string.contacts_dialog_delete_multi_title),
                                String.valueOf(deletable.size()));
                        message = getString(R.string.contacts_dialog_delete_multi_block_info);
                    }
                    else
                    {
                        ContactItem contact = deletable.get(0);
                        if (contact.kind == ContactItem.Kind.USER)
                        {
                            String name = MessageFormatter.rawDisplayName(contact.contact);
                            title = String.format(getString(R.string.contacts_dialog_delete_title), name);
                            message = String.format(getString(R.string.contacts_dialog_delete_block_info), name);
                        }
                        else
                        {
                            String name = contact.localContact.name;
                            title = String.format(getString(R.string.contacts_dialog_delete_and_block_title), name);
                            message = String.format(getString(R.string.contacts_dialog_delete_and_block_info), name);
                        }
                    }

                    dialog.title = title;

                    // The block checkbox label is set for several items or for a single user. A
                    // single phone contact gets a null title, because only users can be blocked.
                    if (deletable.size() > 1)
                    {
                        dialog.setFirstCheckboxTitleRes(R.string.contacts_dialog_delete_block_label);
                    }
                    else if (deletable.get(0).kind == ContactItem.Kind.USER)
                    {
                        dialog.setFirstCheckboxTitleRes(R.string.contacts_dialog_delete_block_label);
                    }
                    else
                    {
                        dialog.setFirstCheckboxTitle((String)null);
                    }

                    dialog.setMessage(message);
                    dialog.setNegativeTextRes(R.string.cancel_narrowbutton);
                    dialog.setPositiveTextRes(R.string.delete);
                    // Phone contacts are counted along with users, so a mixed deletion finishes
                    // only when compute() has seen all of them drop out.
                    dialog.positiveListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            AppLogger.logGestureEvent("DeleteContactDialog PositiveButton Clicked", ContactsFragment.class);
                            // This includes phone contacts, which compute counts along with users.
                            pendingDeleteCount = deletable.size();
                            deletedCount = 0;
                            //Go over list of 1 or many contacts to delete
                            for (ContactItem itemToDelete : deletable)
                            {
                                // Users are removed through a model request whose block flag is
                                // the checkbox state; phone contacts are removed through
                                // InviteHelper.
                                if (itemToDelete.kind == ContactItem.Kind.USER)
                                {
                                    // The checkbox state decides whether the contact is also blocked
                                    Alaska.getMainModel().send(DataStore.AppRequestFactory.contactDelete(itemToDelete.contact.uri).withBlock(dialog.isFirstCheckboxChecked()));
                                }
                                else if (itemToDelete.kind == ContactItem.Kind.LOCAL_CONTACT)
                                {
                                    InviteHelper.removeLocalContact(itemToDelete.localContact);
                                }
                            }
                            dialog.dismiss();
                        }
                    };
                    // Closing the dialog, whether confirmed or cancelled, ends the action mode.
                    dialog.dismissListener = selectionDismissListener;
                    dialog.showDialog(getActivity());
                }
                isMenuItemHandled = true;
                break;
            case R.id.actionmode_invite_to_group:
                AppLogger.logGestureEvent("Invite Contact To Group Action Item", ContactsFragment.class);
                startGroupInvite(contacts);
                isMenuItemHandled = true;
                break;
            case R.id.actionmode_move_contact:
                AppLogger.logGestureEvent("Move Contact Action Item", ContactsFragment.class);
                moveToCategory(contacts);
                isMenuItemHandled = true;
                break;
            // Only a user as the first item opens the profile; it passes the user's URI and uses a
            // fade-and-scale transition.
            case R.id.actionmode_view_profile:
            {
                AppLogger.logGestureEvent("View Profile Action Item", ContactsFragment.class);
                ContactItem contactItem1 = (ContactItem) contacts.get(0);
                if (contactItem1 != null && contactItem1.kind == ContactItem.Kind.USER)
                {
                    Contact2 contact = contactItem1.contact;
                    Intent intent= new Intent(getActivity(), ViewProfileActivity.class);
                    intent.putExtra("user_uri", contact.uri);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
                }
                isMenuItemHandled = true;
                break;
            }
            // Chat bot channels are opened by the contact's botUri with an unknown channel scope.
            case R.id.actionmode_view_channel:
            {
                AppLogger.logGestureEvent("View Channel Action Item", ContactsFragment.class);

                ContactItem contactItem1 = (ContactItem) contacts.get(0);
                if (contactItem1 != null && contactItem1.kind == ContactItem.Kind.CHATBOT)
                {
                    String channelUri = contactItem1.contact.botUri;
                    ChannelUtils.openChannel(getActivity(), channelUri,
                            com.google.common.base.Optional.of(ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.Unknown));
                }
                isMenuItemHandled = true;
                break;
            }
            // Removal also goes through the bot's botUri and applies only when the first item is a
            // chat bot.
            case R.id.actionmode_remove_chatbot:
            {
                AppLogger.logGestureEvent("Remove ChatBot Action Item", ContactsFragment.class);
                ContactItem contactItem1 = (ContactItem) contacts.get(0);
                if (contactItem1 != null && contactItem1.kind == ContactItem.Kind.CHATBOT)
                {
                    String channelUri = contactItem1.contact.botUri;
                    ChannelUtils.removeChatBot(channelUri, getActivity());
                }
                isMenuItemHandled = true;
                break;
            }
            default:
                break;
        }
        return isMenuItemHandled;
    }

    /**
     * Needs the host to be a MainActivity. A null query is sent as "".
     */
    private void startSearch()
    {
        ((MainActivity)getActivity()).startContactSearch(searchQuery == null ? "" : searchQuery);
    }

    /**
     * Int constants for the visible contact area, used by updateTask and currentArea.
     */
    final static class ContactAreaState
    {
        public final static int INITIALIZING = 1;
        public final static int EMPTY = 2;
        public final static int CONTACTS = 3;
        public final static int UNSET = 4;

        private static final int[] VALUES = { INITIALIZING, EMPTY, CONTACTS, UNSET, };

        /**
         * Returns a copy, so changes made by a caller never reach the shared array.
         */
        public static int[] values()
        {
            return VALUES.clone();
        }
    }

    /**
     * Customize the contextual action bar of the contact panel.
     */
    @Override
    public void populateMenu(final ActionMode mode, final Menu menu, final ArrayList contacts)
    {
        // Rebuilds the action-mode menu from the kind of the anchor item (the position the
        // selection started from), not from every selected item. Phone contacts and bots allow a
        // single choice. Users allow several, with single-contact and multi-contact actions shown
        // or hidden by the checked count.
        if (contacts.size() > 0)
        {
            // Hide the soft keyboard before showing the action mode.
            if (getActivity().getWindow().getCurrentFocus() != null)
            {
                InputMethodManager imm=
                    (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(
                        getActivity().getWindow().getCurrentFocus().getWindowToken(),
                        0);
                }
                getActivity().getWindow().getCurrentFocus().clearFocus();
            }

            menu.clear();

            // The menu rules use the grid's checked count, while the multi-selection title shows
            // contacts.size().
            int contactCount = contactsList.getCheckedItemCount();
            int position = selectionHelper.anchorPosition;
            ContactItem contactItem = (ContactItem) contactsList.getItemAtPosition(position);

            // The anchor item is read straight from the grid, so anchorPosition must point at a
            // real item; a header or blank position would make the cast or the kind check fail.
            if (contactItem.kind == ContactItem.Kind.LOCAL_CONTACT)
            {
                // Here, we show the layout with the add contact and delete contact options
                mode.getMenuInflater().inflate(R.menu.actionmode_contact_fragment_oc, menu);
                selectionHelper.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            }
            else if (contactItem.kind == ContactItem.Kind.CHATBOT)
            {
                mode.getMenuInflater().inflate(R.menu.actionmode_contact_fragment_chatbot, menu);
                selectionHelper.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            }
            else
            {
                // Here, we show the layout with the move, group chat and delete options
                mode.getMenuInflater().inflate(R.menu.actionmode_contact_fragment, menu);
                selectionHelper.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                // With two or more users checked, profile and invite-to-group are hidden; with one
                // or none, group chat and broadcast are hidden. Exactly one of the two blocks
                // applies for any count.
                if (contactCount > 1)
                {
                    // Single-contact actions
                    menu.findItem(R.id.actionmode_view_profile).setVisible(false);
                    menu.findItem(R.id.actionmode_invite_to_group).setVisible(false);
                }
                if (contactCount <= 1)
                {
                    menu.findItem(R.id.actionmode_start_group_chat).setVisible(false);
                    menu.findItem(R.id.actionmode_send_broadcast_message).setVisible(false);
                }
            }

            if (contactCount > 1)
            {
                // Multi contact selection in action bar
                selectionHelper.setHeaderTitle(Integer.toString(contacts.size()));
            }
            else
            {
                // Single contact selection in action bar
                String name;
                // With a single selection, the title is the anchor item's name while it is still
                // checked, and otherwise the name of the first selected item.
                if (contactsList.isItemChecked(position))
                {
                    name = ((ContactItem)contactsList.getItemAtPosition(position)).getDisplayName();
                }
                else
                {
                    name = ((ContactItem)contacts.get(0)).getDisplayName();
                }
                selectionHelper.setHeaderTitle(name);
            }
        }
    }

    /**
     * Shared by the delete dialog; ends the action mode when the dialog closes, unless onDestroy
     * has already released the selection handler.
     */
    private final DialogInterface.OnDismissListener selectionDismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public final void onDismiss(DialogInterface dialog)
        {
            //Exit ActionBar mode.
            if (selectionHelper != null)
            {
                selectionHelper.finishActionMode();
            }
        }
    };

    /**
     * Gives the key the selection handler uses for an item: the kind name, such as the USER name,
     * for most items, and "" for the find-more placeholder so it never shares a key with real
     * users.
     */
    @Override
    public final String itemKey(Object object)
    {
        ContactItem item = (ContactItem)object;

        if (item.kind == ContactItem.Kind.USER &&
            TextUtils.equals(item.contact.uri, ContactsFragment.FIND_MORE_PLACEHOLDER_URI))
        {
            return "";
        }

        return item.kind.toString();
    }

    /**
     * Handles a plain tap. Placeholders open the invites menu entry or the coworker search; users
     * open a chat by URI; phone contacts with a PIN start a PIN chat; bots open their chat. A
     * phone contact without a PIN does nothing, and a null item is only logged.
     */
    @Override
    public final void onItemClicked(Object object)
    {
        ContactItem item = (ContactItem)object;
        AppLogger.logGestureEvent("Start Chat onItemClicked", ContactsFragment.class);
        if (item == null)
        {
            AppLogger.logWarning("ContactsFragment onItemClicked - contactWrapper is null");
        }
        else if (item.kind == ContactItem.Kind.USER)
        {
            Contact2 contact = item.contact;
            if (TextUtils.equals(contact.uri, FIND_MORE_PLACEHOLDER_URI))
            {
                android.support.v4.app.FragmentActivity activity = getActivity();
                // The invites item is selected only when the host is a MainActivity; otherwise the
                // tap is ignored.
                if (activity instanceof MainActivity)
                {
                    ((MainActivity)activity).selectSlideMenuItem(R.id.slide_menu_item_main_invites);
                }
            }
            else if (TextUtils.equals(contact.uri, FIND_COWORKERS_PLACEHOLDER_URI))
            {
                startSearch();
            }
            else
            {
                String userUri = contact.uri;
                ContactNavigator.openChat(getActivity(), userUri);
            }
        }
        else if (item.kind == ContactItem.Kind.LOCAL_CONTACT)
        {
            LocalContact localContact = item.localContact;
            if (localContact.hasPin())
            {
                ContactNavigator.startPinChat(getActivity(), localContact.pins.get(0), localContact.contactId);
            }
        }
        else if (item.kind == ContactItem.Kind.CHATBOT)
        {
            ChannelUtils.openChatBot(item.contact, getActivity());
        }
    }

    /**
     * Adapter base class for the sectioned grid. It turns section keys into category headers with
     * counts, sends each item to the local or contact binder, and, while the action mode is
     * active, disables rows that must not be selected. The anonymous subclass in enableMonitors
     * supplies the two abstract binders.
     */
    abstract class CategorizedContactsAdapter extends StickyGridAdapter
    {
        /**
         * Called for every item that is neither a user nor a chat bot.
         */
        protected abstract void bindLocalContact(View convertView, LocalContact localContact);

        protected abstract void bindContact(View convertView, ContactItem item) throws TaskException;

        /**
         * Items are keyed by ContactItem.key(), the same key compute() uses to look up category
         * membership.
         */
        @Override
        public final Object getItemKey(Object object)
        {
            ContactItem item = (ContactItem) object;
            return item.key();
        }

        /**
         * Section keys are category ids. The header's context-menu id comes from the model's
         * category for that id, even for the made-up phone and bot ids, and that is what the
         * long-press anchor later sees. The phone contacts header with upload off shows a private
         * label and no count, and returns early.
         */
        @Override
        public final void bindHeaderView(View convertView, Object object) throws
            TaskException
        {
            long sectionId = (Long)object;
            ListHeaderView listHeader = (ListHeaderView) convertView;
            Category category = Alaska.getMainModel().getCategory(Long.toString(sectionId));
            listHeader.setContextMenuId(category.id);
            String headerText;

            if (sectionId == LOCAL_CONTACTS_CATEGORY_ID)
            {
                headerText = context.getString(R.string.outer_circle_category_phone_contacts);
                // With upload off, the header is marked private when the passphrase feature is
                // disabled, and its right label is blanked.
                boolean userHasAlaska = Alaska.getSettings().isContactUploadEnabled();
                if (!userHasAlaska)
                {
                    boolean isPrivate = !PassphraseUtil.isEnabled();
                    listHeader.setPrivate(isPrivate);
                    listHeader.setLeftLabel(headerText);
                    listHeader.setRightLabel("");
                    return;
                }
            }
            else if (sectionId == CHATBOTS_CATEGORY_ID)
            {
                headerText = context.getString(R.string.title_chat_bots);
            }
            else
            {
                headerText = MessageFormatter.categoryName(category);
            }

            listHeader.setPrivate(false); // not private
            listHeader.setLeftLabel(headerText);

            // The count excludes the placeholder only when this header belongs to the last section
            // and that section ends with a placeholder row. For example, a last section of 5 items
            // ending in find-more shows 4. Math.max keeps it from going below 0.
            final int totalCount = getSectionCount(sectionId);
            int sectionSizesLength = sectionSizes.length;
            // With no sections, the right label is left unchanged.
            if (sectionSizesLength > 0)
            {
                final Section<ContactItem, Long> lastSection = (Section<ContactItem, Long>) sections.get(sectionSizesLength - 1);
                if (lastSection != null && Long.valueOf(sectionId).equals(lastSection.key)
                    && lastSection.items != null && lastSection.items.size() > 0
                    && isPlaceholderUri(lastSection.items.get(lastSection.items.size() - 1).contact.uri))
                {
                    listHeader.setRightLabel(Math.max(0, totalCount - 1));
                }
                else
                {
                    listHeader.setRightLabel(totalCount);
                }
            }
        }

        @Override
        public final void bindItemView(View convertView, Object object) throws TaskException {
            ContactItem contactItem = (ContactItem) object;
            // Any kind other than user or chat bot is bound as a phone contact.
            if (contactItem.kind != ContactItem.Kind.USER && contactItem.kind != ContactItem.Kind.CHATBOT)
            {
                bindLocalContact(convertView, contactItem.localContact);
            }
            else
            {
                bindContact(convertView, contactItem);
            }
        }

        /**
         * The sectioned list is the data source, and the scheduler passed in is used for
         * main-thread work.
         */
        public CategorizedContactsAdapter(final Context context, final Result<List<Section<ContactItem, Long>>> sectionedItems, final MainThreadScheduler scheduler)
        {
            super(context, sectionedItems, scheduler);
        }

        @Override
        public final View newHeaderView()
        {
            return new ListHeaderView(ContactsFragment.this.context);
        }

        /**
         * Returning false makes the list ask isEnabled for each position rather than assuming
         * every row can be clicked.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        /**
         * Enabled state is dependent upon our Action Mode
         */
        @Override
        public boolean isEnabled (int position)
        {
            // While the action mode is active, null items and placeholder rows are disabled so
            // they cannot join a selection. Outside the action mode, the base adapter's rule
            // applies to every row.
            if (selectionHelper != null && selectionHelper.isInActionMode())
            {
                ContactItem item = (ContactItem)getItem(position);
                if (item == null ||
                    (item.kind == ContactItem.Kind.USER &&
                        (TextUtils.equals(item.contact.uri, ContactsFragment.FIND_MORE_PLACEHOLDER_URI) ||
                         TextUtils.equals(item.contact.uri, ContactsFragment.FIND_COWORKERS_PLACEHOLDER_URI))))
                {
                    // These options are not valid for the find more friends option or Cloud Directory
                    return false;
                }
            }
            return super.isEnabled(position);
        }
    }
}
