/*
 * Shows the sticker packs of one category: newIntent puts the category name and slug into extras,
 * and onCreate reads them back to title the toolbar and add a StickerPackListFragment for that
 * slug.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.fragments.StickerPackListFragment;

public class StickerCategoryDetailsActivity extends BaliWatchedActivity {

    /**
     * The extra keys here must match the ones read in onCreate; a null name or slug is stored as
     * given.
     */
    public static Intent newIntent(Activity activity, String categorySlug, String categoryName) {
        Intent intent = new Intent(activity, StickerCategoryDetailsActivity.class);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("category_slug", categorySlug);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_category_details);

        final Intent intent = getIntent();
        // If an extra is missing, the value is null; it is passed on to the toolbar title and the
        // fragment without a check.
        String categoryName = intent.getStringExtra("category_name");
        String categorySlug = intent.getStringExtra("category_slug");

        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, categoryName);

        StickerPackListFragment fragment = StickerPackListFragment.newInstance(categorySlug);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.category_sticker_packs_container, fragment);
        transaction.commit();
    }
}
