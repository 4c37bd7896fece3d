/*
 * An InfoDialog whose content view shows an info line, two radio buttons and a checkbox, each only
 * when its text was set before the view is built. The info line and button labels can be shown as
 * HTML when useHtml is set, and per-view click listeners are attached at build time. The view
 * fields are filled only for items that were shown. So isSecondButtonChecked and isCheckboxChecked
 * report false for items that never appeared.
 */
package com.welbetia.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Custom version of an alert dialog layout that contains two radio button options.
 */
public final class RadioButtonDialog extends InfoDialog {
    /**
     * Runs on dismiss before the radio listeners are cleared and before the base dismiss handling.
     */
    public DialogInterface.OnDismissListener dismissListener;
    public String checkboxText;
    public View.OnClickListener firstClickListener;
    public View.OnClickListener secondClickListener;
    /**
     * Applies to the info line and the two button labels, not to the checkbox label.
     */
    public boolean useHtml;
    public RadioButton firstButton;
    public RadioButton secondButton;
    public View.OnClickListener checkboxClickListener;

    private TextView infoLine;
    private String infoText;
    private String firstButtonText;
    private String secondButtonText;
    private boolean firstChecked;
    /**
     * Starting checked state of the second button, read only when the view is built.
     */
    public boolean secondChecked;
    private CheckBox checkbox;

    public static RadioButtonDialog newInstance() {
        RadioButtonDialog dialog = new RadioButtonDialog();
        dialog.setDismissNegative();
        dialog.setRetainInstance(true);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_POSITIVE_BUTTON, true);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_custom_info_and_radiobutton_standard;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }

        // Drops the two radio listeners; views that already have them attached keep them.
        this.firstClickListener = null;
        this.secondClickListener = null;

        super.onDismiss(dialog);
    }

    /**
     * 0 is ignored; any other id is resolved as a string.
     */
    public void setInfoTextRes(int text) {
        if (text != 0) {
            setInfoText(Alaska.getInstance().getString(text));
        }
    }

    /**
     * Also shows a hidden info line when the text is empty, and in that case the old text stays.
     * infoLine exists only if info text was set before the view was built.
     */
    public void setInfoText(String text) {
        if (this.infoLine != null) {
            if (this.infoLine.getVisibility() == View.GONE) {
                this.infoLine.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(text)) {
                this.infoLine.setText(this.useHtml ? Html.fromHtml(text) : text);
            }
        }
        this.infoText = text;
    }

    /**
     * Null or empty leaves the earlier text, so a button that once had text cannot be hidden this
     * way. The text is read only when the view is built.
     */
    public void setFirstButtonText(final String firstButtonText) {
        if (!TextUtils.isEmpty(firstButtonText)) {
            this.firstButtonText = firstButtonText;
        }
    }

    public void setSecondButtonText(final String secondButtonText) {
        if (!TextUtils.isEmpty(secondButtonText)) {
            this.secondButtonText = secondButtonText;
        }
    }

    @Override
    protected View createContentView(final LayoutInflater inflater) {
        // Inflates its own layout directly instead of calling InfoDialog.createContentView, so the
        // base info lines, firstInfoLine among them, are never set.
        final View dialogContentView = inflater.inflate(R.layout.dialog_custom_info_and_radiobutton_standard, null);
        if (!TextUtils.isEmpty(this.infoText)) {
            this.infoLine = (TextView) dialogContentView.findViewById(R.id.radio_button_dialog_info_first_line);
            this.infoLine.setVisibility(View.VISIBLE);
            this.infoLine.setText(this.useHtml ? Html.fromHtml(this.infoText) : this.infoText);
        }

        if (!TextUtils.isEmpty(this.firstButtonText)) {
            this.firstButton = (RadioButton) dialogContentView.findViewById(R.id.radio_button_dialog_first_button);
            this.firstButton.setVisibility(View.VISIBLE);
            if (this.firstClickListener != null) {
                this.firstButton.setOnClickListener(this.firstClickListener);
            }
            this.firstButton.setText(this.useHtml ? Html.fromHtml(this.firstButtonText) : this.firstButtonText);
            // Restores the state recorded by checkFirstButton.
            this.firstButton.setChecked(this.firstChecked);
        }

        if (!TextUtils.isEmpty(this.secondButtonText)) {
            this.secondButton = (RadioButton) dialogContentView.findViewById(R.id.radio_button_dialog_second_button);
            this.secondButton.setVisibility(View.VISIBLE);
            if (this.secondClickListener != null) {
                this.secondButton.setOnClickListener(this.secondClickListener);
            }
            this.secondButton.setText(this.useHtml ? Html.fromHtml(this.secondButtonText) : this.secondButtonText);
            this.secondButton.setChecked(this.secondChecked);
        }

        if (!TextUtils.isEmpty(this.checkboxText)) {
            this.checkbox = (CheckBox) dialogContentView.findViewById(R.id.dialog_checkbox);

            final TextView checkboxTextView = (TextView) dialogContentView.findViewById(R.id.dialog_checkbox_text);
            checkboxTextView.setVisibility(View.VISIBLE);
            this.checkbox.setVisibility(View.VISIBLE);

            if (this.checkboxClickListener != null) {
                this.checkbox.setOnClickListener(this.checkboxClickListener);
            }

            checkboxTextView.setText(checkboxText);
        }

        return dialogContentView;
    }

    /**
     * Works before and after the view is built: it checks the live button if it exists and records
     * the state for a later build.
     */
    public void checkFirstButton() {
        if (this.firstButton != null) {
            this.firstButton.setChecked(true);
        }
        this.firstChecked = true;
    }

    /**
     * False when the second button was never shown.
     */
    public boolean isSecondButtonChecked() {
        return this.secondButton != null && this.secondButton.isChecked();
    }

    public boolean isCheckboxChecked() {
        return this.checkbox != null && this.checkbox.isChecked();
    }
}
