/*
 * Toggles the like on a shared photo. It sends a LikeUpdate with the inverted liked flag and, for
 * a like, tracks an analytics event tagged with the photo's type.
 */
package com.welbetia.ui.adapters;

import android.view.View;

import com.zennonix.app.Alaska;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.feeds.FeedsRequests;
import com.welbetia.model.Messages;
import com.welbetia.model.SharedPhoto;

import java.util.Map;

final class TogglePhotoLikeClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final SharedPhoto photo;

    TogglePhotoLikeClickListener(UpdatesAdapter outer, SharedPhoto sharedPhoto) {
        adapter = outer;
        photo = sharedPhoto;
    }

    @Override
    public final void onClick(View view) {
        Alaska.getMainModel().send(new Messages.Requests.LikeUpdate(photo.id, !photo.liked));
        // The event fires only when photo.liked reads false here, which is the same condition
        // under which the request above carries true.
        if (!photo.liked) {
            // createFeedParams supplies the base properties, and status_type is added on top of
            // them.
            Map map = FeedsRequests.createFeedParams();
            // photo.type must be non-null, since toString() is called on it directly.
            map.put("status_type", photo.type.toString());
            BBMEvent.Builder builder = new BBMEvent.Builder();
            builder.eventName = "BBMFeeds::like_status::click";
            builder.properties = map;
            adapter.eventTracker.track(builder.build());
        }
    }
}
