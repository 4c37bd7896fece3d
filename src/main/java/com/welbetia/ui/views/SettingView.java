/*
 * The constructor inflates the row, then reads its label and summary from the SettingView
 * attributes, so both can be set in XML or later through the setters. setSummary ties the summary
 * line's visibility to its text. setSummaryVisibility sets that visibility directly, and the next
 * setSummary call overrides it.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * A row of a settings screen: a label over a summary. An inactive row is dimmed and takes no
 * clicks; a highlighted summary is drawn in the accent colour.
 */
public class SettingView extends LinearLayout {

    private final TextView labelView;
    private final TextView summaryView;

    public SettingView(Context context) {
        this(context, null);
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_setting, this, true);
        labelView = (TextView) findViewById(R.id.setting_label);
        summaryView = (TextView) findViewById(R.id.setting_summary);
        // The TypedArray is recycled in finally, so it is released even if a setter throws. With
        // no attributes, as from the one-argument constructor, getString gives null and the
        // summary starts hidden.
        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.SettingView);
        try {
            setLabel(styled.getString(R.styleable.SettingView_settingLabel));
            setSummary(styled.getString(R.styleable.SettingView_settingSummary));
        } finally {
            styled.recycle();
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    /** An empty summary hides the summary line. */
    public void setSummary(String summary) {
        summaryView.setText(summary);
        // Null and "" both hide the line; any other text shows it.
        summaryView.setVisibility(summary == null || summary.isEmpty() ? GONE : VISIBLE);
    }

    public void setSummaryVisibility(int visibility) {
        summaryView.setVisibility(visibility);
    }

    public void setHighlighted(boolean highlighted) {
        // Only the summary's colour changes; the label keeps its own.
        summaryView.setTextColor(ContextCompat.getColor(getContext(),
                highlighted ? R.color.setting_summary_highlighted : R.color.setting_summary));
    }

    public void setActive(boolean active) {
        // setActive(true) restores full opacity and clickability, so the row can be switched back
        // and forth any number of times.
        setEnabled(active);
        setClickable(active);
        setAlpha(active ? 1f : 0.5f);
    }
}
