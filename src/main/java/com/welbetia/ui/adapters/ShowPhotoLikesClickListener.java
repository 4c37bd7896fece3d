package com.welbetia.ui.adapters;

import android.content.Intent;
import android.view.View;

import com.welbetia.model.SharedPhoto;
import com.welbetia.ui.activities.FeedsLikesContactDetailActivity;

final class ShowPhotoLikesClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final SharedPhoto photo;

    ShowPhotoLikesClickListener(UpdatesAdapter outer, SharedPhoto sharedPhoto) {
        adapter = outer;
        photo = sharedPhoto;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(adapter.activity, FeedsLikesContactDetailActivity.class);
        // The extra key must match the one FeedsLikesContactDetailActivity reads. The id comes
        // from the photo captured when the listener was created.
        intent.putExtra("liked feed update id", photo.id);
        adapter.activity.startActivity(intent);
    }
}
