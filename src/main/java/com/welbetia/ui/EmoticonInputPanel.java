/*
 * A message-entry bar. It inflates a layout, wires a text field and its send, voice, emoticon,
 * timebomb, priority and attachment buttons, and swaps a lower pane between an emoticon/sticker
 * pager, a timebomb picker and views supplied by the listener. setLowerPanel does the mode
 * switching: the toggle buttons call it, and it records lowerPanelMode, hides or shows the soft
 * keyboard, sets the window's soft-input mode and tells the visibility listener. The observable
 * fields hasText, attachmentViewShown and timebombState are read by two BackgroundTask instances,
 * started at the end of construction, which flip between the voice and send buttons and restyle
 * the message options button. The lower pane height is cached in a static field shared by every
 * panel and replaced by keyboard height reports. release must be the last call made, because it
 * stops the tasks and nulls the input and the timebomb button.
 */
package com.welbetia.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppResources;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.async.ValueCell;
import com.welbetia.model.DataStore;
import com.welbetia.model.StickerPack;
import com.welbetia.thirdparty.android.widget.BbmViewFlipper;
import com.welbetia.ui.EmoticonStickerPager.PickerMode;
import com.welbetia.ui.StickerPicker.StickerPickerListener;
import com.welbetia.ui.views.MessageOptionsView;
import com.welbetia.ui.views.MessageOptionsView.IconType;
import com.welbetia.ui.views.TimebombPickerView;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.UiUtils;

import id.delta.utils.chat.Bubble;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Emoticon message input panel.
 * Contains:
 * <ul>
 * <li>Message text input</li>
 * <li>Emoticon selector button</li>
 * <li>Send button</li>
 * <li>Timebomb button and timer</li>
 * </ul>
 * Also hosts the lower pane used for emoticons, the timebomb picker, voice notes, Glympse and attachments.
 */
public final class EmoticonInputPanel extends LinearLayout implements EmoticonPanelViewLayout.PanelListener, EmoticonPicker.EmoticonPickerListener {
    /**
     * Interface for listening to clicks on the panel.
     */
    public interface ActionClickedListener {
        /**
         * Sending the message.
         */
        public void onSendClicked();

        /**
         * Attach a picture.
         */
        public boolean onPictureClicked();

        /**
         * Attach a picture from camera.
         */
        public void onCameraClicked();

        /**
         * Attach a Glympse location.
         * @return view instance for display in the input panel or null
         */
        public StickerPanel createGlympseView();

        /**
         * Attach a file.
         */
        public void onFileClicked();

        /**
         * Attach a dropbox file.
         */
        public void onDropboxClicked();

        /**
         * Attach a group event.
         */
        public void onGroupEventClicked();

        /**
         * Attach a group list.
         */
        public void onGroupListClicked();

        /**
         * Create an attachment view.
         * @return view instance for display in the input panel or null
         */
        public EmoticonItem createAttachmentView();

        /**
         * Create a voice note view.
         * @return view instance for display in the input panel or null
         */
        public EmoticonItem createVoiceNoteView();

        /**
         * Gives a no-op, false or null default for every listener method except onSendClicked,
         * which stays abstract. A subclass then only has to implement sending and override the
         * actions its screen offers.
         */
        public static abstract class ActionClickedAdapter implements ActionClickedListener {
            /**
             * {@inheritDoc}
             * <p>
             * Returns false by default.
             */
            @Override
            public boolean onPictureClicked() {
                // The picture button's click handler discards this return value, so the result
                // only matters to other callers.
                return false;
            }

            /** {@inheritDoc} */
            @Override
            public void onCameraClicked() {
            }

            /**
             * {@inheritDoc}
             * <p>
             * Returns null by default.
             */
            @Override
            public StickerPanel createGlympseView() {
                // With null, setLowerPanel(PanelMode.Glympse) leaves the lower pane visible but
                // empty, and setGlympseWithDuration skips setting a duration.
                return null;
            }

            /** {@inheritDoc} */
            @Override
            public void onFileClicked() {
            }

            /** {@inheritDoc} */
            @Override
            public void onDropboxClicked() {
            }

            /** {@inheritDoc} */
            @Override
            public void onGroupEventClicked() {
            }

            /** {@inheritDoc} */
            @Override
            public void onGroupListClicked() {
            }

            /**
             * {@inheritDoc}
             * <p>
             * Returns null by default.
             */
            @Override
            public EmoticonItem createAttachmentView() {
                // With null, Attachment mode shows an empty lower pane and selectedQuickShareView
                // becomes null.
                return null;
            }

            /**
             * {@inheritDoc}
             * <p>
             * Returns null by default.
             */
            @Override
            public EmoticonItem createVoiceNoteView() {
                // With null, VoiceNote mode logs an info message and leaves the lower pane visible
                // and empty.
                return null;
            }
        }
    }

    /**
     * Current state of the panel.
     */
    public enum PanelMode {
        /**
         * Callers request Keyboard, but setLowerPanel then stores KeyboardShowing after asking for
         * the soft keyboard. Only onKeyboardHeightChanged stores Keyboard itself. None means the
         * lower pane is hidden, and it is the only value for which isLowerPanelOpen returns false.
         */
        Emoticon, Keyboard, Timebomb, None, KeyboardShowing, Glympse, VoiceNote, Attachment,
    }

    /**
     * Whether a timebomb timer is set.
     */
    public enum TimebombState {
        // Timebomb is hidden
            Hide,
        // Timebomb is disabled, users cannot use it
            Disabled,
        // Timebomb is disabled by the enterprise policy
            EnterpriseDisabled,
        // Timebomb is enabled but no countdown is set
            NoValueSet,
        // Timebomb has a countdown set
            ValueSet,
        // Timebomb not supported for the other party
            OtherPartyUnSupported
    }

    /**
     * Lower panel listener.
     */
    public interface LowerPanelVisibilityListener {
        /**
         * Invoked when the lower panel becomes displayed or hidden.
         * @param isLowerPanelShowing lower panel is showing
         */
        public void onLowerPanelVisibilityChanged(boolean isLowerPanelShowing);
    }

    /**
     * Holds at most one AttachmentView, because showAttachmentView and hideAttachmentView empty it
     * first. Both null-check it, so a layout without this id still works.
     */
    private final FrameLayout attachmentPane;
    /**
     * Hosts whichever view the current mode needs. Its height comes from the shared
     * cachedPanelHeight, plus the extended row's height while in Emoticon mode.
     */
    private final FrameLayout lowerPane;
    /**
     * Null until setOnActionClickedListener is called. Every call site in this class checks for
     * null before calling it.
     */
    ActionClickedListener actionListener;
    /**
     * Held weakly, so the panel does not keep the attachment view alive. showAttachmentView sets
     * it, hideAttachmentView clears it, and isSendAllowed reads it.
     */
    private WeakReference<AttachmentView> attachmentViewRef;

    /**
     * Written by setLowerPanel, onKeyboardHeightChanged and nothing else. It starts as None.
     */
    private PanelMode lowerPanelMode = PanelMode.None;
    private boolean hasStickerPicker = false;
    /**
     * When true, leaving Emoticon mode or getting a keyboard height report restores the extended
     * row, even if stickers or attachments are off.
     */
    public boolean alwaysShowLowerPane = false;
    /**
     * While true, setSendButtonClickable keeps the send button clickable whatever it is passed.
     */
    private boolean sendEnabled = false;
    /**
     * Read by the Enter key listener. setKeyboardEnterAsNewLineOverrideAllowed keeps it equal to
     * what the text field was given.
     */
    private boolean keyboardEnterAsNewLine = false;
    /**
     * Read from attribute index 0 in the constructor. While false, sendButtonStateTask never moves
     * voiceSendFlipper.
     */
    public boolean voiceNoteEnabled = false;
    public boolean attachmentsEnabled = false;
    /**
     * True while messageOptionsFlipper shows child 1. optionsClickListener toggles it, and
     * updateMessageOptions forces it back to false when it gives the options button another role.
     */
    private boolean optionsExpanded = false;
    private boolean showMessageOptions = false;
    private boolean emoticonButtonVisible = true;
    /**
     * Static, so one height is shared by every panel in the process. 0 means unset.
     */
    private static int cachedPanelHeight = 0;

    private LowerPanelVisibilityListener lowerPanelVisibilityListener;

    /**
     * The view the listener last created for PanelMode.Glympse, VoiceNote or Attachment mode.
     * hide() is called on it before a new one replaces it, and setGlympseWithDuration casts it to
     * StickerPanel.
     */
    private EmoticonItem selectedQuickShareView;
    private ImageButton extraButton;
    /**
     * The priority flag. UI paths read it with peekValue, while getIsHighPriority uses get(),
     * which is declared to throw TaskException.
     */
    private ValueCell<Boolean> highPriority = new ValueCell<Boolean>(false);
    /**
     * Not final because release sets it to null, after which any method that touches it would
     * throw NullPointerException.
     */
    private SendEditText messageInput;
    public final ImageView emoticonButton;
    public final ImageView voiceButton;
    private final ImageView sendButton;
    public final BbmViewFlipper voiceSendFlipper;
    private final BbmViewFlipper messageOptionsFlipper;
    public MessageOptionsView timebombButton;
    public final View timebombDivider;

    private final ImageButton attachPictureButton;
    private final ImageButton attachCameraButton;
    public final ImageButton attachGlympseButton;
    public final ImageButton attachFileButton;
    public final ImageButton attachMoreButton;
    public final ImageButton attachDropboxButton;
    public final ImageButton attachGroupEventButton;
    public final ImageButton attachGroupListButton;
    public final View extendedRow;
    public final ImageButton priorityButton;
    public final MessageOptionsView messageOptionsButton;
    /**
     * Held softly, so the garbage collector may drop the pager under memory pressure.
     * getEmoticonStickerPager then builds a new one and attaches the listeners again.
     */
    private SoftReference<EmoticonStickerPager> emoticonStickerPagerRef = new SoftReference<EmoticonStickerPager>(null);
    /**
     * The pager gets wrapper listeners that read this field and cartClickListener at click time.
     * Setting either field therefore works even after the pager exists.
     */
    private StickerPickerListener stickerPickerListener = null;
    private OnClickListener cartClickListener = null;
    private final View container;
    /** The send button, flipper and attachment buttons under the names the conversation screen uses. */
    public final ImageView actionButton;
    public final BbmViewFlipper inputSwitcher;
    public final ImageButton attachButton;
    public final ImageButton cameraButton;
    /** Buttons a channel chat hides in its service mode (the default layout keeps them hidden). */
    public final ImageButton stickerButton;
    public final ImageButton pingButton;
    public final View channelOptions;
    /** Set by a channel screen: its service mode, whether a picker is open, whether its options show. */
    public boolean serviceMode = false;
    public boolean pickerOpen = false;
    public boolean channelOptionsEnabled = true;

    /**
     * Starts as NoValueSet. The constructor changes it to Hide when attribute index 3 is false.
     */
    private ObservableValue<TimebombState> timebombState = new ObservableValue<TimebombState>(TimebombState.NoValueSet);
    /**
     * Set by textWatcher. It is read by sendButtonStateTask, by the Emoticon picker mode choice
     * and by the timebomb picker's confirm action.
     */
    ObservableValue<Boolean> hasText = new ObservableValue<Boolean>(false);
    ObservableValue<Boolean> attachmentViewShown = new ObservableValue<Boolean>(false);
    /**
     * -1 means no countdown is chosen. Cancel, reset after send, Glympse and VoiceNote modes, and
     * a disallowing applySettings call all store -1.
     */
    private int timebombCount = -1;

    /**
     * Creates the panel without attributes.
     * 
     * @see #EmoticonInputPanel(Context, AttributeSet)
     * @param context the context
     */
    public EmoticonInputPanel(final Context context) {
        this(context, null);
    }

    /**
     * Creates the panel with the given attributes and no default style.
     * 
     * @see #EmoticonInputPanel(Context, AttributeSet, int)
     * @param context the context
     * @param attrs attributes set with XML or in code
     */
    public EmoticonInputPanel(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the panel, reads its attributes and wires up its buttons.
     * 
     * @param context the context
     * @param attrs attributes set with XML or in code
     * @param defStyle style resource to apply by default
     */
    public EmoticonInputPanel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is recycled in the finally block after the attribute reads below.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppResources.BottomNavStyleables.EmoticonInputPanel, defStyle, 0);

        int style = Bubble.inputPanelStyle();
        try {
            // Index 10 chooses the layout to inflate. getResourceId returns the Bubble default
            // when the index is unset, and the catch keeps that default if the read throws.
            style = typedArray.getResourceId(10, Bubble.inputPanelStyle());
        } catch (Exception e) {
            // Keep the default panel style if the attribute can't be read
        }
        // The layout is inflated into this view, so every findViewById below searches its
        // children.
        LayoutInflater.from(context).inflate(style, this);

        setFocusable(true);
        setFocusableInTouchMode(true);

        this.attachmentPane = (FrameLayout) this.findViewById(R.id.attachment_pane);
        this.lowerPane = (FrameLayout) this.findViewById(R.id.lower_pane);
        // The layout editor preview keeps the XML height instead of the cached height.
        if (!isInEditMode()) {
            this.lowerPane.getLayoutParams().height = getPanelHeight(getContext());
        }
        // A ViewGroup's own touch listener only sees events that no child handled. Returning true
        // stops those touches at the pane, so they do not reach views behind it.
        this.lowerPane.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.emoticonButton = (ImageView) this.findViewById(R.id.emoticon_button);
        this.sendButton = (ImageView) this.findViewById(R.id.send_button);
        this.voiceButton = (ImageView) this.findViewById(R.id.voice_button);
        this.voiceSendFlipper = (BbmViewFlipper) this.findViewById(R.id.voice_send_Flipper);
        this.messageOptionsFlipper = (BbmViewFlipper) this.findViewById(R.id.message_options_flipper);
        this.timebombButton = (MessageOptionsView) this.findViewById(R.id.timebomb_button);
        this.timebombDivider = this.findViewById(R.id.timebomb_button_divider);
        this.attachPictureButton = (ImageButton) this.findViewById(R.id.attach_picture);
        this.attachCameraButton = (ImageButton) this.findViewById(R.id.attach_camera);
        this.attachGlympseButton = (ImageButton) this.findViewById(R.id.attach_glympse);
        this.attachFileButton = (ImageButton) this.findViewById(R.id.attach_file);
        this.attachMoreButton = (ImageButton) this.findViewById(R.id.attach_more);
        this.attachDropboxButton = (ImageButton) this.findViewById(R.id.attach_dropbox);
        this.attachGroupEventButton = (ImageButton) this.findViewById(R.id.attach_group_event);
        this.attachGroupListButton = (ImageButton) this.findViewById(R.id.attach_group_list);
        this.extendedRow = this.findViewById(R.id.extended_row);
        this.priorityButton = (ImageButton) this.findViewById(R.id.message_priority_button);
        this.messageOptionsButton = (MessageOptionsView) this.findViewById(R.id.message_options_button);
        this.container = this.findViewById(R.id.container);
        // These four aliases are the same objects as sendButton, voiceSendFlipper,
        // attachMoreButton and attachCameraButton, so the listeners set below apply under either
        // name.
        this.actionButton = this.sendButton;
        this.inputSwitcher = this.voiceSendFlipper;
        this.attachButton = this.attachMoreButton;
        this.cameraButton = this.attachCameraButton;
        this.stickerButton = (ImageButton) this.findViewById(R.id.sticker_button);
        this.pingButton = (ImageButton) this.findViewById(R.id.ping_button);
        this.channelOptions = this.findViewById(R.id.channel_options);

        this.emoticonButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Tapping while the emoticon pane is open goes back to the keyboard. Tapping from
                // any other mode opens the emoticon pane.
                if (lowerPanelMode == PanelMode.Emoticon) {
                    setLowerPanel(PanelMode.Keyboard);
                } else {
                    setLowerPanel(PanelMode.Emoticon);
                }
            }
        });

        this.voiceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (lowerPanelMode == PanelMode.VoiceNote) {
                    setLowerPanel(PanelMode.Keyboard);
                } else {
                    setLowerPanel(PanelMode.VoiceNote);
                }
            }
        });

        this.sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmoticonInputPanel.this.actionListener != null) {
                    EmoticonInputPanel.this.actionListener.onSendClicked();
                }
            }
        });
        // timebombButton shares its listener with messageOptionsButton, which updateMessageOptions
        // points at timebombClickListener when it acts as the timer.
        this.timebombButton.setOnClickListener(this.timebombClickListener);
        this.timebombButton.reset();

        this.messageOptionsButton.setOnClickListener(this.optionsClickListener);
        this.priorityButton.setOnClickListener(this.priorityClickListener);

        // The picture, file and group buttons, and the camera button when a camera exists, close
        // any open lower pane before calling the listener.
        this.attachPictureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeLowerPanel();
                if (actionListener != null) {
                    actionListener.onPictureClicked();
                }
            }
        });
        this.attachCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // getContext() must be an Activity for the toast below, or the cast throws
                // ClassCastException.
                if (UiUtils.hasCamera(getContext())) {
                    closeLowerPanel();
                    if (actionListener != null) {
                        actionListener.onCameraClicked();
                    }
                } else {
                    UiUtils.showToast((Activity) getContext(), EmoticonInputPanel.this.getResources().getString(R.string.msg_no_camera_detected), -1);
                }
            }
        });
        this.attachGlympseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When checkOrRequestPermission returns false, this click changes no panel state.
                if(PermissionUtils.checkOrRequestPermission((Activity) getContext(), Manifest.permission.ACCESS_FINE_LOCATION, 31, R.string.rationale_access_location)) {
                    if (lowerPanelMode == PanelMode.Glympse) {
                        setLowerPanel(PanelMode.Keyboard);
                    } else {
                        setLowerPanel(PanelMode.Glympse);
                    }
                }
            }
        });
        this.attachFileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeLowerPanel();
                if (actionListener != null) {
                    actionListener.onFileClicked();
                }
            }
        });
        this.attachMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Toggles between the attachment pane and the keyboard, like the emoticon and
                // voice buttons.
                if (lowerPanelMode == PanelMode.Attachment)
                    setLowerPanel(PanelMode.Keyboard);
                else
                    setLowerPanel(PanelMode.Attachment);
            }
        });
        this.attachDropboxButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLowerPanel();
                if (actionListener != null) {
                    actionListener.onDropboxClicked();
                }
            }
        });
        this.attachGroupListButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLowerPanel();
                if (actionListener != null) {
                    actionListener.onGroupListClicked();
                }
            }
        });
        this.attachGroupEventButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLowerPanel();
                if (actionListener != null) {
                    actionListener.onGroupEventClicked();
                }
            }
        });

        this.messageInput = (SendEditText) this.findViewById(R.id.message_input_text);
        // keyboardEnterAsNewLine is still false here. setKeyboardEnterAsNewLineOverrideAllowed
        // updates the field and the text field together later.
        this.messageInput.setKeyboardEnterAsNewLineOverrideAllowed(keyboardEnterAsNewLine);
        this.messageInput.setNextFocusLeftId(this.getId()); //Ensure the final left arrow keypress moves focus to the parent layout.
        this.messageInput.setNextFocusRightId(this.getId()); //Ensure the final right arrow keypress moves focus to the parent layout.
        this.messageInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Touching the field switches to keyboard mode. With a hardware keyboard,
                // setLowerPanel turns that into None, which closes any open pane.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setLowerPanel(PanelMode.Keyboard);
                }
                // Returning false lets the text field handle the touch itself, for focus and
                // cursor placement.
                return false;
            }
        });
        // Enter sends the message, unless the new-line override is allowed and the account check says otherwise
        this.messageInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Trace on Enter down. With the override off, it sends. With the override
                        // on and isFirstInstall() false, it also sends. With the override on and
                        // isFirstInstall() true, it returns false and the field receives the key.
                        if (!EmoticonInputPanel.this.keyboardEnterAsNewLine || !Alaska.getSettings().isFirstInstall()) {
                            if (EmoticonInputPanel.this.actionListener != null) {
                                EmoticonInputPanel.this.actionListener.onSendClicked();
                            }
                        } else {
                            return false;
                        }
                    }
                    // Every other Enter event, including ACTION_UP, is consumed here.
                    return true;
                }
                return false;
            }
        });

        this.messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // && binds tighter than ||, so this is (sendEnabled && isSendAllowed()) || text
                // not empty. For example, with sendEnabled false, typing "hi" enables the button
                // and deleting it disables it again. With sendEnabled true and no attachment
                // shown, it stays enabled even when the text is empty.
                EmoticonInputPanel.this.sendButton.setEnabled(EmoticonInputPanel.this.sendEnabled && EmoticonInputPanel.this.isSendAllowed() || !s.toString().isEmpty());
            }
        });

        try {
            // Load the attributes for the input panel
            final CharSequence hint = typedArray.getText(9);
            this.messageInput.setHint(hint);

            // Show things based on feature attributes
            final boolean hasTimebomb = typedArray.getBoolean(3, false);
            // With the timebomb hidden and message options off, updateMessageOptions takes its
            // branch that hides all the option controls.
            if (!hasTimebomb) {
                this.timebombState.set(TimebombState.Hide);
            }

            // Can be changed later by setHasStickerPicker or applySettings. The value is read each
            // time Emoticon mode opens.
            this.hasStickerPicker = typedArray.getBoolean(1, false);

            this.voiceNoteEnabled = typedArray.getBoolean(0, false);
            if (!this.voiceNoteEnabled) {
                // With voice notes off, the flipper stays on child 1, the send button according to
                // showSendButton.
                this.voiceSendFlipper.setDisplayedChild(1);
            }
            this.emoticonButtonVisible = typedArray.getBoolean(11, true);
            this.emoticonButton.setVisibility(this.emoticonButtonVisible ? VISIBLE : GONE);

            // Track whether there's text to send
            this.messageInput.addTextChangedListener(this.textWatcher);

            this.attachmentsEnabled = typedArray.getBoolean(2, false);
            // A GONE extended row hides every attach button together. Emoticon mode also hides it
            // while the pager is shown.
            this.extendedRow.setVisibility(this.attachmentsEnabled ? VISIBLE : GONE);

            // If the attribute gives no drawable, it is read as a color with 0 as the fallback.
            if (typedArray.hasValue(12)) {
                final Drawable background = typedArray.getDrawable(12);
                if (background != null) {
                    ViewCompat.setBackground(this.container, background);
                } else {
                    this.container.setBackgroundColor(typedArray.getColor(12, 0));
                }
            }

            if (typedArray.hasValue(13)) {
                final Drawable image = typedArray.getDrawable(13);
                if (image != null) {
                    this.sendButton.setImageDrawable(image);
                }
            }

            // The individual attach buttons are only adjusted when the row is enabled. Otherwise
            // they keep the visibility they were inflated with.
            if (this.attachmentsEnabled) {
                final boolean hasAttachPicture = typedArray.getBoolean(4, false);
                final boolean hasAttachCamera = typedArray.getBoolean(5, false);
                final boolean hasAttachGlympse = typedArray.getBoolean(6, false);
                final boolean hasAttachFile = typedArray.getBoolean(7, false);
                final boolean hasAttachMore = typedArray.getBoolean(8, false);
                this.attachPictureButton.setVisibility(hasAttachPicture ? VISIBLE : GONE);
                this.attachCameraButton.setVisibility(hasAttachCamera ? VISIBLE : GONE);
                this.attachGlympseButton.setVisibility(hasAttachGlympse ? VISIBLE : GONE);
                this.attachFileButton.setVisibility(hasAttachFile ? VISIBLE : GONE);
                this.attachMoreButton.setVisibility(hasAttachMore ? VISIBLE : GONE);
            }
        }
        finally {
            // Done loading attributes
            typedArray.recycle();
        }
        // Needs timebombButton and every other toggle button already found above, so it runs after
        // the lookups.
        this.clearSelection();
        // Both tasks read fields set above, such as voiceNoteEnabled, timebombState and the
        // buttons, so they start only once those are in place.
        sendButtonStateTask.start();
        messageOptionsUpdater.start();
    }

    /**
     * Stops both state tasks and the timebomb task and detaches the input's listeners and the
     * keyboard. After this, messageInput and timebombButton are null, so methods that use them
     * must not be called.
     */
    public final void release() {
        // The tasks are stopped before the fields they touch are set to null below.
        this.sendButtonStateTask.stop();
        this.messageOptionsUpdater.stop();
        this.timebombTask.stop();

        if (this.extraButton != null) {
            this.extraButton.setOnClickListener(null);
            this.extraButton = null;
        }

        if (this.timebombButton != null) {
            this.timebombButton.setOnClickListener(null);
            this.timebombButton.removeAllViewsInLayout();
            this.timebombButton = null;
        }

        if (this.messageInput != null) {
            ((InputMethodManager) this.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.messageInput.getWindowToken(), 0);
            this.messageInput.removeTextChangedListener(this.textWatcher);
            this.messageInput.setOnTouchListener(null);
            this.messageInput = null;
        }
    }

    @Override
    public final void removeAllViews() {
        // Any exception during view removal is logged instead of propagated, and the same applies
        // to removeAllViewsInLayout below.
        try {
            super.removeAllViews();
        } catch (Exception e) {
            UiLogger.logError(e, "EmoticonInputPanel - removing views crash");
        }
    }

    @Override
    public final void removeAllViewsInLayout() {
        try {
            super.removeAllViewsInLayout();
        } catch (Exception e) {
            UiLogger.logError(e, "EmoticonInputPanel - removing all views in layout crash");
        }
    }

    /**
     * Loads the dimension resource only while the cache is 0, and the int cast truncates it, so
     * 250.7px becomes 250. Once onKeyboardHeightChanged stores a nonzero height, the resource is
     * no longer read.
     */
    private static int getPanelHeight(final Context context) {
        // Used for both the Keyboard Height and the Lower Panel height
        if (cachedPanelHeight == 0) {
            cachedPanelHeight = (int) context.getResources().getDimension(R.dimen.input_panel_emoticon_picker_and_quick_share_pane_height);
        }
        return cachedPanelHeight;
    }

    /**
     * setLowerPanel calls this before selecting the one button that matches the new mode.
     * timebombButton must still be non-null, so this cannot run after release.
     */
    private void clearSelection() {
        this.emoticonButton.setSelected(false);
        this.voiceButton.setSelected(false);
        this.sendButton.setSelected(false);
        this.timebombButton.setSelected(false);
        this.attachGlympseButton.setSelected(false);
        this.attachMoreButton.setSelected(false);
        this.attachDropboxButton.setSelected(false);
        this.attachGroupEventButton.setSelected(false);
        this.attachGroupListButton.setSelected(false);
    }

    /**
     * Insert an emoticon code to the input at the current location.
     * 
     * @param code the emoticon code to insert
     */
    @Override
    public final void onEmoticonSelected(final String code) {
        // Called by the pager's emoticon picker, which getEmoticonStickerPager points at this
        // panel.
        EmoticonPicker.insert(this.messageInput, code);
    }

    /**
     * Opens the emoticon panel and starts a search with the given query.
     * 
     * @param query the query to search for; an empty string or null does nothing
     */
    public final void searchEmoticons(final String query) {
        // The pager is fetched, and possibly built, even when the query turns out to be empty.
        final EmoticonStickerPager pager = this.getEmoticonStickerPager();
        if (!TextUtils.isEmpty(query)) {
            // Opens the emoticon pane first, which puts the pager into the lower pane before its
            // search starts.
            this.setLowerPanel(PanelMode.Emoticon);
            if (pager != null) {
                final EmoticonStickerPager.SearchController controller = pager.searchController;
                // Replace any running search with a new one for this query
                if (controller.searchTask != null) {
                    // Only one search runs at a time. The previous task is stopped before a new
                    // one is stored and started.
                    controller.searchTask.stop();
                }
                controller.searchTask = new EmoticonSearchTask(controller, query);
                controller.searchTask.start();
            }
        }
    }

    /**
     * Allows for pressing Enter on hardware keyboards to add a new line in addition to the normal behaviour.
     * 
     * @param override true to allow pressing Enter for hardware keyboards to add a new line
     */
    public final void setKeyboardEnterAsNewLineOverrideAllowed(final boolean override) {
        this.keyboardEnterAsNewLine = override;
        // messageInput must be non-null, so this cannot be called after release.
        this.messageInput.setKeyboardEnterAsNewLineOverrideAllowed(override);
    }

    /**
     * Sets the listener for sticker pack items clicked by the user.
     * @param listener the listener
     */
    public final void setStickerPickerListener(final StickerPickerListener listener) {
        this.stickerPickerListener = listener;
    }

    /**
     * Sets the click listener for the cart button of the pager.
     * @param listener the listener
     */
    public final void setOnCartClickedListener(final OnClickListener listener) {
        this.cartClickListener = listener;
    }

    /**
     * Set whether the sticker picker should be shown.
     * @param hasStickerPicker true if a sticker picker should be displayed
     */
    public final void setHasStickerPicker(final boolean hasStickerPicker) {
        // Takes effect the next time Emoticon mode opens. It also affects the checks that restore
        // the extended row.
        this.hasStickerPicker = hasStickerPicker;
    }

    /**
     * Creates the pager when it is first needed.
     * 
     * @return the Emoticon pager
     */
    private EmoticonStickerPager getEmoticonStickerPager() {
        EmoticonStickerPager pager = this.emoticonStickerPagerRef.get();
        // The reference is null both before first use and after the garbage collector has cleared
        // it.
        if (pager == null) {
            pager = new EmoticonStickerPager(this.getContext());
            pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Emoticon picks come back to onEmoticonSelected on this panel, which inserts them
            // into the text field.
            pager.getEmoticonPicker().setEmoticonPickerListener(this);
            pager.setStickerPickerListener(new StickerPickerListener() {
                @Override
                public void onStickerSelected(final StickerPack pack, final int index) {
                    if (EmoticonInputPanel.this.stickerPickerListener != null) {
                        EmoticonInputPanel.this.stickerPickerListener.onStickerSelected(pack, index);
                    }
                }
            });
            pager.setOnCartClickedListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (EmoticonInputPanel.this.cartClickListener != null) {
                        EmoticonInputPanel.this.cartClickListener.onClick(v);
                    }
                }
            });
            // A new soft reference is stored each time a pager is built, so later calls reuse it
            // while it survives.
            this.emoticonStickerPagerRef = new SoftReference<EmoticonStickerPager>(pager);
        }
        return pager;
    }

    /**
     * Show the specified panel.
     *
     * @param attachmentView the panel to show
     */
    public final void showAttachmentView(final AttachmentView attachmentView) {
        if (this.attachmentPane != null) {
            // Any previous attachment view is dropped, so only the newest one is shown.
            this.attachmentPane.removeAllViews();
            this.attachmentPane.setVisibility(View.VISIBLE);
            this.attachmentPane.addView(attachmentView);
            this.attachmentViewRef = new WeakReference<AttachmentView>(attachmentView);
        }

        this.attachmentViewShown.set(true);
        // setSendEnabled(true) checks isSendAllowed against this view. If its primaryTextView is
        // VISIBLE, send is enabled. If not and the text is empty, send is disabled. If not and
        // text is present, the button is left as it was.
        this.setSendEnabled(true);
    }

    /**
     * Returns true if conditions allow the send button to be enabled.
     *
     * @return whether the send button can be enabled
     */
    private boolean isSendAllowed() {

        // TaskException must be unchecked, because this method calls isAttachmentViewShown without
        // declaring it.
        if (isAttachmentViewShown()) {
            return this.attachmentViewRef != null && this.attachmentViewRef.get().primaryTextView.getVisibility() == View.VISIBLE;
        }

        // With no attachment shown, sending is always allowed from this check's side.
        return true;
    }

    /**
     * Hides the provided attachment view.
     */
    public final void hideAttachmentView() {
        if (this.attachmentPane != null) {
            this.attachmentPane.removeAllViews();
            this.attachmentPane.setVisibility(View.GONE);
        }

        this.attachmentViewShown.set(false);
        this.attachmentViewRef = null;
        // Turns send off, unless text is still typed, before clearing priority, expanded options
        // and any timebomb value.
        this.setSendEnabled(false);
        this.resetAfterSend();
    }

    /**
     * Returns true if an attachment view is currently shown.
     * @return true of an attachment view is shown
     * @throws TaskException
     */
    public final boolean isAttachmentViewShown() throws TaskException {
        return attachmentViewShown.get();
    }

    /**
     * Update the mode of message options that needs to be displayed
     */
    private void updateMessageOptions() {
        // There are four cases, keyed on whether the timebomb is hidden and on showMessageOptions.
        // The first three act only when the button's icon type differs from the one they set, so
        // repeated calls do nothing.
        if (this.timebombState.get() != TimebombState.Hide) {
            this.messageOptionsButton.setVisibility(View.VISIBLE);
            this.timebombDivider.setVisibility(View.VISIBLE);

            // Options mode: the button opens the options flipper, and the timebomb button inside
            // it is enabled unless the state is Disabled.
            if (this.showMessageOptions && this.messageOptionsButton.getIconType() != IconType.OPTION) {
                this.messageOptionsButton.setOnClickListener(this.optionsClickListener);
                if (this.messageOptionsButton.iconType != IconType.OPTION) {
                    this.messageOptionsButton.iconType = IconType.OPTION;
                    this.messageOptionsButton.iconView.setImageResource(R.drawable.selector_msg_settings);
                    this.messageOptionsButton.optionsIndicatorView.setVisibility(View.VISIBLE);
                    this.messageOptionsButton.valueView.setVisibility(View.GONE);
                }

                this.timebombButton.setEnabled(this.timebombState.get() != TimebombState.Disabled);
            } else if (!this.showMessageOptions && this.messageOptionsButton.getIconType() != IconType.TIMER) {
                this.messageOptionsButton.setVisibility(View.VISIBLE);
                this.messageOptionsButton.setOnClickListener(this.timebombClickListener);
                this.messageOptionsButton.reset();

                this.messageOptionsButton.setEnabled(this.timebombState.get() != TimebombState.Disabled);

                if (this.optionsExpanded) {
                    this.optionsExpanded = false;
                    this.messageOptionsFlipper.setDisplayedChild(0);
                    this.messageOptionsButton.setSelected(false);
                }
            }
        } else {
            // With the timebomb hidden and options on, the button becomes the priority toggle and
            // is always enabled.
            if (this.showMessageOptions && this.messageOptionsButton.getIconType() != IconType.PRIORITY) {
                this.messageOptionsButton.setEnabled(true);
                this.messageOptionsButton.setVisibility(View.VISIBLE);
                this.timebombDivider.setVisibility(View.VISIBLE);
                this.messageOptionsButton.setOnClickListener(this.priorityClickListener);
                if (this.messageOptionsButton.iconType != IconType.PRIORITY) {
                    this.messageOptionsButton.iconType = IconType.PRIORITY;
                    this.messageOptionsButton.iconView.setImageResource(R.drawable.selector_priority_message);
                    this.messageOptionsButton.optionsIndicatorView.setVisibility(View.GONE);
                    this.messageOptionsButton.valueView.setVisibility(View.GONE);
                }

                if (this.optionsExpanded) {
                    this.optionsExpanded = false;
                    this.messageOptionsFlipper.setDisplayedChild(0);
                    this.messageOptionsButton.setSelected(false);
                }
            } else if (!this.showMessageOptions && this.timebombState.get() == TimebombState.Hide) {
                this.priorityButton.setVisibility(View.GONE);
                this.timebombButton.setVisibility(View.GONE);
                this.messageOptionsButton.setVisibility(View.GONE);
                this.timebombDivider.setVisibility(View.GONE);
                this.messageOptionsButton.iconType = IconType.NOT_INITIALIZED;
            }
        }
    }

    /**
     * Sets the current timebomb value and updates the UI.
     * 
     * @param state the current state of the timebomb button
     * @param timebombCount the current countdown value to set on the timebomb
     */
    public final void setTimebombState(final TimebombState state, final int timebombCount) {
        // Only the value and state change here. The disabled and unsupported icons are applied
        // when messageOptionsUpdater runs, and timebombButton must be non-null.
        this.timebombState.set(state);
        UiLogger.logDebug("setTimebombState: %s", state.toString(), getClass());
        this.timebombCount = timebombCount;
        this.timebombButton.setValue(this.timebombCount);
        this.messageOptionsButton.setValue(this.timebombCount);
    }

    /**
     * @return the current state of the timebomb
     */
    public final TimebombState getTimebombState() {
        return this.timebombState.get();
    }

    /**
     * @return true if the timebomb has a countdown set
     */
    public final boolean hasTimebombValue() {
        return this.timebombState.get() == TimebombState.ValueSet;
    }

    /**
     * @return the currently set timebomb value, or -1 if none is set
     */
    public final int getTimebombCount() {
        // -1 when no countdown is chosen, including after resetAfterSend, cancel, or the Glympse
        // and VoiceNote modes.
        return this.timebombCount;
    }

    /**
     * Sets the listener for click actions.
     * 
     * @param listener the new listener
     */
    public final void setOnActionClickedListener(final ActionClickedListener listener) {
        this.actionListener = listener;
    }

    /**
     * @return true if the lower panel is in any state other than {@link PanelMode#None}, false otherwise
     */
    public final boolean isLowerPanelOpen() {
        return this.lowerPanelMode != PanelMode.None;
    }

    /**
     * Close the lower panel.
     * 
     * @return true if the lower panel state changed, false otherwise
     */
    public final boolean closeLowerPanel() {
        // KeyboardShowing also counts as open, so this closes the soft keyboard too.
        if (this.lowerPanelMode != PanelMode.None) {
            this.setLowerPanel(PanelMode.None);
            // Also stops timebombTask, whose run can switch the panel to Timebomb mode.
            this.timebombTask.stop();
            return true;
        }
        return false;
    }
    
    public final PanelMode getLowerPanelMode() {
        return lowerPanelMode;
    }

    /** Shows the glympse panel with a specific duration. */
    public final void setGlympseWithDuration(final int durationSeconds) {
        // If the mode is already Glympse, setLowerPanel does nothing, and the existing view gets
        // the new duration.
        this.setLowerPanel(PanelMode.Glympse);
        if (this.selectedQuickShareView != null) {
            ((StickerPanel) this.selectedQuickShareView).setDuration(durationSeconds);
        }
    }

    /** Shows the given lower panel mode. */
    public final void setLowerPanel(final PanelMode mode) {
        // Requesting the current mode does nothing, not even a listener callback. After a Keyboard
        // request the stored mode is KeyboardShowing, so a second Keyboard request runs again.
        if (this.lowerPanelMode != mode) {
            // getContext() must be an Activity, or the cast throws ClassCastException.
            Activity activity = (Activity) getContext();

            if (activity != null) {

                PanelMode newPanelMode;

                // With a hardware keyboard the soft keyboard is not shown
                if (mode == PanelMode.Keyboard && UiUtils.hasHardKeyboard(activity)) {
                    // For example, tapping the text field with a hardware keyboard attached closes
                    // any open lower pane instead of raising the soft keyboard.
                    newPanelMode = PanelMode.None;
                } else {
                    newPanelMode = mode;
                }

                boolean hasHardKeyboard = UiUtils.hasHardKeyboard(activity);

                UiLogger.logDebug("EmotionInputPanel.setLowerPanel: new mode=" + newPanelMode + " old mode=" + this.lowerPanelMode + " hasHardKeyboard=" + hasHardKeyboard + " B="
                        + Build.BRAND);

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

                PanelMode oldMode = this.lowerPanelMode;
                // The new mode is stored before the work below. The Keyboard case then overwrites
                // it with KeyboardShowing.
                this.lowerPanelMode = newPanelMode;

                if (oldMode == PanelMode.Keyboard || oldMode == PanelMode.KeyboardShowing) {
                    if (newPanelMode == PanelMode.Emoticon) {
                        // Immediately hide the keyboard
                        imm.restartInput(this.messageInput);
                        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
                    } else {
                        // Leaving the keyboard for None keeps the soft input only when a hardware
                        // keyboard is present. For example, Keyboard to Timebomb hides it, and
                        // KeyboardShowing to None without a hardware keyboard hides it too.
                        if (newPanelMode != PanelMode.None || !hasHardKeyboard) {
                            // Immediately hide the keyboard
                            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
                        }
                    }
                } else {
                    // Restore the extended row that the emoticon picker hid
                    if (oldMode == PanelMode.Emoticon && (alwaysShowLowerPane || hasStickerPicker && attachmentsEnabled)) {
                        // Undoes the Emoticon case's larger height. When the condition is false,
                        // the row stays GONE and the pane keeps its larger height.
                        this.extendedRow.setVisibility(View.VISIBLE);
                        this.lowerPane.getLayoutParams().height = getPanelHeight(getContext());
                    }
                }

                // Every toggle is deselected here, and the case below then selects the one for the
                // new mode.
                this.clearSelection();

                switch (newPanelMode) {
                case Emoticon:

                    this.emoticonButton.setSelected(true);
                    // The pager may already be a child of this pane from an earlier visit.
                    // Removing it first keeps addView from throwing because the child already has
                    // a parent.
                    this.lowerPane.removeAllViews();
                    this.lowerPane.setVisibility(View.VISIBLE);

                    final EmoticonStickerPager pager = this.getEmoticonStickerPager();
                    PickerMode pickerMode;
                    if (!hasStickerPicker) {
                        pickerMode = PickerMode.STICKERS_DISABLED_EMOTICON_DEFAULT;
                    } else if (!this.hasText.get() && !this.attachmentViewShown.get()) {
                        pickerMode = PickerMode.STICKERS_ENABLED_STICKERS_DEFAULT;
                    } else {
                        pickerMode = PickerMode.STICKERS_ENABLED_EMOTICON_DEFAULT;
                    }
                    pager.setPickerMode(pickerMode);
                    pager.setMonitorState(this.hasStickerPicker);
                    this.lowerPane.addView(pager);
                    this.extendedRow.setVisibility(View.GONE);

                    // The row was just set GONE, but getHeight still reports its size from the
                    // last layout pass. The pane therefore grows by the row's former height, for
                    // example 600 + 48 = 648px.
                    this.lowerPane.getLayoutParams().height = getPanelHeight(getContext()) + this.extendedRow.getHeight();
                    // ADJUST_NOTHING keeps the window from resizing for the soft input while the
                    // pane is showing.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    break;
                case Keyboard:
                    // The lower pane is not hidden in this case. onKeyboardHeightChanged hides it
                    // and changes KeyboardShowing to Keyboard when it is called.
                    this.messageInput.requestFocus();
                    imm.restartInput(this.messageInput);
                    imm.showSoftInput(this.messageInput, 0);
                    this.lowerPanelMode = PanelMode.KeyboardShowing;
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
                case Timebomb:
                    this.prepareLowerPane(activity);
                    this.timebombButton.setSelected(true);

                    // Cancel clears the value and closes the pane, and picking a value stores it
                    // as ValueSet. Confirm returns to the keyboard and sends at once when there is
                    // text or an attachment.
                    final TimebombPickerView view = new TimebombPickerView(this.getContext()) {
                        @Override
                        public void onCancel() {
                            EmoticonInputPanel.this.setLowerPanel(PanelMode.None);
                            EmoticonInputPanel.this.setTimebombState(TimebombState.NoValueSet, -1);
                        }

                        @Override
                        public void onValueSelected(final int timebombCount) {
                            EmoticonInputPanel.this.setTimebombState(TimebombState.ValueSet, timebombCount);
                        }

                        @Override
                        public void onConfirm() {
                            EmoticonInputPanel.this.setLowerPanel(PanelMode.Keyboard);
                            if (EmoticonInputPanel.this.actionListener != null && (EmoticonInputPanel.this.hasText.get() || EmoticonInputPanel.this.attachmentViewShown.get())) {
                                // Send right away when there is text or an attachment
                                EmoticonInputPanel.this.actionListener.onSendClicked();
                            }
                        }
                    };
                    // Set default value
                    view.setValue(this.timebombCount);
                    this.lowerPane.addView(view);
                    // With no text typed, the set-time button is relabelled with
                    // R.string.button_ok.
                    if (!this.hasText.get()) {
                        final Button button = (Button) view.findViewById(R.id.ephemeral_picker_set_time);
                        button.setText(this.getResources().getString(R.string.button_ok));
                    }
                    break;
                case None:
                    this.lowerPane.setVisibility(View.GONE);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // With a hardware keyboard, coming to None from any non-keyboard mode calls
                    // showSoftInput.
                    if (hasHardKeyboard && oldMode != PanelMode.Keyboard && oldMode != PanelMode.KeyboardShowing) {
                        imm.showSoftInput(this.messageInput, 0);
                    }
                    break;
                case Glympse:
                    this.prepareLowerPane(activity);
                    this.attachGlympseButton.setSelected(true);
                    // Opening this mode, or VoiceNote, drops any chosen timebomb value.
                    this.setTimebombState(TimebombState.NoValueSet, -1);

                    if (this.actionListener != null) {
                        if (this.selectedQuickShareView != null) {
                            // prepareLowerPane has already removed the old view from the pane.
                            // hide() is only called on it when a listener is set.
                            this.selectedQuickShareView.hide();
                        }
                        this.selectedQuickShareView = this.actionListener.createGlympseView();

                        if (this.selectedQuickShareView != null) {
                            this.lowerPane.addView(this.selectedQuickShareView);
                            this.selectedQuickShareView.show();
                        }
                    }
                    break;

                case VoiceNote:
                    this.prepareLowerPane(activity);
                    this.voiceButton.setSelected(true);
                    this.setTimebombState(TimebombState.NoValueSet, -1);

                    if (this.actionListener != null) {
                        if (this.selectedQuickShareView != null) {
                            this.selectedQuickShareView.hide();
                        }
                        this.selectedQuickShareView = this.actionListener.createVoiceNoteView();

                        if (this.selectedQuickShareView != null) {
                            this.lowerPane.addView(this.selectedQuickShareView);
                            this.selectedQuickShareView.show();
                        } else {
                            UiLogger.logInfo("showVoiceNote: can't show null mSelectedQuickShareView");
                        }
                    }
                    break;

                case Attachment:
                    // Unlike the two modes above, this mode keeps the timebomb value.
                    this.prepareLowerPane(activity);
                    this.attachMoreButton.setSelected(true);

                    if (this.actionListener != null) {
                        if (this.selectedQuickShareView != null) {
                            this.selectedQuickShareView.hide();
                        }
                        this.selectedQuickShareView = this.actionListener.createAttachmentView();

                        if (this.selectedQuickShareView != null) {
                            this.lowerPane.addView(this.selectedQuickShareView);
                            this.selectedQuickShareView.show();
                        }
                    }
                default:
                    break;
                }
                if (this.lowerPanelVisibilityListener != null) {
                    // Gets true for every mode except None. That includes a Keyboard request, even
                    // though the stored mode is then KeyboardShowing.
                    this.lowerPanelVisibilityListener.onLowerPanelVisibilityChanged(newPanelMode != PanelMode.None);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean dispatchKeyEventPreIme(final KeyEvent event) {
        InputMethodManager mgr = (InputMethodManager) this.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Back is seen here before the input method handles it, and only while the input method
        // manager reports an active view.
        if (mgr.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.isLowerPanelOpen()) {
                // In KeyboardShowing or any pane mode, Back closes the panel and is consumed. In
                // Keyboard mode it passes on to the input method. The matching key-up then finds
                // the panel closed and passes on as well.
                if (this.lowerPanelMode != PanelMode.Keyboard) {
                    // Close the Lower Panel
                    this.closeLowerPanel();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /** {@inheritDoc} */
    @Override
    public final void onKeyboardHeightChanged(final int height) {
        if (cachedPanelHeight != height) {
            final int minHeight = (int) this.getContext().getResources().getDimension(R.dimen.input_panel_lower_panel_min_height);
            // Clamps to the minimum height resource. For example, a report of 300 with a minimum
            // of 400 stores 400, and a report of 700 stores 700.
            cachedPanelHeight = height > minHeight ? height : minHeight;
            this.lowerPane.getLayoutParams().height = cachedPanelHeight;
        }
        // Any other mode, None included, becomes Keyboard with the lower pane hidden. No
        // visibility listener call is made.
        if (this.lowerPanelMode != PanelMode.Keyboard) {
            if (this.lowerPanelMode == PanelMode.Emoticon && (alwaysShowLowerPane || this.hasStickerPicker && this.attachmentsEnabled)) {
                this.extendedRow.setVisibility(View.VISIBLE);
            }
            this.lowerPanelMode = PanelMode.Keyboard;
            this.lowerPane.setVisibility(View.GONE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onKeyboardHidden() {
        // Only Keyboard goes to None here. KeyboardShowing, which is set before the first height
        // report, is left as it is.
        if (this.lowerPanelMode == PanelMode.Keyboard) {
            this.setLowerPanel(PanelMode.None);
        }
    }

    /**
     * Shared setup for the Timebomb, Glympse, VoiceNote and Attachment modes. The Emoticon case
     * does the same steps inline.
     */
    private void prepareLowerPane(final Activity activity) {
        this.lowerPane.removeAllViews();
        this.lowerPane.setVisibility(View.VISIBLE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * @return the text entry field
     */
    public final SendEditText getMessageInput() {
        // Null after release.
        return this.messageInput;
    }

    /**
     * Tracks whether the input holds any text.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Any non-empty text counts, so a single space makes hasText true.
            EmoticonInputPanel.this.hasText.set(!TextUtils.isEmpty(s.toString()));
        }
    };

    private final View.OnClickListener timebombClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Only NoValueSet and ValueSet open the picker. The other states show a toast, show
            // the enterprise dialog, or just deselect the clicked view.
            if (EmoticonInputPanel.this.timebombState.get() == TimebombState.NoValueSet || EmoticonInputPanel.this.timebombState.get() == TimebombState.ValueSet) {
                // Change select state
                if (EmoticonInputPanel.this.lowerPanelMode == PanelMode.Timebomb) {
                    EmoticonInputPanel.this.setLowerPanel(PanelMode.Keyboard);
                } else {
                    // Opening goes through timebombTask, so the feature state is checked before
                    // Timebomb mode is shown.
                    EmoticonInputPanel.this.timebombTask.start();
                }
            } else if (EmoticonInputPanel.this.timebombState.get() == TimebombState.OtherPartyUnSupported) {
                UiUtils.showToast(R.string.ephemeral_picker_disabled);
            } else if (EmoticonInputPanel.this.timebombState.get() == TimebombState.EnterpriseDisabled) {
                PassphraseUtil.showEnterpriseDialog((Activity) getContext(), DataStore.Feature.EPHEMERAL);
            } else {
                // Hide and Disabled land here. v is the clicked view, since this listener serves
                // both timebombButton and messageOptionsButton.
                v.setSelected(false);
            }
        }
    };

    private final View.OnClickListener priorityClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Also serves messageOptionsButton in priority mode. setHighPriority updates only
            // priorityButton's selected state.
            setHighPriority(!highPriority.peekValue());
        }
    };

    private final View.OnClickListener optionsClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Animations are set before setDisplayedChild so that this change uses them. Expanding
            // slides up from the bottom, and collapsing slides back down.
            EmoticonInputPanel.this.optionsExpanded = !EmoticonInputPanel.this.optionsExpanded;

            if (EmoticonInputPanel.this.optionsExpanded) {
                EmoticonInputPanel.this.messageOptionsFlipper.setInAnimation(getContext(), R.anim.slide_in_bottom);
                EmoticonInputPanel.this.messageOptionsFlipper.setOutAnimation(getContext(), R.anim.slide_out_top);
                EmoticonInputPanel.this.messageOptionsFlipper.setDisplayedChild(1);
            } else {
                EmoticonInputPanel.this.messageOptionsFlipper.setInAnimation(getContext(), R.anim.slide_in_top);
                EmoticonInputPanel.this.messageOptionsFlipper.setOutAnimation(getContext(), R.anim.slide_out_bottom);
                EmoticonInputPanel.this.messageOptionsFlipper.setDisplayedChild(0);
            }
            EmoticonInputPanel.this.messageOptionsButton.setSelected(EmoticonInputPanel.this.optionsExpanded);
        }
    };

    private final BackgroundTask sendButtonStateTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            // With nothing typed and no attachment, the voice button shows and send is made
            // unclickable, unless sendEnabled. Otherwise the send button shows and is clickable.
            if (!EmoticonInputPanel.this.hasText.get() && !EmoticonInputPanel.this.attachmentViewShown.get()) {
                if (EmoticonInputPanel.this.voiceNoteEnabled) {
                    EmoticonInputPanel.this.voiceSendFlipper.setDisplayedChild(0);
                    // These animations are set after the flip, so they apply to the next change of
                    // child, not this one.
                    EmoticonInputPanel.this.voiceSendFlipper.setInAnimation(getContext(), R.anim.slide_in_bottom);
                    EmoticonInputPanel.this.voiceSendFlipper.setOutAnimation(getContext(), R.anim.slide_out_top);
                }

                EmoticonInputPanel.this.setSendButtonClickable(false);
            } else {
                if (EmoticonInputPanel.this.voiceNoteEnabled) {
                    EmoticonInputPanel.this.voiceSendFlipper.setDisplayedChild(1);
                    EmoticonInputPanel.this.voiceSendFlipper.setInAnimation(getContext(), R.anim.slide_in_top);
                    EmoticonInputPanel.this.voiceSendFlipper.setOutAnimation(getContext(), R.anim.slide_out_bottom);
                }

                EmoticonInputPanel.this.setSendButtonClickable(true);
            }
        }
    };

    private final BackgroundTask messageOptionsUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {

            final MessageOptionsView targetTimebombButton;
            // Picks messageOptionsButton while it acts as the timer, and timebombButton otherwise.
            // timebombButton is null after release, which skips the whole update.
            if (EmoticonInputPanel.this.messageOptionsButton.getIconType() == IconType.TIMER) {
                targetTimebombButton = EmoticonInputPanel.this.messageOptionsButton;
            } else {
                targetTimebombButton = EmoticonInputPanel.this.timebombButton;
            }

            if (targetTimebombButton != null) {
                switch (EmoticonInputPanel.this.timebombState.get()) {
                case Disabled:
                case EnterpriseDisabled:
                    targetTimebombButton.setImageResource(R.drawable.ic_timer_disabled);
                    break;
                case ValueSet:
                    // For ValueSet, the count is pushed to both buttons, not only the target.
                    // NoValueSet and Hide change no icon here.
                    EmoticonInputPanel.this.messageOptionsButton.setValue(EmoticonInputPanel.this.timebombCount);
                    EmoticonInputPanel.this.timebombButton.setValue(EmoticonInputPanel.this.timebombCount);
                    break;
                case OtherPartyUnSupported:
                    targetTimebombButton.setImageResource(R.drawable.ic_timed_message);
                    break;
                default:
                    break;
                }

                updateMessageOptions();
            }
        }
    };
    private final TaskRunner timebombTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            // Returns true whenever the feature is enabled, whether it is enterprise locked or
            // not. Returns false without touching the panel when it is not enabled.
            boolean isShowingControl = false;

            final DataStore.FeatureState state = Alaska.getMainModel().getFeatureState(DataStore.Feature.EPHEMERAL.toString());
            if (state.enabled) {
                isShowingControl = true;
                if (state.enterpriseLocked) {
                    PassphraseUtil.showEnterpriseDialog((Activity) getContext(), DataStore.Feature.EPHEMERAL);
                    EmoticonInputPanel.this.timebombButton.setSelected(false);
                }  else {
                    EmoticonInputPanel.this.setLowerPanel(PanelMode.Timebomb);
                }
            }
            return isShowingControl;
        }
    };

    /**
     * Sets the lower panel visibility listener.
     * @param listener  The new listener.  Can be {@code null}.
     */
    public final void setLowerPanelVisibilityListener(final LowerPanelVisibilityListener listener) {
        this.lowerPanelVisibilityListener = listener;
    }

    public final void setHighPriority(boolean isHigh) {
        this.highPriority.set(isHigh);
        // Reads the value back from the cell instead of using isHigh directly.
        this.priorityButton.setSelected(highPriority.peekValue());
    }

    public final boolean getIsHighPriority() throws TaskException {
        return highPriority.get();
    }

    /**
     * Prepares the controls reset state after the message has been sent.
     */
    public final void resetAfterSend() {
        // Collapse the message options
        if (optionsExpanded) {
            // callOnClick runs the button's current listener. That is optionsClickListener
            // whenever optionsExpanded can be true, because the branches of updateMessageOptions
            // that install another listener also clear the flag.
            this.messageOptionsButton.callOnClick();
        }

        // Priority applies to one message only. Both buttons that can show it are deselected.
        if (highPriority.peekValue()) {
            this.priorityButton.setSelected(false);

            if (this.messageOptionsButton.getIconType() == IconType.PRIORITY) {
                this.messageOptionsButton.setSelected(false);
            }

            // Clear high priority on send
            highPriority.set(false);
        }

        // Priority and timebomb buttons shouldn't retain state when sending the next message
        priorityButton.setEnabled(true);

        if (messageOptionsButton.getIconType() == IconType.PRIORITY) {
            messageOptionsButton.setEnabled(true);
        }

        // A chosen countdown applies to one message only. Disabled, Hide and the other states are
        // kept.
        if (this.timebombState.get() == TimebombState.ValueSet) {
            this.setTimebombState(TimebombState.NoValueSet, -1);
        }
    }

    /**
     * Show or hide message options.
     * 
     * @param visible if true the options are shown
     */
    public final void setShowMessageOptions(final boolean visible) {
        this.showMessageOptions = visible;
        // Applied right away rather than waiting for messageOptionsUpdater to run.
        this.updateMessageOptions();
    }

    public final void setSendButtonClickable(final boolean clickable) {
        // For example, with sendEnabled true, setSendButtonClickable(false) still leaves the
        // button clickable.
        if (this.sendEnabled) {
            this.sendButton.setClickable(true);
        } else {
            this.sendButton.setClickable(clickable);
        }
    }

    /**
     * Set whether the pane is receiving input.
     *
     * @param enabled when true the send button is enabled when inputting text or attachments
     */
    public final void setSendEnabled(final boolean enabled) {
        this.sendEnabled = enabled;
        // messageInput must be non-null, so this cannot be called after release.
        final boolean isEmpty = messageInput.getText().toString().isEmpty();
        if (this.sendEnabled && this.isSendAllowed()) {
            this.sendButton.setEnabled(true);
            this.sendButton.setClickable(true);
        } else if (isEmpty) {
            this.sendButton.setEnabled(false);
            this.sendButton.setClickable(false);
        }
    }

    // ---- The names other screens use for the panel's actions above

    public final void setAttachmentsEnabled(final boolean enabled) {
        // Only the field changes, and extendedRow's visibility is not touched. The field is read
        // by the row-restore checks in setLowerPanel and onKeyboardHeightChanged.
        this.attachmentsEnabled = enabled;
    }

    /** Shows the send button instead of the voice note button, or the other way round. */
    public final void showSendButton(final boolean show) {
        // Child 1 is the send button and child 0 the voice button, the same indexes
        // sendButtonStateTask uses.
        this.voiceSendFlipper.setDisplayedChild(show ? 1 : 0);
    }

    /** Works out the send button and message options again after the screen changed a setting. */
    public final void refresh() {
        // Passes the current sendEnabled back in so that the send button reflects the current text
        // and attachment.
        setSendEnabled(this.sendEnabled);
        updateMessageOptions();
    }

    /**
     * Applies the user's chat settings (the core's "chatSettings"): whether Enter sends, whether
     * timed messages and stickers may be used. A setting the core didn't send keeps the panel's
     * state.
     */
    public final void applySettings(final org.json.JSONObject settings) {
        if (settings.has("enterKeySends")) {
            // The setting is inverted: enterKeySends true turns the new-line override off, so
            // Enter sends.
            setKeyboardEnterAsNewLineOverrideAllowed(!settings.optBoolean("enterKeySends"));
        }
        // Only a false value acts, and it stores Disabled with -1. A true value leaves the current
        // state unchanged.
        if (settings.has("timebombAllowed") && !settings.optBoolean("timebombAllowed")) {
            setTimebombState(TimebombState.Disabled, -1);
        }
        // optBoolean reads a value that is neither a boolean nor a boolean string as false, which
        // turns the sticker picker off.
        if (settings.has("stickersAllowed")) {
            setHasStickerPicker(settings.optBoolean("stickersAllowed"));
        }
    }
}
