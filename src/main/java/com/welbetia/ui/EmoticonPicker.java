package com.welbetia.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.welbetia.util.inlineimage.InlineImageRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A grid of the emoticons the app draws inline (one cell per emoji); a tap hands the emoticon's
 * code to the listener, which usually inserts it into a text field with {@link #insert}.
 */
public class EmoticonPicker extends GridLayout {

    /** Told of the emoticon the user tapped. */
    public interface EmoticonPickerListener {
        void onEmoticonSelected(String code);
    }

    private static final int COLUMNS = 7;

    private EmoticonPickerListener listener;

    public EmoticonPicker(Context context) {
        this(context, null);
    }

    public EmoticonPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(COLUMNS);
        Map<String, String> emoticons = InlineImageRenderer.getInstance(context).emoticonMap;
        // Several codes stand for the same emoji; the first (longest) code of each is offered.
        List<String> shown = new ArrayList<>();
        for (final Map.Entry<String, String> entry : emoticons.entrySet()) {
            if (shown.contains(entry.getValue())) {
                continue;
            }
            shown.add(entry.getValue());
            TextView cell = new TextView(context);
            cell.setText(entry.getValue());
            cell.setTextSize(24);
            cell.setGravity(Gravity.CENTER);
            cell.setContentDescription(entry.getKey());
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEmoticonSelected(entry.getKey());
                    }
                }
            });
            addView(cell);
        }
    }

    /** Shows only the emoticons whose code or emoji contains the query; an empty query shows all. */
    public void filter(String query) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView cell = (TextView) getChildAt(i);
            boolean match = query == null || query.isEmpty()
                    || cell.getContentDescription().toString().contains(query)
                    || cell.getText().toString().contains(query);
            cell.setVisibility(match ? VISIBLE : GONE);
        }
    }

    public void setEmoticonPickerListener(EmoticonPickerListener listener) {
        this.listener = listener;
    }

    /** Puts the code at the cursor of the field, replacing the selected text. */
    public static void insert(EditText editText, String code) {
        if (editText == null || code == null) {
            return;
        }
        Editable text = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        text.replace(start, end, code);
    }
}
