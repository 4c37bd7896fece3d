/*
 * Binds one search-result row to a SearchResultsChannelsActivity.ViewHolder. The constructor finds
 * seven required views by id and assigns them to the holder, then wires the join button so that a
 * tap calls the holder's joinChannel. unbind may run only once: it clears every bound field,
 * removes the click listener and then drops the target.
 */
package com.welbetia.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class SearchResultsChannelsActivity$ViewHolder_ViewBinding<T extends SearchResultsChannelsActivity.ViewHolder> implements Unbinder {
    protected T target;

    /**
     * Kept apart from target.joinButton so that unbind can still remove the click listener from
     * the same view after the holder's field has been set to null.
     */
    private View joinButtonView;

    public SearchResultsChannelsActivity$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.search_results_title, "field 'title'", TextView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.search_results_subtitle, "field 'description'", TextView.class);
        target.metaInfo = Utils.findRequiredViewAsType(source, R.id.search_results_new, "field 'metaInfo'", TextView.class);
        target.avatar = Utils.findRequiredViewAsType(source, R.id.search_results_profile_photo, "field 'avatar'", ImageView.class);
        target.favoriteBadge = Utils.findRequiredViewAsType(source, R.id.search_results_favorite_badge, "field 'favoriteBadge'", ImageView.class);
        target.verifiedBadge = Utils.findRequiredViewAsType(source, R.id.search_results_verified_badge, "field 'verifiedBadge'", ImageView.class);

        View view;
        // One lookup serves both the field and the click handler, so its failure message names
        // both uses; the view is then cast to ImageView for the field.
        target.joinButton = Utils.castView(view = Utils.findRequiredView(source, R.id.search_results_add_channel_photo, "field 'joinButton' and method 'joinChannel'"), R.id.search_results_add_channel_photo, "field 'joinButton'", ImageView.class);
        joinButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.joinChannel();
            }
        });
    }

    @Override
    public final void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;
        target.description = null;
        target.metaInfo = null;
        target.avatar = null;
        target.favoriteBadge = null;
        target.verifiedBadge = null;
        target.joinButton = null;

        // Removing the listener stops later taps from calling joinChannel on a holder whose views
        // have been released.
        joinButtonView.setOnClickListener(null);
        joinButtonView = null;
        this.target = null;
    }
}
