package com.welbetia.setup;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.welbetia.ui.views.PagerIndicatorView;
import com.welbetia.util.DeviceLocale;
import com.welbetia.util.MainThreadScheduler;

/**
 * Setup screen of the BBID web refresh states. It pages through the features while setup runs;
 * continue moves on once the setup state points past this screen, and until then shows progress.
 */
public class FeatureCarouselActivity extends SetupBaseActivity {

    ViewPager mCarouselViewPager;
    TextView mTitleTextView;
    TextView mDescriptionTextView;
    PagerIndicatorView mPagerIndicatorView;
    Button mContinueButton;
    View mLoadingProgressBar;
    ReportProblemView mReportProblemView;
    String mTextContinue;

    AppSettings helper;
    SetupController tracker;
    MainThreadScheduler settings;
    DeviceLocale analytics;

    private FeatureCarouselAdapter adapter;
    /** Set by continue while setup still holds this screen; the poll then moves on by itself. */
    private boolean continuePressed;

    private final Runnable setupStatePoll = new Runnable() {
        @Override
        public void run() {
            if (continuePressed && hasSetupMovedOn()) {
                replaceWithNextActivity();
            } else {
                settings.postDelayed(this, SetupController.POLL_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_carousel);
        ButterKnife.bind(this);
        getComponent3().inject(this);

        adapter = new FeatureCarouselAdapter(this);
        mCarouselViewPager.setAdapter(adapter);
        mPagerIndicatorView.setCount(adapter.getFeatureCount());
        mCarouselViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showFeature(position);
            }
        });
        // Starts in the middle of the virtual pages on feature 0, so the user can swipe both ways.
        int start = adapter.getCount() / 2;
        start -= start % adapter.getFeatureCount();
        mCarouselViewPager.setCurrentItem(start, false);
        showFeature(start);
    }

    @Override
    public void onResume() {
        super.onResume();
        showProgress(continuePressed);
        settings.post(setupStatePoll);
    }

    @Override
    public void onPause() {
        super.onPause();
        settings.cancel(setupStatePoll);
    }

    public void onContinueButtonClicked() {
        if (hasSetupMovedOn()) {
            replaceWithNextActivity();
        } else {
            // Setup still runs: wait for it with the progress shown.
            continuePressed = true;
            showProgress(true);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithCancel();
    }

    private boolean hasSetupMovedOn() {
        return !SetupController.currentState().activityClassName.equals(FeatureCarouselActivity.class.getName());
    }

    private void showFeature(int position) {
        int index = position % adapter.getFeatureCount();
        FeatureCarouselAdapter.FeatureItem item = adapter.features.get(index);
        mTitleTextView.setText(item.title);
        mDescriptionTextView.setText(item.description);
        mPagerIndicatorView.setCurrent(index);
    }

    private void showProgress(boolean show) {
        mLoadingProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mContinueButton.setEnabled(!show);
        mContinueButton.setText(show ? "" : mTextContinue);
    }
}
