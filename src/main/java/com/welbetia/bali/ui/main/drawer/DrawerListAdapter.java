/*
 * Backs the navigation drawer list: its constructor builds six entries, the first drawn as a
 * header showing the current user and the rest as icon-and-label rows. Two BackgroundTask updaters
 * carry the live data: profileUpdater writes name, status and avatar into the header, and
 * badgeUpdater toggles the splat and badge on the invites and channels rows. Both are started
 * whenever getView draws the header and restarted by onDrawerOpened. They reach the screen only
 * through headerView and the two badge controllers, which getView creates the first time it draws
 * those rows; until then the updaters write nothing.
 */
package com.welbetia.bali.ui.main.drawer;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.customControls.SplatableImageView;
import com.welbetia.model.Contact2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.models.ListModel;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.views.BadgeTextView;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import id.delta.utils.color.Warna;
import id.delta.utils.main.Main;

import java.util.ArrayList;
import java.util.List;

public final class DrawerListAdapter implements ListAdapter {

    /**
     * Item types numbered 1 to 6; the constructor uses each value as a row's type and, minus one,
     * as its id, so avatarItem gives id 0 and settingsItem id 5.
     */
    public static final class DrawerItemIds {
        public static final int avatarItem = 1;
        public static final int invitesItem = 2;
        public static final int channelsItem = 3;
        public static final int barcodeItem = 4;
        public static final int notificationsItem = 5;
        public static final int settingsItem = 6;
        private static final int[] allIds = { avatarItem, invitesItem, channelsItem, barcodeItem,
                notificationsItem, settingsItem };

        // copy of the array that's passed out so that user can't mess with internal array
        public static int[] getAllIds() {
            return allIds.clone();
        }

        protected DrawerItemIds() {
        }
    }

    /**
     * Header row: inflates the layout returned by Main.setDrawerLayout() into itself, then looks
     * up avatar, name and status views by id; profileUpdater checks each of these for null before
     * writing to it.
     */
    public final class DrawerHeaderView extends LinearLayout {
        public AvatarView avatar;
        InlineImageTextView username;
        InlineImageTextView status;

        /**
         * What keeps this header's name, status and picture up to date: the adapter's profile
         * updater.
         */
        public final BackgroundTask monitor = profileUpdater;

        public DrawerHeaderView(final Context context) {
            super(context);

            // attachToRoot is true, so the inflated layout becomes a child of this LinearLayout.
            LayoutInflater.from(getContext()).inflate(
                    Main.setDrawerLayout(), this, true);

            this.avatar = (AvatarView) findViewById(R.id.item_avatar);
            // Placeholder picture, shown until profileUpdater sets the user's avatar.
            this.avatar.setContent(R.drawable.default_avatar);

            // With theming on, the header frame takes the color returned by
            // Warna.setWarnaPrimer(); otherwise the layout's own background stays.
            if (UiUtils.isThemingEnabled()) {
                final View drawerHeaderFrame = findViewById(R.id.drawer_header_frame);
                drawerHeaderFrame.setBackgroundColor(Warna.setWarnaPrimer());
            }

            this.username = (InlineImageTextView) findViewById(R.id.item_username);
            this.status = (InlineImageTextView) findViewById(R.id.item_status);
        }
    }

    /**
     * One row's data; badgeVisible starts false and is the state getView applies when it first
     * creates a badge controller for the row.
     */
    public final class DrawerItem {
        final int itemId;
        public final int itemType;
        public final int titleRes;
        final int iconRes;
        boolean badgeVisible;

        public DrawerItem(final int itemId, final int itemType, final int titleRes,
                final int iconRes) {
            this.itemId = itemId;
            this.itemType = itemType;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.badgeVisible = false;
        }
    }

    /**
     * Keeps the icon and badge views of one row so badgeUpdater can change them later; either view
     * may be null and is then skipped.
     */
    private final class ItemBadgeController {
        private SplatableImageView icon;
        private BadgeTextView badge;

        ItemBadgeController(final SplatableImageView icon, final BadgeTextView badge) {
            this.icon = icon;
            this.badge = badge;
        }

        /**
         * true puts the splat on the icon and shows the badge; false removes the splat and hides
         * the badge with GONE, so it takes no layout space.
         */
        public final void setBadgeVisible(boolean value) {
            if (this.icon != null) {
                this.icon.setSplat(value);
            }
            if (this.badge != null) {
                this.badge.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Built by getView for position 0 and reused afterwards; while it is null, profileUpdater
     * leaves the header alone.
     */
    public DrawerHeaderView headerView;

    public final List<DrawerItem> items = new ArrayList<DrawerItem>();

    /**
     * Set the first time getView draws the invites or channels row and not replaced afterwards in
     * this class, so badgeUpdater keeps changing those first views.
     */
    private ItemBadgeController invitesBadge;
    private ItemBadgeController channelsBadge;

    /**
     * Reads the current user from the main model and fills the header; it does nothing when the
     * user's exists flag is TriState.NO or no header has been built yet.
     */
    private BackgroundTask profileUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            Contact2 user = Alaska.getMainModel().getMyUser();

            if (user.exists != TriState.NO && headerView != null) {
                final DrawerHeaderView header = headerView;
                if (header.username != null) {
                    header.username.setText(MessageFormatter.displayName(user));
                }
                if (header.status != null) {
                    final InlineImageTextView statusView = header.status;
                    // The user is read a second time here: name and avatar use the first read, the
                    // status text uses this one.
                    final Contact2 currentUser = Alaska.getMainModel().getMyUser();
                    final String statusMessage = currentUser.statusMessage;
                    // the alternate status message is shown only when enabled and not empty
                    final String shownStatus = Alaska.getMainModel().isAlternateStatusEnabled()
                            && !currentUser.alternateStatusMessage.isEmpty()
                            ? currentUser.alternateStatusMessage : statusMessage;
                    final String personalMessage = currentUser.personalMessage;
                    // Example: with alternate status enabled and alternateStatusMessage "Busy",
                    // "Busy" is formatted together with personalMessage; enabled but empty,
                    // statusMessage is used instead.
                    statusView.setText(MessageFormatter.formatStatus(
                            Alaska.getInstance().getApplicationContext(), shownStatus, personalMessage));
                }
                if (header.avatar != null) {
                    header.avatar.setContent(user);
                }
            }
        }
    };

    /**
     * Reads the channels and contacts badge models and shows a row's badge when its model's hasNew
     * is set; a null model, or a row not yet drawn, leaves that badge as it is.
     */
    private BackgroundTask badgeUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            ListModel channels = (ListModel) Alaska.getAppModels().getChannelsBadge().get();
            if (channels != null && channelsBadge != null) {
                channelsBadge.setBadgeVisible(channels.hasNew);
            }
            ListModel invites = (ListModel) Alaska.getAppModels().getContactsBadge().get();
            if (invites != null && invitesBadge != null)
                invitesBadge.setBadgeVisible(invites.hasNew);
        }
    };

    /**
     * Adds the rows in display order; since each id is its type minus one, it equals the row's
     * position, e.g. channelsItem (3) sits at position 2 with id 2. The avatar row's title 0 is
     * never read, as position 0 is drawn by the header.
     */
    public DrawerListAdapter() {
        this.items
                .add(new DrawerItem(DrawerItemIds.avatarItem - 1, DrawerItemIds.avatarItem, 0,
                        R.drawable.default_avatar));

        this.items
                .add(new DrawerItem(DrawerItemIds.invitesItem - 1, DrawerItemIds.invitesItem,
                        R.string.invites, R.drawable.main_drawer_selector_invites));
        this.items
                .add(new DrawerItem(DrawerItemIds.channelsItem - 1, DrawerItemIds.channelsItem,
                        R.string.channels, R.drawable.main_drawer_selector_channels));

        this.items
                .add(new DrawerItem(DrawerItemIds.barcodeItem - 1, DrawerItemIds.barcodeItem,
                        R.string.invite_to_bbm_scan_barcode, R.drawable.ic_barcode_grey));

        this.items.add(new DrawerItem(DrawerItemIds.notificationsItem - 1,
                DrawerItemIds.notificationsItem, R.string.title_channel,
                R.drawable.ic_channels_notifications));

        this.items
                .add(new DrawerItem(DrawerItemIds.settingsItem - 1, DrawerItemIds.settingsItem,
                        R.string.delta_settings, R.drawable.delta_top_settings));
    }

    /**
     * Per-position enablement is decided by isEnabled below, which returns true for each position.
     */
    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(final int position) {
        return true;
    }

    /**
     * This adapter sends no change notices, so observers are not kept.
     */
    @Override
    public final void registerDataSetObserver(final DataSetObserver observer) {
    }

    @Override
    public final void unregisterDataSetObserver(final DataSetObserver observer) {
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(final int position) {
        return this.items.get(position);
    }

    /**
     * The stored id, which the constructor makes equal to the position; this is what lets
     * hasStableIds report true.
     */
    @Override
    public final long getItemId(final int position) {
        return this.items.get(position).itemId;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    /**
     * Position 0 returns the shared header and starts both updaters on each call; other positions
     * inflate or reuse a row layout and fill icon, label and, for invites and channels, badge
     * state.
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;

        if (getItemViewType(position) == 0) {
            final Context context = Alaska.getInstance().getApplicationContext();

            // Once built, the header is returned on later calls whatever convertView holds.
            if (convertView == null && headerView == null) {
                headerView = new DrawerHeaderView(context);
            }
            // Drawing the header starts profileUpdater and badgeUpdater, so they run whenever the
            // list shows its first row.
            startMonitors();
            view = headerView;
        } else {
            final Context context = Alaska.getInstance().getApplicationContext();

            // attachToRoot is false: the list adds the row itself, and parent only supplies layout
            // params.
            if (convertView == null) {
                LayoutInflater i = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = i.inflate(R.layout.drawer_list_items, parent, false);
            } else {
                view = convertView;
            }
            final DrawerItem item = this.items.get(position);
            SplatableImageView itemImageView = (SplatableImageView) view.findViewById(R.id.item_image);
            TextView itemTextView = (TextView) view.findViewById(R.id.item_name);
            BadgeTextView itemBadgeTextView = (BadgeTextView) view.findViewById(R.id.item_badge);
            if (itemImageView != null) {
                itemImageView.setImageDrawable(context.getResources().getDrawable(item.iconRes));
                // Only invites and channels rows get a badge controller; other rows have the splat
                // cleared, which matters when a reused view came from a badged row.
                if (item.itemType == DrawerItemIds.invitesItem
                        || item.itemType == DrawerItemIds.channelsItem) {
                    // Each controller is created once, from the first views drawn for that row,
                    // and starts with the item's badgeVisible state.
                    if (this.invitesBadge == null && item.itemType == DrawerItemIds.invitesItem) {
                        this.invitesBadge = new ItemBadgeController(itemImageView,
                                itemBadgeTextView);
                        this.invitesBadge.setBadgeVisible(item.badgeVisible);
                    }
                    if (this.channelsBadge == null && item.itemType == DrawerItemIds.channelsItem) {
                        this.channelsBadge = new ItemBadgeController(itemImageView,
                                itemBadgeTextView);
                        this.channelsBadge.setBadgeVisible(item.badgeVisible);
                    }
                } else {
                    itemImageView.setSplat(false);
                }
            }
            if (itemTextView != null) {
                // titleRes is non-zero for each row drawn here; the avatar item, whose title is 0,
                // is position 0 and goes through the header branch.
                final String label = context.getResources().getString(item.titleRes);
                // A label with text is aligned by its own direction as UiUtils.isRtlText reports
                // it; an empty label follows UiUtils.isRtl(), so it is right-aligned in a
                // right-to-left UI.
                if (!StringUtils.isEmpty(label) ? UiUtils.isRtlText(label) : UiUtils.isRtl()) {
                    itemTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                } else {
                    itemTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                itemTextView.setText(label);
            }
        }

        return view;
    }

    @Override
    public final int getItemViewType(final int position) {
        // Position 0, and any negative position, is header type 0; every other position is row
        // type 1, matching getViewTypeCount of 2.
        if (position <= 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    /**
     * The constructor fills six rows, so the list is reported as non-empty.
     */
    @Override
    public final boolean isEmpty() {
        return false;
    }

    /**
     * Starts both updaters; getView calls this each time it draws the header.
     */
    public final void startMonitors() {
        profileUpdater.start();
        badgeUpdater.start();
    }

    /**
     * Stops both updaters; onDrawerOpened calls this right before starting them again.
     */
    public final void stopMonitors() {
        profileUpdater.stop();
        badgeUpdater.stop();
    }

    /** The open drawer shows the current user and badges: the updaters run afresh. */
    public final void onDrawerOpened() {
        stopMonitors();
        startMonitors();
    }
}
