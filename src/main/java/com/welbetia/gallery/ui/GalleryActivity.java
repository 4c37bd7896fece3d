/*
 * Hosts a single GalleryFragment and hands it the launching intent's extras as its arguments.
 * Permission results and back presses are sent on to that fragment, found again by its tag, and
 * fall back to the default activity handling when it is missing or, for back, not shown. Callers
 * build the launch intent with createIntent and an IntentOptions, whose extra keys are the ones
 * the fragment reads in its own onCreate.
 */
package com.welbetia.gallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

public class GalleryActivity extends BaliWatchedActivity
{

    /**
     * Both the add in onCreate and the lookup in findGalleryFragment use this tag, so they must
     * agree.
     */
    private final String fragmentTag = "tag_gallery_fragment";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);

        // Only on a fresh start; after recreation the fragment manager has already restored the
        // fragment under this tag, and a second replace would put a new one in its place.
        if (savedInstanceState == null)
        {
            final Intent intent = getIntent();
            final Bundle args = intent != null ? intent.getExtras() : null;
            getSupportFragmentManager().beginTransaction().replace(R.id.gallery_container, GalleryFragment.newInstance(args), fragmentTag)
                 .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // route to the fragment

        final GalleryFragment fragment = findGalleryFragment();
        if (fragment != null)
        {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed()
    {
        // intercept back

        final GalleryFragment fragment = findGalleryFragment();
        // Back is only intercepted while the fragment is attached and visible; requestBack
        // dispatches a back event rather than finishing the activity.
        if (fragment != null && !fragment.isDetached() && fragment.isVisible())
        {
            fragment.requestBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private GalleryFragment findGalleryFragment()
    {
        return (GalleryFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

    }

    public static Intent createIntent(final Activity activity, IntentOptions options)
    {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("returned.path.combine", options.returnedPathCombine);
        intent.putExtra("single_selection", options.singleSelection);
        intent.putExtra("include_video", options.includeVideo);
        // A null or empty array leaves the extra out, so the fragment reads null for it.
        if (options.preSelectedFiles != null && options.preSelectedFiles.length > 0)
        {
            intent.putExtra("pre_selected_files", options.preSelectedFiles);
        }

        return intent;
    }

    public static final class IntentOptions
    {
        final boolean returnedPathCombine;
        final boolean singleSelection;
        final boolean includeVideo;

        public IntentOptions(boolean includeVideo, boolean singleSelection)
        {
            this.includeVideo = includeVideo;
            this.singleSelection = singleSelection;
            // Options built through this constructor always ask for combined path return.
            this.returnedPathCombine = true;
        }

        public String[] preSelectedFiles;
    }
}
