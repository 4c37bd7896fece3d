/*
 * When a list row view moves to the scrap heap for reuse, it is unwrapped with MemberListAdapter.
 * The inner view is then passed to UpdatesFragment.releaseView for the owning fragment.
 */
package com.welbetia.ui.fragments;

import android.view.View;
import android.widget.AbsListView;

import com.welbetia.ui.MemberListAdapter;

final class UpdatesRecyclerListener
    implements AbsListView.RecyclerListener
{

    final UpdatesFragment fragment;

    UpdatesRecyclerListener(UpdatesFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onMovedToScrapHeap(View view)
    {
        View unwrapped = MemberListAdapter.unwrap(view);
        UpdatesFragment.releaseView(fragment, unwrapped);
    }
}
