/*
 * Connects a FeatureCarouselActivity's view fields to the views in its layout and later
 * disconnects them. The constructor finds each required view by id and type and stores it on the
 * target. It also attaches a debounced click handler to the continue button and reads the continue
 * label from resources. unbind nulls the view fields again and removes the handler. The binding
 * holds the target and the button view between the two calls, so each binding can be unbound only
 * once.
 */
package com.welbetia.setup;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.views.PagerIndicatorView;

public class FeatureCarouselActivity_ViewBinding<T extends FeatureCarouselActivity> implements Unbinder
{
    /**
     * Set to null by unbind, so a second unbind finds null and throws instead of clearing the
     * fields again.
     */
    protected T target;
    /**
     * Kept only so unbind can remove the click listener this binding installed.
     */
    private View continueButtonView;
    
    public FeatureCarouselActivity_ViewBinding(final T target, final View view) {
        this.target = target;
        target.mCarouselViewPager = Utils.findRequiredViewAsType(view, R.id.vp_carousel, "field 'mCarouselViewPager'", ViewPager.class);
        target.mTitleTextView = Utils.findRequiredViewAsType(view, R.id.tv_title, "field 'mTitleTextView'", TextView.class);
        target.mDescriptionTextView = Utils.findRequiredViewAsType(view, R.id.tv_description, "field 'mDescriptionTextView'", TextView.class);
        target.mPagerIndicatorView = Utils.findRequiredViewAsType(view, R.id.pager_indicator_view, "field 'mPagerIndicatorView'", PagerIndicatorView.class);
        final View continueView = Utils.findRequiredView(view, R.id.b_continue, "field 'mContinueButton' and method 'onContinueButtonClicked'");
        target.mContinueButton = Utils.castView(continueView, R.id.b_continue, "field 'mContinueButton'", Button.class);
        this.continueButtonView = continueView;
        // A tap on the continue button calls the target's startNextActivity. The debouncing
        // listener keeps rapid repeat taps from each starting it.
        continueView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(final View view) {
                target.startNextActivity();
            }
        });
        // The progress bar is bound as a plain View with no type check, unlike the fields around
        // it.
        target.mLoadingProgressBar = Utils.findRequiredView(view, R.id.progress_bar, "field 'mLoadingProgressBar'");
        target.mReportProblemView = Utils.findRequiredViewAsType(view, R.id.report_problem_view, "field 'mReportProblemView'", ReportProblemView.class);
        // The label is read once, at bind time, from the resources of the bound view.
        target.mTextContinue = view.getResources().getString(R.string.button_continue);
    }
    
    @Override
    public final void unbind() {
        final T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mCarouselViewPager = null;
        target.mTitleTextView = null;
        target.mDescriptionTextView = null;
        target.mPagerIndicatorView = null;
        target.mContinueButton = null;
        target.mLoadingProgressBar = null;
        target.mReportProblemView = null;
        // The listener is removed before the view reference is dropped, so the button stops
        // holding the anonymous listener that captures the target.
        this.continueButtonView.setOnClickListener(null);
        this.continueButtonView = null;
        this.target = null;
    }
}
