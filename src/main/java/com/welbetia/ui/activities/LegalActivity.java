/*
 * Builds the legal screen's list of links. Each title from the label array is paired with the URL
 * at the same index in one SettingView that carries the URL as its tag. A shared click listener
 * reads the tag and opens it through BrowserActivity.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.ui.views.SettingView;

/**
 * Displays links to the legal documents.
 */
public final class LegalActivity extends BaseActivity {

    /**
     * The order must match the legal_option_list_label titles, because titles and URLs are paired
     * by index.
     */
    private static final String[] legalUrls = new String[] {
        "http://messenger.example/en/legal/thirdparty.html",
        "http://messenger.example/en/legal/privacy-center.html",
        "http://messenger.example/en/legal/tos.html"
    };

    private final View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppLogger.logGestureEvent("mOnClickListener Clicked", LegalActivity.class);

            if (view != null) {
                String url_without_extras = (String)view.getTag();
                BrowserActivity.openUrl(url_without_extras, LegalActivity.this);
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        getComponent3().inject(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        setToolbarTitle(toolbar, getResources().getString(R.string.legal_activity_title));
        String[] legalLinkTitles = getResources().getStringArray(R.array.legal_option_list_label);
        String[] links = legalUrls;
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.legal_container);

        if ((legalLinkTitles != null) && (links != null) && (legalLinkTitles.length > 0)
                && (links.length > 0)) {
            // The loop stops at the shorter array, so any extra titles or URLs get no row.
            for (int i = 0; (i < legalLinkTitles.length) && (i < links.length); i++) {

                SettingView sv = new SettingView(this);

                sv.setLabel(legalLinkTitles[i]);
                sv.setTag(links[i]);

                sv.setOnClickListener(linkClickListener);
                linearLayout.addView(sv, i);
            }
        }
    }
}
