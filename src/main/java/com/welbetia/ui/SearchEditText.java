/*
 * Search box built from an inflated layout holding an EditText and a cancel button. It reports
 * each text change and each search action to an optional QueryListener. init, shared by all
 * constructors, reads the hint attribute, looks up both children, and installs the text, focus,
 * editor-action and click handlers. The cancel button shows only while the field has text and
 * clears the field when tapped, which reports an empty query through the same text watcher.
 */
package com.welbetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennonix.app.AppResources;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.util.UiUtils;

/**
 * Search field with a cancel mark that reports query changes.
 */
public class SearchEditText extends BaseAttachmentView {

    /**
     * The query listener to observe changes in text.
     */
    private QueryListener listener = null;

    /**
     * The search input field.
     */
    private EditText searchField;

    /**
     * The hint read from the attributes.
     */
    private CharSequence hint = null;

    /**
     * Interface for use with notifying listeners of a new query. The query text
     * will be supplied in {@link #onQueryChanged(String)}.
     */
    public interface QueryListener {
        void onQueryChanged(String query);
    }

    /**
     * Context
     */
    private Context context;

    /**
     * Cancel mark button
     */
    private ImageButton cancelButton;

    public SearchEditText(Context context) {
        super(context);
        init(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Index 0 of the SearchEditText styleable is the hint. It stays null when the attribute is
        // absent.
        final TypedArray styled = context.obtainStyledAttributes(attrs, AppResources.styleable.SearchEditText);
        this.hint = styled.getText(0);
        styled.recycle();

        View view = LayoutInflater.from(context).inflate(R.layout.view_search_edit_text, this, true);
        searchField = (EditText) view.findViewById(R.id.search_contacts);
        cancelButton = (ImageButton) view.findViewById(R.id.search_contacts_cancel_mark);

        // Only override the layout's hint when the attribute specifies one.
        if (!TextUtils.isEmpty(this.hint)) {
            searchField.setHint(this.hint);
        }

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // Fires on every edit, including setText from the cancel button, so the
                    // listener receives an empty query when the field is cleared.
                    listener.onQueryChanged(String.valueOf(s));
                }
                // Here the cancel button follows only whether there is text, regardless of focus.
                cancelButton.setVisibility(TextUtils.isEmpty(s) ? GONE : VISIBLE);
            }
        });
        searchField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the button hides even if text remains. On regaining focus it
                // returns only when the text is non-empty.
                cancelButton.setVisibility((hasFocus && searchField.getText().length() > 0) ? VISIBLE : GONE);
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. It re-reports the current text,
                // hides the keyboard when the context is an Activity and returns true; any other
                // action returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (listener != null) {
                        listener.onQueryChanged(v.getText() + "");
                    }

                    // Close keyboard if context is activity.
                    if (SearchEditText.this.context instanceof Activity) {
                        final Activity act = (Activity) SearchEditText.this.context;
                        UiUtils.hideKeyboard(act, true);
                    }

                    handled = true;
                }
                return handled;
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UiLogger.logGestureEvent("Cancel Mark clicked", SearchEditText.class);
                // Clearing triggers onTextChanged, which reports the empty query and hides this
                // button.
                searchField.setText("");
            }
        });
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Pre-IME dispatch sees the back key before the keyboard consumes it, so focus is cleared
        // on the release of that press. The event is still passed on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Get the query listener.
     */
    public QueryListener getListener() {
        return listener;
    }

    /**
     * Set the query listener.
     *
     * @param listener The new listener.
     */
    public void setListener(QueryListener listener) {
        this.listener = listener;
    }

    /**
     * Get the editable text.
     */
    public Editable getText() {
        // Returns the field's live Editable, so edits through it reach the same text watcher.
        return searchField.getText();
    }
}
