package com.welbetia.setup;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welbetia.ui.views.PagerIndicatorView;
import com.welbetia.util.DeviceLocale;
import com.welbetia.util.MainThreadScheduler;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;

import butterknife.ButterKnife;

/**
 * Setup screen shown while setup waits on a web refresh of the sign-in service (the
 * *_BBID_WEB_REFRESH states): it flips through the app's features, showing each one's title and
 * description under the pager.
 * Continue moves on to the screen setup names next.
 */
public final class FeatureCarouselActivity extends SetupBaseActivity {
    AppSettings helper;
    SetupController tracker;
    MainThreadScheduler settings;
    DeviceLocale analytics;

    ViewPager mCarouselViewPager;
    TextView mTitleTextView;
    TextView mDescriptionTextView;
    PagerIndicatorView mPagerIndicatorView;
    Button mContinueButton;
    View mLoadingProgressBar;
    ReportProblemView mReportProblemView;
    String mTextContinue;

    private FeatureCarouselAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent3().inject(this);
        setContentView(R.layout.activity_setup2_feature_carousel);
        ButterKnife.bind(this);

        adapter = new FeatureCarouselAdapter(this);
        mCarouselViewPager.setAdapter(adapter);
        mCarouselViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showFeature(position);
            }
        });
        showFeature(0);
        mContinueButton.setText(mTextContinue);
    }

    /**
     * Shows the title and description of the feature on the given page (pages repeat the features).
     */
    private void showFeature(int position) {
        int index = position % adapter.getFeatureCount();
        if (adapter.isValidPosition(index)) {
            FeatureCarouselAdapter.FeatureItem item = adapter.features.get(index);
            mTitleTextView.setText(item.title);
            mDescriptionTextView.setText(item.description);
        }
    }
}
