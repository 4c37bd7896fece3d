package com.welbetia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * A settings row with a switch: a label and summary beside it. A tap anywhere on the row flips
 * the switch.
 */
public class SettingCompoundButton extends LinearLayout {

    private final TextView labelView;
    private final TextView summaryView;
    private final SwitchCompat switchView;

    public SettingCompoundButton(Context context) {
        this(context, null);
    }

    public SettingCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_setting_compound_button, this, true);
        labelView = (TextView) findViewById(R.id.setting_label);
        summaryView = (TextView) findViewById(R.id.setting_summary);
        switchView = (SwitchCompat) findViewById(R.id.setting_switch);
        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.SettingView);
        try {
            labelView.setText(styled.getString(R.styleable.SettingView_settingLabel));
            setSummary(styled.getString(R.styleable.SettingView_settingSummary));
        } finally {
            styled.recycle();
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView.toggle();
            }
        });
    }

    /**
     * Finds the row with the id in the activity, sets its state without telling the listener,
     * then attaches the listener. Returns the row.
     */
    public static SettingCompoundButton setup(Activity activity, int id, boolean checked,
                                              CompoundButton.OnCheckedChangeListener listener) {
        final SettingCompoundButton button = (SettingCompoundButton) activity.findViewById(id);
        // The switch carries the row's id as its tag: a listener shared by rows tells them apart by it.
        button.switchView.setTag(id);
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
        return button;
    }

    public static SettingCompoundButton bind(Activity activity, int id, boolean checked,
                                             CompoundButton.OnCheckedChangeListener listener) {
        return setup(activity, id, checked, listener);
    }

    public static SettingCompoundButton create(Activity activity, int id, boolean checked,
                                               CompoundButton.OnCheckedChangeListener listener) {
        return setup(activity, id, checked, listener);
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    /** An empty summary hides the summary line. */
    public void setSummary(String summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null || summary.isEmpty() ? GONE : VISIBLE);
    }

    /** The summary from a string resource. */
    public void setSummary(int summaryRes) {
        setSummary(getContext().getString(summaryRes));
    }
}
