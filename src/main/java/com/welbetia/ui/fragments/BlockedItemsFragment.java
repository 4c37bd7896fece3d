/*
 * Base list screen for blocked items. It inflates the shared layout, wraps the loader a subclass
 * returns from createLoader in a BlockedListAdapter, and hands the list to a ContextualMenuHandler
 * for multi-select. Subclasses decide the item keys, the display objects and how deletion is done.
 * After a delete click, a subclass starts resolver, which checks that each selected contact or
 * group exists and only then passes the whole selection to deleteItems. ItemAdapter fills each row
 * from the object toDisplayItem returns, choosing name, avatar and subtitle by its runtime type.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.Group;
import com.welbetia.model.Contact2;
import com.welbetia.core.ContactUpdate;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.models.ConversationInvites;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.ContextualMenuHandler;

import java.util.ArrayList;
import java.util.List;

/* Class is declared abstract and generic: T is the type of items handled, K is the type of key identifying the item */
public abstract class BlockedItemsFragment<T, K> extends Fragment implements ContextualMenuHandler.ActionCallback<T> {

    /**
     * The items chosen for deletion; subclasses set this just before starting resolver, and each
     * resolver pass reads it.
     */
    protected ArrayList<T> selectedItems;
    /**
     * Created only in onCreateView, so onPause and onDetach assume the view has been built.
     */
    protected ContextualMenuHandler<T> selectionHelper;
    protected ListView listView;
    /**
     * Scratch list that resolver rebuilds on each pass with the items confirmed to exist; it is
     * emptied again after deleteItems.
     */
    protected ArrayList<T> visibleItems = new ArrayList<T>();
    /**
     * Checks that every selected item exists before deleting. runUntilTrue answers false while a
     * lookup is still MAYBE or not every item is confirmed, and true when the work is done or
     * abandoned.
     */
    protected TaskRunner resolver = new TaskRunner() {

        @SuppressWarnings("unchecked")
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            // A null or empty selection, or a fragment that is no longer added, ends the task at
            // once without deleting anything.
            if (BlockedItemsFragment.this.selectedItems == null || BlockedItemsFragment.this.selectedItems.size() == 0 
                        || !BlockedItemsFragment.this.isAdded()) {
                return true;
            } else {
                // Cleared first so a repeated pass starts from zero instead of adding the same
                // items again.
                BlockedItemsFragment.this.visibleItems.clear();
                for (T item : BlockedItemsFragment.this.selectedItems) {
                    if (item instanceof ConversationInvites) {
                    	ConversationInvites blockModel = (ConversationInvites) item;
                        final Contact2 contact = Alaska.getMainModel().getContact(blockModel.uri);
                        switch (contact.exists) {
                        case MAYBE:
                            // A contact whose existence is still unknown ends this pass with
                            // false, and nothing is deleted.
                            return false;
                        case NO:
                            // One missing contact ends the task with true, so none of the selected
                            // items are deleted.
                            AppLogger.logWarning("No user found for Uri %s", contact.uri);
                            return true;
                        case YES:
                            BlockedItemsFragment.this.visibleItems.add(item);
                            break;
                        default:
                            break;
                        }
                    } else if (item instanceof ContactUpdate) {
                        ContactUpdate contactUpdate = (ContactUpdate) item;
                        Contact2 contact = Alaska.getMainModel().getContact(contactUpdate.userUri);
                        switch (contact.exists) {
                            case MAYBE:
                                return false;
                            case NO:
                                AppLogger.logWarning("No user found for Uri %s", contact.uri);
                                return true;
                            case YES:
                                BlockedItemsFragment.this.visibleItems.add(item);
                                break;
                            default:
                                break;
                        }
                    } else if (item instanceof Group){
                    	Group group = (Group) item;
                        switch (group.exists) {
                            case MAYBE:
                                return false;
                            case NO:
                                AppLogger.logWarning("No group found for Uri %s", group.uri);
                                return true;
                            case YES:
                                BlockedItemsFragment.this.visibleItems.add(item);
                                break;
                            default:
                                break;
                            }
                    }
                }

                // Deletion happens only when every selected item reached YES. For example, with
                // three items selected and two confirmed, the counts differ and the pass returns
                // false.
                if (BlockedItemsFragment.this.selectedItems.size() == BlockedItemsFragment.this.visibleItems.size()) {
                    // The same visibleItems list is handed to deleteItems and cleared right after,
                    // so a subclass that kept a reference to it would find it empty.
                    BlockedItemsFragment.this.deleteItems(BlockedItemsFragment.this.visibleItems);
                    BlockedItemsFragment.this.visibleItems.clear();
                    return true;
                }
                return false;
            }
        }
    };

    /* Abstract methods are necessary to branch to Invites and Updates fragments */
    abstract K getItemKey(T item);

    /**
     * The title of the section an item is listed under; null lists it without one.
     */
    public String getSectionTitle(T item) {
        return null;
    }

    /**
     * Every blocked row may join a selection (no anchor key to match).
     */
    @Override
    public String itemKey(T item) {
        return null;
    }
    /**
     * Supplies the result the adapter loads rows from; it is called on each onCreateView.
     */
    abstract Result<List<T>> createLoader();
    /**
     * Called by resolver with the items that all resolved to YES.
     */
    abstract void deleteItems(List<T> items);
    /**
     * Maps a stored item to the object bindView inspects; only a ConversationInvites,
     * ContactUpdate or Group gets its row filled.
     */
    abstract Object toDisplayItem(T item) throws TaskException;

    /**
     * Row adapter used by both subclasses; it is abstract so that BlockedListAdapter can supply
     * getItemKey by delegating to the fragment.
     */
    public abstract class ItemAdapter<V> extends BaseListAdapter<T, V> {

        /** Holds references to the Views that correspond to each visible list item */
        protected final class ViewHolder {

            /** Name of the blocked contact or group. */
            TextView nameView;

            /** Avatar image of the blocked contact or group. */
            AvatarView avatarView;
            
            /** Displays the descriptive message */
            TextView subtitleView;
        }

        /**
         * Stored here, while newView inflates from Alaska.getInstance() rather than from this
         * context.
         */
        protected final Context context;

        public ItemAdapter(final Context context, final Result<List<T>> loader) {
            super(loader);
            this.context = context;
        }

        @Override
        protected final View newView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(Alaska.getInstance());
            View itemView = inflater.inflate(R.layout.list_item_blocked_invite, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) itemView.findViewById(R.id.item_name);
            holder.subtitleView = (TextView) itemView.findViewById(R.id.item_subtitle);
            holder.avatarView = (AvatarView) itemView.findViewById(R.id.item_avatar);
            // The holder is stored as the row's tag so that bindView can reach the row's views
            // without searching for them again.
            itemView.setTag(holder);
            return itemView;
        }

        @Override
        protected final void bindView(View convertView, T item) throws TaskException {
            // Rows are left unbound while the fragment is not added, is hidden or is detached. The
            // ContactUpdate branch needs getActivity(), which returns null when the fragment is
            // not attached.
            if (!BlockedItemsFragment.this.isAdded() || BlockedItemsFragment.this.isHidden() || BlockedItemsFragment.this.isDetached()) {
                return;
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Binding works on the display object, which for groups can be a different object from
            // the stored item.
            Object block = toDisplayItem(item);
            if (block instanceof ConversationInvites) {
            	ConversationInvites blockModel = (ConversationInvites) block;
                Contact2 contact = Alaska.getMainModel().getContact(blockModel.uri);
                String contactName = MessageFormatter.rawDisplayName(contact);
                // For a non-contact address, the name from findPykContact replaces the raw display
                // name when a match is found; the ContactUpdate branch below does the same.
                if (MessageFormatter.isNonContactAddress(contact.uri)) {
                    final com.zennonix.app.PYK.PykContact searchResult = MessageFormatter.findPykContact(contact);
                    if (searchResult != null) {
                        contactName = searchResult.name;
                    }
                }
                holder.nameView.setText(contactName);
                holder.avatarView.setContent(contact);
                // Invite rows use the contact's first tag as their subtitle.
                holder.subtitleView.setText(MessageFormatter.firstTag(contact));
            } else if (block instanceof ContactUpdate) {
            	ContactUpdate blockModel = (ContactUpdate) block;
                Contact2 contact = Alaska.getMainModel().getContact(blockModel.userUri);
                String contactName = MessageFormatter.rawDisplayName(contact);
                if (MessageFormatter.isNonContactAddress(contact.uri)) {
                    final com.zennonix.app.PYK.PykContact searchResult = MessageFormatter.findPykContact(contact);
                    if (searchResult != null) {
                        contactName = searchResult.name;
                    }
                }
                holder.nameView.setText(contactName);
                holder.avatarView.setContent(contact);
                Activity activity = getActivity();
                String typeLabel;
                // The update type picks the subtitle label; any type without its own case gets an
                // empty string.
                switch (blockModel.type) {
                    case SharedPhoto:
                        typeLabel = activity.getString(R.string.blocked_update_type_post_picture);
                        break;
                    case RecentUpdatePersonalMessage:
                        typeLabel = activity.getString(R.string.blocked_update_type_status);
                        break;
                    case NowPlaying:
                        typeLabel = activity.getString(R.string.blocked_update_type_music);
                        break;
                    case RecentUpdateAvatar:
                        typeLabel = activity.getString(R.string.blocked_update_type_display_picture);
                        break;
                    case RecentUpdateDisplayName:
                        typeLabel = activity.getString(R.string.blocked_update_type_display_name);
                        break;
                    default:
                        typeLabel = "";
                        break;
                }
                holder.subtitleView.setText(typeLabel);
            } else if (block instanceof Group) {
            	// Group rows show the group's own name and a fixed subtitle string.
            	Group blockModel = (Group) block;
                holder.nameView.setText(blockModel.name);
                holder.subtitleView.setText(R.string.blocked_group_update_subtitle);
                holder.avatarView.setContent(blockModel);
            }
        }

    }

    /** used to populate the Invites List and Updates List in their corresponding fragments */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_blocked_contacts, container, false);

        // The adapter takes the loader created here, so each new view gets a fresh createLoader()
        // result.
        ItemAdapter<T> adapter = new BlockedListAdapter(this, getActivity(), createLoader());
        final ListView list = (ListView) view.findViewById(R.id.blocked_items_list);

        // The footer is an empty View, added before setAdapter because older ListView versions
        // reject footers added after an adapter is set.
        list.addFooterView(new View(getActivity()));
        list.setAdapter(adapter);
        // The empty layout shows whenever the adapter has no rows; subclasses change its label
        // after this method returns.
        list.setEmptyView(view.findViewById(R.id.empty_layout));

        AppLogger.logLifecycle("onCreateView", BlockedItemsFragment.class);

        this.listView = list;
        // The handler ties the list to the main toolbar and reports menu and click events back to
        // this fragment.
        this.selectionHelper = new ContextualMenuHandler<T>(getActivity(), this, list, R.id.main_toolbar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLogger.logLifecycle("onActivityCreated", BlockedItemsFragment.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any open selection.
        this.selectionHelper.finishActionMode();
    }

    @Override
    public void onDetach() {
        // The action mode is finished before the handler is released, and only then does the
        // fragment detach.
        this.selectionHelper.finishActionMode();
        this.selectionHelper.release();
        super.onDetach();
    }

    @Override
    public final void populateMenu(android.view.ActionMode mode, Menu menu, ArrayList<T> selectedItems) {
        // The menu is cleared first so repeated calls do not stack copies of the inflated items;
        // with no mode or no handler it stays empty.
        menu.clear();
        if (mode == null || selectionHelper == null) {
            return;
        }
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.blocked_contacts_select_more, menu);
        // An empty selection switches the list to single choice; one or more selected items switch
        // it to multiple choice.
        if (selectedItems.size() <= 0) {
            selectionHelper.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            selectionHelper.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
    }

    @Override
    public final void onItemClicked(T item) {
        // A plain tap only closes an open action mode and starts nothing else.
        if (this.selectionHelper != null) {
            this.selectionHelper.finishActionMode();
        }
    }

}
