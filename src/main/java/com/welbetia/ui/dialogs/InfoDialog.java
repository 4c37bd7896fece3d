/*
 * A DialogFragment that builds an AlertDialog from fields set through chained setters: title,
 * positive and negative buttons, a plain message, and a custom content view with two info lines.
 * Setters may run before the dialog exists: they store values, and onCreateDialog and
 * createContentView later turn them into buttons and views. Setters that touch views also update
 * them directly once they exist. Subclasses change the content by overriding getLayoutId and
 * createContentView. showDialog and onDismiss both use the fragment tag BBInfoDialog, so showing
 * one replaces any earlier dialog under that tag.
 */
package com.welbetia.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Custom alert dialog layout that contains two info text views.
 * Negative button and message can be set but are not required.
 */
@Deprecated
public class InfoDialog extends DialogFragment {

    /**
     * Argument key for whether a positive button should appear. onCreateDialog reads it, and it
     * overrides hasPositive.
     */
    protected static final String ARG_POSITIVE_BUTTON = "showpositivebutton";

    public String title;
    /**
     * Recomputed from the text by setPositiveText; the final choice is made against the argument
     * in onCreateDialog.
     */
    public boolean hasPositive = true;
    private boolean hasNegative = true;
    private String positiveText;
    private String negativeText;
    /**
     * When true, the plain message replaces the custom content view.
     */
    private boolean hasMessage;
    private String message;

    private boolean positiveEnabled = true;
    private TextView secondInfoLine;

    private String firstInfoText;

    private String secondInfoText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public TextView firstInfoLine;
    /**
     * Visibility applied to the first line when the content view is built. Only a value other than
     * GONE is applied, and non-empty text forces VISIBLE.
     */
    public int firstInfoVisibility = View.GONE;
    public int secondInfoVisibility = View.GONE;
    /**
     * Line limit for the first info line; 0 or less keeps the layout's own limit.
     */
    public int maxLines;
    /** Whether back presses and outside touches close the dialog; off by default. */
    public boolean cancelable = false;
    /**
     * Set by onCreateDialog; positiveButton is looked up from it lazily.
     */
    private AlertDialog alertDialog;
    private Button positiveButton;

    /**
     * The argument decides whether a positive button appears. The negative listener only
     * dismisses, and setRetainInstance keeps the fragment across configuration changes.
     */
    public static InfoDialog newInstance(final boolean showPositiveButton) {
        InfoDialog dialog = new InfoDialog();
        dialog.setDismissNegative();
        dialog.setRetainInstance(true);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_POSITIVE_BUTTON, showPositiveButton);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Replaces any negative listener set so far. onCreateDialog may still replace it with
     * leftButtonListener or onNegativeButtonClickListener.
     */
    public InfoDialog setDismissNegative() {
        negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        };
        return this;
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, setDismissMessage(null) before super.onDestroyView()
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Non-positive ids are ignored. The title is read only by onCreateDialog and
     * onActivityCreated, so a title set after creation is not shown.
     */
    public InfoDialog setTitleRes(final int titleId) {
        if (titleId > 0) {
            title = Alaska.getInstance().getResources().getString(titleId);
        }
        return this;
    }

    public InfoDialog setPositiveTextRes(final int textId) {
        if (textId > 0) {
            return setPositiveText(Alaska.getInstance().getResources().getString(textId));
        }
        return this;
    }

    /**
     * With null or empty text there is no positive button, unless the argument asks for one;
     * onCreateDialog then uses the OK string. The live button is updated only for non-empty text.
     */
    public InfoDialog setPositiveText(final String text) {
        positiveText = text;
        hasPositive = !TextUtils.isEmpty(positiveText);
        if (getPositiveButton() != null && hasPositive) {
            positiveButton.setText(positiveText);
        }
        return this;
    }

    public InfoDialog setPositiveEnabled(final boolean enabled) {
        positiveEnabled = enabled;
        if (getPositiveButton() != null) {
            positiveButton.setEnabled(enabled);
        }
        return this;
    }

    /**
     * getButton can give null until the dialog has its buttons. A null result is not cached, so
     * the lookup is tried again on the next call.
     */
    private Button getPositiveButton() {
        if (positiveButton == null && alertDialog != null) {
            positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }
        return positiveButton;
    }

    public InfoDialog setNegativeTextRes(final int textId) {
        if (textId > 0) {
            return setNegativeText(Alaska.getInstance().getResources().getString(textId));
        }
        return this;
    }

    /**
     * Unlike setPositiveText, this only stores the value, which takes effect when onCreateDialog
     * runs.
     */
    public InfoDialog setNegativeText(final String text) {
        negativeText = text;
        hasNegative = !TextUtils.isEmpty(negativeText);
        return this;
    }

    /**
     * The id is resolved as given, with no range check; an empty string leaves hasMessage false.
     */
    public InfoDialog setMessageRes(final int messageId) {
        String localMessage = Alaska.getInstance().getResources().getString(messageId);
        hasMessage = !TextUtils.isEmpty(localMessage);
        message = localMessage;
        return this;
    }

    public InfoDialog setFirstInfoTextRes(final int textId) {
        if (textId > 0) {
            return setFirstInfoText(Alaska.getInstance().getResources().getString(textId));
        }
        return this;
    }

    /**
     * The live line is updated only for non-empty text, so an empty text leaves the old text
     * showing.
     */
    public InfoDialog setFirstInfoText(final String text) {
        this.firstInfoText = text;
        if (this.firstInfoLine != null && !TextUtils.isEmpty(this.firstInfoText)) {
            this.firstInfoLine.setText(this.firstInfoText);
        }
        return this;
    }

    public InfoDialog setSecondInfoToDefault() {
        return setSecondInfoText(Alaska.getInstance().getResources().getString(R.string.dialog_invite_security_question_tip));
    }

    /**
     * Unlike the first line, the second line is also shown or hidden here, depending on whether
     * the text is empty.
     */
    public InfoDialog setSecondInfoText(final String text) {
        this.secondInfoText = text;
        if (secondInfoLine != null) {
            if (!TextUtils.isEmpty(this.secondInfoText)) {
                secondInfoLine.setVisibility(View.VISIBLE);
                secondInfoLine.setText(this.secondInfoText);
            } else {
                secondInfoLine.setVisibility(View.GONE);
            }
        }
        return this;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dismisses a dialog that has no title, no negative text and no positive text. For
        // example, no setters called and the positive-button argument false gives hasPositive
        // false, which dismisses; with the argument true, positiveText becomes OK, so it stays.
        if (alertDialog != null) {
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(negativeText) && (!hasPositive
                    || hasPositive && TextUtils.isEmpty(positiveText))) {
                dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Listeners set under the screens' other names stand for the right (positive) and left
        // (negative) buttons.
        if (rightButtonListener != null) {
            positiveListener = rightButtonListener;
        }
        // Checked after the right-button name, so onPositiveButtonClickListener wins when both are
        // set; the same order holds for the negative pair below.
        if (onPositiveButtonClickListener != null) {
            positiveListener = onPositiveButtonClickListener;
        }
        if (leftButtonListener != null) {
            negativeListener = leftButtonListener;
        }
        if (onNegativeButtonClickListener != null) {
            negativeListener = onNegativeButtonClickListener;
        }
        // Built before the builder so that subclasses set up their views and state, even though
        // the view is not used when a message is set.
        View dialogContent = createContentView(getActivity().getLayoutInflater());
        AlertDialog.Builder builder;
        // From Lollipop on, the dialog theme is applied through a wrapper context; on older
        // versions it is set on the whole activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.BBMAppTheme_dialog);
            builder = new AlertDialog.Builder(themedContext);
        } else {
            getActivity().setTheme(R.style.BBMAppTheme_dialog);
            builder = new AlertDialog.Builder(getActivity());
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // Reconciles the argument with the stored text. An argument of true with no text gives an
        // OK button, and an argument of false removes the positive button even when text was set.
        final boolean positiveButton = getArguments().getBoolean(ARG_POSITIVE_BUTTON);
        if (positiveButton && !hasPositive && TextUtils.isEmpty(positiveText)) {
            // A positive button is requested but no text was set: default to OK
            hasPositive = true;
            positiveText = Alaska.getInstance().getResources().getString(R.string.ok);
        } else if (!positiveButton && hasPositive) {
            hasPositive = false;
        }

        if (hasPositive) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (hasNegative) {
            builder.setNegativeButton(negativeText, negativeListener);
        }

        // A message and the custom view are exclusive, and the message wins.
        if (hasMessage) {
            builder.setMessage(message);
        } else if (dialogContent != null) {
            builder.setView(dialogContent);
        }

        setCancelable(cancelable);

        alertDialog = builder.create();
        // Clears any button cached from an earlier dialog so that getPositiveButton looks it up in
        // the new one.
        this.positiveButton = null;
        return alertDialog;
    }

    protected View createContentView(final LayoutInflater inflater) {
        // A negative getLayoutId gives no content view. The layout must contain both info line
        // ids, because the found views are used without a null check.
        if (getLayoutId() >= 0) {
            View v = inflater.inflate(getLayoutId(), null);

            firstInfoLine = (TextView) v.findViewById(R.id.dialog_info_first_line);
            firstInfoLine.setText(this.firstInfoText);
            if (this.firstInfoText != null && !this.firstInfoText.isEmpty()) {
                firstInfoVisibility = View.VISIBLE;
            }
            if (maxLines > 0) {
                firstInfoLine.setMaxLines(maxLines);
            }
            // GONE is never applied here, so in that case the line keeps the visibility it has in
            // the layout.
            if (firstInfoVisibility != View.GONE) {
                firstInfoLine.setVisibility(firstInfoVisibility);
            }

            secondInfoLine = (TextView) v.findViewById(R.id.dialog_info_second_line);
            secondInfoLine.setText(this.secondInfoText);
            if (this.secondInfoText != null && !this.secondInfoText.isEmpty()) {
                secondInfoVisibility = View.VISIBLE;
            }
            if (secondInfoVisibility != View.GONE) {
                secondInfoLine.setVisibility(this.secondInfoVisibility);
            }

            return v;
        }
        return null;
    }

    protected int getLayoutId() {
        return R.layout.dialog_custom_info_and_input;
    }

    // Drop the tagged dialog fragment from the activity's fragment manager
    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (getActivity() != null) {
            final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prevDialog = getActivity().getSupportFragmentManager().findFragmentByTag("BBInfoDialog");
            if (prevDialog != null) {
                transaction.remove(prevDialog);
            }
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, where commit would throw.
            transaction.commitAllowingStateLoss();
        }
        super.onDismiss(dialog);
    }

    /**
     * With no view yet, or an empty first text, the value is only stored for createContentView to
     * use.
     */
    public final void setFirstInfoVisibility(final int visibility) {
        if (this.firstInfoLine != null && !TextUtils.isEmpty(this.firstInfoText)) {
            firstInfoLine.setVisibility(visibility);
        } else {
            firstInfoVisibility = visibility;
        }
    }

    /**
     * The second line has no text condition: whenever the view exists, the visibility is set on it
     * directly.
     */
    public final void setSecondInfoVisibility(final int visibility) {
        if (this.secondInfoLine != null) {
            secondInfoLine.setVisibility(visibility);
        } else {
            secondInfoVisibility = visibility;
        }
    }

    /**
     * Any dialog already under the tag is removed in the same transaction that shows this one.
     */
    public void showDialog(final FragmentActivity activity) {
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag("BBInfoDialog");
        if (prevDialog != null) {
            transaction.remove(prevDialog);
        }
        transaction.disallowAddToBackStack();
        setShowsDialog(true);
        //Show the fragment
        show(transaction, "BBInfoDialog");
    }

    /**
     * A button listener told only whether the positive button was the one pressed.
     */
    public abstract static class ResultListener implements DialogInterface.OnClickListener {
        public abstract void onDialogResult(boolean result);

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Any other button, the negative one included, reports false.
            onDialogResult(which == DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** The positive (right) button's listener, under the names some screens set it by. */
    public DialogInterface.OnClickListener rightButtonListener;
    public DialogInterface.OnClickListener onPositiveButtonClickListener;
    /** The negative (left) button's listener, under the names some screens set it by. */
    public DialogInterface.OnClickListener leftButtonListener;
    public DialogInterface.OnClickListener onNegativeButtonClickListener;

    /**
     * The message shown under the title, on the content view's first info line, so that the
     * content view's field and boxes show with it; null or empty shows none.
     */
    public InfoDialog setMessage(final String text) {
        return setFirstInfoText(text);
    }

    /** Whether back presses and outside touches close the dialog (see cancelable). */
    public InfoDialog setAllowCancel(final boolean allowCancel) {
        cancelable = allowCancel;
        return this;
    }
}
