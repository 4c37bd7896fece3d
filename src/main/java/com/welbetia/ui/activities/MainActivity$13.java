package com.welbetia.ui.activities;

import android.view.View;

final class MainActivity$13 implements View.OnClickListener {
    final MainActivity activity;
    
    MainActivity$13(final MainActivity activity) {
        this.activity = activity;
    }
    
    /**
     * The drawer change is posted instead of being done inside the click. Nothing happens when
     * there is no drawer layout.
     */
    @Override
    public final void onClick(final View view) {
        if (this.activity.mDrawerLayout != null) {
            this.activity.mDrawerLayout.post(new MainActivity$13$1(this));
        }
    }
}
