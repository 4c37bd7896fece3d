package com.welbetia.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zennonix.app.R;

/**
 * The input panel's picker of a timed message's seconds: the value chosen, set (confirm) and
 * cancel are left to the panel that shows it.
 */
public abstract class TimebombPickerView extends android.widget.FrameLayout {

    /** The seconds a timed message can be shown for. */
    private static final int MIN_SECONDS = 1;
    private static final int MAX_SECONDS = 30;

    private final NumberPicker picker;

    public TimebombPickerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_timebomb_picker, this, true);
        picker = (NumberPicker) findViewById(R.id.ephemeral_picker_value);
        picker.setMinValue(MIN_SECONDS);
        picker.setMaxValue(MAX_SECONDS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                onValueSelected(newValue);
            }
        });
        ((Button) findViewById(R.id.ephemeral_picker_set_time)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onValueSelected(picker.getValue());
                onConfirm();
            }
        });
        findViewById(R.id.ephemeral_picker_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
    }

    /** Shows this value; no value yet (-1) shows the shortest time. */
    public void setValue(int seconds) {
        picker.setValue(seconds < MIN_SECONDS ? MIN_SECONDS : Math.min(seconds, MAX_SECONDS));
    }

    public abstract void onValueSelected(int seconds);

    public abstract void onConfirm();

    public abstract void onCancel();
}
