package com.welbetia.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppResources;
import com.zennonix.app.R;
import com.welbetia.util.PermissionUtils;

import java.util.Locale;

/**
 * A header view for a ListView.
 */
public final class ListHeaderView extends LinearLayout {
    /**
     * This is the menu info for context menus opened on this view. It carries the id given to
     * setContextMenuId.
     */
    public static final class ListContextMenuInfo implements
            ContextMenu.ContextMenuInfo {
        public long id;

        public ListContextMenuInfo(final long id) {
            this.id = id;
        }
    }

    /**
     * The value is -1 until setContextMenuId is called.
     */
    private long contextMenuId = -1L;

    /**
     * Text view for the left label.
     */
    private final TextView leftLabel;

    /**
     * Text view for the right label.
     */
    private final TextView rightLabel;

    private final SwitchCompat pykSwitch;
    private final TextView pykLabel;

    /**
     * Constructor.
     * 
     * @param context
     *            The context.
     */
    public ListHeaderView(final Context context) {
        this(context, null);

    }

    /**
     * Constructor.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            Attributes defined in the xml file.
     */
    public ListHeaderView(final Context context,
            final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor with style.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            Attributes defined in the xml file.
     * @param defStyle
     *            The default style.
     */
    public ListHeaderView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The layout is attached to this view, so the lookups below find its children straight
        // away.
        LayoutInflater.from(context).inflate(R.layout.view_list_header,
                this, true);
        this.leftLabel = (TextView) findViewById(R.id.label);
        this.rightLabel = (TextView) findViewById(R.id.count);

        pykSwitch = (SwitchCompat) findViewById(R.id.allow_pyk_switch);
        pykLabel = (TextView) findViewById(R.id.allow_pyk_label);

        // The switch starts from the stored preference and is false when the key is absent. It is
        // set before the listener is attached, so restoring it does not trigger a permission
        // request.
        pykSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(Alaska.getInstance()).getBoolean("icerberg_upload_allowed", false));
        pykSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This assumes the view's context is an Activity; any other context throws
                // ClassCastException.
                Activity activity = (Activity) pykSwitch.getContext();
                // Turning the switch on without READ_CONTACTS starts a request (request code 15)
                // and reverts the switch. setChecked(false) re-enters this listener with false, so
                // false is stored twice.
                if (isChecked && !PermissionUtils.checkOrRequestPermission(activity, Manifest.permission.READ_CONTACTS,
                        15,
                        R.string.rationale_read_contacts)) {
                    isChecked = false;
                    buttonView.setChecked(false);
                }
                Alaska.getInstance().setPykUploadAllowed(isChecked);
            }
        });

        // Associate the styled attributes to the XML attributes
        TypedArray attributes =
                context.getTheme().obtainStyledAttributes(attrs,
                        AppResources.BottomNavStyleables.ListHeaderView,
                        defStyle, 0);
        try {
            // Set text for the label TextView
            if (attributes.getBoolean(2, true)) {
                setLeftLabel(attributes.getString(0));
            } else {
                this.leftLabel.setVisibility(GONE);
            }
            if (attributes.getBoolean(3, true)) {
                setRightLabel(attributes.getString(1));
            } else {
                this.rightLabel.setVisibility(GONE);
            }
        } finally {
            // Release the TypedArray resource for re-use later on.
            attributes.recycle();
        }
    }

    /**
     * Sets the text for the left label.
     * 
     * @param text
     *            The text for the label.
     */
    public final void setLeftLabel(final String text) {
        // The text is reset unless getText() returns a String equal to the new text. Any other
        // CharSequence type never compares equal.
        if (!this.leftLabel.getText().equals(text)) {
            this.leftLabel.setText(text);
        }
    }

    /**
     * Sets the text for the right label.
     * 
     * @param text
     *            The text for the label.
     */
    public final void setRightLabel(final String text) {
        if (!this.rightLabel.getText().equals(text)) {
            this.rightLabel.setText(text);
        }
    }

    /**
     * Sets the text for the right label, formatted with the default locale.
     * 
     * @param number
     *            The value that will be converted into a string.
     */
    public final void setRightLabel(final int number) {
        // Formatting with the default locale gives digits in the user's own numbering system.
        String text = String.format(Locale.getDefault(), "%d", number);
        if (!this.rightLabel.getText().equals(text)) {
            this.rightLabel.setText(text);
        }
    }

    /**
     * Sets the visibility of the right label TextView.
     * 
     * @param visibility
     *            The visibility state - one of {@code View.GONE} or
     *            {@code View.VISIBLE}.
     */
    public final void setRightLabelViewVisibility(final int visibility) {
        this.rightLabel.setVisibility(visibility);
    }

    /**
     * Gets the left label TextView.
     * 
     * @return The left label.
     */
    public final TextView getLeftLabel() {
        return leftLabel;
    }

    /**
     * Gets the right label TextView.
     * 
     * @return The right label.
     */
    public final TextView getRightLabel() {
        return rightLabel;
    }

    public final void setPykVisible(boolean visible) {
        pykSwitch.setVisibility(visible? VISIBLE : GONE);
        pykLabel.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void setContextMenuId(long id) {
        contextMenuId = id;
    }

    @Override
    public final ListContextMenuInfo getContextMenuInfo() {
        // A new info object is created on each call.
        return new ListContextMenuInfo(contextMenuId);
    }

    /**
     * Marks the section as private (its contacts are kept from others): a lock before the left
     * label.
     */
    public final void setPrivate(final boolean isPrivate) {
        this.leftLabel.setCompoundDrawablesWithIntrinsicBounds(isPrivate ? R.drawable.ic_protected : 0, 0, 0, 0);
    }
}
