/*
 * Scrolls the given updates fragment to the row after the stored position, so a runnable built
 * with position 4 scrolls to row 5.
 */
package com.welbetia.ui.fragments;

final class ScrollToNextRowRunnable
    implements Runnable
{

    final UpdatesFragment fragment;
    final int position;

    ScrollToNextRowRunnable(UpdatesFragment fragment, int position)
    {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run()
    {
        UpdatesFragment.scrollToPosition(fragment, position + 1);
    }
}
