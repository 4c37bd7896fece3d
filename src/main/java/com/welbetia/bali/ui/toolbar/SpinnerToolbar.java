package com.welbetia.bali.ui.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * Toolbar with a spinner to choose what the screen shows, and a title with a count beside it
 * (such as how many contacts are selected).
 */
public class SpinnerToolbar extends Toolbar {

    private final Spinner spinner;
    private final TextView titleView;
    private final TextView countView;

    public SpinnerToolbar(Context context) {
        this(context, null);
    }

    public SpinnerToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public SpinnerToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_spinner_toolbar, this, true);
        spinner = (Spinner) findViewById(R.id.toolbar_spinner);
        titleView = (TextView) findViewById(R.id.toolbar_spinner_title);
        countView = (TextView) findViewById(R.id.toolbar_spinner_count);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    /** Shown in the toolbar's own title view; the action bar's title stays as it is. */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** An empty count hides the count. */
    public void setCount(String count) {
        countView.setText(count);
        countView.setVisibility(count == null || count.isEmpty() ? GONE : VISIBLE);
    }
}
