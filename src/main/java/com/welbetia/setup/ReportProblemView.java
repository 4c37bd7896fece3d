package com.welbetia.setup;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welbetia.ui.activities.ReportProblemActivity;
import com.zennonix.app.R;

/**
 * The "report a problem" link of the setup screens: a tap opens the problem report screen.
 */
public final class ReportProblemView extends TextView {

    public ReportProblemView(Context context) {
        super(context);
        init();
    }

    public ReportProblemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReportProblemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setText(R.string.setup_report_problem);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), ReportProblemActivity.class));
            }
        });
    }

    /**
     * Shows the link again when its screen comes back.
     */
    public void refresh() {
        setVisibility(View.VISIBLE);
    }
}
