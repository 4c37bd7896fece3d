/*
 * Shows pending contact invites, group invites, sponsored ads and friend suggestions as rows under
 * sticky section headers. Each InviteItem's section ordinal is its view type. newItemView inflates
 * a row and configures its ViewHolder once per type, and bindItemView picks a binder by section,
 * and for outgoing or new invites by source kind or runtime class. Contact and group invites share
 * bindContactInvite and bindGroupInvite. Every click listener set here subclasses
 * DebouncedClickListener, and these share one lastClickTime, so a handled click on any row blocks
 * clicks on every row for one second.
 */
package com.welbetia.invite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.PYK.SuggestedContact;
import com.zennonix.app.R;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.ads.ViewabilityChecker;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.scroll.ScrollTracker;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupInvite;
import com.welbetia.calendar.GroupInvite2;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;
import com.welbetia.model.InviteeRecord;
import com.welbetia.model.data.InviteData;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.Section;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.ui.activities.ReceivedPendingGroupInviteActivity;
import com.welbetia.ui.activities.ReceivedPendingInviteActivity;
import com.welbetia.ui.activities.SentPendingInviteActivity;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ThumbnailCache;

import java.util.List;

public class ContactInviteAdapter extends StickyGridAdapter {
    /**
     * Used only to load sponsored ad images into the avatar slot, with cross-fading off and the
     * default channel avatar as the placeholder.
     */
    private final ImageLoader imageLoader;
    /**
     * Handed to each ViewabilityChecker created for an ad row.
     */
    private final ScrollTracker avatarCache;
    final Activity activity;
    /**
     * Looked up synchronously during binding to resolve contacts and invitee records, and used to
     * send requests from click handlers.
     */
    DataStore inviteManager;

    /**
     * Time of the last handled click, in elapsedRealtime milliseconds, shared by every debounced
     * listener in this adapter. Starting at 0 lets the first click through once the device has
     * been up for more than a second.
     */
    private long lastClickTime = 0;

    /**
     * Kept as the row view's tag so bind code can reach child views without calling findViewById
     * again. viewabilityChecker is set only on ad rows.
     */
    private final static class ViewHolder {
        AvatarView avatarView;
        TextView nameView;
        TextView messageView;
        TextView dateView;
        ImageView inviteImage;
        ViewabilityChecker viewabilityChecker;
    }

    // Ignores clicks that come within one second of the last handled click.
    class DebouncedClickListener implements View.OnClickListener {
        /**
         * Does nothing by default; each listener in this adapter overrides it with the row's
         * action.
         */
        protected void performAction() {

        };

        @Override
        public void onClick(View v) {
            long clickTime = SystemClock.elapsedRealtime();
            // The gap must be strictly greater than 1000 ms. With a handled click at 5000, a click
            // at 6000 is ignored and one at 6001 runs. Ignored clicks leave lastClickTime
            // unchanged, so the window always counts from the last handled click.
            if (clickTime - lastClickTime > 1000) {
                lastClickTime = clickTime;

                performAction();
            }
        }
    }

    public ContactInviteAdapter(Activity activity,
            Result<List<Section<InviteItem, InviteSection>>> items, ScrollTracker avatarCache, DataStore inviteManager) {
        // The executor posts to the looper of the thread that builds the adapter.
        super(activity, items, new HandlerExecutor(new Handler(Looper.myLooper())));
        this.activity = activity;
        this.avatarCache = avatarCache;
        imageLoader = new ImageLoader(activity, -1);
        imageLoader.crossFadeBitmap = false;
        imageLoader.setConfig(new ThumbnailCache.ImageLoaderConfig());
        imageLoader.setPlaceholder(R.drawable.default_avatar_channel);
        this.inviteManager = inviteManager;
    }

    @Override
    public final View newHeaderView() {
        return new ListHeaderView(activity);
    }

    @Override
    public final View newItemView(ViewGroup parent, int viewType) {
        // Ad rows use their own layout. Every other section shares the find-friend layout and is
        // told apart by which child views are shown.
        int viewId = viewType == InviteSection.IncomingAds.ordinal() ? R.layout.list_item_invite_ads : R.layout.list_item_find_friend_item;
        View view = LayoutInflater.from(activity).inflate(viewId, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.avatarView = (AvatarView) view.findViewById(R.id.contact_avatar);
        viewHolder.inviteImage = (ImageView) view.findViewById(R.id.image_invite);
        viewHolder.nameView = (TextView) view.findViewById(R.id.contact_name);
        viewHolder.messageView = (TextView) view.findViewById(R.id.contact_message);
        viewHolder.dateView = (TextView) view.findViewById(R.id.invite_date);
        view.setTag(viewHolder);

        // Visibility and styling are set only here, at inflation. A recycled view keeps them,
        // which works because recycling only reuses views of the same type.
        if (viewType == InviteSection.IncomingAds.ordinal()) {
            final ViewHolder holder = viewHolder;
            activity.getResources().getColor(R.color.whiteBackground);
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.sponsored_ad_name_color));
            holder.nameView.setTypeface(null, android.graphics.Typeface.BOLD);

        } else if (viewType == InviteSection.IncomingBBM.ordinal() ||
                viewType == InviteSection.IncomingGroup.ordinal() ||
                viewType == InviteSection.NewInvites.ordinal() ||
                viewType == InviteSection.OutgoingInvites.ordinal()) {
            viewHolder.messageView.setVisibility(View.VISIBLE);
            viewHolder.inviteImage.setVisibility(View.GONE);
            viewHolder.dateView.setVisibility(View.VISIBLE);
        } else if (viewType == InviteSection.FoundFriends.ordinal() ||
                viewType == InviteSection.InivteToBBM.ordinal()) {
            // Suggestion rows hide the message and date lines and show an action icon, which
            // bindItemView fills in.
            viewHolder.messageView.setVisibility(View.GONE);
            viewHolder.inviteImage.setVisibility(View.VISIBLE);
            viewHolder.dateView.setVisibility(View.GONE);

        }

        return view;
    }

    @Override
    public final Object getItemKey(Object item) {
        // Invite rows are keyed by their source title and suggestion rows by the contact's
        // uniqueKey.
        InviteItem invite = (InviteItem) item;

        switch (invite.section) {
            case IncomingAds:
            case IncomingBBM:
            case IncomingGroup:
            case NewInvites:
            case OutgoingInvites: {
                return invite.source.title;
            }
            case InivteToBBM:
            case FoundFriends: {
                return invite.contact.uniqueKey;
            }
        }

        // Reached only for a section outside the cases above; every current section has a case.
        return "";
    }

    @Override
    public int getItemViewType(int position) {
        final InviteItem item = (InviteItem) getItem(position);
        // Because the ordinal is the view type, every type falls in the range 0 to
        // getViewTypeCount() - 1.
        return item.section.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per section, so adding a constant to InviteSection adds a view type.
        return InviteSection.values().length;
    }


    /**
     * Fills a row from a one-to-one invite. The avatar comes from the contact found by
     * invite.contactId. For a BadPassword or Rejected status, the invite's own message is replaced
     * with a status text. Unread invites are shown in bold.
     */
    private void bindContactInvite(View list_item, final GroupMember2 invite) throws TaskException {
        ViewHolder holder = (ViewHolder) list_item.getTag();

        final Contact2 contact = inviteManager.getContact(invite.contactId);
        holder.avatarView.setContent(contact);
        holder.nameView.setText(InviteHelper.getDisplayName(activity, contact, invite));
        // Both typefaces are set in each branch because a recycled view may still carry the other
        // style.
        if (invite.read) {
            holder.nameView.setTypeface(null, Typeface.NORMAL);
            holder.messageView.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.nameView.setTypeface(null, Typeface.BOLD);
            holder.messageView.setTypeface(null, Typeface.BOLD);
        }

        holder.dateView.setText(TimeFormatter.format(activity, invite.timestamp));

        if (invite.responseStatus == GroupMember2.ResponseStatus.BadPassword) {
            holder.messageView.setText(activity.getString(R.string.pending_invite_answer_incorrect));
        } else if (invite.responseStatus == GroupMember2.ResponseStatus.Rejected) {
            holder.messageView.setText(activity.getString(R.string.pending_invite_declined));
        } else {
            holder.messageView.setText(invite.message);
        }

        // Incoming invites open the received-invite screen and outgoing ones open the sent-invite
        // screen. Both pass pendingContactId under "pending_contact_id".
        if (invite.incoming) {
            list_item.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void performAction() {
                    AppLogger.logGestureEvent("clicked incoming invite", ContactInviteAdapter.class);
                    // The status is read when the row is clicked, from the captured invite object,
                    // not when it was bound.
                    if (invite.responseStatus == GroupMember2.ResponseStatus.BadPassword) {
                        // For a wrong answer, the handler sends a request built from the pending
                        // contact id and shows a dialog, and does not open any screen.
                        inviteManager.send(DataStore.AppRequestFactory.create(invite.pendingContactId, false));
                        UiUtils.showDialog(activity, activity.getString(R.string.pending_invite_answer_incorrect_dialog));
                    } else {
                        Intent i = new Intent(activity, ReceivedPendingInviteActivity.class);
                        i.putExtra("pending_contact_id", invite.pendingContactId);
                        activity.startActivity(i);
                        activity.overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
                    }
                }
            });
        } else {
            list_item.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void performAction() {
                    AppLogger.logGestureEvent("outgoing invite clicked", ContactInviteAdapter.class);
                    Intent i = new Intent(activity, SentPendingInviteActivity.class);
                    i.putExtra("pending_contact_id", invite.pendingContactId);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
                }
            });
        }
    }

    /**
     * Fills a row from a group invite. The avatar contact is found in two steps: the invitee
     * record by inviteKey, then the contact by that record's contactId. Bold here depends on an
     * unread flag, while contact invites use a read flag.
     */
    private void bindGroupInvite(View list_item, final GroupInvite invite) throws TaskException {
        ViewHolder holder = (ViewHolder) list_item.getTag();
        final InviteeRecord invitee = inviteManager.getInviteeRecord(invite.inviteeKey);
        final Contact2 contact = inviteManager.getContact(invitee.contactId);
        holder.avatarView.setContent(contact);
        holder.nameView.setText(invite.groupName);
        if (invite.unread) {
            holder.nameView.setTypeface(null, Typeface.BOLD);
            holder.messageView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.nameView.setTypeface(null, Typeface.NORMAL);
            holder.messageView.setTypeface(null, Typeface.NORMAL);
        }
        holder.dateView.setText(TimeFormatter.format(activity, invite.timestamp));

        // The message is chosen by invite state. Any state other than the three named here gets
        // the failed text.
        if (invite.state == GroupInvite.InviteState.New) {
            holder.messageView.setText(String.format(activity.getResources().getString(R.string.pending_invite_group_pending), invite.groupName));
        } else if (invite.state == GroupInvite.InviteState.InvitationAcceptedWaitingForConfirmation) {
            holder.messageView.setText(String.format(activity.getResources().getString(R.string.pending_group_invite_accepted), invite.groupName));
        } else if (invite.state ==
                GroupInvite.InviteState.InvitationAcceptedWaitingForPasswordVerification) {
            // While verification is pending, the passphrase wording is shown when PassphraseUtil
            // reports that this invite requires one.
            holder.messageView.setText(String.format(activity.getResources().getString(PassphraseUtil
                    .requiresPassphrase(invite) ? R.string.pending_group_invite_verifying_passphrase :
                    R.string.pending_group_invite_verifying), invite.groupName));
        } else {
            holder.messageView.setText(String.format(activity.getResources().getString(R.string.pending_group_invite_failed), invite.groupName));
        }

        // Every group invite row opens the same received-invite screen by inviteId, whatever its
        // state.
        list_item.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void performAction() {
                AppLogger.logGestureEvent("incoming group invite clicked", ContactInviteAdapter.class);
                Intent i = new Intent(activity, ReceivedPendingGroupInviteActivity.class);
                i.putExtra("invite_id", invite.inviteId);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
            }
        });
    }

    @Override
    public final void bindHeaderView(View header, Object item) throws TaskException {
        // Header items are InviteSection values. The default branch throws only for a constant
        // without a case, and all seven current constants have one.
        InviteSection section = (InviteSection) item;
        ListHeaderView headerView = (ListHeaderView) header;

        int titleRes;
        switch (section) {
            case IncomingAds:
                titleRes = R.string.add_contacts_category_incoming_ads;
                break;
            case IncomingBBM:
                titleRes = R.string.add_contacts_category_incoming_bbm;
                break;

            case IncomingGroup:
                titleRes = R.string.add_contacts_category_incoming_group;
                break;

            case FoundFriends:
                titleRes = R.string.add_contacts_category_add_to_bbm;
                break;

            case InivteToBBM:
                titleRes = R.string.add_contacts_category_invite_to_bbm;
                break;

            case OutgoingInvites:
                titleRes = R.string.add_contacts_category_sent;
                break;

            case NewInvites:
                titleRes = R.string.add_contacts_category_new_invites;
                break;

            default:
                throw new IllegalStateException("Unknown section type: " + section.name());
        }
        headerView.setLeftLabel(activity.getResources().getString(titleRes));
        // The right label shows the number of items in that section.
        headerView.setRightLabel(getSectionCount(section));
    }

    @Override
    public final void bindItemView(View convertView, Object item) throws TaskException {
        InviteItem inviteItem = (InviteItem) item;
        // data stays null for suggestion items, which carry a SuggestedContact instead of a
        // source.
        InviteData data = null;
        if (inviteItem.source != null) {
            data = inviteItem.source.data;
        }
        switch (inviteItem.section) {
            case IncomingAds: {
                SponsoredAd ad = (SponsoredAd) data;

                final ViewHolder holder = (ViewHolder) convertView.getTag();
                AvatarView avatar = holder.avatarView;
                // The ad image is loaded into the avatar's inner ImageView, not set through
                // AvatarView.setContent.
                imageLoader.loadImage(ad.imageUrl, avatar.getImageView());
                holder.nameView.setText(ad.title);
                holder.dateView.setText(TimeFormatter.format(activity, ad.time));
                holder.messageView.setText(ad.body);

                // A Rendered action is recorded every time the row is bound, so scrolling a row
                // back into view records it again.
                Alaska.getDataModel().adTracker.recordAction(ad, TrackingEvents.TrackAd.AdAction.Rendered,
                        TrackingEvents.TrackAd.AdContext.Banner);

                // A viewability checker is attached only while the ad is not yet marked tracked.
                if (!ad.tracked) {
                    holder.viewabilityChecker = new ViewabilityChecker(ad, convertView, this.avatarCache);
                }

                break;
            }
            case FoundFriends:
            case InivteToBBM: {
                ViewHolder holder = (ViewHolder) convertView.getTag();

                final SuggestedContact contact = inviteItem.contact;

                holder.nameView.setText(contact.name);
                holder.nameView.requestLayout();

                // FoundFriends rows get the add-contact icon and InivteToBBM rows get the email
                // icon.
                if (inviteItem.section == InviteSection.FoundFriends) {
                    if (holder.inviteImage != null) {
                        holder.inviteImage.setImageResource(R.drawable.ic_menu_add_contact);
                    }
                } else if (inviteItem.section == InviteSection.InivteToBBM) {
                    holder.inviteImage.setImageResource(R.drawable.ic_invite_email);
                }

                holder.avatarView.setContent(contact);
                // A click passes the suggested contact to the inviter that InviteHelper returns
                // for this activity.
                convertView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void performAction() {
                        // invite friend
                        InviteHelper.getInviter(activity).invite(contact, activity);
                    }
                });

                break;
            }
            case IncomingBBM: {
                GroupMember2 invite = (GroupMember2) data;
                bindContactInvite(convertView, invite);
                break;
            }
            case OutgoingInvites: {
                // Outgoing rows are dispatched on source.kind. Only the CONTACT, GROUP and
                // GROUP_SENT kinds bind anything here.
                if (inviteItem.source.kind == InviteSource.SourceKind.CONTACT) {
                    GroupMember2 invite = (GroupMember2) data;
                    bindContactInvite(convertView, invite);
                } else if (inviteItem.source.kind == InviteSource.SourceKind.GROUP) {
                    GroupInvite invite = (GroupInvite) data;
                    bindGroupInvite(convertView, invite);
                } else if (inviteItem.source.kind == InviteSource.SourceKind.GROUP_SENT) {
                    // sent invites
                    final GroupInvite2 groupInvite = (GroupInvite2) data;
                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    // The group is fetched from the bbid model by groupId. Its name fills the
                    // message text and the click extras.
                    final Group group = Alaska.getBbidModel().getGroup(groupInvite.groupId);
                    // The avatar is a contact built from the group key, not the invitee.
                    Contact2 contact = MessageFormatter.groupContact(ChatLogUtils.groupKey(groupInvite), inviteManager);

                    holder.avatarView.setContent(contact);
                    holder.nameView.setText(ChatLogUtils.groupName(groupInvite));
                    holder.dateView.setText(TimeFormatter.format(activity, groupInvite.timestamp));
                    // Declined takes precedence over failed. Anything else is shown as pending.
                    if (groupInvite.declined) {
                        holder.messageView.setText(activity.getString(R.string.pending_group_invite_declined, group.name));
                    } else if (groupInvite.failed) {
                        holder.messageView.setText(activity.getString(R.string.pending_group_invite_failed, group.name));
                    } else {
                        holder.messageView.setText(activity.getString(R.string.pending_invite_group_pending, group.name));
                    }

                    // Contact invites pass only pending_contact_id. This handler instead passes
                    // the invite id, invitee, timestamp and group details, with isGroup set to
                    // true.
                    convertView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        protected void performAction() {
                            AppLogger.logGestureEvent("outgoing group invite clicked", ContactInviteAdapter.class);
                            Intent i = new Intent(activity, SentPendingInviteActivity.class);
                            i.putExtra("inviteId", groupInvite.inviteId);
                            i.putExtra("invitee", groupInvite.invitee);
                            i.putExtra("isGroup", true);
                            i.putExtra("group_timestamp", groupInvite.timestamp);
                            i.putExtra("group_name", group.name);
                            i.putExtra("isProtectedGroup", group.protectedGroup);
                            i.putExtra("isAutoPassphraseEnabled", group.autoPassphrase);
                            i.putExtra("inviteeCustomPin", groupInvite.customPin);
                            activity.startActivity(i);
                            activity.overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
                        }
                    });
                }
                break;
            }
            case IncomingGroup: {
                GroupInvite invite = (GroupInvite) data;
                bindGroupInvite(convertView, invite);
                break;
            }
            case NewInvites: {
                // New invites are dispatched on the runtime class of data, not on source.kind. Any
                // other class is only logged, and the row keeps whatever it showed before.
                if (data instanceof GroupMember2) {
                    GroupMember2 invite = (GroupMember2) data;
                    bindContactInvite(convertView, invite);
                } else if (data instanceof GroupInvite) {
                    GroupInvite invite = (GroupInvite) data;
                    bindGroupInvite(convertView, invite);
                } else {
                    AppLogger.logError("Unknown data: " + data.getClass().getCanonicalName());
                }
                break;
            }
            // Not reached with the current sections, since each one has a case above.
            default:
                break;
        }
    }
}
