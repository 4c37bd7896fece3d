package com.welbetia.ui.fragments;

final class ScrollToNextRowRunnable
    implements Runnable
{

    final UpdatesFragment this$0;
    final int val$position;

    ScrollToNextRowRunnable(UpdatesFragment fragment, int position)
    {
        this$0 = fragment;
        val$position = position;
    }

    @Override
    public final void run()
    {
        // Targets the row after the given one. For example, position 3 scrolls to 4.
        UpdatesFragment.scrollToPosition(this$0, val$position + 1);
    }
}
