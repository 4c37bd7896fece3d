package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zennonix.app.R;

/**
 * The bar where the user writes a personal status (on the updates screen and the own profile): the
 * user's avatar to change the picture, the status input, an emoticon button and a send button.
 * Below it a lower pane (the screen's own frame) opens for emoticons.
 */
public final class PersonalStatusBar extends LinearLayout implements EmoticonPanelViewLayout.PanelListener {

    /**
     * What the bar's buttons ask the screen to do.
     */
    public interface OnActionClickedListener {
        void onSendClicked();

        void onAvatarClicked();
    }

    /**
     * The same actions under the names the profile screen uses: send the status, attach a picture.
     */
    public abstract static class ActionListener implements OnActionClickedListener {
        public abstract void onSend();

        public abstract void onAttach();

        @Override
        public final void onSendClicked() {
            onSend();
        }

        @Override
        public final void onAvatarClicked() {
            onAttach();
        }
    }

    private EditText messageInput;
    public View emoticonButton;
    private View sendButton;
    private View avatarButton;
    private FrameLayout lowerPane;
    private OnActionClickedListener listener;
    private EmoticonInputPanel.PanelMode panelMode = EmoticonInputPanel.PanelMode.None;

    public PersonalStatusBar(Context context) {
        this(context, null);
    }

    public PersonalStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_personal_status_bar, this, true);
        messageInput = (EditText) findViewById(R.id.personal_status_input);
        emoticonButton = findViewById(R.id.personal_status_emoticon_button);
        sendButton = findViewById(R.id.personal_status_send_button);
        avatarButton = findViewById(R.id.personal_status_avatar);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSendClicked();
                }
            }
        });
        avatarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAvatarClicked();
                }
            }
        });
        emoticonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setLowerPanel(panelMode == EmoticonInputPanel.PanelMode.Emoticon
                        ? EmoticonInputPanel.PanelMode.Keyboard : EmoticonInputPanel.PanelMode.Emoticon);
            }
        });
    }

    public EditText getMessageInput() {
        return messageInput;
    }

    public void setOnActionClickedListener(OnActionClickedListener listener) {
        this.listener = listener;
    }

    /**
     * The frame of the screen where the emoticon pane opens.
     */
    public void setCustomLowerPane(FrameLayout lowerPane) {
        this.lowerPane = lowerPane;
    }

    /**
     * Opens the keyboard for the input, or the emoticon pane instead of it; None closes both.
     */
    public void setLowerPanel(EmoticonInputPanel.PanelMode mode) {
        panelMode = mode;
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mode == EmoticonInputPanel.PanelMode.Keyboard || mode == EmoticonInputPanel.PanelMode.KeyboardShowing) {
            showLowerPane(false);
            messageInput.requestFocus();
            if (keyboard != null) {
                keyboard.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
            showLowerPane(mode == EmoticonInputPanel.PanelMode.Emoticon);
        }
    }

    /**
     * Closes the emoticon pane and the keyboard.
     */
    public void closeLowerPanel() {
        setLowerPanel(EmoticonInputPanel.PanelMode.None);
    }

    /**
     * Closes the keyboard and the pane and leaves the input (e.g. when the list scrolls).
     */
    public void hideInput() {
        closeLowerPanel();
        messageInput.clearFocus();
    }

    private void showLowerPane(boolean show) {
        if (lowerPane != null) {
            lowerPane.setVisibility(show ? VISIBLE : GONE);
        }
    }

    @Override
    public void onKeyboardHeightChanged(int height) {
        if (height > 0) {
            panelMode = EmoticonInputPanel.PanelMode.Keyboard;
            showLowerPane(false);
        }
    }

    @Override
    public void onKeyboardHidden() {
        if (panelMode == EmoticonInputPanel.PanelMode.Keyboard) {
            panelMode = EmoticonInputPanel.PanelMode.None;
        }
    }
}
