/*
 * Connects a conversation screen to the activities and permission prompts it launches, turning
 * their results into requests sent through dataStore. Picked gallery files, file-picker media and
 * camera captures go to onPreviewAction, which opens a preview under request code 13; that result
 * returns through onActivityResult to handleIntent, which hands images to sendPickedMedia and a
 * video to sendMediaFile. Other files, and videos when asset sharing is off, go through
 * attachFileTransfer, which builds an AttachmentView and records the path in pendingFilePath and
 * attachmentPath. The methods share inputPanel, attachmentPanel, cameraFileUri, channelServiceMode
 * and listenerRef. A camera result is previewed only when cameraFileUri was set beforehand, which
 * the grant handler for request codes 23 and 29 does.
 */
package com.welbetia.ui.activities;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.assetssharing.VideoSharingPolicy;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.chat.ConversationType;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Appointment;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.media.preview.CompressedMedia;
import com.welbetia.media.preview.MediaEntry;
import com.welbetia.media.preview.MediaPreviewActivity;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.models.AssetMedia;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.ui.AttachmentView;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.ui.ChannelPictureTask;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.activities.helpers.MediaActivities;
import com.welbetia.ui.permission.PermissionListener;
import com.welbetia.ui.views.MessageOptionsView;
import com.welbetia.util.FileUtils;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.MediaRetrieverHelper;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.ThumbnailUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.share.ShareBuilder;
import com.welbetia.util.upload.PictureUploadTask;
import com.welbetia.util.vcard.ContactCard;
import com.welbetia.util.vcard.ContactCardReader;
import com.google.common.base.Optional;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends BaseActivity {

    /**
     * String form of the referenced recent-update message type, computed once when the class is
     * loaded.
     */
    public static final String referencedUpdateType =
            ChannelConstants.ChannelKind.Message.Type.ReferencedBbmRecentUpdate.toString();

    /**
     * When its value is true, an invite counts the existing participants from conversationSource;
     * when false, the existing side counts as 1.
     */
    Loader<Boolean> enabledFlag;
    /**
     * Supplies the recipient name for the media preview when the conversation is not shown with
     * the group subject.
     */
    Loader<Optional<Contact2>> contactObservable;
    /**
     * May be null; when it is null or its policy is disabled, sendMediaFile falls back to a plain
     * file transfer instead of a video asset message.
     */
    private Loader<VideoSharingPolicy> assetSharingProvider;

    /**
     * Receives the trimmed caption just before sendMessage in the file-transfer branch of
     * sendMediaFile.
     */
    private String draftText;

    /**
     * One launcher is reused for every contact share, so contact, conversation and isVideo must
     * all be set before each execute; the contact-picker code sets exactly one of contact and
     * conversation.
     */
    private final AttachmentLauncher actionTask = new AttachmentLauncher();

    /**
     * Read for the participant count, the group subject and the conversation type passed to the
     * preview.
     */
    Loader<Conversation> conversationSource;
    DataStore dataStore;
    RemoteConfig remoteConfig;
    SafeValidator featureFlags;

    /**
     * Identifies this conversation in every invite, message and picture request built here.
     */
    String conversationUri;

    EmoticonInputPanel inputPanel;

    SendEditText messageInput;

    /**
     * Replaced by a new view on each attachment; a non-null value means an attachment view was
     * created earlier, which the chooser branch uses to hide the old one first.
     */
    AttachmentView attachmentPanel;

    private MenuItem menuItem;
    /**
     * Holds the same path as pendingFilePath when a local file is attached; both are cleared when
     * a chooser attachment takes their place.
     */
    String attachmentPath;

    /**
     * Created with the no-argument constructor while the activity is built, so its delayed
     * runnables run on that thread's looper; used for the 200 ms panel resets.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Set when a TIFF image is picked, which gets a generic icon instead of a loaded thumbnail.
     */
    private boolean attachmentSelected = false;

    /**
     * When true, picked images are copied and sent through sendChannelServicePicture instead of
     * the normal picture send or the attachment preview.
     */
    private boolean channelServiceMode = false;

    /**
     * Path of the local file waiting to be sent; set by attachFileTransfer and cleared when a
     * chooser result is attached.
     */
    private String pendingFilePath = null;

    /**
     * Created in the grant branch for request codes 23 and 29; the camera result branches read
     * only its path and log an error when it is null.
     */
    Uri cameraFileUri;

    /**
     * Holds whether the permission for request code 31 was granted.
     */
    private boolean isLoading;

    /**
     * Its adView is used as the ImageLoader for every attachment thumbnail loaded here.
     */
    private MediaActivities.SponsorAdFragment adFragment =
            new MediaActivities.SponsorAdFragment();

    /**
     * When non-null, its transferId overrides the transfer id carried in the result intent for
     * request code 4.
     */
    Appointment activeTransfer = null;

    /**
     * One-shot listener for the next permission result; it is cleared before it is invoked, so it
     * receives at most one result, and the weak reference does not keep it alive.
     */
    private WeakReference<PermissionListener> listenerRef =
            new WeakReference<>(null /* listener */);

    /**
     * Chooser result waiting to be sent; replaces any local file path when set.
     */
    com.dropbox.chooser.android.DbxChooser.Result pendingAttachment = null;

    /**
     * Builds a local copy path from the storage directory, the user id, a fixed tag and the file
     * name. For picturePath "/pics/a.jpg", storage "/data/s" and user id "u1", localPath is
     * "/data/s/u1_ChatBotImages_a.jpg". A path with no separator gives lastIndexOf -1, so the
     * whole path is used as the name. An empty or null path is only logged.
     */
    private void sendChannelServicePicture(String picturePath) {
        if (TextUtils.isEmpty(picturePath)) {
            AppLogger.error("empty picturePath in sendChannelServicePicture");
            return;
        }
        final String storagePath = StorageUtil.getStorageDirectory(this);
        final String localPath = storagePath + File.separator
                + Alaska.getMainModel().getUserId() + "_ChatBotImages_"
                + picturePath.substring(picturePath.lastIndexOf(File.separator) + 1);
        // The task receives the source path, the destination path and the conversation, in that
        // order.
        new ChannelPictureTask().execute(picturePath, localPath, conversationUri);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        AppLogger.debug("TPA: onActivityResult: " + resultCode + " req: " + requestCode + " data: " + data);
        super.onActivityResult(requestCode, resultCode, data);

        AppLogger.lifecycle("onActivityResult", ConversationActivity.class);

        // Results other than RESULT_OK are only logged and passed to super; no request-code branch
        // runs for them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    final ArrayList<String> contactURIs = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                    final ArrayList<String> contactPINs = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");

                    // A missing list counts as zero, so two PINs and one URI give a selection
                    // count of 3.
                    final int selectionCount = (contactPINs == null ? 0 : contactPINs.size()) + (contactURIs == null ? 0 : contactURIs.size());
                    if (selectionCount > 0) {
                        List<JSONObject> items = JsonConverter.toJsonList(contactPINs, contactURIs);
                        ChannelConstants.ChannelKind.Request request =
                                DataStore.AppRequestFactory.newInviteRequest(conversationUri, items);
                        dataStore.send(request);
                        int participantCount;
                        try {
                            // A TaskException while reading either source falls back to a count of
                            // 1, so the invite is still tracked. With 4 participants and 3 picks,
                            // the tracker gets 7.
                            if (enabledFlag.get().booleanValue()) {
                                participantCount = conversationSource.get().participants.size();
                            } else {
                                participantCount = 1;
                            }
                        } catch (TaskException e) {
                            participantCount = 1;
                        }
                        Alaska.getEventTracker().onParticipantsAdded(conversationUri, participantCount + selectionCount);
                    }
                    break;
                }
                case 2: {
                    // A result that carries neither contact extra ends here and skips the panel
                    // reset below; a null intent is only logged and still runs the reset.
                    if (data != null
                            && !data.hasExtra("com.welbetia.selectedcontactsuris")
                            && !data.hasExtra("com.welbetia.selectedcontactspins")) {
                        break;
                    }
                    if (data == null) {
                        AppLogger.warn("result intent is null");
                    } else {
                        final ArrayList<String> contactURIs = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                        final ArrayList<String> contactPINs = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");

                        final int selectionCount = (contactURIs == null ? 0 : contactURIs.size()) + (contactPINs == null ? 0 : contactPINs.size());
                        // Only the first picked item is shared, and a contact URI takes priority
                        // over a PIN.
                        if (selectionCount == 0) {
                            AppLogger.info("no user selected");
                        } else if (contactURIs != null && !contactURIs.isEmpty()) {
                            final String uri = contactURIs.get(0);
                            actionTask.contact = Alaska.getMainModel().getContact(uri);
                            actionTask.conversation = null;
                            actionTask.isVideo = false;
                            actionTask.execute();
                        } else if (contactPINs != null && !contactPINs.isEmpty()) {
                            final String pin = contactPINs.get(0);
                            actionTask.contact = null;
                            // A PIN selection shares a conversation looked up by that PIN, with
                            // contact left null.
                            actionTask.conversation = MessageFormatter.findPykContactByPin(pin);
                            actionTask.isVideo = false;
                            actionTask.execute();
                        }
                    }
                    // Runs after any contact share so the input returns to its base state with the
                    // lower panel closed.
                    handlePendingRefresh();
                    resetState();
                    inputPanel.closeLowerPanel();
                    break;
                }
                case 3: {
                    // The picked image arrives as the "data" parcelable in the extras; without
                    // extras the avatar is left unchanged.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        AvatarSetter.setAvatar(this, extras.getParcelable("data"));
                    }
                    break;
                }
                case 4: {
                    String selectedFilePath = data.getStringExtra("extra_selected_file_path");
                    // Prefers the id of the transfer already in progress over the id sent back in
                    // the intent.
                    String transferId = activeTransfer == null
                            ? data.getStringExtra("extra_active_file_transfert_id")
                            : activeTransfer.transferId;
                    dataStore.send(DataStore.AppRequestFactory.newFileTransferRequest(transferId, selectedFilePath));
                    break;
                }
                case 5: {
                    if (data == null) {
                        AppLogger.warn("No image data or video data, intent was null)");
                        break;
                    }
                    // The returned paths go straight to preview, marked as neither recorded nor
                    // from the file picker.
                    final String[] allPaths = data.getStringArrayExtra("all_path");
                    MediaPreviewActivity.PreviewParams.PreviewParamsBuilder builder =
                            new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                    builder.paths = allPaths;
                    builder.isRecorded = false;
                    builder.deleteOriginal = false;
                    builder.fromFilePicker = false;
                    onPreviewAction(builder);
                    break;
                }
                case 6: {
                    final String selectedFilePath = data.getStringExtra("extra_selected_file_path");
                    if (!TextUtils.isEmpty(selectedFilePath)) {
                        // Media files are previewed with fromFilePicker set, and the break skips
                        // the attachment step; any other non-empty path becomes a file transfer,
                        // and an empty path does nothing.
                        if (isMediaPath(selectedFilePath)) {
                            MediaPreviewActivity.PreviewParams.PreviewParamsBuilder previewBuilder =
                                    new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                            previewBuilder.paths = new String[]{selectedFilePath};
                            previewBuilder.isRecorded = false;
                            previewBuilder.deleteOriginal = false;
                            previewBuilder.fromFilePicker = true;
                            onPreviewAction(previewBuilder);
                            break;
                        }
                        handlePendingRefresh();
                        inputPanel.closeLowerPanel();
                        attachFileTransfer(selectedFilePath);
                    }
                    break;
                }
                case 7:
                case 12:
                    // Without write storage permission, the request is made under code 23 and this
                    // capture is not previewed; the grant handler for 23 then creates a fresh
                    // cameraFileUri.
                    if (!PermissionUtils.hasPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtils.requestPermissionWithRationale(
                                ConversationActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                R.string.rationale_write_external_storage_denied,
                                23);
                        break;
                    }
                    if (cameraFileUri != null) {
                        MediaPreviewActivity.PreviewParams.PreviewParamsBuilder cameraPreviewBuilder =
                                new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                        cameraPreviewBuilder.paths = new String[] {cameraFileUri.getPath()};
                        // isRecorded marks a camera capture, which later lets handleIntent offer
                        // to save a single recorded picture.
                        cameraPreviewBuilder.isRecorded = true;
                        cameraPreviewBuilder.deleteOriginal = false;
                        cameraPreviewBuilder.fromFilePicker = false;
                        onPreviewAction(cameraPreviewBuilder);
                        break;
                    }
                    // The label names photo or video according to which request code came back.
                    AppLogger.error("AssetSharing" + (requestCode == 7 ? " selectedPhotoUri " : " selectedVideoUri ")
                                 +  StringUtils.describe(cameraFileUri));
                    break;
                case 8: {
                    // Builds the chooser result from the returned intent before the input state is
                    // reset.
                    final com.dropbox.chooser.android.DbxChooser.Result attachment = new com.dropbox.chooser.android.DbxChooser.Result(data);
                    handlePendingRefresh();
                    inputPanel.closeLowerPanel();
                    if (attachmentPanel != null) {
                        // prevent multiple attachments
                        inputPanel.hideAttachmentView();
                    }
                    resetState();
                    attachmentPanel = new AttachmentView(this);

                    attachmentPanel.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            clearAttachment();
                        }
                    });

                    // Clearing both local paths leaves the chooser result as the only pending
                    // attachment.
                    pendingFilePath = null;
                    attachmentPath = null;

                    pendingAttachment = attachment;
                    attachmentPanel.setPrimaryText(attachment.getName());
                    attachmentPanel.setSecondaryText(FileUtils.formatFileSize(ConversationActivity.this, attachment.getSize()));
                    // Collects the chooser's icon and thumbnails so the one closest to the square
                    // thumbnail size in pixels can be loaded, with the generic file icon as
                    // placeholder.
                    JSONArray json = ThumbnailUtil.buildThumbnailArray(pendingAttachment.getIcon(), pendingAttachment.getThumbnails());
                    final int thumbSize = getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_size);

                    ImageLoader imageLoader = adFragment.adView;
                    imageLoader.setPlaceholder(R.drawable.filetype_generic);
                    imageLoader.loadImage(ThumbnailUtil.selectThumbnail(json, thumbSize, thumbSize), attachmentPanel.getThumbnail());

                    // The preview is shown for every chooser result, unlike local files, which are
                    // first checked for size.
                    showAttachmentPreview(true);
                    break;
                }
                case 9:
                    // When coming back after creating a quick share experience, open the quick share UI
                    if (data.getBooleanExtra("OPEN_QUICK_SHARE_COMPONENT", false)) {
                        inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Glympse);
                    }
                    break;
                case 10: {
                    // Opens the emoticon search on the sticker pack id returned after a purchase.
                    String selectedStickerId = data.getStringExtra("purchasedStickerPackId");
                    inputPanel.searchEmoticons(selectedStickerId);
                    break;
                }
                case 13:
                    // Request code 13 is the one onPreviewAction uses, so this is the confirmed
                    // preview coming back.
                    handleIntent(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Trims the caption, with null becoming an empty string, then sends either a video asset
     * message or a plain file transfer.
     */
    private void sendMediaFile(final String srcFilePath, final int position, String caption, final boolean keepOriginal) {
        caption = caption != null ? caption.trim() : "";

        // a path that is not a supported video is rejected with a toast
        if (srcFilePath != null && !VideoFileUtil.isSupportedVideo(srcFilePath)) {
            showToast(getString(com.zennonix.app.R.string.compression_invalid_video_toast));
            return;
        }

        if (!TextUtils.isEmpty(srcFilePath)) {
            inputPanel.closeLowerPanel();
            // Asset sharing sends only supported videos; the thumbnail and the video are each
            // given a share path before the payload is built.
            if (assetSharingProvider != null && assetSharingProvider.get().isEnabled()) {
                if (VideoFileUtil.isSupportedVideo(srcFilePath)) { // only sending a video message is allowed now
                    final String thumbnailPath = MediaRetrieverHelper.extractThumbnail(srcFilePath);
                    try {
                        final String encryptedThumbnailPath = FileUtils2.buildThumbnailSharePath(FileUtils.toFile(thumbnailPath), FileUtils2.Target.ASSET);
                        final String encryptedVideoPath = FileUtils2.buildSharePath(FileUtils.toFile(srcFilePath), FileUtils2.Target.ASSET);

                        final ShareBuilder shareBuilder = new ShareBuilder()
                                .withCaption(caption)
                                .withVideoPath(encryptedVideoPath)
                                .withThumbnailPath(encryptedThumbnailPath)
                                .withPosition(position);
                        // Takes the text after the last dot, so "clip.mp4" gives "mp4"; a path
                        // with no dot yields the whole path.
                        final String extension = srcFilePath.substring(srcFilePath.lastIndexOf('.') + 1);
                        shareBuilder.fields.put("extension", extension);
                        final JSONObject video = shareBuilder.build();

                        dataStore.send(
                                DataStore.AppRequestFactory.newMessageRequest(
                                        StringUtils.prepareLegacyText(getString(R.string.conversation_video_sharing_legacytext)),
                                        conversationUri, ChannelConstants.ChannelKind.Message.Type.Video)
                                        .withVideoPayload(video));
                    } catch (JSONException e) {
                            e.printStackTrace();
                    }
                }
            } else {
                // The attachment and the caption are set up before sendMessage is called, with
                // keepOriginal passed through.
                handlePendingRefresh();
                attachFileTransfer(srcFilePath);
                draftText = caption;
                sendMessage(keepOriginal);
            }
            // Tracked for both branches whenever the source path is non-empty.
            Alaska.getEventTracker().onMediaShared(position);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.debug("ConversationActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describePermissions(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays end handling before the temporary listener or any request-code branch runs.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.warn("empty permissions and/or grantResults");
            return;
        }

        // The temporary listener gets the result first; the request-code switch below still runs
        // afterwards.
        PermissionListener listener = listenerRef.get();
        if (listener != null) {
            AppLogger.debug("ConversationActivity.onRequestPermissionsResult: passing to temp listener " + listener);
            listenerRef = new WeakReference<>(null);
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        switch (requestCode) {
            case 19:
            case 30: {
                // Codes 19 and 30 open the voice-note panel on grant; on denial, 19 shows the
                // audio rationale and 30 the storage rationale.
                if (PermissionUtils.isGranted(grantResults)) {
                    // permission was granted
                    inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.VoiceNote);
                } else if (requestCode == 19) {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.RECORD_AUDIO, R.string.rationale_record_audio_denied);
                } else {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                }
            }
            break;
            case 20: {
                if (PermissionUtils.isGranted(grantResults)) {
                    // permission was granted
                    startVoiceCall(false);
                } else {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.RECORD_AUDIO, R.string.rationale_record_audio_denied);
                }
                break;
            }
            case 24: {
                if (PermissionUtils.isGranted(grantResults)) {
                    // permission was granted
                    startVoiceCall(true);
                } else {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
                }
                break;
            }

            case 27: {
                if (PermissionUtils.isGranted(grantResults)) {
                    // Even after the grant, the attachment opens only when the participant-limit
                    // check passes.
                    if (checkShareParticipantLimit()) {
                        canAttach();
                    }
                } else {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                }

                break;
            }

            case 28: {
                if (PermissionUtils.isGranted(grantResults)) {
                    if (checkShareParticipantLimit()) {
                        openFilePicker();
                    }
                } else {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                }

                break;
            }
            case 21: {
                if (PermissionUtils.isGranted(grantResults)) {
                    // permission was granted
                    requestLocation();
                } else {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.rationale_access_location_denied);
                }
                break;

            }
            // Code 23 is also the code the camera result branches request, so a grant here
            // prepares a new capture URI; denial shows the camera rationale for 23 and the storage
            // rationale for 29.
            case 23:
            case 29: {
                if (PermissionUtils.isGranted(grantResults)) {
                    // permission was granted
                    cameraFileUri = UiUtils.createMediaUri(this, 7);
                } else {
                    if (requestCode == 23) {
                        PermissionUtils.showPermissionDenied(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
                    } else {
                        PermissionUtils.showPermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                    }
                }
                break;
            }
            case 36: {
                if (!PermissionUtils.isGranted(grantResults)) {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.SEND_SMS, R.string.rationale_sms_invite_denied);
                }
                break;
            }
            case 31:
                // The grant result is stored as well as used for the denial message.
                isLoading = PermissionUtils.isGranted(grantResults);

                if (!isLoading) {
                    PermissionUtils.showPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.rationale_access_location_denied);
                }
                break;
        }
    }

    /**
     * Opens the media preview for the given paths, moving any typed text into it as the entered
     * text.
     */
    private void onPreviewAction(MediaPreviewActivity.PreviewParams.PreviewParamsBuilder builder) {
        // the preview is only opened when there is at least one path to show
        boolean pathValid = builder.paths != null && builder.paths.length > 0;
        if (pathValid) {
            inputPanel.closeLowerPanel();

            String typedMessage = messageInput.getText().toString();
            typedMessage = StringUtils.trimText(typedMessage);
            if(!TextUtils.isEmpty(typedMessage)) {
                // The input is cleared only when trimmed text is present, since that text now
                // travels with the preview.
                messageInput.setText("");
            }

            builder.allowVideo = canAttachVideo();
            builder.enteredText = typedMessage;
            builder.conversationId = conversationUri;

            String recipientName;
            // A conversation shown with its subject uses that subject or the default group header;
            // otherwise the contact's display name is used, or an empty name if no contact is
            // present.
            if (shouldShowTip()) {
                recipientName = conversationSource.get().subject;
                if (TextUtils.isEmpty(recipientName)) {
                    recipientName = getString(R.string.conversation_mpc_header);
                }
            } else {
                if (contactObservable.get().isPresent()) {
                    recipientName = contactObservable.get().get().displayName;
                } else {
                    recipientName = "";
                }
            }
            builder.recipient = recipientName;
            builder.conversationType = ConversationType.fromConversation(conversationSource.get());

            // Request code 13 makes the preview's result return through handleIntent.
            MediaPreviewActivity.startPreview(this, builder.build(), 13);
        } else {
            AppLogger.warn("No image or video data, paths is empty)");
        }
    }

    /**
     * Reads the preview result and splits it into images and at most one playable video.
     */
    private void handleIntent(Intent intent) {
        MediaPreviewActivity.PreviewResult result = MediaPreviewActivity.PreviewResult.fromIntent(intent);
        String text = result.caption;
        boolean recorded = result.isRecorded;
        CompressedMedia videoResult = result.compressed;

        boolean isVideo = videoResult.isPlayable();
        List<Pair<String, String>> imagesToShare = PictureUploadTask.buildPathPairs(result.getPaths());
        boolean isImage = !imagesToShare.isEmpty();

        // The input text and lower panel are cleared once for any image or video, before sending.
        if (isImage || isVideo) {
            messageInput.setText("");
            inputPanel.closeLowerPanel();
        }

        if (isImage && !isVideo) {
            // With images only, the caption is attached to the last image; when a video is
            // present, the caption goes with the video instead.
            PictureUploadTask.setCaptionAt(imagesToShare, imagesToShare.size() - 1, text);
        }

        if (isImage) {
            Map<String, String> items = new HashMap<String, String>();
            for (Pair<String, String> p : imagesToShare) {
                // Each entry is keyed by path with its caption as value, so duplicate paths
                // collapse into one entry, and HashMap does not keep the picked order.
                items.put(p.second, p.first);
            }
            sendPickedMedia(items, result.getItems());

            // The save dialog is offered only for a single recorded picture with no video.
            if (recorded && result.getItems().length == 1 && !isVideo) {
                StorageUtil.saveMediaWithDialog(this, Uri.parse(result.getItems()[0].originalPath), R.string.saving_media_control_dialog_title, R.string.saving_media_control_dialog_body);
            }
        }

        if (isVideo) {
            // keepOriginal is true when compression wrote no separate file, that is, when the
            // source and target paths are equal.
            sendMediaFile(videoResult.sourcePath, videoResult.position, text,
                    TextUtils.equals(videoResult.sourcePath, videoResult.targetPath));
        }

    }

    /**
     * Chooses one way to send all pictures, in priority order: timed send, channel service, plain
     * picture send when the remote flag is off, and asset image messages otherwise.
     */
    private void sendPickedMedia(Map<String, String> imagesToShare, MediaEntry[] items) {
        if (inputPanel.hasTimebombValue()) {
            for (Map.Entry<String, String> image : imagesToShare.entrySet()) {
                dataStore.send(
                        image.getValue(),
                        image.getKey(),
                        com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}),
                        inputPanel.getTimebombCount());
            }
            // 200 ms after the timed sends, the timer is cleared, but only if the panel still
            // exists.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inputPanel != null) {
                        inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.NoValueSet, -1);
                    }
                }
            }, 200L);
        } else if (channelServiceMode) {
            for (Map.Entry<String, String> image : imagesToShare.entrySet()) {
                sendChannelServicePicture(image.getKey());
            }
        } else if (!remoteConfig.getBoolean("enable_asset_picture_sharing_in_chat")) {
            for (Map.Entry<String, String> image : imagesToShare.entrySet()) {
                dataStore.send(
                        image.getValue(),
                        image.getKey(),
                        com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}));
            }
        } else {
            // The asset branch walks the preview entries rather than the map and looks up each
            // caption by compressed path, which gives null when the path is absent.
            for (MediaEntry entry : items) {
                try {
                    String assetPath = entry.getCompressedPath();
                    String thumbPath = entry.getThumbnailPath();
                    String caption = imagesToShare.get(entry.compressedPath);
                    final AssetMedia media = new AssetMedia(assetPath, thumbPath, caption);
                    JSONObject object = new JSONObject();
                    object.put("path", media.path);
                    object.put("extension", media.extension);
                    object.put("thumbnail", media.thumbnail);
                    object.put("caption", media.caption);
                    dataStore.send(
                            DataStore.AppRequestFactory.newMessageRequest(
                                    StringUtils.prepareLegacyText(getString(R.string.conversation_asset_image_sharing_legacytext)),
                                    conversationUri, ChannelConstants.ChannelKind.Message.Type.AssetImage)
                                    .withPayload(object));
                } catch (JSONException e) {
                    AppLogger.error(e, "Preparation is failed when sending image to Asset Server");
                    e.printStackTrace();
                }
            }
        }
    }

    // Shows a dialog if the file is too large to send, otherwise attaches the file transfer for sending
    private void attachFileTransfer(String pathStr) {
        // A null path builds no File, so the method does nothing at all.
        final File attachment = pathStr != null ? new File(pathStr) : null;
        if (attachment != null && attachment.exists()) {
            // Limits are in bytes: images over 20971520 (20 MiB) and other files over 16777216 (16
            // MiB) are refused with a dialog; a file exactly at the limit is attached.
            if (FileUtils.isImageFile(attachment.getPath()) && attachment.length() > 20971520L) {
                //File size is too large to send
                showCancelledTransferDialog(String.format(getString(R.string.conversation_file_image_transfer_canceled_dialog_too_large), attachment.getName()));
            } else if (!FileUtils.isImageFile(attachment.getPath()) && attachment.length() > 16777216L) {
                //File size is too large to send
                showCancelledTransferDialog(String.format(getString(R.string.conversation_file_transfert_canceled_dialog_too_large), attachment.getName()));
            } else {
                // prevent multiple attachments
                this.inputPanel.hideAttachmentView();
                // clean any previous state
                resetState();

                attachmentPanel = new AttachmentView(this);
                attachmentPanel.setCancelButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearAttachment();
                    }
                });
                // Both path fields hold the attached file so it can be sent later.
                this.pendingFilePath = pathStr;
                attachmentPath = pathStr;
                final int genericIconResId = FileUtils.getIconResource(pathStr);
                // Contact cards show the card's photo when it decodes; a decoding error is logged
                // and the thumbnail is left unset, and a card without a photo gets its file-type
                // icon.
                if (FileUtils.isContactCard(pathStr)) {
                    ContactCard contactCard = ContactCardReader.read(attachment);
                    if (ContactCardReader.hasPhoto(contactCard)) {
                        Optional<byte[]> photoData = ContactCardReader.photoData(contactCard);
                        if (photoData.isPresent()) {
                            try {
                                AvatarContent avatar = new AvatarContent(this.getResources(), photoData.get());
                                attachmentPanel.getThumbnail().setImageDrawable(avatar.drawable);
                            } catch (Exception e) {
                                AppLogger.info("error reading contact card photo data");
                            }
                        }
                    } else {
                        int resId = FileUtils.getIconResource(attachment.getAbsolutePath());
                        attachmentPanel.getThumbnail().setImageResource(resId);
                    }
                } else if (FileUtils.isImageFile(pathStr)) {
                    // In channel service mode an image is sent at once and the state is reset; the
                    // return skips the preview and the keyboard reset below.
                    if (channelServiceMode) {
                        sendChannelServicePicture(pathStr);
                        resetState();
                        return;
                    }
                    // TIFF images get the generic picture icon and a toast instead of a loaded
                    // thumbnail.
                    if (ImageUtil.isTiffFile(pathStr)) {
                        AppLogger.warn("picked file is Tiff", getClass());
                        attachmentSelected = true;
                        UiUtils.showToast(this, Alaska.getInstance().getString(R.string.tiff_not_supported));
                        attachmentPanel.getThumbnail().setImageResource(R.drawable.filetype_pic);
                    } else {
                        ImageLoader imageLoader = adFragment.adView;
                        imageLoader.setPlaceholder(genericIconResId);
                        // The path is URI-encoded before being handed to the loader as the image
                        // source.
                        imageLoader.loadImage(Uri.encode(pathStr), attachmentPanel.getThumbnail());
                    }
                } else {
                    attachmentPanel.getThumbnail().setImageResource(genericIconResId);
                }

                attachmentPanel.setPrimaryText(attachment.getName());
                attachmentPanel.setSecondaryText(FileUtils.formatFileSize(ConversationActivity.this, attachment.length()));

                EmoticonInputPanel panel = this.inputPanel;
                // The action button is disabled while the preview is showing; message options are
                // disabled only when they show the priority icon.
                panel.actionButton.setEnabled(false);
                if (panel.messageOptionsView.getIconType() == MessageOptionsView.IconType.PRIORITY) {
                    panel.messageOptionsView.setEnabled(false);
                }

                showAttachmentPreview(true);
            }
            // This reset is scheduled after both an attachment and a too-large dialog, and is
            // skipped only for a missing file or a channel-service image.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // returns the keyboard to normal size
                    if (inputPanel != null) {
                        inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                    }
                }
            }, 200L);
        } else if (attachment != null) {
            // A path whose file does not exist is logged with its parent directory, and nothing
            // else happens.
            AppLogger.info("ConversationActivity.attachFileTransfer: file doesn't exist in parent dir " + attachment.getParent());
        }
    }

    /**
     * Copies the given text to the clipboard as plain text labelled "simple text", shows a centred
     * toast, and always reports true.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
        }

        @Override
        protected final boolean handleText(StringBuilder text) throws TaskException {
            ClipData clip = ClipData.newPlainText("simple text", text.toString());
            UiUtils.setClipboard(ConversationActivity.this, clip);
            UiUtils.showGravityToast(ConversationActivity.this, ConversationActivity.this.getString(R.string.chat_copied), Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }

}
