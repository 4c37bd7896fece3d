/*
 * Background task that sets up a sponsored ad's action button. The button is hidden once an action
 * on the ad is recorded as taken, and otherwise it is shown with a label. The label is the ad's
 * call-to-action text, or the localized open string when that text is empty or the marker
 * NO_BUTTON.
 */
package com.welbetia.ui.adapters;

import android.text.TextUtils;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;

final class SponsoredAdButtonTask extends BackgroundTask {

    final UpdatesAdapter adapter;
    final SponsoredAd ad;
    final UpdatesAdapter.SponsoredAdHolder holder;

    SponsoredAdButtonTask(UpdatesAdapter outer, SponsoredAd sponsoredAd, UpdatesAdapter.SponsoredAdHolder sponsoredAdHolder) {
        super();
        adapter = outer;
        ad = sponsoredAd;
        holder = sponsoredAdHolder;
    }

    @Override
    protected final void run() throws TaskException {
        // Once an action has been taken on this ad (YES), the button is hidden. NO and MAYBE both
        // show it.
        if (Alaska.getMainModel().isAdActionTaken(ad.adId) == TriState.YES) {
            holder.actionButton.setVisibility(View.GONE);
            return;
        }
        holder.actionButton.setVisibility(View.VISIBLE);
        // For example, ctaText "Install" shows Install, while "NO_BUTTON" or an empty string shows
        // the open resource instead.
        if (StringUtils.isEmpty(ad.ctaText) || TextUtils.equals(ad.ctaText, "NO_BUTTON")) {
            holder.actionButton.setText(adapter.activity.getString(R.string.open));
            return;
        } else {
            holder.actionButton.setText(ad.ctaText);
            return;
        }
    }
}
