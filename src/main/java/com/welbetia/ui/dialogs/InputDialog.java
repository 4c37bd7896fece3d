/*
 * An InfoDialog whose content view also has a text field, with an optional hint, starting text,
 * length limit and input type. It can also show a row with a checkbox, an icon and a third text
 * line. Values set before the view exists are applied in createContentView. onStart enables the
 * positive button only when the field has text, and a text watcher keeps that rule on every edit.
 * The keyboard is requested in onAttach when a field exists, and again, posted, in onStart.
 */
package com.welbetia.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.ui.MaxLengthWatcher;

/**
 * Custom alert dialog with an input field.
 */
public final class InputDialog extends InfoDialog {

    /**
     * The third line, icon and checkbox are shown only when set, and the row holding them is
     * hidden when none of them is.
     */
    public String thirdLineText;
    public ImageView infoIcon;
    public int iconRes;
    public TextView infoThirdLine;
    public CheckBox checkBox;
    public boolean showCheckBox;
    public DialogInterface.OnDismissListener dismissListener;
    private EditText editText;
    private String hint;
    private String initialText;
    /**
     * Maximum input length applied through MaxLengthWatcher; any negative value means no limit.
     */
    public int maxLength = -1;
    private MaxLengthWatcher inputLimiter;
    /**
     * Whitespace-only text counts as empty; for example, "  " disables the positive button while "
     * a" enables it.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {
            if (editText.getText().toString().trim().length() == 0) {
                setPositiveEnabled(false);
            } else {
                setPositiveEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                                      final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    /**
     * Same setup as InfoDialog.newInstance(true): the negative button dismisses and a positive
     * button is requested.
     */
    public static InputDialog newInstance() {
        InputDialog dialog = new InputDialog();
        dialog.setDismissNegative();
        dialog.setRetainInstance(true);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_POSITIVE_BUTTON, true);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Acts only when a field from a content view built earlier exists; on the first attach
        // there is none yet.
        if (editText != null) {
            editText.setFocusable(true);
            final InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Stored even when the resolved string is empty; createContentView applies it only if it is
     * not empty.
     */
    public InputDialog setHintRes(final int hintId) {
        if (hintId > 0) {
            final String localHint = Alaska.getInstance().getResources().getString(hintId);
            if (editText != null && !TextUtils.isEmpty(localHint)) {
                editText.setHint(localHint);
            }
            this.hint = localHint;
        }
        return this;
    }

    public InputDialog setInitialText(final String text) {
        if (editText != null && !TextUtils.isEmpty(text)) {
            editText.setText(text);
        }
        initialText = text;

        return this;
    }

    /**
     * Needs the content view, because editText is null until createContentView has run.
     */
    public String getText() {
        return editText.getText().toString();
    }

    public void showError(final String string) {
        if (editText != null && !TextUtils.isEmpty(string)) {
            editText.setError(string);
        }
    }

    @Override
    protected View createContentView(final LayoutInflater inflater) {
        // The base content view must exist, meaning getLayoutId must not be negative, because v is
        // used without a check.
        View v = super.createContentView(inflater);

        editText = (EditText) v.findViewById(R.id.dialog_input_value);
        editText.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }

        if (!TextUtils.isEmpty(initialText)) {
            editText.append(initialText);
        }
        editText.addTextChangedListener(textWatcher);

        // 0 is a valid limit here; only negative values skip the limiter.
        if (maxLength >= 0) {
            inputLimiter = MaxLengthWatcher.attachTo(editText, maxLength);
        }
        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        checkBox = (CheckBox) v.findViewById(R.id.dialog_checkBox);
        infoIcon = (ImageView) v.findViewById(R.id.dialog_info_icon);
        infoThirdLine = (TextView) v.findViewById(R.id.dialog_info_third_line);

        // Becomes true as soon as any one of the three optional items is shown; for example, with
        // only iconRes set the row is still shown.
        boolean anyVisibility = false;
        if (showCheckBox) {
            anyVisibility = true;
            checkBox.setVisibility(View.VISIBLE);
        }

        if (iconRes > 0) {
            anyVisibility = true;
            infoIcon.setVisibility(View.VISIBLE);
            infoIcon.setImageResource(iconRes);
        }

        if (!TextUtils.isEmpty(thirdLineText)) {
            anyVisibility = true;
            infoThirdLine.setVisibility(View.VISIBLE);
            infoThirdLine.setText(thirdLineText);
        }

        v.findViewById(R.id.dialog_checkbox_with_info_layout).setVisibility(!anyVisibility ? View.GONE : View.VISIBLE);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Unlike the watcher, this check counts whitespace, so a starting text of spaces leaves
        // the button enabled until the first edit.
        setPositiveEnabled(!TextUtils.isEmpty(editText.getText()));

        editText.post(new Runnable() {
            @Override
            public void run() {
                // Show the keyboard on a later pass of the UI thread
                final InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /** The input type of the field (android.text.InputType flags); 0 keeps the layout's. */
    public int inputType;

    /** The answer to a question is typed as plain, visible text. */
    public InputDialog setAnswerMode() {
        // Applied only in createContentView, so it must be called before the content view is
        // built.
        inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        return this;
    }
}
