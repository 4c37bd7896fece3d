/*
 * Two activity-bound callbacks turn message actions into requests on a ContactStore. Each
 * normalizes the conversation id and sends through runOnActivity. MediaSendCallback gates its
 * video and image actions on write-storage permission under request code 43, the same code
 * AssetImageFragment maps to its result handler, and it tracks an analytics event only once that
 * permission is held. Both classes keep strong references to the activity and the store for as
 * long as they live.
 */
package com.welbetia.ui.activities.helpers;

import static com.welbetia.util.ChatLogUtils.normalizeConversationId;
import static com.welbetia.util.UiUtils.runOnActivity;

import android.Manifest;
import android.app.Activity;

import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.conversation.ConversationType;
import com.welbetia.media.VideoEventTracker;
import com.welbetia.ui.messages.BubbleStyle;
import com.welbetia.ui.messages.MessageActionListener;
import com.welbetia.util.MediaRetrieverHelper;
import com.welbetia.util.PermissionUtils;

public final class MediaActivityHolder {

    public static final class ActivityMessageCallback implements BubbleStyle {

        final Activity activity;
        final ContactStore contactStore;

        public ActivityMessageCallback(Activity activity, ContactStore contactStore) {
            this.activity = activity;
            this.contactStore = contactStore;
        }

        /**
         * Builds a group request from the normalized conversation id and messageKey.
         * onMessageOpened below sends the same request.
         */
        @Override
        public void onMessageAction(final String convId, final String messageKey) {
            runOnActivity(activity, new Runnable() {
                @Override
                public void run() {
                    contactStore.send(
                            ContactStore.GroupRequestBuilder.buildRequest(
                                    normalizeConversationId(convId), messageKey));
                }
            });
        }

    }

    public static final class MediaSendCallback implements MessageActionListener {

        final Activity activity;
        final AnalyticsTracker analyticsTracker;
        final ContactStore contactStore;

        public MediaSendCallback(Activity activity, AnalyticsTracker analyticsTracker, ContactStore contactStore) {
            this.activity = activity;
            this.analyticsTracker = analyticsTracker;
            this.contactStore = contactStore;
        }

        /**
         * Returns without tracking or retrieving when the permission is not yet held. Nothing here
         * resumes the retrieval after a later grant.
         */
        @Override
        public void onVideoSelected(String videoFilename) {
            boolean hasPermission = PermissionUtils.checkOrRequestPermission( activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    43,
                    R.string.rationale_write_external_storage);
            if (!hasPermission) { return; }

            analyticsTracker.track(VideoEventTracker.videoPlayEvent(ConversationType.GROUP_CHAT));
            MediaRetrieverHelper.retrieveVideo( activity, videoFilename);
        }

        /**
         * Uses the same permission gate as onVideoSelected. When the permission is held, it
         * records an analytics event and sends a message request for the normalized id and key
         * through runOnActivity.
         */
        @Override
        public void onImageSelected(final String convId, final String messageKey) {
            boolean hasPermission = PermissionUtils.checkOrRequestPermission( activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    43,
                    R.string.rationale_write_external_storage);
            if (!hasPermission) { return; }

            analyticsTracker.track(VideoEventTracker.videoDownloadEvent(ConversationType.GROUP_CHAT));
            runOnActivity(activity, new Runnable() {
                @Override
                public void run() {
                    contactStore.send(
                            new SyncScheduler.SyncRequests.MessageRequest(
                                    normalizeConversationId(convId), messageKey));
                }
            });
        }

        /**
         * Unlike the two methods above, this one sends without any permission check.
         */
        @Override
        public void onMessageOpened(final String convId, final String messageKey) {
            runOnActivity(activity, new Runnable() {
                @Override
                public void run() {
                    contactStore.send(
                            ContactStore.GroupRequestBuilder.buildRequest(
                                    normalizeConversationId(convId), messageKey));
                }
            });
        }

    }

}
