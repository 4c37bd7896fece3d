/*
 * Shows the user's channels in a grid with sticky headers, split into channels the user owns and
 * channels the user is subscribed to, and lets the user open, retry, favorite, leave or delete
 * them. onCreateView builds a StickyGridAdapter over channelSource, which reads the main model's
 * channel list, splits it into two sections and sorts each by name. It also wires the grid, the
 * empty-state view and the browse and create buttons. onResume and onPause drive enableMonitors
 * and disableMonitors, which resume or pause the adapter and the emptyStateUpdater task. The
 * ContextualMenuHandler calls back into onItemClicked, populateMenu and onMenuItemClicked, and
 * onDetach keeps the scroll position in a static field before releasing the loader, grid, adapter
 * and controller.
 */
package com.welbetia.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.channels.ChannelsMainActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelListItem;
import com.welbetia.conversation.format.SectionedList;
import com.welbetia.model.messages.outgoing.ChannelCreate;
import com.welbetia.model.messages.outgoing.ChannelFavorite;
import com.welbetia.model.messages.outgoing.ChannelRemove;
import com.welbetia.model.requests.RequestFactory;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.PlaceholderAdapter;
import com.welbetia.ui.Section;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.ui.activities.NewChannelActivity;
import com.welbetia.ui.dialogs.ConfirmDialog;
import com.welbetia.ui.listeners.MessageListener;
import com.welbetia.ui.listeners.RequestResponseHandler;
import com.welbetia.ui.views.BadgeTextView;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.FileUtils;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ImageCache;
import com.welbetia.util.image.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own ContextualMenuHandler callback: onCreateView passes this fragment to the handler
 * along with the grid.
 */
public class MyChannelsFragment extends MonitoredFragment implements ContextualMenuHandler.ActionCallback {

    // Static so that the scroll position is remembered while the app is in memory
    private static int savedScrollPosition = 0;
    private Button browseButton;
    private View rootView;
    private StickyGridHeadersGridView channelsGrid;
    private StickyGridAdapter<Channel, String, Long> adapter;
    private View noChannelView;
    private ImageView noChannelImage;
    /**
     * Taken from the inflater in onCreateView and set to null in onDetach; the favorite error
     * listener checks it for null before it shows a toast.
     */
    Context context;
    /**
     * Cast from getActivity in onCreateView, so the hosting activity has to be a
     * ChannelsMainActivity or the cast throws.
     */
    ChannelsMainActivity activity;
    /** The action mode controller to show the menu in actionbar mode. */
    private ContextualMenuHandler<Channel> actionModeController;
    /**
     * Built at the end of onCreateView; bindItemView uses it for avatars, and onDetach cancels,
     * releases and nulls it.
     */
    ImageLoader avatarLoader;
    /**
     * Stays null until the first favorite toggle. After that it stays set, so the error listener
     * is registered on the message bus only once.
     */
    private MessageListener favouriteErrorListener;

    @Override
    public String itemKey(Object item) {
        return null;
    }

    @Override
    public void onItemClicked(Object item) {
        // The item arrives as Object from the menu handler; a null item does nothing.
        Channel channel = (Channel) item;
        if (null != channel) {
            // Created channels are opened directly and Failed channels are retried; a channel in
            // any other state ignores the click.
            if (channel.state == Channel.ChannelState.Created) {
                ChannelUtils.openChannel(context, channel.uri, com.google.common.base.Optional.absent());
            } else if (channel.state == Channel.ChannelState.Failed) {
                // A non-empty avatar string is parsed as a Uri, and its path is the source for the
                // copy below.
                Uri uri = StringUtils.isEmpty(channel.avatar) ? null : Uri.parse(channel.avatar);
                // When the channel has an avatar, builds a fresh file name from the current time,
                // for example "<storage>/1234567890.jpg". The retry then gets its own copy of the
                // avatar; otherwise it keeps the channel's own avatar value. If
                // the copy fails, the error is only logged and the retry still goes ahead.
                final String destinationPath = uri == null ? channel.avatar : StorageUtil.getStorageDirectory(context) + File.separator + System.currentTimeMillis() + ".jpg";
                // Only a parsed avatar is copied. With no avatar, destinationPath is the channel's
                // own empty avatar value and nothing is touched.
                try {
                    if (uri != null) {
                        FileUtils.copyFile(uri.getPath(), destinationPath);
                    }
                } catch (IOException e1) {
                    AppLogger.logError(e1);
                }

                // The channel is created again once the request for the failed one succeeds
                final ChannelCreate request = RequestFactory.createChannel(channel.description, ChannelUtils.toPrivacyValue(channel.privacy), channel.subtitle, channel.name, destinationPath, channel.commentsEnabled, channel.searchable, channel.chatEnabled);

                // The location is always passed on, while the four optional fields below are set
                // only when they are non-empty.
                request.setLocation(channel.location);

                if (!StringUtils.isEmpty(channel.phoneNumber)) {
                    request.setPhoneNumber(channel.phoneNumber);
                }

                if (!StringUtils.isEmpty(channel.category)) {
                    request.setCategory(channel.category);
                }

                if (!StringUtils.isEmpty(channel.locale)) {
                    request.setLocale(channel.locale);
                }

                if (!StringUtils.isEmpty(channel.country)) {
                    request.setCountry(channel.country);
                }

                // The removal request for the failed channel is what the response handler waits
                // on. Its cookie is a random UUID, so the reply can be matched to this retry
                // alone.
                final ChannelRemove updateRequest = RequestFactory.removeChannel(channel.uri);
                String requestId = UUID.randomUUID().toString();
                updateRequest.setCookie(requestId);

                // The handler is registered with listen before the removal is sent, so it is
                // already in place when the reply comes back.
                new RequestResponseHandler() {

                    @Override
                    public void onSuccess() {
                        // Runs only after the removal succeeds; it sends the create request built
                        // from the failed channel's fields.
                        Alaska.getAppModels().getMainModel().send(request);
                    }

                    @Override
                    public void onFailure(int alert) {
                        // On failure the avatar copy is deleted. When the channel had no avatar,
                        // destinationPath is the empty avatar value, so the isEmpty check skips
                        // the delete.
                        if (!StringUtils.isEmpty(destinationPath)) {
                            new File(destinationPath).delete();
                        }
                    }
                }.listen(requestId, activity);

                Alaska.getMainModel().send(updateRequest);
            }
        }
    }

    // listener used to hide soft keyboard when user tap on list ie:anywhere
    // else other than text box or EditBox
    private final View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Does nothing unless the fragment is attached and the window has a focused view,
            // because the calls below dereference both.
            if (isAdded() && (getActivity().getWindow() != null)
                    && (getActivity().getWindow().getCurrentFocus() != null)) {
                InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMgr != null) {
                    // Hides the soft keyboard for the focused view's window; flag 0 means no
                    // special hide behavior.
                    inputMgr.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(),
                            0);
                }
                // Clearing focus as well as hiding the keyboard takes the cursor off the text
                // field.
                getActivity().getWindow().getCurrentFocus().clearFocus();

            }
            // Returning false leaves the touch unconsumed, so the root view and the grid still
            // scroll and click normally.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logDebug("onCreateView", UpdatesFragment.class);

        // The inflater's context is kept for the adapter, loaders and resources used later.
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.fragment_my_channels, container, false);

        AppLogger.logDebug("onCreateView", MyChannelsFragment.class);

        activity = (ChannelsMainActivity) getActivity();

        rootView.setOnTouchListener(hideKeyboardListener);
        // The adapter is reused while it exists. onDetach disposes it and sets it to null, so a
        // fresh one is built after the fragment is attached again.
        if (adapter == null) {
            // Gets its rows from channelSource and runs work through the shared HandlerExecutor
            // instance.
            adapter = new StickyGridAdapter<Channel, String, Long>(context, channelSource, HandlerExecutor.getInstance()) {
                @Override
                public String getItemKey(Channel item) {
                    // The channel uri is each cell's key.
                    return item.uri;
                }

                @Override
                public void bindHeaderView(View view, Long cursor) throws TaskException {
                    ListHeaderView list = (ListHeaderView) view;
                    // The header cursor is the section key from channelSource: 0 gives "my
                    // channels", and any other value, here 1, gives "subscribed channels".
                    int resId = cursor == 0 ? R.string.my_channels : R.string.subscribed_channels;

                    String headerLabel = context.getResources().getString(resId);
                    list.setLeftLabel(headerLabel);
                }

                @Override
                public void bindItemView(View view, Channel cursor) throws TaskException {
                    Channel channel = cursor;
                    final ViewHolder holder = (ViewHolder) view.getTag(R.id.view_holder);

                    Channel.ChannelState status = channel.state;

                    // Right-to-left names are aligned right; empty or left-to-right names are
                    // aligned left.
                    if (!StringUtils.isEmpty(channel.name) && UiUtils.isRtlText(channel.name)) {
                        holder.name.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else {
                        holder.name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    holder.name.setText(channel.name.trim());

                    // With no avatar, the default channel drawable is set directly instead of
                    // going through the loader.
                    if (!StringUtils.isEmpty(channel.avatar)) {
                        avatarLoader.loadImage(channel.avatar, holder.avatar);
                    } else {
                        holder.avatar.setObservableImage(R.drawable.default_channel);
                    }

                    // The verified mark appears only on Created channels, so a verified channel
                    // that is still pending or has failed shows none.
                    holder.verifiedIcon.setVisibility(channel.verified && status == Channel.ChannelState.Created ? View.VISIBLE : View.GONE);
                    holder.favoriteIcon.setVisibility(channel.favorite ? View.VISIBLE : View.GONE);
                    // The new-posts badge is shown only for subscribed channels that have new
                    // posts.
                    holder.badge.setVisibility(channel.isSubscribed && channel.hasNewPosts ? View.VISIBLE : View.GONE);

                    // Any state other than Created dims the avatar and name overlay to 0.7 alpha.
                    holder.avatar.setAlpha(status == Channel.ChannelState.Created ? 1f : 0.7f);
                    holder.nameOverlay.setAlpha(status == Channel.ChannelState.Created ? 1f : 0.7f);

                    // The recreate icon marks the Failed channels that onItemClicked will try to
                    // create again.
                    if (status == Channel.ChannelState.Failed) {
                        holder.recreateIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.recreateIcon.setVisibility(View.GONE);
                    }
                }

                @Override
                public View newHeaderView() {
                    ListHeaderView headerContainer = new ListHeaderView(context);
                    headerContainer.setRightLabelViewVisibility(View.GONE);

                    View stickyView = headerContainer.findViewById(R.id.list_header_content);

                    int sectionHeaderBackground = getResources().getColor(R.color.my_channels_sticky_header_background);
                    return headerContainer;
                }

                @Override
                public View newItemView(ViewGroup parent, int viewType) {
                    // Each cell is inflated from the grid item layout, and its ViewHolder is
                    // stored under the view_holder tag, where bindItemView reads it back.
                    View view = LayoutInflater.from(context).inflate(R.layout.list_item_local_channel_grid, parent, false);

                    final ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) view.findViewById(R.id.channel_name);
                    holder.avatar = (ObservingImageView) view.findViewById(R.id.channel_avatar);
                    holder.verifiedIcon = (ImageView) view.findViewById(R.id.channel_show_verified);
                    holder.favoriteIcon = (ImageView) view.findViewById(R.id.channel_show_favorite);
                    holder.badge = (BadgeTextView) view.findViewById(R.id.channel_badge);
                    holder.recreateIcon = (ImageView) view.findViewById(R.id.channel_recreate);
                    holder.nameOverlay = view.findViewById(R.id.channel_name_overlay);

                    view.setTag(R.id.view_holder, holder);

                    holder.avatar.setLimitedLengthAnimation(false);

                    return view;
                }
            };

            // Placeholder cells use the same layout as real cells, with only the default avatar
            // set.
            adapter.setPlaceholderFactory(new PlaceholderAdapter.ItemViewFactory() {
                @Override
                public View createView(ViewGroup parent) {
                    // Create view using the same layout as real rows
                    View emptyRowModelView = LayoutInflater.from(context).inflate(R.layout.list_item_local_channel_grid, parent, false);

                    // Set default avatar
                    ObservingImageView avatar = (ObservingImageView) emptyRowModelView.findViewById(R.id.channel_avatar);
                    avatar.setObservableImage(R.drawable.default_channel);

                    return emptyRowModelView;
                }
            });
        }

        channelsGrid = (StickyGridHeadersGridView) rootView.findViewById(R.id.channels_grid);
        channelsGrid.setAdapter(adapter);
        // Three placeholder cells come from the factory above. init and refresh then start the
        // adapter on channelSource.
        adapter.setPlaceholderCount(3);
        adapter.init();
        adapter.refresh();
        // Column count and spacing come from resources, and the same spacing dimension is used
        // both horizontally and vertically.
        channelsGrid.setNumColumns(getResources().getInteger(R.integer.channels_grid_column_count));
        channelsGrid.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.contacts_grid_spacing));
        channelsGrid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.contacts_grid_spacing));
        channelsGrid.setOnTouchListener(hideKeyboardListener);
        channelsGrid.setStickyHeaderIsTranscluent(true);
        channelsGrid.setScrollingCacheEnabled(false);

        // The controller is bound to the grid and the main toolbar, and this fragment receives its
        // menu callbacks.
        actionModeController = new ContextualMenuHandler<>(getActivity(), this, channelsGrid, R.id.main_toolbar);

        noChannelView = rootView.findViewById(R.id.noChannel);
        // Left invisible here; emptyStateUpdater later makes it visible or gone depending on the
        // channel list.
        noChannelView.setVisibility(View.INVISIBLE);
        TextView noChannelContent = (TextView) rootView.findViewById(R.id.noChannelText);
        noChannelContent.setText(R.string.channels_no_channels);
        noChannelImage = (ImageView) rootView.findViewById(R.id.noChannelImage);

        browseButton = (Button) rootView.findViewById(R.id.browseButton);
        browseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches the host activity to tab 0.
                activity.selectTab(0);
            }
        });

        Button createButton = (Button) rootView.findViewById(R.id.createButton);
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppLogger.logInfo("createButton Clicked", MyChannelsFragment.class);
                // When confirmation is needed, NewChannelActivity starts only from the dialog's
                // confirm button, with the same transition as the direct path, and the dialog is
                // then dismissed.
                if (ChannelUtils.needsCreateConfirmation()) {
                    final ConfirmDialog dialog = new ConfirmDialog(getActivity(), false);
                    dialog.listener = new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(getActivity(), NewChannelActivity.class));
                            getActivity().overridePendingTransition(R.anim.bottom_to_up, R.anim.zoom_out);
                            dialog.dismiss();
                        }
                    };

                    dialog.show();
                } else {
                    startActivity(new Intent(getActivity(), NewChannelActivity.class));
                    getActivity().overridePendingTransition(R.anim.bottom_to_up, R.anim.zoom_out);
                }
            }
        });

        // restore the position saved in onDetach
        if (savedScrollPosition != 0) {
            // A saved position of 0 is the top, so no selection call is needed for it.
            channelsGrid.setSelection(savedScrollPosition);
        }

        // The avatar loader is sized to avatar_size, and its image cache may use 0.15 of the
        // memory fraction; fade-in is turned off.
        avatarLoader = new AvatarLoader(getActivity(), getResources().getDimensionPixelSize(R.dimen.avatar_size));
        avatarLoader.setPlaceholder(R.drawable.default_channel);
        ImageCache.CacheParams conf = new ImageCache.CacheParams();
        conf.setMemoryFraction(0.15f);
        avatarLoader.setConfig(conf);
        avatarLoader.fadeIn = false;
        return rootView;
    }

    /**
     * Not persistent, and compute rebuilds both sections from the main model each time it runs.
     */
    private final SectionedList<Section<Channel, Long>> channelSource = new SectionedList<Section<Channel, Long>>() {

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        protected List<Section<Channel, Long>> compute() throws TaskException {
            // Section keys 0 and 1 are the cursors bindHeaderView maps to the "my channels" and
            // "subscribed channels" labels.
            Section<Channel, Long> myChannelsSection = new Section<Channel, Long>(0l);
            Section<Channel, Long> subscribedSection = new Section<Channel, Long>(1l);

            List<Section<Channel, Long>> sections = new ArrayList<Section<Channel, Long>>();
            sections.add(myChannelsSection);
            sections.add(subscribedSection);

            List<ChannelListItem> uris = Alaska.getAppModels().getMainModel().getChannelList().get();
            for (ChannelListItem uri : uris) {
                Channel channel = Alaska.getAppModels().getMainModel().getChannel(uri.uri);
                // Only channels whose exists flag is YES are listed; owned channels go to the
                // first section and all others to the second.
                if (channel.exists == TriState.YES) {
                    if (channel.isOwner) {
                        myChannelsSection.items.add(channel);
                    } else {
                        subscribedSection.items.add(channel);
                    }
                }
            }
            // Both sections are sorted by name with channelComparator after they are filled.
            Collections.sort(subscribedSection.items, channelComparator);
            Collections.sort(myChannelsSection.items, channelComparator);
            return sections;
        }
    };

    private final Comparator<Channel> channelComparator = new Comparator<Channel>() {
        public int compare(Channel c1, Channel c2) {
            // String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zoo" sorts
            // before "apple" because 'Z' (90) is lower than 'a' (97).
            return c1.name.compareTo(c2.name);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug("onResume", MyChannelsFragment.class);
        // Monitors are enabled on resume only while the fragment is visible to the user.
        if (isVisibleToUser()) {
            enableMonitors();
        }
    }

    @Override
    public void onPause() {
        AppLogger.logDebug("onPause", MyChannelsFragment.class);

        // disable all the monitors
        disableMonitors();

        // The monitors are disabled before super.onPause runs.
        super.onPause();
    }

    /** Enable all the monitors that need to be enabled when this fragment is visible to the user. */
    @Override
    public void enableMonitors() {
        // Resumes the adapter and starts the empty-state check.
        adapter.resume();
        emptyStateUpdater.start();
        UiUtils.remember(context);
    }

    /** Disable all the monitors that need to be disabled when this fragment is no longer visible to the user. */
    @Override
    public void disableMonitors() {
        // The controller is created in onCreateView, so it can still be null here; any open action
        // mode is closed first.
        if (null != actionModeController) {
            actionModeController.finishActionMode();
        }
        adapter.pause();
        emptyStateUpdater.stop();
        UiUtils.dismissPopups();
    }

    @Override
    public void onDetach() {
        AppLogger.logDebug("onDetatch", MyChannelsFragment.class);

        // remember the position so that it can be restored when the view is created again
        savedScrollPosition = channelsGrid.getFirstVisiblePosition();

        // Pending avatar loads are cancelled before the loader is released and set to null.
        avatarLoader.cancelPending();
        avatarLoader.release(getActivity());
        avatarLoader.release();
        avatarLoader = null;

        // Sticky headers are turned off and child views removed before the grid reference is
        // dropped, and its touch listener is detached.
        channelsGrid.setAreHeadersSticky(false);
        channelsGrid.removeAllViewsInLayout();
        channelsGrid.setOnTouchListener(null);
        channelsGrid = null;

        // The adapter is disposed and set to null, so the next onCreateView builds a new one.
        adapter.dispose();
        adapter = null;

        rootView.setOnTouchListener(null);

        super.onDetach();
        // The browse button's listener is removed after super.onDetach, and the activity and
        // context references are cleared after that.
        browseButton.setOnClickListener(null);

        activity = null;
        context = null;

        // The action mode controller is released last.
        actionModeController.release();
    }

    @Override
    public void refreshData() {
        // The grid is null after onDetach, so a refresh in that state does nothing.
        if (channelsGrid != null) {
            // Scroll to the first item
            channelsGrid.smoothScrollToPositionFromTop(0, 0);
        }
    }

    /** The task to update the empty list state. */
    private final BackgroundTask emptyStateUpdater = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {

            // Counts every entry in the main model's channel list, including channels that
            // channelSource leaves out because their exists flag is not YES.
            boolean noChannels = Alaska.getAppModels().getMainModel().getChannelList().get().size() == 0;

            if (noChannels) {
                AppLogger.logVerbose("Channels area: zero mode");

                // zero mode
                noChannelView.setVisibility(View.VISIBLE);
                // Zero mode shows the no-channels image and hides the grid entirely.
                noChannelImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_channels));
                channelsGrid.setVisibility(View.GONE);
            } else {
                // Normal mode
                AppLogger.logVerbose("Channels area: normal contacts");

                // Normal mode clears the image drawable before it hides the empty view.
                noChannelImage.setImageDrawable(null);
                noChannelView.setVisibility(View.GONE);
                channelsGrid.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public boolean onMenuItemClicked(MenuItem menuItem, ArrayList channels) {
        // Only a selection of exactly one channel is handled; any other count returns false.
        if (channels.size() != 1) {
            return false;
        }
        boolean handled = true;
        Channel channel = (Channel) channels.get(0);
        switch (menuItem.getItemId()) {
            // Settings, delete and leave are passed to ChannelUtils using the selected channel.
            case R.id.actionmode_channel_my_channel_channel_settings:
                ChannelUtils.openChannelSettings(context, channel.uri);
                break;
            case R.id.actionmode_menu_channel_delete_channel:
                ChannelUtils.deleteChannel(channel.uri, getActivity(), false);
                break;
            case R.id.actionmode_menu_channel_leave_channel:
                ChannelUtils.leaveChannel(channel, getActivity(), false);
                break;
            case R.id.actionmode_menu_channel_favorite_channel:
                // Sends the opposite of the channel's current favorite flag. For example, a
                // favorite channel sends false.
                boolean isFavorite = channel.favorite;
                isFavorite = !isFavorite;
                String channelUri = channel.uri;
                Alaska.getAppModels().getMainModel().send(new ChannelFavorite(channelUri, isFavorite));
                // The first toggle registers a single listener for "channelFavouriteError" with
                // this fragment as owner. The toast names the channel taken from the message's channelUri.
                if (favouriteErrorListener != null) {
                    // The error listener is already registered from an earlier toggle.
                    break;
                }
                favouriteErrorListener = new MessageListener() {
                    @Override
                    public void onMessage(ServiceMessage serviceMessage) {
                        // The listener can outlive the view, and onDetach sets context and
                        // activity to null, so no toast is shown once the fragment has detached.
                        if (context == null || activity == null) {
                            return;
                        }
                        String uri = serviceMessage.data.optString("channelUri");
                        // The toast names the channel the error message refers to, which may
                        // differ from the channel just toggled.
                        String channelName = Alaska.getAppModels().getMainModel().getChannel(uri).name;
                        UiUtils.showToast(activity, context.getResources().getString(R.string.channel_mark_as_favorite_failed, channelName), Toast.LENGTH_SHORT);
                    }
                };
                Alaska.getMainModel().messageBus.register("channelFavouriteError", favouriteErrorListener, this);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void populateMenu(ActionMode mode, Menu menu, ArrayList channels) {
        // For any non-empty selection the menu is cleared and the controller is switched to single
        // choice; items are added only when exactly one channel is selected.
        int size = channels.size();
        if (size > 0) {
            menu.clear();
            actionModeController.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            if (size == 1) {
                Channel channel = (Channel) channels.get(0);
                // Every single selection gets the base menu. Owners also get delete, and
                // subscribed non-owners get a favorite toggle labelled by the current state, plus
                // leave.
                mode.getMenuInflater().inflate(R.menu.actionmode_channel_mychannel, menu);

                actionModeController.setHeaderTitle(channel.name);
                if (channel.isOwner) {
                    menu.add(0, R.id.actionmode_menu_channel_delete_channel, 0, getString(R.string.delete_channel)).
                            setIcon(R.drawable.ic_delete);
                } else if (channel.isSubscribed) {
                    if (channel.favorite) {
                        menu.add(0, R.id.actionmode_menu_channel_favorite_channel, 0, getString(R.string.my_channels_fragment_remove_favorite)).
                                setIcon(R.drawable.ic_channels_unfavourite);
                    } else {
                        menu.add(0, R.id.actionmode_menu_channel_favorite_channel, 0, getString(R.string.my_channels_fragment_mark_favorite)).
                                setIcon(R.drawable.ic_channels_favourite);
                    }

                    menu.add(0, R.id.actionmode_menu_channel_leave_channel, 0, getString(R.string.leave_channel)).
                            setIcon(R.drawable.ic_leave_group);
                }
            }
        }
    }

    /**
     * Class which holds references to the View components on a channel grid item
     */
    final class ViewHolder {
        public TextView name;
        public ObservingImageView avatar;
        public ImageView verifiedIcon;
        public ImageView favoriteIcon;
        public View badge;
        public ImageView recreateIcon;
        public View nameOverlay;
    }
}
