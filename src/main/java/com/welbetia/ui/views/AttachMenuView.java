package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.LowerPanelContent;
import com.welbetia.model.AvatarContent;

import java.util.HashMap;
import java.util.Map;

/**
 * The attachment menu of the chat input's lower pane: one button (icon and label) per way to
 * attach something.
 */
public class AttachMenuView extends LowerPanelContent {

    /** One way to attach: its icon, its label and what a tap does. */
    public static class Item {
        public final int iconResId;
        public final int labelResId;
        public final OnClickListener listener;

        public final String label;

        /** The picture of an app the store adds (fetched from its icon address); null: iconResId. */
        public final Result<AvatarContent> icon;

        public Item(int iconResId, int labelResId, OnClickListener listener) {
            this.iconResId = iconResId;
            this.labelResId = labelResId;
            this.label = null;
            this.icon = null;
            this.listener = listener;
        }

        /** An item named by text (an app the store adds), with no icon of the app's own. */
        public Item(String label, OnClickListener listener) {
            this.iconResId = 0;
            this.labelResId = 0;
            this.label = label;
            this.icon = null;
            this.listener = listener;
        }

        /** An item named by text with the picture fetched from its icon address. */
        public Item(Result<AvatarContent> icon, String label, OnClickListener listener) {
            this.iconResId = 0;
            this.labelResId = 0;
            this.label = label;
            this.icon = icon;
            this.listener = listener;
        }
    }

    private final LinearLayout itemsLayout;
    private final Map<Integer, Button> buttonsByLabel = new HashMap<Integer, Button>();

    public AttachMenuView(Context context) {
        this(context, null);
    }

    public AttachMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemsLayout.setGravity(Gravity.CENTER);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addItem(Item item) {
        Button button = new Button(getContext());
        if (item.label != null) {
            button.setText(item.label);
        } else {
            button.setText(item.labelResId);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);
        if (item.icon != null) {
            try {
                AvatarContent content = item.icon.get();
                if (content != null && content.drawable != null) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, content.drawable, null, null);
                }
            } catch (TaskException e) {
                // not fetched yet: the label alone
            }
        }
        button.setOnClickListener(item.listener);
        itemsLayout.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttonsByLabel.put(item.labelResId, button);
    }

    /** Turns the item with this label on or off. */
    public void setItemEnabled(int labelResId, boolean enabled) {
        Button button = buttonsByLabel.get(labelResId);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }
}
