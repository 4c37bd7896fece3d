/*
 * Backs the conversation screen, where several background tasks read shared loaders (conversation,
 * channel mode, calls-enabled and enabled caches) and reconfigure the same input panel, header and
 * attachment view. panelRefreshTask sets the message length limit and the channel or
 * service-channel input layout, then calls updateHeader() and invalidateOptionsMenu().
 * headerUpdateTask picks a one-to-one, group or channel toolbar header and records it in
 * headerContent so that a matching header is not rebuilt. attachmentTask builds a preview for a
 * referenced update or a shared post from mContextContentType and mContextContentId. resetTask
 * refreshes tracked data and clears the data store caches, and a join policy shows the share
 * dialog once a key-exchange record has been parsed.
 */
package com.welbetia.ui.activities;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.RetryTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.Message;
import com.welbetia.model.PostInfo;
import com.welbetia.model.Protocol;
import com.welbetia.model.SharedPhoto;
import com.welbetia.model.User;
import com.welbetia.ui.AttachmentView;
import com.welbetia.ui.BaseView;
import com.welbetia.ui.ConversationHeaderView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.GroupHeaderView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.OneToOneHeaderView;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.activities.helpers.MediaActivities;
import com.welbetia.ui.listeners.ConversationListener;
import com.welbetia.ui.messages.MessageListView;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.ui.views.MessageOptionsView;
import com.welbetia.ui.widget.ConversationToolbars;
import com.welbetia.util.AdSetting;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.tracking.LifecycleTracker;
import com.google.common.base.Optional;
import java.lang.ref.WeakReference;
import java.util.List;
import org.json.JSONException;

/**
 * Conversation screen, used to display all messages between contacts.
 */
public class ConversationActivity extends BaseActivity {

    /** Context content type for a referenced recent update. */
    public static final String referencedUpdateType = Protocol.Schema.Update.Type.ReferencedBbmRecentUpdate.toString();

    /**
     * Header view currently installed, starting absent so that the first header update always
     * builds one. The one-to-one and group branches of headerUpdateTask compare against it to
     * avoid rebuilding; the channel branch does not consult it.
     */
    private final ObservableValue<Optional<BaseView>> headerContent = new ObservableValue<Optional<BaseView>>(Optional.absent());

    SendEditText messageInput;

    DataStore dataStore;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity;
     * mResetPingRunnable uses it to drop its own pending posts.
     */
    private final Handler mainHandler = new Handler();

    // Header
    private Optional<ConversationHeaderView> conversationHeader = Optional.absent();

    // Attachment view
    AttachmentView mAttachmentView;

    /**
     * Passed both to the header view constructors and to the header update tasks, so every header
     * kind observes the same conversation.
     */
    String mConversationUri;
    /**
     * Written only by panelRefreshTask in channel mode, from the channel's serviceType.
     */
    private boolean mIsChannelServiceMode = false;

    EmoticonInputPanel mInputPanel;

    private EmoticonPanelViewLayout mEmoticonPanelViewLayout;
    /**
     * Its imageLoader gets a binder once, guarded by hasBinder(), the first time a service channel
     * is shown.
     */
    private MediaActivities.SponsorAdFragment mSponsorAdFragment = new MediaActivities.SponsorAdFragment();

    RemoteConfig remoteConfig;

    private final MessageListView.MessageActions messageListener = new MessageActionListener(this);

    /**
     * Created lazily on the first refresh that knows the limit; later refreshes only change
     * maxLength, so exactly one watcher stays attached to messageInput.
     */
    private MaxLengthWatcher mMessageTextWatcher;

    SafeValidator mFeatureConfig;

    Loader<Optional<User>> mShowCaseContactFor1To1;

    Loader<Boolean> mIsNotBbmContact;

    private LifecycleTracker conversationDataHelper;

    /**
     * Set while the calls-enabled cache is true; cleared only when calls are off, the enabled
     * cache is true and the flag was set.
     */
    private boolean mCurrentlySending = false;

    private MenuItem mShowCaseMenuItem;
    private MenuItem mClearMenuItem;

    private boolean mContactMenu;

    Loader<Boolean> mEnabledCache;

    private Loader<Boolean> mCallsEnabledCache;
    private Loader<Boolean> mCallInProgressCache;

    // Data model
    Loader<Conversation> mConversation;
    private Loader<Boolean> mIsChannelMode;
    private Loader<Boolean> mIsFavorite;

    private Button inviteButton;

    /**
     * Rebuilds the input panel from the current conversation model; the header update and menu
     * invalidation at the end run even when participants are null.
     */
    private final BackgroundTask panelRefreshTask = new BackgroundTask((byte) 0) {

        @Override
        protected final void execute() throws TaskException {
            Conversation model = mConversation.get();

            //Set the Message Input Text Watcher
            if (mIsChannelMode.get()) {
                if (mMessageTextWatcher == null) {
                    mMessageTextWatcher = MaxLengthWatcher.attachTo(messageInput, 2000);
                } else {
                    mMessageTextWatcher.maxLength = 2000;
                }
            } else {

                AdSetting setting = dataStore.getAdSetting("largeMessageEnabled");
                // While the setting is still MAYBE, the current limit is left untouched, including
                // leaving no watcher attached if none exists yet.
                if (setting.state != TriState.MAYBE) {
                    try {
                        int maxMsgSize;
                        // Example: value true gives 65999; with a watcher already at 2000,
                        // maxLength becomes 65999, and with the value false it stays at 2000 and
                        // is not reassigned.
                        if (setting.settings.getBoolean("value")) {
                            maxMsgSize = 65999;
                        } else {
                            maxMsgSize = 2000;
                        }
                        if (mMessageTextWatcher == null) {
                            mMessageTextWatcher = MaxLengthWatcher.attachTo(messageInput, maxMsgSize);
                        } else if (maxMsgSize != mMessageTextWatcher.maxLength) {
                            mMessageTextWatcher.maxLength = maxMsgSize;
                        }
                    } catch (JSONException e) {
                        // A missing or non-boolean "value" entry lands here; the limit keeps its
                        // previous value.
                        UiLogger.logError(e, "Cannot set mMessageInputTextWatcher because JsonException");
                    }
                }
            }

            final List<String> participants = model.participants;

            // With null participants, the panel setup below is skipped and only the error is
            // logged before the header and menu are refreshed.
            if (participants != null) {
                final int participantCount = participants.size();

                // The sticker picker is offered only outside channel mode.
                mInputPanel.setHasStickerPicker(!mIsChannelMode.get());

                if (mIsChannelMode.get()) {
                    final Channel thisChannel = dataStore.getChannel(model.channelUri);
                    mIsChannelServiceMode = ChannelUtils.isServiceChannel(thisChannel.serviceType);
                    // A restricted channel disables input and skips the read-only visibility check
                    // below.
                    if (thisChannel.restricted) {
                        disableInput();
                    } else {
                        // Service channels hide every input button and the option picker, force
                        // the input switcher to child index 1 and mark the panel as in service
                        // mode.
                        if (mIsChannelServiceMode) {
                            // Service channels show only the message options in the input panel
                            EmoticonInputPanel panel = mInputPanel;
                            panel.emoticonButton.setVisibility(View.GONE);
                            panel.attachButton.setVisibility(View.GONE);
                            panel.messageOptionsView.setVisibility(View.GONE);
                            panel.cameraButton.setVisibility(View.GONE);
                            panel.voiceButton.setVisibility(View.GONE);
                            panel.stickerButton.setVisibility(View.GONE);
                            panel.pingButton.setVisibility(View.GONE);
                            panel.pickerOpen = false;
                            // Compared first so that an already displayed child is not set again.
                            if (panel.inputSwitcher.getDisplayedChild() != 1) {
                                panel.inputSwitcher.setDisplayedChild(1);
                            }
                            panel.messageOptionsView.state = MessageOptionsView.State.NOT_INITIALIZED;
                            panel.serviceMode = true;
                            // The binder is installed only once; later refreshes reuse it.
                            if (!mSponsorAdFragment.imageLoader.hasBinder()) {
                                mSponsorAdFragment.imageLoader.setBinder(new ImageRecycler.ImageBinder() {

                                    @Override
                                    public final void bind(ImageView imageView, AvatarContent imageContainer) {
                                        // Only the service picture view is resized, to the
                                        // transfer size computed from the image's own width and
                                        // height.
                                        if (imageView.getId() == R.id.message_chat_service_picture) {
                                            Point size = MessageViewHelper.getPictureTransferSizeFor(ConversationActivity.this, imageContainer.getWidth(), imageContainer.getHeight());
                                            imageView.getLayoutParams().width = size.x;
                                            imageView.getLayoutParams().height = size.y;
                                        }
                                        // Observing views take a live wrapper of the image, while
                                        // plain ImageViews get a decoded bitmap or null, which
                                        // clears any previous picture.
                                        if (imageView instanceof ObservingImageView) {
                                            ((ObservingImageView) imageView).setObservableImage(new ObservableValue<AvatarContent>(imageContainer));
                                        } else {
                                            Optional<Bitmap> bitmap = ImageUtil.getBitmapFromImage(imageContainer);
                                            imageView.setImageBitmap(bitmap.isPresent() ? bitmap.get() : null);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Non-service channels hide the channel options and set child index 1
                            // without first checking what is displayed.
                            EmoticonInputPanel panel = mInputPanel;
                            panel.channelOptionsEnabled = false;
                            panel.channelOptions.setVisibility(View.GONE);
                            panel.pickerOpen = false;
                            panel.inputSwitcher.setDisplayedChild(1);
                        }
                        // Example: a conversation with 0 participants in a channel whose service
                        // type does not allow empty conversations is read-only, so the panel
                        // becomes GONE.
                        final boolean readOnly = ChannelUtils.isReadOnlyConversation(model)
                                || (participantCount == 0 && !ChannelUtils.allowsEmptyConversation(thisChannel.serviceType));
                        mInputPanel.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                    }
                } else {
                    // Outside channel mode, the panel itself is left unchanged and only
                    // mCurrentlySending is updated.
                    if (mCallsEnabledCache.get()) {
                        mCurrentlySending = true;
                    } else {
                        if (mEnabledCache.get() && mCurrentlySending) {
                            mCurrentlySending = false;
                        }
                    }
                }
            } else {
                UiLogger.logError("NULL participants");
            }

            updateHeader();

            invalidateOptionsMenu();
        }

    };

    /**
     * Ping attempt counter and last ping time, read by mResetPingRunnable.
     */
    private int mPingAttempts = 0;
    private long mLastPingMillis = 0L;
    private final Runnable mResetPingRunnable = new Runnable() {

        @Override
        public final void run() {
            // Removing its own pending posts first keeps a queued copy from running again after
            // this one.
            mainHandler.removeCallbacks(this);
            // Example: with 2 attempts nothing happens; at 3 or more the pending attempts are
            // retried and the ping time recorded.
            if (mPingAttempts >= 3) {
                retryPendingAttempts();
                recordPingTime();
            }
        }
    };

    /**
     * Returns false while the referenced photo or post is still unresolved, and true once the
     * preview is built or when the context type matches neither supported kind.
     */
    private final TaskRunner attachmentTask = new TaskRunner() {
        @Override
        protected final boolean run() throws TaskException {
            // Attachment views vary with the context
            if (referencedUpdateType.equals(mContextContentType)) {
                final SharedPhoto photo = dataStore.getSharedPhoto(mContextContentId);
                // Only MAYBE defers; any other state, including a known-absent photo, still builds
                // the attachment view.
                if (photo.exists == TriState.MAYBE) {
                    return false;
                } else {
                    mAttachmentView = new AttachmentView(ConversationActivity.this);
                    mAttachmentView.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            UiLogger.logWarning("mAttachmentView RemoveAttachment Clicked", ConversationActivity.class);
                            removeAttachment();
                        }
                    });

                    // Title choice: caption first, then label. Example: labelText "Photo" and
                    // caption "Sunset" give the formatted string with both; an empty caption and
                    // label give just "Photo".
                    final String labelText = getAttachmentLabel(photo);
                    String captionOrLabel = "";
                    if(!TextUtils.isEmpty(photo.caption)) {
                        captionOrLabel = photo.caption;
                    } else {
                        if(!TextUtils.isEmpty(photo.label)) {
                            captionOrLabel = photo.label;
                        }
                    }
                    String attachmentTitle;
                    if (!TextUtils.isEmpty(captionOrLabel)) {
                        if(!TextUtils.isEmpty(labelText)) {
                            attachmentTitle = getString(R.string.message_with_context_attachment_text, labelText, captionOrLabel);
                        } else {
                            attachmentTitle = captionOrLabel;
                        }
                    } else {
                        attachmentTitle = labelText;
                    }

                    if (!TextUtils.isEmpty(attachmentTitle)) {
                        mAttachmentView.setPrimaryText(attachmentTitle);
                    } else {
                        UiLogger.logError("attachment's text label from update is empty", ConversationActivity.class);
                    }
                    // Show the thumbnail only when the update has one
                    if (!TextUtils.isEmpty(photo.thumbnailUrl)) {
                        mAttachmentView.getThumbnail().setVisibility(View.VISIBLE);
                        mAttachmentView.getThumbnail().setObservableImage(photo.thumbnailUrl);
                    }
                    updateAttachmentPanel();
                    // Sending stays disabled when the referenced update is of the SharedPhoto
                    // kind.
                    mInputPanel.setSendEnabled(photo.type != SharedPhoto.Kind.SharedPhoto);
                }
            } else if ("contextContentType_sharePost".equals(mContextContentType)) {
                final PostInfo post = dataStore.getPost(mContextContentId);
                // Unlike the photo branch, a post must be known to exist (YES); both MAYBE and NO
                // return false.
                if (post.exists != TriState.YES) {
                    return false;
                } else {
                    mAttachmentView = new AttachmentView(ConversationActivity.this);
                    // The body is shown when present, otherwise the fallback text.
                    if (!StringUtils.isEmpty(post.body)) {
                        mAttachmentView.setPrimaryText(post.body);
                    } else {
                        mAttachmentView.setPrimaryText(post.fallbackText);
                    }

                    // With images, a square thumbnail of attachment_thumbnail_size is loaded; if
                    // the factory returns null, the thumbnail stays visible but empty.
                    if (null != post.images && post.images.size() != 0) {
                        mAttachmentView.getThumbnail().setVisibility(View.VISIBLE);
                        CachedImage cachedImage = CachedImageFactory.create(post.images, post.channelUri, post.mediaType);
                        if (cachedImage != null) {
                            int attachmentThumbnailSize = getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_size);
                            cachedImage.loadInto(mAttachmentView.getThumbnail(), null, attachmentThumbnailSize, attachmentThumbnailSize);
                        }
                    } else {
                        // Without images, the channel avatar is used when the channel has an
                        // avatar URL; this branch does not change the thumbnail's visibility.
                        final Channel channel = dataStore.getChannel(post.channelUri);
                        if (!StringUtils.isEmpty(channel.avatarUrl)) {
                            mAttachmentView.getThumbnail().setObservableImage(dataStore.getChannelPicture(channel));
                            mAttachmentView.getThumbnail().setLimitedLengthAnimation(false);
                        }
                    }


                    mAttachmentView.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            UiLogger.logWarning("mAttachmentView RemoveAttachment Clicked", ConversationActivity.class);
                            removeAttachment();
                        }
                    });

                    updateAttachmentPanel();
                }
            }
            return true;
        }
    };

    /**
     * Refreshes tracked conversation data, clears the data store cache, rereads the
     * call-in-progress and favorite loaders, clears the pending cache, then rebuilds the options
     * menu.
     */
    private final BackgroundTask resetTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void execute() throws TaskException {

            conversationDataHelper.refresh();

            dataStore.cache.store.clear();
            mCallInProgressCache.get(); //Force resetting call in progress
            mIsFavorite.get(); //Force IsFavorite

            dataStore.pendingCache.clear();

            // triggers callback onCreateOptionsMenu()
            invalidateOptionsMenu();
        }
    };

    private boolean mReadyForPause = false;

    private boolean mCallsEnabledCachedRead = false;

    private boolean mForceUpdateChatMenu = true;

    private boolean mScrolling = false;

    /**
     * Chooses the header in priority order: calls enabled gives the one-to-one header, otherwise
     * the enabled cache gives the group header, otherwise an unrestricted channel gives the
     * channel header.
     */
    private final BackgroundTask headerUpdateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void execute() throws TaskException {
            Optional<BaseView> previousContent = headerContent.get();

            // mForceUpdateChatMenu starts true, so if calls are disabled on the first run the menu
            // is invalidated once and the flag then tracks the cached value.
            if (mForceUpdateChatMenu != mCallsEnabledCache.get()) {
                invalidateOptionsMenu();
                mForceUpdateChatMenu = mCallsEnabledCache.get();
            }

            if (mCallsEnabledCache.get()) {
                // Any OneToOneHeaderView subclass counts as already installed. The group check
                // below likewise accepts any GroupHeaderView subclass.
                if (!previousContent.isPresent() || !(previousContent.get() instanceof OneToOneHeaderView)) {
                    Toolbar toolbar = findViewById(R.id.main_toolbar);
                    ConversationHeaderView callHeader = new ConversationToolbars.ConversationProfileCallbacks(ConversationActivity.this,
                            mIsNotBbmContact,
                            mShowCaseContactFor1To1,
                            mInputPanel,
                            mConversationUri,
                            mFeatureConfig,
                            toolbar,
                            ConversationActivity.this,
                            mConversationUri,
                            mFeatureConfig,
                            toolbar);
                    // Each new header gets its own update task and is published through
                    // headerContent, which later runs read to skip rebuilding.
                    conversationHeader = Optional.of(callHeader);

                    conversationHeader.get().setUpdateTask(new ConversationToolbars.ConversationHeaderTask(conversationHeader.get()));

                    headerContent.set(Optional.of(conversationHeader.get()));
                }
            } else {
                if (mEnabledCache.get()) {
                    if (!previousContent.isPresent() || !(previousContent.get() instanceof GroupHeaderView)) {
                        Toolbar toolbar = findViewById(R.id.main_toolbar);
                        ConversationHeaderView groupHeader = new ConversationToolbars.MpcToolbarCallbacks(ConversationActivity.this,
                                mConversationUri,
                                mFeatureConfig,
                                toolbar,
                                ConversationActivity.this,
                                mConversationUri,
                                mFeatureConfig,
                                toolbar);
                        conversationHeader = Optional.of(groupHeader);

                        conversationHeader.get().setUpdateTask(new ConversationToolbars.GroupTypingHeaderTask(mConversationUri, conversationHeader.get()));

                        headerContent.set(Optional.of(conversationHeader.get()));
                    }
                } else {
                    if (mIsChannelMode.get()) {
                        Conversation model = mConversation.get();
                        if (!dataStore.getChannel(model.channelUri).restricted) {
                            Toolbar toolbar = findViewById(R.id.main_toolbar);
                            ConversationHeaderView channelHeader = new ConversationToolbars.ChannelToolbarCallbacks(ConversationActivity.this,
                                    model.channelUri,
                                    mConversationUri,
                                    mFeatureConfig,
                                    toolbar,
                                    ConversationActivity.this,
                                    mConversationUri,
                                    mFeatureConfig,
                                    toolbar);
                            // The first participant is passed to the header task as the remote user.
                            String sender;
                            final List<String> participants = mConversation.get().participants;
                            // A null or empty participant list yields an empty sender string
                            // instead of failing.
                            if (participants != null && participants.size() > 0) {
                                sender = mConversation.get().participants.get(0);
                            } else {
                                sender = "";
                            }

                            conversationHeader = Optional.of(channelHeader);

                            conversationHeader.get().setUpdateTask(new ConversationToolbars.ChannelHeaderTask(model.channelUri, mConversationUri, conversationHeader.get(), sender));

                            headerContent.set(Optional.of(conversationHeader.get()));
                        }
                    }
                }
            }
            // Whenever an action bar exists, it is shown with the up affordance enabled, whichever
            // header branch ran.
            if (ConversationActivity.this.getSupportActionBar() != null) {
                ConversationActivity.this.getSupportActionBar().show();
                ConversationActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ConversationActivity.this.getSupportActionBar();
            }
        }
    };

    private long contactId = -1L;

    public interface Callback {
        void onComplete();
    }

    /**
     * Holds the listener without keeping it alive; it starts out referring to null.
     */
    private WeakReference<ConversationListener> listenerRef = new WeakReference<ConversationListener>(null);

    int mSavedOrientation = -1;

    /**
     * attachmentTask compares the type with referencedUpdateType and
     * "contextContentType_sharePost" and looks the content up by this id.
     */
    String mContextContentId;
    String mContextContentType;

    private boolean firstIteration = true;

    private KeyExchangeRecord mPendingInvite = null;
    private boolean mShowSharingPrompt = false;

    /**
     * On a passphrase request, the share dialog opens with no record; a key-exchange message opens
     * it with the parsed record once that resolves.
     */
    private final PassphraseUtil.JoinPolicy conversationListener = new PassphraseUtil.JoinPolicy() {

        @Override
        public final void onPassphraseRequested() {
            showShareDialog(true, null);
        }

        @Override
        public final void onKeyExchangeMessage(final Message message) {
            // Messages with an empty keyExchange are ignored and schedule nothing.
            if (!message.keyExchange.isEmpty()) {
                TaskRunner.schedule(new RetryTask() {
                    @Override
                    public final boolean run() throws TaskException {
                        KeyExchangeRecord rec = PassphraseUtil.parseKeyExchange(message.keyExchange);
                        // A record still MAYBE makes the retry task return false; the dialog opens
                        // only after parsing yields a definite state.
                        if (rec.exists == TriState.MAYBE) {
                            return false;
                        }
                        showShareDialog(true, rec);
                        return true;
                    }
                });
            }
        }

        @Override
        public final boolean isShareable() {
            // Shareability is delegated to the activity's isConversationShareable().
            return isConversationShareable();
        }
   };

    /**
     * Copies the collected text to the clipboard as plain text, shows a centered toast and reports
     * success by returning true.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
            super();
        }

        @Override
        protected final boolean handleText(StringBuilder sb) throws TaskException {
            ClipData clip = ClipData.newPlainText("simple text", sb.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, clip);

            UiUtils.showToast(ConversationActivity.this, getString(R.string.chat_copied), Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }
}
