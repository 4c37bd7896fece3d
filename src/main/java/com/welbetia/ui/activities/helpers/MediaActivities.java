/*
 * Two activity-bound helpers sit here. AssetImageFragment turns message-list events into actions.
 * It opens the image viewer, or sends message and conversation requests to a DataStore once the
 * write-storage permission is held, and it reaches both the activity and the store only through
 * weak references. registerHandler maps request code 43, the code used when asking for that
 * permission, to a result handler in the activity's permission map, and onDetach removes that
 * entry. SponsorAdFragment builds the ad, tile and banner image loaders in loadAds, hands them to
 * a MessageListAdapter in attachAds and releases them on detach, so loadAds must run before
 * attachAds.
 */
package com.welbetia.ui.activities.helpers;

import static com.welbetia.ui.messages.SharedServiceMessageHolder.computeImageWidth;
import static com.welbetia.util.StringUtils.isEmpty;
import static com.welbetia.util.UiUtils.deref;
import static com.welbetia.util.UiUtils.ifAlive;
import static com.welbetia.util.UiUtils.runOnActivity;
import static com.welbetia.util.UiUtils.weakRef;
import static com.welbetia.util.image.ImageUtil.setImageViewRatio43;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import io.reactivex.functions.Consumer;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.activities.AssetImageViewerActivity;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.lifecycle.ActivityLifecycleListener;
import com.welbetia.ui.lifecycle.PermissionRegistry;
import com.welbetia.ui.lifecycle.PermissionResultHandler;
import com.welbetia.ui.messages.MessageListener;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ThumbnailCache;
import com.garrobex.iceberg.Logger2;

import java.lang.ref.WeakReference;

/**
 * Media-related helpers attached to activities.
 */
public final class MediaActivities {
    /**
     * Opens asset images and handles the storage permission request for an activity.
     */
    public static final class AssetImageFragment extends ActivityLifecycleListener implements MessageListener {
        /**
         * Weak references keep this listener from holding the activity or store reachable, and
         * every callback reaches them only through ifAlive or deref.
         */
        WeakReference<BaliWatchedActivity> activityRef;
        WeakReference<DataStore> sourceRef;
        public AssetImageFragment(BaliWatchedActivity activity, DataStore conversationSource) {
            activityRef = weakRef(activity);
            sourceRef = weakRef(conversationSource);
        }

        /**
         * Receives results for request code 43. It only shows the denied dialog when allGranted
         * rejects grantResults, and a grant does not repeat any send that a method below skipped
         * while waiting for permission.
         */
        PermissionResultHandler resultHandler = new PermissionResultHandler() {
            @Override
            public void onPermissionResult(final int requestCode, String[] permissions, final int[] grantResults) {
                ifAlive(activityRef, new Consumer<BaliWatchedActivity>() {
                    @Override
                    public void accept(final BaliWatchedActivity self) throws Exception {
                        if (!PermissionUtils.allGranted(grantResults)) {
                            PermissionUtils.showDeniedDialog(self,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    R.string.rationale_write_external_storage_denied);
                        }
                    }
                });
            }
        };

        /**
         * Adds this object as a lifecycle listener, then maps request code 43 to resultHandler. If
         * a different handler already holds 43, a warning is logged and the entry is overwritten
         * anyway, so the last registration wins. A second call on the same object logs nothing,
         * because the stored handler is the same one.
         */
        public void registerHandler() {
            ifAlive(activityRef, new Consumer<BaliWatchedActivity>() {
                @Override public void accept(BaliWatchedActivity activity) throws Exception {
                    activity.addLifecycleListenerAndNotify(AssetImageFragment.this);
                    PermissionResultHandler handler = resultHandler;
                    PermissionRegistry.HandlerMap registry = activity.permissionHandlers;
                    // 43 is the request code used for the storage permission
                    PermissionResultHandler existing = registry.handlers.get(43);
                    if (existing != null && existing != handler) {
                        Logger2.logWarn("Duplicate handle for request code 43", new Object[0]);
                    }
                    registry.handlers.put(43, handler);
                }
            });
        }

        @Override public void onDetach(Activity activity) {
            super.onDetach(activity);
            // This removal reads the activity through activityRef, so it must run before the
            // clear() below. It removes whatever handler holds code 43 at this point.
            ifAlive(activityRef, new Consumer<BaliWatchedActivity>() {
                @Override public void accept(BaliWatchedActivity activity) throws Exception {
                    activity.permissionHandlers.handlers.remove(43);
                }
            });
            // After these calls both references return null, so later callbacks have no activity
            // or store to reach.
            activityRef.clear();
            sourceRef.clear();
        }

        /**
         * Looks up the sender by the message's senderAddress in the DataStore and formats a
         * display name. It then starts AssetImageViewerActivity with the path, name and
         * description as string extras.
         */
        @Override
        public void onMessage(final String imagePath, final String imageDescription,
                final Message2 message) {
            ifAlive(activityRef, new Consumer<BaliWatchedActivity>() {
                @Override public void accept(final BaliWatchedActivity activity) throws Exception {
                    Contact2 sender = deref(sourceRef).getContact(message.senderAddress);
                    // When isEmpty reports the description empty, an empty string goes into the
                    // extra instead.
                    String description = isEmpty(imageDescription) ? "" : imageDescription;
                    String senderName = MessageFormatter.displayName(sender);

                    Intent intent = new Intent(activity, AssetImageViewerActivity.class);
                    intent.putExtra("extra.image.path", imagePath);
                    intent.putExtra("extra.sender.name", senderName);
                    intent.putExtra("extra.image.description", description);
                    activity.startActivity(intent);
                }
            });
        }

        /**
         * Asks for write-storage permission under code 43 first. When the permission is not yet
         * held, the method returns and the later result goes to resultHandler, which does not
         * resend. When it is held, a message request for messageId is sent to the DataStore
         * through runOnActivity.
         */
        @Override
        public void onTick(final long messageId) {
            ifAlive(activityRef, new Consumer<BaliWatchedActivity>() {
                @Override public void accept(final BaliWatchedActivity activity) throws Exception {
                    boolean hasPermission = PermissionUtils.checkOrRequestPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            43,
                            R.string.rationale_write_external_storage);
                    if (!hasPermission) { return; }

                    runOnActivity(activity, new Runnable() {
                        @Override
                        public void run() {
                            deref(sourceRef).send(DataStore.AppRequestFactory.forMessageRequest(messageId));
                        }
                    });
                }
            });
        }

        /**
         * Needs no permission. It builds the conversation URI from conversationId and sends a
         * conversation request for that URI and messageId through runOnActivity.
         */
        @Override
        public void onProgress(final String conversationId, final long messageId) {
            ifAlive(activityRef, new Consumer<BaliWatchedActivity>() {
                @Override public void accept(BaliWatchedActivity activity) throws Exception {
                    runOnActivity(activity, new Runnable() {
                        @Override
                        public void run() {
                            deref(sourceRef).send(DataStore.AppRequestFactory.forConversationRequest(
                                    MessageFormatter.conversationUri(conversationId), messageId));
                        }
                    });
                }
            });
        }
    }


    /**
     * Ad and banner image loader helper.
     */
    public static final class SponsorAdFragment extends ActivityLifecycleListener {

        public ImageLoader adView;
        private ImageLoader tileAdView;
        private ImageLoader bannerAdView;

        /**
         * One HttpFetcher and one image config with memory fraction 0.25 are shared by every
         * loader created here. With withBanner false, bannerAdView stays null, and attachAds then
         * hands the adapter a null banner loader.
         */
        public void loadAds( final BaliWatchedActivity activity, boolean withBanner) {
            HttpFetcher fetcher = new HttpFetcher( activity, activity, true, 604800,
                    HttpFetcher.Priority.MEDIUM);

            ThumbnailCache.ImageLoaderConfig imgConfig = new ThumbnailCache.ImageLoaderConfig();
            imgConfig.setMemoryFraction(0.25f);

            adView = new ImageLoader( activity, 200);
            // The plain ad loader keeps no disk cache and shows no placeholder.
            adView.diskCacheEnabled = false;
            adView.showPlaceholder = false;
            adView.setConfig(imgConfig);
            adView.setFetcher(fetcher);

            // Tiles are only resized when a positive image width is available
            ImageRecycler.LoadCallback callback;
            // The width is read once here to choose the callback, and again inside the callback
            // for each ready image. For example, a width of 0 here gives a null callback, so no
            // tile image is ever passed to setImageViewRatio43.
            final int imageWidth = computeImageWidth( activity.getResources());
            if (imageWidth > 0) {
                callback = new ImageRecycler.LoadCallback() {
                    @Override
                    public void onImageReady(ImageView imageView, AvatarContent content) {
                        setImageViewRatio43(imageView, content, computeImageWidth(activity.getResources()));
                    }
                };
            } else {
                callback = null;
            }
            tileAdView = new ImageLoader( activity, callback);
            tileAdView.showPlaceholder = false;
            tileAdView.setPlaceholder(R.drawable.default_sponsor_ad);
            tileAdView.setConfig(imgConfig);
            tileAdView.setFetcher(fetcher);

            if (withBanner) {
                bannerAdView = new ImageLoader( activity, -1);
                bannerAdView.setConfig(imgConfig);
                bannerAdView.setFetcher(fetcher);
            }

            activity.addLifecycleListenerAndNotify(this);
        }

        /**
         * Must follow loadAds. Before that, all three fields are null and the adapter receives
         * null loaders.
         */
        public void attachAds(MessageListAdapter adapter) {
            adapter.setBannerLoader( bannerAdView);
            adapter.setAdLoader( adView);
            adapter.setTileLoader( tileAdView);
        }

        @Override
        public void onDetach(Activity activity) {
            // Each loader is released with the detaching activity and then set to null. A repeated
            // detach, or one before loadAds, skips the release.
            super.onDetach(activity);
            if (adView != null) {
                adView.release(activity);
                adView = null;
            }
            if (tileAdView != null) {
                tileAdView.release(activity);
                tileAdView = null;
            }
            if (bannerAdView != null) {
                bannerAdView.release(activity);
                bannerAdView = null;
            }
        }
    }
}
