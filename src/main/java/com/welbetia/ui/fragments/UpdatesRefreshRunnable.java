package com.welbetia.ui.fragments;

import com.zennonix.app.Alaska;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.ClearExpiredAdsTask;
import com.welbetia.async.TaskRunner;

/**
 * Refresh job. It can first clear the cached ads and queue a background ad task, then reloads all
 * three update loaders, and always ends by calling finishRefresh.
 */
final class UpdatesRefreshRunnable
    implements Runnable
{

    final UpdatesFragment this$0;
    final boolean val$clearAdCache;
    final boolean val$scrollToTop;

    UpdatesRefreshRunnable(UpdatesFragment fragment, boolean clearAdCache, boolean scrollToTop)
    {
        this$0 = fragment;
        val$clearAdCache = clearAdCache;
        val$scrollToTop = scrollToTop;
    }

    @Override
    public final void run()
    {
        // The clear runs on this thread and finishes before the background task is queued.
        if (val$clearAdCache)
        {
            Alaska.getDataModel().clearAds(false);
            AdsModel adsmodel = Alaska.getDataModel();
            TaskRunner.run(new ClearExpiredAdsTask(adsmodel));
        }
        this$0.allUpdatesLoader.invalidate();
        this$0.contactUpdatesLoader.invalidate();
        this$0.channelUpdatesLoader.invalidate();
        if (this$0.feedAdapter != null)
        {
            this$0.feedAdapter.notifyDataSetChanged();
        }
        if (this$0.refreshLayout != null)
        {
            this$0.refreshLayout.setRefreshing(false);
        }
        // The scroll is posted to the UI thread, so it may run after finishRefresh below. It is
        // skipped when the fragment has no activity.
        if (val$scrollToTop && this$0.getActivity() != null)
        {
            this$0.getActivity().runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    if (UpdatesRefreshRunnable.this.this$0.feedList != null)
                    {
                        // If the list is beyond row 8, it first jumps to row 8, so the scroll to
                        // row 0 starts no further down than row 8.
                        if (UpdatesRefreshRunnable.this.this$0.feedList.getFirstVisiblePosition() > 8)
                        {
                            UpdatesRefreshRunnable.this.this$0.feedList.setSelection(8);
                        }
                        UpdatesFragment.scrollToPosition(UpdatesRefreshRunnable.this.this$0, 0);
                    }
                }
            });
        }
        // Reached on every path, whether or not ads were cleared or a scroll was queued.
        UpdatesFragment.finishRefresh(this$0);
    }
}
