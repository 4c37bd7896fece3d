/*
 * Refreshes the updates feed in steps. It can first drop cached ads and run an expired-ad cleanup
 * task. It then invalidates the three update loaders, redraws the feed adapter and ends the
 * refresh indicator. It can also scroll back to the top, and it finishes with
 * UpdatesFragment.finishRefresh.
 */
package com.welbetia.ui.fragments;

import com.zennonix.app.Alaska;
import com.welbetia.ads.ClearExpiredAdsTask;
import com.welbetia.async.TaskRunner;

final class UpdatesRefreshRunnable
    implements Runnable
{

    final UpdatesFragment fragment;
    final boolean clearAdCache;
    final boolean scrollToTop;

    UpdatesRefreshRunnable(UpdatesFragment fragment, boolean clearAdCache, boolean scrollToTop)
    {
        this.fragment = fragment;
        this.clearAdCache = clearAdCache;
        this.scrollToTop = scrollToTop;
    }

    @Override
    public final void run()
    {
        if (clearAdCache)
        {
            Alaska.getDataModel().clearAds(false);
            TaskRunner.run(new ClearExpiredAdsTask(Alaska.getDataModel()));
        }
        fragment.allUpdatesLoader.invalidate();
        fragment.contactUpdatesLoader.invalidate();
        fragment.channelUpdatesLoader.invalidate();
        // feedAdapter and refreshLayout are null-checked here, while the three loaders are used
        // without a check.
        if (fragment.feedAdapter != null)
        {
            fragment.feedAdapter.notifyDataSetChanged();
        }
        if (fragment.refreshLayout != null)
        {
            fragment.refreshLayout.setRefreshing(false);
        }
        if (scrollToTop && fragment.getActivity() != null)
        {
            fragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    if (fragment.feedList != null)
                    {
                        // setSelection(8) jumps a far-scrolled list straight to row 8, so the
                        // scroll to 0 covers only a few rows. From first visible row 40 it jumps
                        // to 8 and then scrolls to 0. A list at row 5 is left to scrollToPosition
                        // alone.
                        if (fragment.feedList.getFirstVisiblePosition() > 8)
                        {
                            fragment.feedList.setSelection(8);
                        }
                        UpdatesFragment.scrollToPosition(fragment, 0);
                    }
                }
            });
        }
        // Called straight away, without waiting for the scroll posted to the UI thread.
        UpdatesFragment.finishRefresh(fragment);
    }
}
