/*
 * Shows one channel's details and, when the viewer owns the channel, turns parts of the screen
 * into editors whose changes are sent back in one request when the fragment is destroyed. A Loader
 * fetches the channel for channelUri. Two BackgroundTask watchers built in onCreateView read it:
 * one fills or hides every section, the other sets the subscriber count. onResume starts both
 * watchers and onPause stops them. Avatar edits go through two activities started for a result and
 * end in loadAvatar. Context menus on the pin, phone, email and website sections remember which
 * section was pressed so a copy action can use it.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ViewStubCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.Result;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.channel.ImageLoadTask;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelStats;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.HeaderSpinnerAdapter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.ViewAnimations;
import com.welbetia.ui.activities.ChannelActivityHelper;
import com.welbetia.ui.activities.PreviewChannelActivity;
import com.welbetia.ui.activities.SetChannelAvatarActivity;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.CountryUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ImageUtil;
import com.zennonix.app.UiLogger;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a channel's details and lets the channel's owner edit them.
 */
public class ChannelDetailsFragment extends Fragment {

    /**
     * Index that CountryUtils.getIndex returns for the loaded country code, set while the owner's
     * location section is built. onDestroy compares the spinner's selection with it to decide
     * whether the country changed. If the location has no country key, the JSONException skips the
     * assignment and the previous value, 0 at first, stays.
     */
    int countryIndex;
    /**
     * Set by whoever creates the fragment, or restored in onCreateView from the key written by
     * onSaveInstanceState. The loader, the stats request, the copy action and the saved properties
     * all use it.
     */
    public String channelUri;
    /**
     * Path of the avatar the user picked or cropped, recorded by loadAvatar only when the image
     * could be displayed. It is handed to the avatar and crop screens, and onDestroy sends it as
     * imagePath whenever it is non-empty.
     */
    String avatarImagePath;
    /**
     * Assigned in onAttach only when the activity is a ChannelActivity, and otherwise left null.
     * The watcher also casts it to PreviewChannelActivity to report a restricted or missing
     * channel.
     */
    ChannelActivity hostActivity;
    /**
     * Edit overlay on the avatar. loadAvatar hides it while an image loads and shows it again on
     * success. The owner branch of the watcher also looks it up and attaches the crop handler.
     */
    ImageView editAvatarView;
    /**
     * Inflated once and kept across onCreateView calls, so editor visibility and typed text
     * survive while this fragment instance lives.
     */
    View rootView;
    public BackgroundTask visibilityWatcher;
    /**
     * Screen width in pixels, read in onCreateView. A tenth of it sizes the name overlay's minimum
     * height and each weekday label, e.g. 1080 gives 108.
     */
    int screenWidth;
    com.cropimage.CropRequest cropOptions;

    /**
     * Stub for the representative section and the views inside it. The watcher inflates the stub
     * and binds the fragment to the result, and every use of these fields is null-checked.
     */
    @BindView(R.id.view_stub_channel_representative)
    ViewStubCompat mViewStubChannelRepresentative;
    @BindView(R.id.channel_representative_avatar)
    AvatarView mChannelRepresentativeAvatar;
    @BindView(R.id.channel_representative_name)
    InlineImageTextView mChannelRepresentativeName;
    @BindView(R.id.channel_representative_label)
    InlineImageTextView mChannelRepresentativeLabel;
    @BindView(R.id.channel_representative_top_separator)
    ImageView mChannelRepresentativeTopSeparator;

    /**
     * Section type chosen in onCreateContextMenu and read by onContextItemSelected, so the copy
     * action depends on the menu having been created for the pressed section first.
     */
    private int selectedSection;
    /**
     * Assigned in loadAvatar just after the image task is started. The task's onPostExecute reads
     * it, which assumes the task completes after loadAvatar has returned.
     */
    private ProgressBar progressBar;

    /**
     * Keys read from and written to the channel's location JSON object.
     */
    private final String countryKey = "country";
    private final String cityKey = "city";
    private final String addressKey = "address";
    /**
     * Name shown when editing began. nameFocusListener puts it back if the editor is left empty.
     */
    String previousDisplayName;
    /**
     * Both this field and repository come from Alaska.getMainModel(). The loader reads through
     * repository, while the avatar and stats lookups use store.
     */
    final DataStore store = Alaska.getMainModel();

    final DataStore repository = Alaska.getMainModel();
    public BackgroundTask subscriberWatcher;
    Spinner countrySpinner;
    /**
     * Set by loadAvatar. Once true, the watcher stops sizing and reloading the avatar from the
     * channel, so a newly picked image is not replaced by the stored one.
     */
    boolean avatarChanged = false;
    /**
     * Copied from the image task's fromCache flag. While true, tapping the edit overlay only shows
     * a "can not crop" toast instead of opening the cropper.
     */
    boolean hasDefaultAvatar = false;
    /**
     * Every channelLoader.get() in this class goes through this loader. compute reads channelUri
     * at the time it runs, so channelUri must be set before the loader is first used.
     */
    protected final Loader<Channel> channelLoader = new Loader<Channel>() {
        @Override protected final Channel compute() throws TaskException {
            return repository.getChannel(channelUri);
        }
    };

    /**
     * When the name editor loses focus, it restores the edit background and padding. If the text
     * was cleared, it puts previousDisplayName back, so the field is never left blank; onDestroy
     * separately ignores an empty name.
     */
    final View.OnFocusChangeListener nameFocusListener = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(final View v, boolean hasFocus) {
            if (!hasFocus) {
                final EditText channelName = (EditText) v;
                channelName.setBackgroundResource(R.drawable.edit_background);
                channelName.setPadding(15, 15, 15, 15);
                if (StringUtils.isEmpty(((EditText) v).getText().toString())) {
                    channelName.setText(previousDisplayName);
                }
            }
        }
    };

    /**
     * Two results lead to loadAvatar. Request 1 comes from SetChannelAvatarActivity and counts
     * only with result code 10, reading the "imageUrl" extra. Request 2 comes from the cropper
     * with RESULT_OK, reading "path" from the extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 10) {
                String avatarFile = data.getStringExtra("imageUrl");
                // A missing imageUrl extra leaves the current avatar as it is.
                if (avatarFile != null) {
                    loadAvatar(avatarFile);
                }
            }
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            String path = extras.getString("path");
            loadAvatar(path);
        }
    }

    /**
     * While ImageLoadTask runs, the avatar and its edit overlay are hidden and the progress bar is
     * shown. On completion the progress bar is hidden and the avatar shown again. The path and
     * cache flag are recorded only when the task produced a displayPath; otherwise an "unsupported
     * file" toast appears and the overlay stays hidden.
     */
    private void loadAvatar(String avatarFile) {
        final ObservingImageView avatarImageView = (ObservingImageView) rootView.findViewById(R.id.channel_avatar);
        new ImageLoadTask(this.getActivity(), avatarImageView, avatarFile)
        {
            @Override protected final void onPostExecute(AvatarContent payload)
            {
                progressBar.setVisibility(View.GONE);
                // A null displayPath means the chosen file could not be shown, so avatarImagePath
                // keeps its earlier value.
                if (displayPath != null) {
                    editAvatarView.setVisibility(View.VISIBLE);
                    avatarImagePath = displayPath;
                    hasDefaultAvatar = fromCache;
                }
                else {
                    UiUtils.showToast(getActivity(), getResources().getString(R.string.avatar_file_not_support), Toast.LENGTH_SHORT);
                }
                avatarImageView.setVisibility(View.VISIBLE);
                // The superclass completion runs last, after the visibility and path fields are
                // updated.
                super.onPostExecute(payload);
            }
        }.execute();

        if (avatarImageView.getBackground() != null) {
            avatarImageView.setBackgroundDrawable(null);
        }
        avatarImageView.setVisibility(View.GONE);
        editAvatarView = (ImageView) rootView.findViewById(R.id.edit_channel_avatar);
        editAvatarView.setVisibility(View.GONE);

        // Marks the avatar as user-chosen so the visibility watcher stops overwriting it with the
        // channel's stored image.
        avatarChanged = true;
        progressBar = (ProgressBar) rootView.findViewById(R.id.channel_details_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Optional binding, so a layout without the button is allowed. Subscribers either return to
     * the conversation that opened this screen or open the chat. Non-subscribers join the chat
     * instead.
     */
    @OnClick @Optional
    public void chatNowOnClick() {
        Activity currentActivity = getActivity();
        if (currentActivity == null) {
            UiLogger.logError("Unexpected null activity");
        } else {
            if (channelLoader.get().isSubscribed)
            {
                // When the host was launched from the conversation activity, finishing it goes
                // back there instead of stacking a second chat on top.
                if (currentActivity.getIntent().getBooleanExtra("from_conversation_activity", false)) {
                    getActivity().finish();
                } else {
                    ChannelUtils.openChat(channelLoader.get(), currentActivity);
                }
            } else {
                ChannelUtils.joinChat(channelLoader.get(), currentActivity);
            }
        }
    }

    /**
     * Hides the schedule grid and its divider together, so no lone divider is left behind.
     */
    final void hideSchedule() {
        GridLayout scheduleSection = (GridLayout) rootView.findViewById(R.id.schedule_section);
        scheduleSection.setVisibility(View.GONE);

        ImageView divider = (ImageView) rootView.findViewById(R.id.schedule_divider);
        divider.setVisibility(View.GONE);
    }

    /**
     * Restores the URI, inflates the view at most once, binds views, and builds the two watchers
     * without starting them, since onResume starts them. It then wires keyboard dismissal, styles
     * the contact editors, sets up the details edit button and registers the four context menus.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A URI already set on this instance takes precedence over the saved one.
        if (channelUri == null && savedInstanceState != null) {
            channelUri = savedInstanceState.getString("mChannelUri");
        }

        UiLogger.logLifecycle("onCreateView", ChannelDetailsFragment.class);

        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_channel_details, container, false);
        }
        // Binding runs on every call so fields point at the current root, even when the root was
        // reused.
        ButterKnife.bind(this, this.rootView);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Fills the whole screen from the loaded channel. YES populates every section, NO shows
        // the not-found state, and any other state waits for the fetch.
        visibilityWatcher = new BackgroundTask() {
            @Override public final void run() throws TaskException {
                TriState exists = channelLoader.get().exists;
                if (exists == TriState.YES) {
                    final ObservingImageView avatarImageView = (ObservingImageView) rootView.findViewById(R.id.channel_avatar);

                    // A restricted channel is shown only to its owner or its subscribers. Anyone
                    // else gets a hidden root, both watchers stopped so nothing refills the
                    // screen, and the host's restricted message.
                    if (channelLoader.get().restricted && !channelLoader.get().isOwner && !channelLoader.get().isSubscribed) {
                        rootView.setVisibility(View.GONE);
                        visibilityWatcher.stop();
                        subscriberWatcher.stop();
                        ((PreviewChannelActivity) hostActivity).showChannelRestricted();
                    } else {
                        Result<AvatarContent> existingAvatar = store.getChannelAvatar(channelLoader.get());
                        if (!avatarChanged) {
                            // A channel without an image falls back to the default avatar, wrapped
                            // so the sizing below always has dimensions to read.
                            if (existingAvatar.get().image == null) {
                                existingAvatar = new ObservableValue<AvatarContent>(
                                        new AvatarContent(repository.avatars.getDefault()));
                            }

                            // Height follows the image's aspect ratio across the full screen
                            // width. For a 1080 px screen and a 400×300 image, height is 1080 ×
                            // 300/400 = 810.
                            int maxSize = ImageUtil.getMaxImageDimension(getActivity());
                            int width = getResources().getDisplayMetrics().widthPixels;
                            int height = (int)(width * (((float) existingAvatar.get().getHeight())
                                    / existingAvatar.get().getWidth()));

                            // Make sure we don't exceed the maximum width or height.
                            if (height > maxSize) {
                                // When the scaled height is over the limit, width is derived from
                                // the limit instead. For a 300×600 image on a 1080 px screen,
                                // height would be 2160; with a maxSize of 1024, width = 1024 /
                                // (600/300) = 512 and height = 1024.
                                width = (int)(maxSize * 1 / (((float) existingAvatar.get().getHeight())
                                        / existingAvatar.get().getWidth()));
                                height = maxSize;
                            }

                            // The layout params are set first because AvatarLoader is given its
                            // target size from them.
                            avatarImageView.getLayoutParams().height = height;
                            avatarImageView.getLayoutParams().width = width;
                            new AvatarLoader(hostActivity, avatarImageView.getLayoutParams().width,
                                    avatarImageView.getLayoutParams().height)
                                    .loadImage(channelLoader.get().avatarUrl, avatarImageView);
                            avatarImageView.setLimitedLengthAnimation(false);
                        }

                        if (channelLoader.get().isOwner) {
                            // Owner only. Tapping the avatar opens SetChannelAvatarActivity with
                            // the current path as request 1, which onActivityResult routes to
                            // loadAvatar.
                            avatarImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent avatarIntent = new Intent(hostActivity,
                                            SetChannelAvatarActivity.class);
                                    avatarIntent.putExtra("imageUrl", avatarImagePath);
                                    startActivityForResult(avatarIntent, 1);
                                }
                            });

                            editAvatarView = (ImageView) (rootView.findViewById(R.id.edit_channel_avatar));
                            editAvatarView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (hasDefaultAvatar)
                                    {
                                        UiUtils.showToast(hostActivity.getApplicationContext(), getResources().
                                                getString(R.string.can_not_crop), Toast.LENGTH_SHORT);
                                    }
                                    else if (!StringUtils.isEmpty(avatarImagePath)) {
                                        // Cropping needs a picked file. The crop writes back to
                                        // the same URI it reads from, and request code 2 matches
                                        // the crop branch of onActivityResult.
                                        Uri localUri = Uri.parse(avatarImagePath);

                                        cropOptions = new com.cropimage.CropRequest(localUri, (byte) 0);
                                        cropOptions.outputUri = localUri;
                                        cropOptions.circleCrop = true;
                                        cropOptions.fixedAspect = false;
                                        cropOptions.returnData = false;
                                        cropOptions.allowRotate = false;
                                        cropOptions.scale = true;
                                        cropOptions.maxFileSize = 204800;

                                        startActivityForResult(cropOptions.buildIntent(hostActivity), 2);
                                    }
                                }
                            });
                        }

                        final String name = channelLoader.get().name;
                        TextView channelName = (TextView) rootView.findViewById(R.id.channel_name);
                        View channelNameEditButton = rootView.findViewById(R.id.edit_channel_name);
                        // The name is set as a spannable buffer, which lets the text be styled
                        // later without being replaced.
                        channelName.setText(name, TextView.BufferType.SPANNABLE);

                        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) channelName.getLayoutParams();
                        LinearLayout channelNameOverlay =
                                (LinearLayout) rootView.findViewById(R.id.channel_name_overlay);
                        RelativeLayout.LayoutParams channelNameEditButtonParams =
                                (RelativeLayout.LayoutParams) channelNameEditButton.getLayoutParams();
                        // Mirror the name and its edit button for right-to-left layouts.
                        if (UiUtils.isRtl(getResources().getConfiguration())) {
                            // addRule with 0 removes a rule. Each branch clears the rules the
                            // other branch sets, because these params live on a root view that is
                            // reused, so no rule is left over from a previous layout direction.
                            nameParams.addRule(RelativeLayout.LEFT_OF, 0);
                            nameParams.addRule(RelativeLayout.RIGHT_OF, R.id.edit_channel_name);
                            nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            channelNameOverlay.setGravity(Gravity.RIGHT);

                            channelNameEditButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            channelNameEditButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        } else {
                            channelNameEditButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            channelNameEditButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                            nameParams.addRule(RelativeLayout.LEFT_OF, R.id.edit_channel_name);
                            nameParams.addRule(RelativeLayout.RIGHT_OF, 0);
                            channelNameOverlay.setGravity(Gravity.LEFT);
                        }
                        // The edited params are set back on both views so the new rules take
                        // effect.
                        channelNameEditButton.setLayoutParams(channelNameEditButtonParams);
                        channelName.setLayoutParams(nameParams);

                        channelNameOverlay.setMinimumHeight(screenWidth / 10);

                        if (channelLoader.get().isOwner) {
                            // The name is captured when the watcher runs, so the editor always
                            // starts from the loaded name, not from any earlier edit.
                            final String displayName = channelLoader.get().name;
                            final ImageView nameEdit = (ImageView) rootView.findViewById(R.id.edit_channel_name);
                            nameEdit.setVisibility(View.VISIBLE);
                            nameEdit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    // Editing swaps the read-only overlay for the editable field,
                                    // capped at 64 characters. The focus listener restores the
                                    // previous name if the field is emptied.
                                    rootView.findViewById(R.id.channel_name_overlay).setVisibility(View.GONE);
                                    final EditText channelName = (EditText) rootView.findViewById(
                                            R.id.channel_name_editable);
                                    MaxLengthWatcher.attachTo(channelName, 64);
                                    previousDisplayName = displayName;
                                    channelName.setVisibility(View.VISIBLE);
                                    channelName.setText(displayName);
                                    channelName.setBackgroundResource(R.drawable.edit_background);
                                    channelName.setPadding(15, 15, 15, 15);
                                    channelName.setOnFocusChangeListener(nameFocusListener);
                                }
                            });
                        } else {
                            rootView.findViewById(R.id.edit_channel_name).setVisibility(View.GONE);
                        }

                        // The verified badge shows only when the channel is verified and the
                        // viewer is not its owner.
                        rootView.findViewById(R.id.channel_show_verified).setVisibility(channelLoader.get().verified && !channelLoader.get().isOwner ? View.VISIBLE : View.GONE);

                        EditText channelStatusEdit = (EditText) rootView.findViewById(R.id.channel_status_editable);
                        // The status editor is capped at 160 characters. Owners see it filled from
                        // the start, which is why onDestroy compares its text without checking
                        // visibility.
                        MaxLengthWatcher.attachTo(channelStatusEdit, 160);

                        if (channelLoader.get().isOwner) {
                            channelStatusEdit.setVisibility(View.VISIBLE);
                            channelStatusEdit.setText(channelLoader.get().customStatus);
                            channelStatusEdit.setBackgroundResource(R.drawable.edit_background);
                            channelStatusEdit.setPadding(15, 15, 15, 15);
                        } else {
                            channelStatusEdit.setVisibility(View.GONE);
                            TextView channelStatus = (TextView) rootView.findViewById(R.id.channel_status);
                            // Non-owners see the status as plain text, hidden when the channel has
                            // none.
                            if (!StringUtils.isEmpty(channelLoader.get().customStatus)) {
                                channelStatus.setVisibility(View.VISIBLE);
                                channelStatus.setText(channelLoader.get().customStatus);
                            } else {
                                channelStatus.setVisibility(View.GONE);
                            }
                        }

                        // The representative card appears only in representative chat mode, only
                        // for non-owners, and only when the representative contact is known to
                        // exist.
                        if (ChannelUtils.isRepresentativeMode(channelLoader.get().chatMode) &&
                                !channelLoader.get().isOwner) {
                            Contact2 channelRep = Alaska.getMainModel().getContact(channelLoader.get().representativeId);
                            if (channelRep.exists == TriState.YES) {
                                if (mViewStubChannelRepresentative != null) {
                                    // Inflating the stub and binding the fragment to the inflated
                                    // view fills the representative fields used below.
                                    ButterKnife.bind(ChannelDetailsFragment.this,
                                            mViewStubChannelRepresentative.inflate());
                                }
                                if (mChannelRepresentativeTopSeparator != null) {
                                    mChannelRepresentativeTopSeparator.setVisibility(View.VISIBLE);
                                }
                                if (mChannelRepresentativeName != null) {
                                    mChannelRepresentativeName.setText(channelRep.displayName);
                                }
                                if (mChannelRepresentativeLabel != null) {
                                    mChannelRepresentativeLabel.setText(channelLoader.get().name);
                                }
                                if (mChannelRepresentativeAvatar != null) {
                                    mChannelRepresentativeAvatar.setContent(channelRep);
                                }
                            }
                        }

                        // Owners do not see the subscriber count line.
                        rootView.findViewById(R.id.channelSubscribers).setVisibility(
                                channelLoader.get().isOwner == true ? View.GONE : View.VISIBLE);

                        final TextView channelDescription = (TextView) rootView.findViewById(R.id.channel_description);
                        // With no description, owners see a default prompt text and other viewers
                        // see no description at all.
                        if (!StringUtils.isEmpty(channelLoader.get().description)) {
                            channelDescription.setText(channelLoader.get().description);
                        } else if (channelLoader.get().isOwner) {
                            channelDescription.setText(getResources().getString(R.string.channels_default_description));
                        } else {
                            channelDescription.setVisibility(View.GONE);
                        }

                        final Button channelDescriptionEditButton = (Button) rootView.findViewById(R.id.channel_description_button);
                        if (channelLoader.get().isOwner) {
                            // define closure for channel description
                            final String curDescription = channelLoader.get().description;
                            channelDescriptionEditButton.setVisibility(View.VISIBLE);
                            channelDescriptionEditButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    channelDescription.setVisibility(View.GONE);
                                    channelDescriptionEditButton.setVisibility(View.GONE);
                                    EditText input = (EditText) rootView.findViewById(R.id.channel_description_editable);
                                    MaxLengthWatcher.attachTo(input, 128);
                                    input.setVisibility(View.VISIBLE);
                                    input.setText(curDescription);
                                    input.setBackgroundResource(R.drawable.edit_background);
                                    input.setPadding(15, 15, 15, 15);
                                    input.requestFocus();

                                    InputMethodManager inputManager =
                                            (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(input, 0);
                                }
                            });
                        } else {
                            channelDescriptionEditButton.setVisibility(View.GONE);
                        }


                        // The private-channel notice and its divider are shown only for private
                        // channels.
                        if (channelLoader.get().isPrivate) {
                            rootView.findViewById(R.id.private_channel_section).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.private_channel_divider).setVisibility(View.VISIBLE);
                        } else {
                            rootView.findViewById(R.id.private_channel_section).setVisibility(View.GONE);
                            rootView.findViewById(R.id.private_channel_divider).setVisibility(View.GONE);
                        }

                        // Private channels hide the pin section. Public ones show the channel's
                        // pin.
                        if (channelLoader.get().isPrivate) {
                            rootView.findViewById(R.id.pin_section).setVisibility(View.GONE);
                            rootView.findViewById(R.id.pin_divider).setVisibility(View.GONE);
                        } else {
                            TextView pinView = (TextView) rootView.findViewById(R.id.channel_pin);
                            pinView.setText(channelLoader.get().pin);
                        }

                        // Office hours are shown only to subscribers outside representative mode.
                        // Every other case hides the schedule.
                        if (channelLoader.get().isSubscribed
                                && !ChannelUtils.isRepresentativeMode(channelLoader.get().chatMode))
                        {
                            TextView schedule = (TextView) rootView.findViewById(R.id.channel_schedule);
                            List<JSONObject> times = channelLoader.get().officeHours;
                            // The hours are sorted before rows are built, so the rows follow the
                            // order sortOfficeHours gives.
                            ChannelUtils.sortOfficeHours(times);

                            if (!times.isEmpty())
                            {
                                final LinearLayout dayContainer = (LinearLayout) rootView.findViewById(R.id.channel_day_schedule);
                                TimeZone channelTimezone = TimeZone.getTimeZone(channelLoader.get().timeZone);
                                DateFormatSymbols symbols = new DateFormatSymbols();
                                // Old rows are cleared first so that running the watcher again
                                // does not add duplicate days.
                                dayContainer.removeAllViewsInLayout();

                                for (int i = 0; i < times.size(); i++)
                                {
                                    JSONObject time = times.get(i);

                                    View dayScheduleLayout = LayoutInflater.from(hostActivity).inflate(R.layout.list_item_channel_office_hours,
                                            dayContainer, false);
                                    TextView dayOfWeek = ((TextView) dayScheduleLayout.findViewById(R.id.channel_schedule_day));
                                    TextView time_tv = ((TextView) dayScheduleLayout.findViewById(R.id.channel_schedule_time));
                                    dayOfWeek.setWidth(screenWidth / 10);

                                    // DateFormatSymbols weekday names start at index 1
                                    dayOfWeek.setText(symbols.getShortWeekdays()[time.optInt("dayOfWeek") + 1]);
                                    // Each time range is formatted in the channel's own time zone,
                                    // not the device's.
                                    time_tv.setText(ChannelUtils.formatOfficeHours(hostActivity, time, channelTimezone, true));
                                    dayContainer.addView(dayScheduleLayout);
                                }

                                // Tapping the schedule label toggles the day list open or closed
                                // and flips the label between "view" and "hide".
                                schedule.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        LinearLayout scheduleContents = (LinearLayout) rootView.findViewById(R.id.channel_day_schedule);
                                        if (scheduleContents.getVisibility() == View.GONE) {
                                            ViewAnimations.expand(scheduleContents);
                                            ((TextView) v).setText(R.string.channel_chat_hide_schedule);
                                        } else {
                                            ViewAnimations.collapseTo(scheduleContents, 0);
                                            ((TextView) v).setText(R.string.channel_chat_view_schedule);
                                        }
                                    }
                                });
                                int linkColor = getResources().getColor(R.color.brightstyle_textLinkColor);

                            }
                            else
                            {
                                // An empty list shows "always available" when the channel sets
                                // that flag. Otherwise the schedule section is hidden.
                                if (channelLoader.get().officeHoursAlwaysAvailable
                                        && !ChannelUtils.isRepresentativeMode(channelLoader.get().chatMode))
                                {
                                    schedule.setText(R.string.channel_chat_schedule_always_available);
                                }
                                else
                                {
                                    hideSchedule();
                                }
                            }
                        }
                        else
                        {
                            hideSchedule();
                        }

                        // Phone, email and website all follow the same rule. A value is shown and
                        // also prefilled into its editor. An empty value hides the section for
                        // non-owners. For owners the empty section stays, so they can add a value,
                        // but its copy menu is removed because there is nothing to copy.
                        String phone = channelLoader.get().phoneNumber;
                        if (!StringUtils.isEmpty(phone)) {
                            String label = phone;
                            LinkifyTextView phoneText = (LinkifyTextView) rootView.findViewById(R.id.channel_phone);
                            phoneText.setText(label);

                            // In edit scenario...
                            EditText editText = (EditText) rootView.findViewById(R.id.phone_edit_text);
                            editText.setText(phone);
                        } else if (!channelLoader.get().isOwner) {
                            rootView.findViewById(R.id.phone_section).setVisibility(View.GONE);
                            rootView.findViewById(R.id.phone_divider).setVisibility(View.GONE);
                        } else {
                            unregisterForContextMenu(rootView.findViewById(R.id.phone_section));
                        }

                        String email = channelLoader.get().contactEmailAddress;
                        if (!StringUtils.isEmpty(email)) {
                            String label = email;
                            LinkifyTextView emailText = (LinkifyTextView) rootView.findViewById(R.id.channel_email);
                            emailText.setText(label);

                            // In edit scenario...
                            EditText editText = (EditText) rootView.findViewById(R.id.email_edit_text);
                            editText.setText(email);
                        } else if (!channelLoader.get().isOwner) {
                            rootView.findViewById(R.id.email_section).setVisibility(View.GONE);
                            rootView.findViewById(R.id.email_divider).setVisibility(View.GONE);
                        } else {
                            unregisterForContextMenu(rootView.findViewById(R.id.email_section));
                        }

                        String website = channelLoader.get().webAddress;
                        if (!StringUtils.isEmpty(website)) {
                            String label = website;
                            LinkifyTextView websiteText = (LinkifyTextView) rootView.findViewById(R.id.channel_website);
                            websiteText.setText(label);

                            // In edit scenario...
                            EditText editText = (EditText) rootView.findViewById(R.id.website_edit_text);
                            editText.setText(website);
                        } else if (!channelLoader.get().isOwner) {
                            rootView.findViewById(R.id.website_section).setVisibility(View.GONE);
                            rootView.findViewById(R.id.website_divider).setVisibility(View.GONE);
                        } else {
                            unregisterForContextMenu(rootView.findViewById(R.id.website_section));
                        }

                        // Only owners get the button that switches the contact sections into edit
                        // mode, together with its divider.
                        final Button channelDetailsEditButton = (Button) rootView.findViewById(R.id.channel_details_button);
                        final ImageView detailsDivider = (ImageView) rootView.findViewById(R.id.channel_details_button_divider);
                        if (channelLoader.get().isOwner) {
                            channelDetailsEditButton.setVisibility(View.VISIBLE);
                            detailsDivider.setVisibility(View.VISIBLE);
                        } else {
                            channelDetailsEditButton.setVisibility(View.GONE);
                            detailsDivider.setVisibility(View.GONE);
                        }

                        GridLayout locationSection = (GridLayout) rootView.findViewById(R.id.location_section);
                        if (channelLoader.get().isOwner) {
                            locationSection.setVisibility(View.VISIBLE);

                            // The country spinner lists the country_names array behind a header
                            // label supplied to HeaderSpinnerAdapter. Its selection callback does
                            // nothing; onDestroy reads the selected position directly.
                            countrySpinner = (Spinner) rootView.findViewById(R.id.channel_details_countries);
                            ArrayList<String> countries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.country_names)));

                            HeaderSpinnerAdapter countryListAdapter = new HeaderSpinnerAdapter(hostActivity, getString(R.string.channel_location), countries);
                            countrySpinner.setAdapter(countryListAdapter);

                            HeaderSpinnerAdapter.SelectionListener countryListListener = new HeaderSpinnerAdapter.SelectionListener(countryListAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
                                @Override
                                public final void onPositionSelected(int position) {
                                }
                            });
                            countrySpinner.setOnItemSelectedListener(countryListListener);

                            try {
                                // A location without a country key throws here and is only logged,
                                // which skips setSelection and leaves countryIndex as it was.
                                // Out-of-range indexes are also logged.
                                countryIndex = CountryUtils.getIndex(channelLoader.get().location.getString(countryKey));
                                if (countryIndex < 0 || countryIndex > countries.size()) {
                                    UiLogger.logError(new IndexOutOfBoundsException("Country code index out of bounds: " + countryIndex));
                                }

                                countrySpinner.setSelection(countryIndex);
                            } catch (JSONException e) {
                                UiLogger.logError(e);
                            }
                            countrySpinner.setVisibility(View.VISIBLE);

                            // Stays true only if address, city and country are all empty, in which
                            // case the whole location section is hidden.
                            boolean countryIsEmpty = true;
                            JSONObject location = channelLoader.get().location;

                            TextView addressLabel = (TextView) rootView.findViewById(R.id.address);
                            if (!StringUtils.isEmpty(location.optString(addressKey, ""))) {
                                countryIsEmpty = false;
                                addressLabel.setText(location.optString(addressKey));
                            } else {
                                addressLabel.setVisibility(View.GONE);
                            }

                            TextView cityLabel = (TextView) rootView.findViewById(R.id.city);
                            if (!StringUtils.isEmpty(location.optString(cityKey, ""))) {
                                countryIsEmpty = false;
                                cityLabel.setText(location.optString(cityKey));
                            } else {
                                cityLabel.setVisibility(View.GONE);
                            }

                            TextView countryLabel = (TextView) rootView.findViewById(R.id.country);
                            String countryCode = location.optString(countryKey, "");
                            if (!StringUtils.isEmpty(countryCode)) {
                                countryIsEmpty = false;
                                String countryString = CountryUtils.getDisplayName(hostActivity, countryCode);

                                // When no display name is found for the code, the raw country code
                                // is shown instead.
                                countryLabel.setText(countryString != null ? countryString : countryCode);
                            } else {
                                countryLabel.setVisibility(View.GONE);
                            }

                            if (countryIsEmpty) {
                                locationSection.setVisibility(View.GONE);
                            }
                        } else {
                            locationSection.setVisibility(View.GONE);
                        }
                    }
                }
                else if (exists == TriState.NO) {
                    // For a channel that does not exist, the copy menus are removed, the avatar
                    // and verified badge are hidden, and the host shows its not-found message.
                    final ObservingImageView avatarImageView = (ObservingImageView) rootView.findViewById(R.id.channel_avatar);

                    RelativeLayout avatarContainer = (RelativeLayout) rootView.findViewById(R.id.channel_avatar_layout);
                    int avatarHeight = avatarContainer.getLayoutParams().height;
                    avatarContainer.getLayoutParams().height = avatarHeight;

                    unregisterForContextMenu(rootView.findViewById(R.id.website_section));
                    unregisterForContextMenu(rootView.findViewById(R.id.email_section));
                    unregisterForContextMenu(rootView.findViewById(R.id.pin_section));
                    unregisterForContextMenu(rootView.findViewById(R.id.phone_section));
                    avatarImageView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.channel_show_verified).setVisibility(View.GONE);
                    ((PreviewChannelActivity) hostActivity).showChannelNotFound();
                }
                // Do nothing if it hasn't been fetched yet.
            }
        };

        // Shows the all-time subscriber count once the channel exists. An empty count is treated
        // as "0". The number is formatted with the default locale's grouping, e.g. "12345" becomes
        // "12,345" in a US locale.
        subscriberWatcher = new BackgroundTask() {
            @Override public final void run() throws TaskException {
                if (channelLoader.get().exists == TriState.YES)
                {
                    // Get total number of subscribers
                    ChannelStats channelStats = store.getChannelStats(
                            ChannelActivityHelper.buildStatsRequest(channelUri, "AllTime"));
                    String subscribers = StringUtils.isEmpty(channelStats.subscribers) ?
                            "0" : channelStats.subscribers;
                    ((TextView) rootView.findViewById(R.id.channelSubscribers)).setText(
                            String.format(getString(R.string.channel_subscribers,
                                    NumberFormat.getNumberInstance().format(
                                            Long.parseLong(subscribers)))));
                }
            }
        };

        // Touching or focusing the background hides the keyboard.
        final View channel_details_root = this.rootView.findViewById(R.id.channel_details_root);
        // Returning true consumes the touch after hiding the keyboard.
        channel_details_root.setOnTouchListener(new View.OnTouchListener() {
            @Override public final boolean onTouch(final View v, final MotionEvent event) {
                UiUtils.hideKeyboard(hostActivity);
                return true;
            }
        });
        channel_details_root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public final void onFocusChange(final View v, final boolean hasFocus) {
                UiUtils.hideKeyboard(hostActivity);
            }
        });

        // The contact editors are styled here but stay hidden until the details edit button
        // reveals them.
        EditText phoneEditText = (EditText) rootView.findViewById(R.id.phone_edit_text);
        phoneEditText.setBackgroundResource(R.drawable.edit_background);
        phoneEditText.setPadding(15, 15, 15, 15);
        EditText emailEditText = (EditText) rootView.findViewById(R.id.email_edit_text);
        emailEditText.setBackgroundResource(R.drawable.edit_background);
        emailEditText.setPadding(15, 15, 15, 15);
        EditText websiteEditText = (EditText) rootView.findViewById(R.id.website_edit_text);
        websiteEditText.setBackgroundResource(R.drawable.edit_background);
        websiteEditText.setPadding(15, 15, 15, 15);

        // Swaps each read-only contact section and divider for its label and editor. onDestroy
        // saves phone, email and website only from visible editors, so those fields are saved only
        // after this button was pressed.
        final View channelDetailsButton = rootView.findViewById(R.id.channel_details_button);
        channelDetailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                channelDetailsButton.setVisibility(View.GONE);
                rootView.findViewById(R.id.phone_section).setVisibility(View.GONE);
                rootView.findViewById(R.id.phone_divider).setVisibility(View.GONE);
                rootView.findViewById(R.id.email_section).setVisibility(View.GONE);
                rootView.findViewById(R.id.email_divider).setVisibility(View.GONE);
                rootView.findViewById(R.id.website_section).setVisibility(View.GONE);
                rootView.findViewById(R.id.website_divider).setVisibility(View.GONE);
                rootView.findViewById(R.id.phone_edit_label).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.phone_edit_text).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.email_edit_label).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.email_edit_text).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.website_edit_label).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.website_edit_text).setVisibility(View.VISIBLE);
            }


        });

        // All four sections start with a copy menu. The watcher later removes it from empty owner
        // sections and from every section when the channel does not exist.
        registerForContextMenu(rootView.findViewById(R.id.website_section));
        registerForContextMenu(rootView.findViewById(R.id.email_section));
        registerForContextMenu(rootView.findViewById(R.id.pin_section));
        registerForContextMenu(rootView.findViewById(R.id.phone_section));

        return this.rootView;
    }

    /**
     * Keeps a reference to the host only when it is a ChannelActivity. Any other host is logged as
     * an error and hostActivity stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChannelActivity) {
            hostActivity = (ChannelActivity) activity;
        }
        else {
            UiLogger.logError(new Exception(
                    "ChannelDetailsFragment may only be added to an activity of type BaliChannelChildActivity"));
        }
    }

    /**
     * Starts both watchers and asks for fresh channel stats, which the subscriber watcher then
     * displays.
     */
    @Override
    public void onResume() {
        super.onResume();
        visibilityWatcher.start();
        subscriberWatcher.start();
        ChannelActivityHelper.requestChannelStats(channelUri);
        UiLogger.logLifecycle("onResume", ChannelDetailsFragment.class);
    }

    /**
     * Stopping both watchers here keeps them from updating views while the fragment is paused.
     */
    @Override
    public void onPause() {
        visibilityWatcher.stop();
        subscriberWatcher.stop();
        super.onPause();

        UiLogger.logLifecycle("onPause", ChannelDetailsFragment.class);
    }

    /**
     * Saves the owner's edits in a background task. It returns false while the channel's existence
     * is still MAYBE. Otherwise it builds one properties object holding the URI plus each changed
     * field, and sends it as a single "channel" list change only if at least one field changed.
     */
    @Override
    public void onDestroy() {
        TaskRunner.run(new Task2() {
            @Override public final boolean run() throws TaskException {
                if (channelLoader.get().exists == TriState.MAYBE) {
                    return false;
                }

                if (channelLoader.get().isOwner) {
                    JSONObject properties = new JSONObject();
                    boolean changed = false;
                    try {
                        properties.put("uri", channelUri);
                        // Any recorded avatar path counts as a change, without comparing it to the
                        // current image.
                        if (avatarImagePath != null && !avatarImagePath.isEmpty()) {
                            properties.put("imagePath", avatarImagePath);
                            changed = true;
                        }
                        final EditText nameEdit = (EditText) rootView.findViewById(R.id.channel_name_editable);
                        final String name = nameEdit.getText().toString();
                        // The name is sent only when its editor was opened, the text differs from
                        // the loaded name, and the text is not empty.
                        if (nameEdit.getVisibility() == View.VISIBLE && name.compareTo(channelLoader.get().name) != 0
                                && !name.isEmpty()) {
                            properties.put("displayName", name);
                            changed = true;
                        }

                        final EditText statusEdit = (EditText) rootView.findViewById(R.id.channel_status_editable);
                        final String status = ((EditText) statusEdit).getText().toString();
                        // Status has no visibility check because owners see its editor from the
                        // start, prefilled with the current status.
                        if (status.compareTo(channelLoader.get().customStatus) != 0) {
                            properties.put("customStatus", status);
                            changed = true;
                        }

                        final EditText descEdit = (EditText) rootView.findViewById(R.id.channel_description_editable);
                        final String desc = descEdit.getText().toString();
                        // Description, phone, email and website are sent only when their editors
                        // are visible and the text differs from the loaded value.
                        if (descEdit.getVisibility() == View.VISIBLE && desc.compareTo(channelLoader.get().description) != 0) {
                            properties.put("description", desc);
                            changed = true;
                        }

                        final EditText phoneEdit = (EditText) rootView.findViewById(R.id.phone_edit_text);
                        final String phone = phoneEdit.getText().toString();
                        if (phoneEdit.getVisibility() == View.VISIBLE && phone.compareTo(channelLoader.get().phoneNumber) != 0) {
                            properties.put("phoneNumber", phone);
                            changed = true;
                        }

                        final EditText emailEdit = (EditText) rootView.findViewById(R.id.email_edit_text);
                        final String email = emailEdit.getText().toString();
                        if (emailEdit.getVisibility() == View.VISIBLE && email.compareTo(channelLoader.get().contactEmailAddress) != 0) {
                            properties.put("contactEmailAddress", email);
                            changed = true;
                        }

                        final EditText websiteEdit = (EditText) rootView.findViewById(R.id.website_edit_text);
                        final String website = websiteEdit.getText().toString();
                        if (websiteEdit.getVisibility() == View.VISIBLE && website.compareTo(channelLoader.get().webAddress) != 0) {
                            properties.put("webAddress", website);
                            changed = true;
                        }

                        countrySpinner = (Spinner) rootView.findViewById(R.id.channel_details_countries);
                        int spinnerIndex = countrySpinner.getSelectedItemPosition();
                        // The country is sent only when the selection moved away from the loaded
                        // index and is above position 0. A selection at position 0 is never sent.
                        if (countryIndex != spinnerIndex && countrySpinner.getSelectedItemPosition() > 0)
                        {
                            // The loaded location is copied through its JSON text, so replacing
                            // the country code here leaves the channel's own object unchanged.
                            JSONObject locationInfo = new JSONObject(channelLoader.get().location.toString());
                            ChannelActivity activity = hostActivity;
                            locationInfo.put(countryKey, CountryUtils.getCountryCode(countrySpinner.getSelectedItemPosition()));
                            properties.put("location", locationInfo);

                            changed = true;
                        }

                        if (changed) {
                            final List<JSONObject> updateChannelProperties = new LinkedList<JSONObject>();
                            updateChannelProperties.add(properties);
                            // All changes go in one list-change request with a single properties
                            // entry.
                            Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(updateChannelProperties, "channel"));
                        }
                    } catch (JSONException e) {
                        UiLogger.logError(e);
                    }
                }
                return true;
            }
        });

        // The superclass call runs after the save task is handed to TaskRunner.
        super.onDestroy();
        UiLogger.logLifecycle("onDestroy", ChannelDetailsFragment.class);
    }

    /**
     * The copy item uses the section remembered by onCreateContextMenu to choose what to copy for
     * this channel.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_menu_item_channel_copy_content:
                // Copy the content of the section the menu was opened for.
                ChannelUtils.copyContent(channelUri, getActivity(), selectedSection);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Maps the pressed view to a contact section type and adds the matching copy item. An unknown
     * view leaves the type at 0, so no item is added and selectedSection keeps its old value.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Find which contact section was pressed and remember it.
        int sectionType = 0;
        switch (v.getId()) {
        case R.id.pin_section:
            sectionType = ChannelUtils.ContactSectionType.PIN;
            break;
        case R.id.phone_section:
            sectionType = ChannelUtils.ContactSectionType.PHONE;
            break;
        case R.id.email_section:
            sectionType = ChannelUtils.ContactSectionType.EMAIL;
            break;
        case R.id.website_section:
            sectionType = ChannelUtils.ContactSectionType.WEBSITE;
            break;
        }

        if (sectionType != 0) {
            switch (sectionType) {
            case ChannelUtils.ContactSectionType.WEBSITE:
                menu.add(0, R.id.context_menu_item_channel_copy_content, 0, R.string.channel_details_copy_website);
                break;
            case ChannelUtils.ContactSectionType.EMAIL:
                menu.add(0, R.id.context_menu_item_channel_copy_content, 0, R.string.channel_details_copy_email);
                break;
            case ChannelUtils.ContactSectionType.PIN:
                menu.add(0, R.id.context_menu_item_channel_copy_content, 0, R.string.channel_details_copy_pin);
                break;
            case ChannelUtils.ContactSectionType.PHONE:
                menu.add(0, R.id.context_menu_item_channel_copy_content, 0, R.string.channel_details_copy_phone);
                break;
            }

            selectedSection = sectionType;
        }
    }

    /**
     * The URI is saved under the key that onCreateView reads when restoring.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("mChannelUri", channelUri);
        UiLogger.logLifecycle("onSaveInstanceState", ChannelDetailsFragment.class);
    }
}
