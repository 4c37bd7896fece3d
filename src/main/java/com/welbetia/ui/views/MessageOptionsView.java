package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * The button of the input panel that stands for the message options: the options menu, the
 * timed-message timer (with the seconds chosen) or the priority flag, as its icon type says.
 */
public class MessageOptionsView extends FrameLayout {

    public enum IconType {
        NOT_INITIALIZED,
        OPTION,
        TIMER,
        PRIORITY
    }

    public IconType iconType = IconType.NOT_INITIALIZED;
    public final ImageView iconView;
    public final View optionsIndicatorView;
    public final TextView valueView;

    public MessageOptionsView(Context context) {
        this(context, null);
    }

    public MessageOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_message_options, this, true);
        iconView = (ImageView) findViewById(R.id.message_options_icon);
        optionsIndicatorView = findViewById(R.id.message_options_indicator);
        valueView = (TextView) findViewById(R.id.message_options_value);
    }

    public IconType getIconType() {
        return iconType;
    }

    /**
     * Back to the timer with no value chosen.
     */
    public void reset() {
        iconType = IconType.TIMER;
        iconView.setImageResource(R.drawable.ic_timed_message);
        iconView.setVisibility(View.VISIBLE);
        optionsIndicatorView.setVisibility(View.GONE);
        valueView.setVisibility(View.GONE);
    }

    public void setImageResource(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
        valueView.setVisibility(View.GONE);
    }

    /**
     * Shows the seconds of the timer in place of its icon; a negative value shows the icon again.
     */
    public void setValue(int seconds) {
        if (seconds < 0) {
            valueView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            return;
        }
        valueView.setText(String.valueOf(seconds));
        valueView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
    }
}
