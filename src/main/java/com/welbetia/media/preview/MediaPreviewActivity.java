/*
 * Shows a preview of the photos and videos chosen for a conversation, lets the user add or remove
 * items and type a caption, then compresses everything and returns it to the calling activity.
 * Callers start it with startPreview, which packs PreviewParams into intent extras; onCreate reads
 * them back into params, binds the caption panel and the photo helper, and fills a horizontal
 * media strip. Pressing send locks input, shows a progress dialog, resets the conversation's draft
 * value and starts exitChecker, whose check starts video compression once that value reads empty.
 * Compression outcomes lead to compressImagesAndFinish, which compresses the images and makes
 * thumbnails on a background executor, then builds a PreviewResult into the result intent on the
 * main thread. params is shared state that adding and removing media rewrite, and disposables
 * holds the work that the cancel dialog and onDestroy stop.
 */
package com.welbetia.media.preview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.assetssharing.VideoSharingPolicy;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.conversation.ConversationType;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.gallery.ui.GalleryActivity;
import com.welbetia.media.MediaImageCompressor;
import com.welbetia.media.MediaImageCompressor.CompressFileFunction;
import com.welbetia.media.MediaImageCompressor.PathToFileMapper;
import com.welbetia.media.MediaImageCompressor.ValidPathFilter;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.model.Conversation;
import com.welbetia.thirdparty.android.widget.BbmVideoView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.gallery.ui.spacing.SpacingItemDecoration;
import com.welbetia.ui.widget.VideoCompressorView;
import com.welbetia.util.FileUtils;
import com.welbetia.util.MediaFileUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class MediaPreviewActivity extends BaseActivity {

    /**
     * Holds the one photo preview view, its progress indicator, the current Glide target and the
     * path of the picture that should be showing. That path is what lets late load callbacks for
     * an earlier picture be ignored.
     */
    public static class GlideWithProgressHelper {

        @BindView(R.id.photo_preview)
        ImageView photoPreview;

        @BindView(R.id.photo_progress)
        View photoProgress;

        com.bumptech.glide.request.target.GlideDrawableImageViewTarget target;
        /**
         * Set to the picture's path when a picture is selected and to null when a video is
         * selected; LoadListener compares against it before hiding progress.
         */
        String path;

        /**
         * Cancels any pending Glide load into the preview and clears the view; it does nothing
         * while photoPreview is still unbound and null.
         */
        public final void release() {
            if (photoPreview != null) {
                com.bumptech.glide.Glide.clear(photoPreview);
            }
        }

        /**
         * Hides the progress indicator when a load ends, whether it failed or succeeded. It holds
         * the helper only through a WeakReference so a pending request does not keep the helper
         * reachable, and it remembers the path it was created for.
         */
        static final class LoadListener
            implements com.bumptech.glide.request.RequestListener<File, com.bumptech.glide.load.resource.drawable.GlideDrawable> {

            WeakReference<GlideWithProgressHelper> helper;
            private final String path;

            public LoadListener(final GlideWithProgressHelper helper, final String path) {
                this.path = path;
                this.helper = new WeakReference<>(helper);
            }

            @Override
            public final boolean onException(Exception e, File model,
                    com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                    boolean isFirstResource) {
                hideProgress();
                // Returning false lets Glide carry on with its default failure handling for the
                // target.
                return false;
            }

            @Override
            public final boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, File model,
                    com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                    boolean isFromMemoryCache, boolean isFirstResource) {
                hideProgress();
                // Returning false lets Glide hand the drawable to the target as usual, which is
                // where the scale type is chosen.
                return false;
            }

            // hide the progress only if the helper still shows the image this listener was made for
            private void hideProgress() {
                final GlideWithProgressHelper owner = helper.get();
                // For example, if the user selects a.jpg and then b.jpg quickly, a late callback
                // for a.jpg finds owner.path equal to b.jpg and leaves b.jpg's progress indicator
                // visible.
                if (owner != null && TextUtils.equals(owner.path, path)) {
                    owner.photoProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Groups the caption panel views, which are bound separately from the activity with
     * ButterKnife.bind(holder, this), together with the length watcher and the unbinder that
     * onDestroy uses to undo both.
     */
    static class EmoticonPanelHolder {

        @BindView(R.id.viewRoot)
        public EmoticonPanelViewLayout rootView;
        @BindView(R.id.emoticon_input_panel)
        EmoticonInputPanel emoticonInputPanel;
        MaxLengthWatcher maxLengthWatcher;
        Unbinder unbinder;
    }

    @BindView(R.id.btn_delete_photo)
    public ImageView btnDeletePhoto;
    @BindView(R.id.btn_add_more)
    public ImageView btnAddMore;
    @BindView(R.id.recipient_name)
    public TextView recipientTextView;
    @BindView(R.id.recycler_media)
    public RecyclerView recyclerViewMedia;
    @BindView(R.id.video_compressor_view)
    public VideoCompressorView videoCompressorView;
    /**
     * Has the same id as the holder's emoticonInputPanel, so after both bindings the two fields
     * point to the same panel in this layout.
     */
    @BindView(R.id.emoticon_input_panel)
    public EmoticonInputPanel emoticonInputPanel;

    /**
     * Replaced each time the user answers no in the cancel dialog; dismissProgress only dismisses
     * it while it is showing.
     */
    ProgressDialog progressDialog;
    /**
     * Set when the progress dialog is cancelled, and dismissed in onDestroy if it exists.
     */
    android.support.v7.app.AlertDialog cancelDialog;
    /**
     * Created in onCreate. It holds the image compression subscription so the cancel dialog can
     * clear it and onDestroy can dispose it; after clear it still accepts new work, after dispose
     * it does not.
     */
    CompositeDisposable disposables;

    /**
     * Built in onCreate; its paths array is replaced by onActivityResult and removeMedia, and read
     * when compression results are built.
     */
    PreviewParams params;
    private final EmoticonPanelHolder panelHolder = new EmoticonPanelHolder();
    GlideWithProgressHelper photoHelper = new GlideWithProgressHelper();

    @Inject
    RemoteConfig conversationHelper;
    @Inject
    AnalyticsTracker analytics;

    /**
     * Asked in addMoreMedia whether the gallery may offer videos for this conversation type.
     */
    private VideoSharingPolicy sharingHelper;
    private final EmoticonInputPanel.ActionClickedListener panelActionListener = new EmoticonInputPanel.ActionClickedListener.ActionClickedAdapter() {
        @Override
        public final void onSendClicked() {
            // Blocks further input while the time-consuming compression runs.
            UiUtils.setInputLocked(MediaPreviewActivity.this, true);
            // preview/trimming video is time consuming task so need show dialog here
            progressDialog = createProgressDialog();
            // Touching outside does not dismiss the dialog, but it stays cancelable, for example
            // with back, which opens the cancel confirmation.
            progressDialog.setCanceledOnTouchOutside(false);
            // Resets the per-conversation value that exitChecker reads back: an empty bbid for
            // group chats and an empty draft for every other conversation type.
            if (params.isGroupChat()) {
                Alaska.getBbidModel().setBbid(params.conversationId, "");
            } else {
                Alaska.getMainModel().saveDraft(params.conversationId, "", 0);
            }
            // Compression is started from exitChecker, not here, so it begins only after the reset
            // above has been observed.
            exitChecker.start();
        }
    };

    /**
     * Shows a cancelable progress dialog with no title; cancelling it asks through
     * createCancelDialog whether to stop the compression.
     */
    private ProgressDialog createProgressDialog() {
        return ProgressDialog.show(this, null, getString(R.string.compression_progress_text),
                false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancelDialog = createCancelDialog();
                    }
                });
    }

    /**
     * Yes stops video compression and clears pending image work; No opens a fresh progress dialog,
     * because the earlier one was cancelled and is gone.
     */
    private android.support.v7.app.AlertDialog createCancelDialog() {
        return new android.support.v7.app.AlertDialog.Builder(MediaPreviewActivity.this, R.style.BBMAppTheme_dialog)
                .setTitle(R.string.compression_cancel_dialog_title)
                .setMessage(R.string.compression_cancel_dialog_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (videoCompressorView != null) {
                            videoCompressorView.cancelCompression();
                        }
                        if (disposables != null) {
                            // clear rather than dispose, so disposables can still accept the
                            // subscriptions that later compressImagesAndFinish calls add.
                            disposables.clear();
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        progressDialog = createProgressDialog();
                        progressDialog.setCanceledOnTouchOutside(false);
                    }
                }).show();

    }

    /**
     * Every callback except onCompressionStarted ends in compressImagesAndFinish with the current
     * paths. Only success and failure pass a CompressedMedia describing the video; the discarded,
     * cancelled and send-requested callbacks pass null, so the result carries no video.
     */
    private final VideoCompressorView.Listener compressorListener = new VideoCompressorView.Listener() {
        @Override
        public final void onCompressionStarted() {
            // Stops preview playback while the file is being compressed.
            videoCompressorView.pauseIfPlaying();
        }

        @Override
        public final void onCompressionSucceeded(final String sourcePath, final String targetPath, final int duration) {
            if (params.deleteOriginal) {
                FileUtils.deleteFile(targetPath);
            }
            final CompressedMedia compressed = new CompressedMedia(sourcePath, targetPath, duration, params.isRecorded);
            compressImagesAndFinish(compressed, params.paths);
        }

        @Override
        public final void onCompressionFailed(final String sourcePath, final String targetPath, final int duration) {
            if (params.deleteOriginal) {
                FileUtils.deleteFile(targetPath);
            }
            final CompressedMedia compressed = new CompressedMedia(sourcePath, targetPath, duration, params.isRecorded);
            // A failed compression is handled the same way as a successful one: the images are
            // still compressed and the activity still finishes.
            compressImagesAndFinish(compressed, params.paths);
        }

        @Override
        public final void onVideoDiscarded() {
            // Shows the failure toast but still sends the images, without any video.
            UiUtils.showToast(MediaPreviewActivity.this, getResources().getString(R.string.compression_progress_done_fail));
            compressImagesAndFinish(null, params.paths);
        }

        @Override
        public final void onCompressionCancelled() {
            compressImagesAndFinish(null, params.paths);
        }

        @Override
        public final void onSendRequested() {
            compressImagesAndFinish(null, params.paths);
        }

    };

    /**
     * Checks whether the reset made in onSendClicked has taken effect; returning true ends the
     * check. Video compression is started only in the branches where the value is found empty.
     */
    private final TaskRunner exitChecker = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            boolean finished = false;
            if (params.isGroupChat()) {
                // For group chats, an unknown bbid and a known but empty bbid both count as
                // cleared.
                final boolean known = Alaska.getBbidModel().isBbidKnown(params.conversationId);
                final String bbid = known ? Alaska.getBbidModel().getBbid(params.conversationId) : "";
                if (!known || TextUtils.isEmpty(bbid)) {
                    videoCompressorView.startCompression();
                    finished = true;
                }
            } else {
                final Conversation conversation = Alaska.getMainModel().getConversation(params.conversationId);
                // YES means the conversation is loaded, so its draft message can be checked. MAYBE
                // leaves finished false, so the check ends only once the state is settled. Any
                // other value ends the check without starting compression.
                if (conversation.exists == TriState.YES) {
                    final String message = conversation.draft.optString("message");
                    if (TextUtils.isEmpty(message)) {
                        videoCompressorView.startCompression();
                        finished = true;
                    }
                } else if (conversation.exists != TriState.MAYBE) {
                    finished = true;
                }
            }
            return finished;
        }
    };

    /*
        Compresses the files in fileArray, generates a thumbnail for each result
        and then finishes the activity with the result.
    */

    private void compressImagesAndFinish(final CompressedMedia compressed, final String[] fileArray) {

        final MediaImageCompressor compressor = new MediaImageCompressor();

        // Drops invalid paths, turns each remaining path into a File, compresses it, and gathers
        // every result into one list, so thumbnails and the final result are built once. If any
        // step throws, the whole stream ends in the error consumer and no result is set.
        final Disposable subscription = Flowable.fromArray(fileArray)
                .filter(ValidPathFilter.INSTANCE)
                .map(PathToFileMapper.INSTANCE)
                .map(new CompressFileFunction(compressor))
                .toList()
                // generate thumbnails
                .map(new Function<List<MediaImageCompressor.CompressResult>, Pair<Boolean, MediaEntry[]>>() {
                    @Override
                    public Pair<Boolean, MediaEntry[]> apply(final List<MediaImageCompressor.CompressResult> list) throws Exception {

                        boolean allSuccess = true;
                        // Entries keep the order of the compressed list, which follows the order
                        // of the valid paths in fileArray.
                        final MediaEntry[] mediaEntries = new MediaEntry[list.size()];
                        MediaImageCompressor.CompressResult compressResult;
                        Bitmap bitmap;
                        String thumbnailName;

                        for (int i = 0; i < list.size(); i++) {
                            compressResult = list.get(i);
                            // generate thumbnail
                            bitmap = ImageUtil.decodeSampledFile(
                                    compressResult.compressedPath,
                                    250,
                                    1000
                            );
                            // save thumbnail, and record thumbnail file name.
                            thumbnailName = MediaFileUtils.createUniqueName(String.valueOf(System.currentTimeMillis()), MediaFileUtils.Folder.THUMBNAILS);
                            // The downsampled copy of the compressed image is saved as a thumbnail
                            // under a time-based name in the THUMBNAILS folder, and only that name
                            // goes into the entry.
                            MediaFileUtils.saveBitmap(bitmap, thumbnailName);
                            // The bitmap is recycled once it is saved because only the saved file
                            // is kept; the null check covers images that could not be decoded.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            // create MediaEntry into mediaEntries
                            mediaEntries[i] = new MediaEntry(
                                    compressResult.originalPath,
                                    compressResult.compressedPath,
                                    thumbnailName
                            );
                            // A failed compression still gets an entry; it only makes allSuccess
                            // false.
                            if (!compressResult.success) {
                                allSuccess = false;
                            }
                        }

                        return Pair.create(allSuccess, mediaEntries);
                    }
                })
                // do the compression and thumbnail IO off the UI thread
                .subscribeOn(Schedulers.from(Alaska.getInstance().getExecutor()))
                // emit result on the Android main thread
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Pair<Boolean, MediaEntry[]>>() {
                    @Override
                    public void accept(final Pair<Boolean, MediaEntry[]> booleanPair) throws Exception {

                        // Runs on the main thread, so it can close the dialog and finish.
                        // compressed is the value passed by the compressor callback that started
                        // this chain.
                        dismissProgress();

                        final MediaEntry[] mediaEntries = booleanPair.second;

                        final PreviewResult.PreviewResultBuilder builder = new PreviewResult.PreviewResultBuilder();
                        builder.items = mediaEntries;
                        builder.compressed = compressed;
                        builder.isRecorded = params.isRecorded;
                        finishWithResult(builder);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {

                        // On failure the dialog closes and a toast is shown, but the activity does
                        // not finish, so the user stays on the preview.
                        dismissProgress();

                        UiUtils.showToast(MediaPreviewActivity.this, getResources().getString(R.string.compression_progress_done_fail));

                        AppLogger.logError(MediaPreviewActivity.class.getSimpleName(),
                                new Object[]{"Fail compress images with reason : " + throwable.getMessage()});
                    }
                });

        // Registered so the cancel dialog's clear and onDestroy's dispose can stop this work
        // before its result arrives; if disposables is already disposed, the new subscription is
        // disposed at once.
        disposables.add(subscription);
    }

    /**
     * Packs params into intent extras under the keys onCreate reads back, and starts this activity
     * for a result returned with requestCode. onCreate throws if the conversation id extra is
     * empty, so callers must set it.
     */
    public static void startPreview(Activity activity, PreviewParams params, int requestCode) {
        final Intent intent = new Intent(activity, MediaPreviewActivity.class);
        intent.putExtra("all_path_data", params.paths);
        intent.putExtra("video.entered.text", params.enteredText);
        intent.putExtra("video.for.conversation", params.conversationId);
        intent.putExtra("video.recipient", params.recipient);
        intent.putExtra("video.conversation.type", params.conversationType);
        intent.putExtra("delete_original_video", params.deleteOriginal);
        intent.putExtra("video.is.recorded", params.isRecorded);
        intent.putExtra("from_file_picker", params.fromFilePicker);
        intent.putExtra("allow_video", params.allowVideo);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Adds the caption from the input panel, builds the PreviewResult, writes it into the intent
     * under the keys PreviewResult.fromIntent reads, and finishes with RESULT_OK.
     */
    private void finishWithResult(final PreviewResult.PreviewResultBuilder builder) {

        final Intent result = new Intent();

        final EmoticonPanelHolder holder = this.panelHolder;
        // The panel is null when it was never bound, as on the empty-paths branch of onCreate, or
        // after onDestroy released it; the caption is then null.
        builder.caption = holder.emoticonInputPanel == null
                ? null
                : StringUtils.trimForSend(holder.emoticonInputPanel.getMessageInput().getText().toString());

        final PreviewResult previewResult = builder.build();

        result.putExtra("is_recorded", previewResult.isRecorded);
        result.putExtra("extra_caption", previewResult.caption);

        // The media list extra is added only when there is at least one entry; fromIntent reads a
        // missing list as empty.
        if (previewResult.getItems().length > 0) {
            result.putParcelableArrayListExtra("pictureBatchPathsAfterPreview", new ArrayList<>(Arrays.asList(previewResult.items)));
        }

        if (previewResult.compressed != null) {
            CompressedMedia compressed = previewResult.compressed;
            // Video extras are written only when a source path is known; the empty result built in
            // onCreate has a null path, so it carries none.
            if (!TextUtils.isEmpty(compressed.sourcePath)) {
                result.putExtra("compressed_video_path", compressed.sourcePath);
                result.putExtra("compressed_video_duration", compressed.position);
                result.putExtra("original_video_path", compressed.targetPath);
                // When video extras are written, is_recorded is replaced by the flag held in the
                // CompressedMedia.
                result.putExtra("is_recorded", compressed.isCompressed);
            }
        }

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);

        // Binds the activity's own @BindView fields; the caption holder and the photo helper are
        // bound to the same views later.
        ButterKnife.bind(this);

        // Fills the @Inject fields, including the RemoteConfig that sharingHelper needs below.
        getComponent3().inject(this);

        // Created before any path can reach compressImagesAndFinish, which adds to it.
        disposables = new CompositeDisposable();

        // Firstly convert the extra params from intent into pojo which will be used later
        final PreviewParams.PreviewParamsBuilder paramsBuilder = new PreviewParams.PreviewParamsBuilder();
        final Intent intent = getIntent();

        // Initialize the params in pojo
        final String[] pathArray = intent.getStringArrayExtra("all_path_data");

        // A missing path extra becomes an empty array, so the empty check below handles it.
        paramsBuilder.paths = pathArray == null ? new String[0] : pathArray;
        paramsBuilder.enteredText = intent.getStringExtra("video.entered.text");
        paramsBuilder.conversationId = intent.getStringExtra("video.for.conversation");
        paramsBuilder.recipient = intent.getStringExtra("video.recipient");
        paramsBuilder.deleteOriginal = intent.getBooleanExtra("delete_original_video", false);
        paramsBuilder.isRecorded = intent.getBooleanExtra("video.is.recorded", false);
        paramsBuilder.fromFilePicker = intent.getBooleanExtra("from_file_picker", false);
        // allowVideo defaults to true when the extra is absent, unlike the other flags, which
        // default to false.
        paramsBuilder.allowVideo = intent.getBooleanExtra("allow_video", true);
        paramsBuilder.conversationType = ConversationType.orDefault((ConversationType) intent.getSerializableExtra("video.conversation.type"));

        // Then set the pojo into activity field
        this.params = paramsBuilder.build();

        // Uses the injected RemoteConfig, so it must come after inject.
        sharingHelper = VideoSharingPolicy.Factory.create(params.conversationType, conversationHelper);

        // With no paths, nothing beyond the activity's own views is bound and the activity
        // finishes at once. The result holds a CompressedMedia with null paths, no items and a
        // null caption.
        if (params.paths.length == 0) {
            // No media was passed in, so finish with an empty result.
            final PreviewResult.PreviewResultBuilder resultBuilder = new PreviewResult.PreviewResultBuilder();
            resultBuilder.compressed = new CompressedMedia(null, null, 0, false);
            resultBuilder.isRecorded = false;
            finishWithResult(resultBuilder);
        } else {
            if (params.isRecorded || params.fromFilePicker) {
                // Hide the button of adding more media for a recorded video or a file picker selection.
                btnAddMore.setVisibility(View.GONE);
            }

            final EmoticonPanelHolder holder = this.panelHolder;
            final String enteredText = params.enteredText;
            final EmoticonInputPanel.ActionClickedListener actionListener = panelActionListener;
            // Binds the holder onto the activity's view tree and keeps its unbinder for onDestroy.
            holder.unbinder = ButterKnife.bind(holder, this);
            holder.emoticonInputPanel.getMessageInput().setText(enteredText);
            // Places the cursor after any text passed in by the caller.
            holder.emoticonInputPanel.getMessageInput()
                    .setSelection(holder.emoticonInputPanel.getMessageInput().getText().length());
            // Starts with no lower panel open and with the send button shown and clickable, wired
            // to panelActionListener.
            holder.emoticonInputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.None);
            holder.emoticonInputPanel.showSendButton(true);
            holder.emoticonInputPanel.setSendButtonClickable(true);
            holder.emoticonInputPanel.setOnActionClickedListener(actionListener);
            holder.rootView.setEmoticonInputPanel(holder.emoticonInputPanel);
            // Caps the caption at 2000 characters; the watcher is detached in onDestroy.
            holder.maxLengthWatcher = MaxLengthWatcher.attachTo(holder.emoticonInputPanel.getMessageInput(), 2000);
            // The listener is set before populateMedia loads any video.
            videoCompressorView.setListener(compressorListener);

            recipientTextView.setText(getString(R.string.video_trimming_recipient, params.recipient));

            ButterKnife.bind(photoHelper, this);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewMedia.setLayoutManager(layoutManager);
            // Puts a 3 dp gap between items in the horizontal media strip.
            recyclerViewMedia.addItemDecoration(new SpacingItemDecoration(UiUtils.dpToPx(this, 3)));
            populateMedia();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code addMoreMedia uses for the gallery. The all_path extra replaces
        // the whole path list rather than adding to it.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            /*
             * Add more images from GalleryActivity.
             */
            params.setPaths(data.getStringArrayExtra("all_path"));
            // Releases the current video before populateMedia loads videos again from the new
            // list.
            videoCompressorView.release();
            populateMedia(); // update current images
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When a video is loaded, seeks the preview back to the picker position but never before
     * initialSeekMs. For example, with initialSeekMs 500 and the picker at 200 it seeks to 500;
     * with the picker at 1200 it seeks to 1200.
     */
    @Override
    public void onResume() {
        super.onResume();

        final VideoCompressorView compressorView = this.videoCompressorView;
        if (compressorView.isLoaded) {
            final int position = compressorView.frameRangeBar.getPickerValue() < compressorView.initialSeekMs
                    ? compressorView.initialSeekMs
                    : compressorView.frameRangeBar.getPickerValue();
            compressorView.videoPreview.seekTo(position);
        }
    }

    /**
     * Acts only while the preview is playing: it stops and releases the media player, resets its
     * state fields, gives back audio focus and shows the play button so the user can start
     * playback again.
     */
    @Override
    public void onPause() {
        super.onPause();

        final VideoCompressorView compressorView = this.videoCompressorView;
        if (compressorView.videoPreview != null && compressorView.videoPreview.isPlaying()) {
            final BbmVideoView videoPreview = compressorView.videoPreview;
            // stop playback and give up the audio focus
            if (videoPreview.mediaPlayer != null) {
                videoPreview.mediaPlayer.stop();
                videoPreview.mediaPlayer.release();
                videoPreview.mediaPlayer = null;
                videoPreview.currentState = 0;
                videoPreview.targetState = 0;
                ((AudioManager) videoPreview.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
            }
            compressorView.playVideoButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.logLifecycle("onDestroy", MediaPreviewActivity.class);

        // Dialogs are dismissed before super.onDestroy; the cleanup that follows releases Glide,
        // the caption panel, the compressor and any pending work.
        dismissProgress();

        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }

        super.onDestroy();

        // Cancels any Glide load still going into the preview image.
        photoHelper.release();

        final EmoticonPanelHolder holder = this.panelHolder;
        if (holder.maxLengthWatcher != null) {
            holder.maxLengthWatcher.detach();
            holder.maxLengthWatcher = null;
        }
        // Listeners are cleared before release, and the field is nulled so finishWithResult treats
        // the panel as gone.
        if (holder.emoticonInputPanel != null) {
            holder.emoticonInputPanel.setStickerPickerListener(null);
            holder.emoticonInputPanel.setOnCartClickedListener(null);
            holder.emoticonInputPanel.release();
            holder.emoticonInputPanel.removeAllViews();
            holder.emoticonInputPanel = null;
        }
        if (holder.unbinder != null) {
            // unbind also nulls the holder's rootView and its panel reference.
            holder.unbinder.unbind();
        }

        videoCompressorView.release();

        // dispose all observables to cancel any ongoing compression
        disposables.dispose();

        // Stops the draft check if send was pressed but compression had not started yet.
        if (exitChecker.active) {
            exitChecker.stop();
        }

        // Clears Glide's shared in-memory cache, not only the images of this screen.
        com.bumptech.glide.Glide.get((Context) this).clearMemory();
    }

    @Override
    @OnClick
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opens the gallery with the current paths preselected. Videos are offered only if the sharing
     * policy supports this conversation type and the caller allowed video; the result arrives in
     * onActivityResult with request code 101.
     */
    @OnClick
    public void addMoreMedia() {
        final boolean videoSupported = sharingHelper.isSupportedForConversation() && params.allowVideo;
        final GalleryActivity.IntentOptions options = new GalleryActivity.IntentOptions(videoSupported, false);
        options.preSelectedFiles = params.paths;
        startActivityForResult(GalleryActivity.createIntent(this, options), 101);
    }

    /**
     * Removes the selected item, keeps the selection at the same index, or at the one before it
     * when the last item was removed, and rewrites params.paths from the items left.
     */
    @OnClick
    public void removeMedia() {
        if (recyclerViewMedia.getAdapter() instanceof MediaListAdapter) {
            final MediaListAdapter adapter = ((MediaListAdapter) recyclerViewMedia.getAdapter());
            final MediaListAdapter.MediaItem selectedItem = adapter.getSelectedItem();
            if (selectedItem != null) {
                // With 3 items and index 1 selected, index 1 stays selected and now holds the
                // former third item; with index 2 selected, the selection moves to 1; with a
                // single item at index 0, it becomes -1.
                final int nextPosition = adapter.selectedPosition < adapter.items.size() - 1
                        ? adapter.selectedPosition
                        : adapter.selectedPosition - 1;
                adapter.items.remove(adapter.getSelectedItem());
                adapter.setSelectedPosition(nextPosition);
                adapter.notifyDataSetChanged();
                final String[] paths = new String[adapter.items.size()];
                for (int i = 0; i < adapter.items.size(); i++) {
                    paths[i] = adapter.items.get(i).path;
                }
                params.setPaths(paths);

                // Refreshes the delete button and the strip for the new item count.
                dismissToast();

                // For a removed video, playback stops and the compressor drops the file, so
                // isLoaded is false and onResume no longer seeks.
                if (selectedItem.isVideo) {
                    final VideoCompressorView compressorView = this.videoCompressorView;
                    compressorView.pauseIfPlaying();
                    compressorView.release();
                    compressorView.videoPath = null;
                    compressorView.isLoaded = false;
                }
            }
        }
    }

    /**
     * Updates visibility from the adapter count. The delete button shows with two or more items;
     * the strip shows with two or more items unless the media came from recording or the file
     * picker. For example, one item hides both, and three gallery items show both.
     */
    private void dismissToast() {
        final int adapterSize = recyclerViewMedia.getAdapter().getItemCount();
        btnDeletePhoto.setVisibility(adapterSize > 1 ? View.VISIBLE : View.GONE);

        final boolean shouldShowRecyclerViewMedia = adapterSize >= 2 && !(params.isRecorded || params.fromFilePicker);

        recyclerViewMedia.setVisibility(shouldShowRecyclerViewMedia ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the strip from params.paths with a new adapter and calls loadVideo for each video
     * path, in order.
     */
    private void populateMedia() {

        final List<MediaListAdapter.MediaItem> items = new ArrayList<>();

        for (String path : params.paths) {
            items.add(new MediaListAdapter.MediaItem(path));
            if (VideoFileUtil.isVideoFile(path)) {

                videoCompressorView.loadVideo(path, params.deleteOriginal, params.conversationType);
            }
        }

        final MediaListAdapter adapter = new MediaListAdapter(items);
        // Selecting an item switches the single preview area between the compressor view for
        // videos and the image view for pictures, after releasing any previous image load and
        // pausing video.
        adapter.listener = new MediaListAdapter.SelectionListener() {
            @Override
            public final void onItemSelected(final Object selected) {
                final MediaListAdapter.MediaItem item = (MediaListAdapter.MediaItem) selected;
                photoHelper.release();
                videoCompressorView.pauseIfPlaying();

                // Hide the video container if it's a picture shared.
                if (item.isVideo) {
                    videoCompressorView.loadVideo(item.path, params.deleteOriginal, params.conversationType);
                    videoCompressorView.setVisibility(View.VISIBLE);
                    // A null path makes any image load still in progress leave the progress
                    // indicator alone.
                    photoHelper.path = null;
                    photoHelper.photoPreview.setVisibility(View.GONE);
                    photoHelper.photoProgress.setVisibility(View.GONE);
                } else {
                    videoCompressorView.setVisibility(View.GONE);
                    // Set before the load starts so that LoadListener recognises callbacks for
                    // this picture.
                    photoHelper.path = item.path;
                    photoHelper.photoPreview.setVisibility(View.VISIBLE);
                    photoHelper.photoProgress.setVisibility(View.VISIBLE);

                    // FIT_CENTER is the starting scale type; onResourceReady below may switch it
                    // to CENTER_CROP.
                    photoHelper.photoPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Cancels the previous request on this view before a new target is attached.
                    com.bumptech.glide.Glide.clear(photoHelper.photoPreview);
                    photoHelper.target = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(photoHelper.photoPreview) {
                        @Override
                        public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                            final int intrinsicWidth = resource.getIntrinsicWidth();
                            final int intrinsicHeight = resource.getIntrinsicHeight();
                            // only clearly wide images keep FIT_CENTER
                            final boolean isWide = intrinsicHeight != 0 && (float) intrinsicWidth / intrinsicHeight > 1.2;
                            // For example, 1600x1200 gives 1.33 and keeps FIT_CENTER, 1200x1200
                            // gives 1.0 and is cropped, and a zero height counts as not wide.
                            if (!isWide) {
                                photoHelper.photoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            // The drawable is shown only after the scale type is decided.
                            super.onResourceReady(resource, glideAnimation);
                        }
                    };
                    com.bumptech.glide.Glide.with((Activity) MediaPreviewActivity.this)
                            .load(new File(item.path))
                            .listener(new GlideWithProgressHelper.LoadListener(photoHelper, item.path))
                            // the image is only previewed here, so it is not cached
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .into(photoHelper.target);
                }
            }
        };

        recyclerViewMedia.setAdapter(adapter);
        // Reads the new adapter's count, so it must come after setAdapter.
        dismissToast();
    }

    /**
     * Does nothing when there is no dialog or it is already hidden; it is called on both pipeline
     * outcomes and in onDestroy.
     */
    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Input for one preview session, carried through intent extras by startPreview and rebuilt in
     * onCreate. paths is replaced as media is added or removed; the other fields are read when
     * sending and when building the result.
     */
    public static final class PreviewParams {
        final String enteredText;
        final String conversationId;
        final String recipient;
        ConversationType conversationType;
        final boolean deleteOriginal;
        /*
            for video: "recorded" means video recorded by a camera(video recorder)
         */
        boolean isRecorded;
        String[] paths;

        boolean fromFilePicker;
        boolean allowVideo;

        public PreviewParams(
                final String[] paths,
                final String enteredText,
                final String conversationId,
                final String recipient,
                final ConversationType conversationType,
                final boolean deleteOriginal,
                final boolean isRecorded,
                final boolean fromFilePicker,
                final boolean allowVideo) {
            this.setPaths(paths);
            this.enteredText = enteredText;
            this.conversationId = conversationId;
            this.recipient = recipient;
            this.conversationType = conversationType;
            this.deleteOriginal = deleteOriginal;
            this.isRecorded = isRecorded;
            this.fromFilePicker = fromFilePicker;
            this.allowVideo = allowVideo;
        }

        /**
         * Selects the group-chat branch in onSendClicked and exitChecker.
         */
        public final boolean isGroupChat() {
            return conversationType == ConversationType.GROUP_CHAT;
        }

        /**
         * Never stores null: a null array becomes empty, so paths can be looped over and measured
         * without checks.
         */
        public final void setPaths(String[] aPaths) {
            this.paths = aPaths == null ? new String[0] : aPaths;
        }

        public static final class PreviewParamsBuilder {

            public String[] paths;
            public String enteredText;
            public String conversationId;
            public String recipient;
            public ConversationType conversationType;
            public boolean deleteOriginal;
            public boolean isRecorded;
            public boolean fromFilePicker;
            public boolean allowVideo;

            /**
             * Throws IllegalArgumentException when conversationId is null or empty or
             * conversationType is null; other fields may stay at their defaults, and null paths
             * become an empty array.
             */
            public final PreviewParams build() {
                if (TextUtils.isEmpty(conversationId) || conversationType == null) {
                    throw new IllegalArgumentException("conversation id and conversation type should not be null");
                }

                return new PreviewParams(paths, enteredText, conversationId, recipient, conversationType, deleteOriginal, isRecorded, fromFilePicker, allowVideo);
            }
        }
    }

    /**
     * Outcome of a preview: the compressed image entries, the caption and an optional video.
     * finishWithResult writes it into intent extras, and fromIntent rebuilds it on the caller's
     * side.
     */
    public static final class PreviewResult {

        final MediaEntry[] items;

        public final String caption;

        public final CompressedMedia compressed;

        /*
            for video: "recorded" means video recorded by a camera(video recorder)
         */
        public final boolean isRecorded;

        private PreviewResult(
                final CompressedMedia compressed,
                final MediaEntry[] items,
                final String caption,
                final boolean isRecorded) {
            this.compressed = compressed;
            this.items = items;
            this.caption = caption;
            this.isRecorded = isRecorded;
        }

        /**
         * Always returns a CompressedMedia, built from null paths and duration 0 when no video
         * extras were written.
         */
        public static PreviewResult fromIntent(Intent data) {
            List<MediaEntry> mediaEntries =
                    data.getParcelableArrayListExtra(
                            "pictureBatchPathsAfterPreview");
            if (mediaEntries == null) {
                mediaEntries = Collections.emptyList();
            }
            final String caption = data.getStringExtra("extra_caption");
            // isRecord here and isCompressed below both come from the same is_recorded extra.
            final boolean isRecord = data.getBooleanExtra("is_recorded", false);

            final String compressedPath = data.getStringExtra("compressed_video_path");
            final int compressedDuration = data.getIntExtra("compressed_video_duration", 0);
            final String originalPath = data.getStringExtra("original_video_path");
            final boolean isCompressed = data.getBooleanExtra("is_recorded", false);
            CompressedMedia compressed = new CompressedMedia(compressedPath, originalPath, compressedDuration, isCompressed);

            final PreviewResultBuilder builder = new PreviewResultBuilder();
            builder.compressed = compressed;
            builder.items = mediaEntries.toArray(new MediaEntry[0]);
            builder.caption = caption;
            builder.isRecorded = isRecord;

            return builder.build();
        }

        /**
         * Returns an empty array instead of null.
         */
        public final MediaEntry[] getItems() {
            return items == null ? new MediaEntry[0] : items;
        }

        /**
         * Lists the compressed path of each item, in item order.
         */
        public final String[] getPaths() {
            final String[] paths = new String[items.length];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = items[i].compressedPath;
            }
            return paths;
        }

        public static final class PreviewResultBuilder {

            CompressedMedia compressed;
            MediaEntry[] items;
            String caption;
            boolean isRecorded;

            /**
             * Makes no checks, so any field may still be null or false.
             */
            public final PreviewResult build() {

                return new PreviewResult(compressed, items, caption, isRecorded);
            }
        }
    }
}
