package com.welbetia.setup;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.ui.activities.ReportProblemActivity;

/**
 * The "report a problem" link of the setup screens: a tap opens the problem report screen.
 */
public class ReportProblemView extends TextView {

    public ReportProblemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.setup_report_problem);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), ReportProblemActivity.class));
            }
        });
    }
}
