/*
 * Extends InfoDialog with a top info block (an optional image and text line) and two checkboxes,
 * each with a label and an optional left drawable. Setters such as setFirstCheckboxTitle store
 * text and a visibility in the texts and visibilities arrays. They refresh the views if these
 * exist, so they work before or after the content view is built. createContentView then finds the
 * views, applies that stored state and wires the shared checkedChangeListener. Ticking a box
 * records it in checked and shows or hides the matching InfoDialog info line. The positive button
 * starts disabled, and nothing in this class enables it.
 */
package com.welbetia.ui.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Custom version of an alert dialog with an info block and 2 checkboxes.
 */
@Deprecated
public final class CheckboxInfoDialog extends InfoDialog {

    /**
     * Called on dismiss before InfoDialog's own dismiss handling; null means no extra callback.
     */
    public DialogInterface.OnDismissListener dismissListener;
    /**
     * Index 0 is the first checkbox and index 1 the second; each stays View.GONE until something
     * sets it. Only index 0 has a setter in this class, so the second checkbox shows only if this
     * package-visible array is written directly.
     */
    int[] visibilities = new int[]{View.GONE, View.GONE};
    private TextView firstCheckboxText;
    private CheckBox firstCheckbox;
    /**
     * Drawable resource for the first label's left icon; 0 means no icon is set.
     */
    private int firstCheckboxDrawable;
    private View topInfoLayout;
    private View.OnClickListener topInfoClickListener;
    private ImageView topLineImage;
    /**
     * Image resource for the top line; 0 leaves the image as the layout has it.
     */
    private int topLineImageRes;
    private TextView topLineText;
    /**
     * String resource for the top line; 0 leaves the text view as the layout has it.
     */
    private int topLineTextRes;
    private TextView secondCheckboxText;
    private CheckBox secondCheckbox;
    private int secondCheckboxDrawable;

    private View.OnClickListener secondCheckboxClickListener;
    /**
     * Labels of the two checkboxes, indexed like visibilities.
     */
    private String[] texts = new String[2];

    /**
     * Last known checked state of each box, kept apart from the views so it can be pushed back in
     * when the content view is built again.
     */
    boolean[] checked = new boolean[]{false, false};
    /**
     * Shared by both checkboxes; it tells them apart by comparing identity with the current view
     * fields, so it only reacts to boxes of the present content view.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (buttonView == firstCheckbox) {
                checked[0] = isChecked;
                // The first info line shows only while the first box is both visible and ticked;
                // for example, visible and ticked gives VISIBLE, while hidden and ticked gives
                // GONE.
                setFirstInfoVisibility(isFirstCheckboxChecked() ? View.VISIBLE : View.GONE);
            } else if (buttonView == secondCheckbox) {
                checked[1] = isChecked;
                // Same rule as for the first box, but it reads visibilities[1] directly instead of
                // going through a getter.
                setSecondInfoVisibility(visibilities[1] == View.VISIBLE && checked[1] ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Same setup as InfoDialog.newInstance(true): the negative button dismisses, the instance is
     * retained across configuration changes and a positive button is requested.
     */
    public static CheckboxInfoDialog newInstance() {
        CheckboxInfoDialog dialog = new CheckboxInfoDialog();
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

    /**
     * A hidden checkbox never counts as checked, whatever its stored state.
     */
    public boolean isFirstCheckboxChecked() {
        return visibilities[0] == View.VISIBLE && checked[0];
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_custom_info_and_checkboxes;
    }

    /**
     * Ids of 0 or below are ignored and leave the title and visibility unchanged.
     */
    public CheckboxInfoDialog setFirstCheckboxTitleRes(final int checkboxTextId) {
        if (checkboxTextId > 0) {
            return setFirstCheckboxTitle(Alaska.getInstance().getResources().getString(checkboxTextId));
        }
        return this;
    }

    /**
     * A null or empty title hides the checkbox and its label. In both branches the text is stored
     * and the views are refreshed at once if they exist.
     */
    public CheckboxInfoDialog setFirstCheckboxTitle(final String text) {
        if (!TextUtils.isEmpty(text)) {
            texts[0] = text;
            visibilities[0] = View.VISIBLE;
        } else {
            texts[0] = text;
            visibilities[0] = View.GONE;
        }

        updateViews();
        return this;
    }

    /**
     * Does nothing until createContentView has found both first-checkbox views. After that, every
     * call pushes the label, icon, listener, visibility and stored checked state into them.
     */
    private void updateViews() {
        if (firstCheckboxText != null && firstCheckbox != null) {
            firstCheckboxText.setText(texts[0]);

            if (firstCheckboxText != null && firstCheckboxDrawable != 0) {
                final Drawable drawable = getActivity().getResources().getDrawable(firstCheckboxDrawable);
                if (drawable != null) {
                    final int targetSize = getActivity().getResources().getDimensionPixelSize(R.dimen.post_item_title_text_height);
                    // The bounds are targetSize wide and targetSize / intrinsicWidth *
                    // intrinsicHeight tall. For example, 48 px with a 24 wide, 32 high drawable
                    // gives 48 x 64.
                    drawable.setBounds(0, 0, targetSize, (int) (targetSize / (float) (drawable.getIntrinsicWidth()) * drawable.getIntrinsicHeight()));
                    firstCheckboxText.setCompoundDrawables(drawable, null, null, null);
                }
            }

            // The listener is set before setChecked below, so a restore that changes the box's
            // state also runs it. The setFirstInfoVisibility(GONE) that follows then has the last
            // word on the info line.
            firstCheckbox.setOnCheckedChangeListener(checkedChangeListener);

            if (visibilities[0] == View.VISIBLE) {
                firstCheckboxText.setVisibility(View.VISIBLE);
                firstCheckbox.setVisibility(View.VISIBLE);

                firstCheckbox.setChecked(checked[0]);
                // The info line starts hidden whenever the checkbox is shown, even if the restored
                // state is checked.
                setFirstInfoVisibility(View.GONE);
            } else {
                firstCheckboxText.setVisibility(View.GONE);
                firstCheckbox.setVisibility(View.GONE);

                // Without a first checkbox, the first info line is shown. The field is written
                // here as well because setFirstInfoVisibility stores the value only when the line
                // or its text is missing.
                firstInfoVisibility = View.VISIBLE;
                setFirstInfoVisibility(firstInfoVisibility);
            }
        }
    }

    @Override
    protected View createContentView(final LayoutInflater inflater) {
        // InfoDialog inflates the layout from getLayoutId and sets up the two info lines. It
        // returns null only for a negative layout id, which this class never returns.
        View v = super.createContentView(inflater);
        if (v != null) {
            // Positive button starts disabled
            setPositiveEnabled(false);

            firstCheckboxText = (TextView) v.findViewById(R.id.dialog_first_checkbox_text);
            firstCheckbox = (CheckBox) v.findViewById(R.id.dialog_first_checkbox);
            // Applies any first-checkbox setup that was made before the views existed.
            updateViews();

            // define top block
            topInfoLayout = v.findViewById(R.id.top_info_layout);
            if (topInfoClickListener != null && topInfoLayout != null) {
                topInfoLayout.setOnClickListener(topInfoClickListener);
            }

            topLineImage = (ImageView) v.findViewById(R.id.dialog_info_top_line_image);
            final int localTopLineImageRes = this.topLineImageRes;
            // The top block is made visible only when an image or a text resource is set.
            // Otherwise it keeps the visibility it has in the layout.
            if (topLineImage != null && localTopLineImageRes != 0) {
                topLineImage.setImageResource(localTopLineImageRes);
                topInfoLayout.setVisibility(View.VISIBLE);
                topLineImage.setVisibility(View.VISIBLE);
            } else {
                this.topLineImageRes = localTopLineImageRes;
            }
            topLineText = (TextView) v.findViewById(R.id.dialog_info_top_line_text);
            final int localTopLineTextRes = this.topLineTextRes;
            if (topLineText != null && localTopLineTextRes != 0) {
                topLineText.setText(localTopLineTextRes);
                topInfoLayout.setVisibility(View.VISIBLE);
                topLineText.setVisibility(View.VISIBLE);
            } else {
                this.topLineTextRes = localTopLineTextRes;
            }

            secondCheckboxText = (TextView) v.findViewById(R.id.dialog_second_checkbox_text);
            secondCheckbox = (CheckBox) v.findViewById(R.id.dialog_second_checkbox);
            // Both second-checkbox views must exist. This block mirrors updateViews for the first
            // box but runs only here, when the content view is built.
            if (secondCheckboxText != null && secondCheckbox != null) {
                secondCheckboxText.setText(texts[1]);

                if (secondCheckboxText != null && secondCheckboxDrawable != 0) {
                    final Drawable drawable = getActivity().getResources().getDrawable(secondCheckboxDrawable);
                    if (drawable != null) {
                        final int targetSize = getActivity().getResources().getDimensionPixelSize(R.dimen.post_item_title_text_height);
                        drawable.setBounds(0, 0, targetSize, (int) (targetSize / (float) (drawable.getIntrinsicWidth()) * drawable.getIntrinsicHeight()));
                        secondCheckboxText.setCompoundDrawables(drawable, null, null, null);
                    }
                }

                if (secondCheckboxClickListener != null) {
                    secondCheckbox.setOnClickListener(secondCheckboxClickListener);
                }
                secondCheckbox.setOnCheckedChangeListener(checkedChangeListener);
                // As with the first box, a shown second checkbox starts with its info line hidden,
                // whatever its restored state.
                if (visibilities[1] == View.VISIBLE) {
                    secondCheckboxText.setVisibility(View.VISIBLE);
                    secondCheckbox.setVisibility(View.VISIBLE);

                    secondCheckbox.setChecked(checked[1]);
                    setSecondInfoVisibility(View.GONE);
                } else {
                    secondCheckboxText.setVisibility(View.GONE);
                    secondCheckbox.setVisibility(View.GONE);
                }
            }
        } else {
            v = null;
        }
        return v;
    }
}
