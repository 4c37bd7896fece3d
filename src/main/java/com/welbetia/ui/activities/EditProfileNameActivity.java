/*
 * Lets the user edit a display name, and for some targets a description and a picture, for one of
 * four targets taken from the launching intent: the local user, another contact, a group chat, or
 * a group. onCreate picks the target and its EditType, then wires up the toolbar, the keyboard
 * Done action, the revert icons, the emoticon picker and the length limits, and finally starts
 * populateTask. populateTask fills the fields and records originalName and description. Saving,
 * from the toolbar or the Done key, validates the name, sends it to the model matching editType,
 * sends the description if it changed, then finishes. The emoticonPickerVisible flag is shared by
 * the picker toggles, the focus listener and hideEmoticonPicker, and group picture choices come
 * back through onActivityResult.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.EmoticonPicker;
import com.welbetia.ui.InlineImageEditText;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.inlineimage.InlineImageRenderer;
import com.welbetia.util.image.ImageUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人信息:如昵称
 */
public class EditProfileNameActivity extends BaseActivity {

    /**
     * Chooses where edits are sent and which views are shown. OWNER is the local user and CONTACT
     * is any other user, both set from user_uri. MPC is a conversation from mpc_uri. For group_uri
     * the constant is parsed from the group_edit_type extra.
     */
    enum EditType {
        OWNER, MPC, CONTACT, GROUP
    }

    /**
     * Created during onCreate on the main thread, so the delayed picker and relayout runnables
     * posted here run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Only assigned in the user_uri branch; it stays null for MPC and GROUP, so only the CONTACT
     * and OWNER paths may call get() on it.
     */
    private Loader<Contact2> contactLoader;

    /**
     * Shows the participant count of a group chat; only filled in the MPC branch of populateTask.
     */
    private TextView chatIconTextView;
    private View changePictureView;
    ViewGroup rootLayout;
    /**
     * Visible while a field has focus and the picker is closed; hidden while the picker is open.
     */
    LinearLayout emoticonButtonArea;//表情
    /**
     * Shown together with the picker and hidden again by hideEmoticonPicker.
     */
    LinearLayout keyboardButtonArea;
    EmoticonPicker emoticonPicker;
    /**
     * Tracks whether the emoticon picker is open; both toggle buttons and hideEmoticonPicker decide from
     * it.
     */
    boolean emoticonPickerVisible = false;

    private InlineImageEditText nameEdit;
    private InlineImageEditText descriptionEdit;
    private AvatarView avatarView;

    /**
     * Set only for GROUP; every group request and the group picture change use it.
     */
    private String groupUri;
    /**
     * Holds the user uri for OWNER and CONTACT, but the conversation uri for MPC.
     */
    private String userUri;
    /**
     * The name as loaded by populateTask, taken before any truncation; nameWatcher compares
     * against it and the revert icon restores it. It stays null if the target does not exist.
     */
    private String originalName;
    /**
     * The loaded description, set for GROUP and OWNER only; on save a null value is treated as ""
     * when checking for a change.
     */
    private String description;
    /**
     * Default used until onCreate reads the intent; onRestoreInstanceState may overwrite it later.
     */
    private EditType editType = EditType.CONTACT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile_name);
        getComponent3().inject(this);

        // The extras are checked in order user_uri, mpc_uri, group_uri, so the first one present
        // decides the target.
        if (getIntent().hasExtra("user_uri")) {
            userUri = getIntent().getStringExtra("user_uri");
            // Matching the main model's local uri marks the target as the signed-in user, which
            // enables the status message and disables the revert icons.
            if (userUri.equals(Alaska.getMainModel().localUri())) {// 判断是不是自己
                editType = EditType.OWNER;
            } else {
                editType = EditType.CONTACT;
            }
            // The loader is read by populateTask to fill the fields and again on save to compare
            // the new name with the contact's displayName.
            contactLoader = new Loader<Contact2>((byte) 0) {

                @Override
                protected Contact2 compute() throws TaskException {
                    return Alaska.getMainModel().getContact(userUri);
                }
            };
        } else if (getIntent().hasExtra("mpc_uri")) {// 聊天室
            // A group chat reuses userUri for its conversation uri, so save and populateTask pass
            // that value to getConversation.
            userUri = getIntent().getStringExtra("mpc_uri");
            editType = EditType.MPC;
        } else if (getIntent().hasExtra("group_uri")) {
            groupUri = getIntent().getStringExtra("group_uri");

            // A missing or empty group_edit_type logs and finishes; the return skips all view
            // setup below.
            if (!getIntent().hasExtra("group_edit_type") || TextUtils.isEmpty(getIntent().getStringExtra("group_edit_type"))) {
                AppLogger.logGestureEvent("unknown group edit type", getClass());
                finish();
                return;
            }
            // valueOf throws IllegalArgumentException unless the extra is exactly one of the four
            // constant names.
            editType = EditType.valueOf(getIntent().getStringExtra("group_edit_type"));
        } else {
            // With none of the known extras there is nothing to edit, so the activity closes
            // before touching any view.
            finish();
            return;
        }

        rootLayout = (ViewGroup) findViewById(R.id.activity_edit_profile_name_root);
        if (rootLayout != null) {
            // Touching empty space on the root hides the keyboard (see mOnRootTouchListener).
            rootLayout.setOnTouchListener(mOnRootTouchListener);
        }

        ButtonToolbar toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        // Group chats get a "chat subject" title; every other target uses the generic edit-profile
        // title.
        int buttonLabel = editType == EditType.MPC ? R.string.team_care_chat_subject : R.string.edit_profile;

        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(buttonLabel));
            toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            toolbar.setPositiveButtonEnabled(true);
            toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save handler; the name is trimmed, so a field of only spaces counts as
                    // empty.
                    String newName = nameEdit.getText().toString().trim();
                    if (editType == EditType.CONTACT || editType == EditType.OWNER) {
                        // For CONTACT and OWNER, each emoticon code whose map value is non-empty
                        // is replaced by that value. If any code is still present afterwards, for
                        // example one whose value is "", the name is rejected. The empty check
                        // runs only when the name held no code at all.
                        if (InlineImageRenderer.hasInlineImages(newName)) {//表情目前是编码形式，需要转变为可显示的表情
                            InlineImageRenderer renderer = InlineImageRenderer.getInstance(EditProfileNameActivity.this);
                            for (Map.Entry<?, ?> entry : renderer.emoticonMap.entrySet()) {
                                Object icon = entry.getValue();
                                if (newName.contains((String) entry.getKey()) && !"".equals(icon.toString())) {
                                    newName = newName.replace(entry.getKey().toString(), icon.toString());
                                }
                            }
                            if (InlineImageRenderer.hasInlineImages(newName)) {
                                nameEdit.setError(getResources().getString(R.string.profile_display_name_invalid));
                                return;
                            }
                        } else {
                            if (TextUtils.isEmpty(newName)) {
                                nameEdit.setError(getResources().getString(R.string.profile_display_name_invalid_empty));
                                return;
                            }
                        }

                    } else if (editType == EditType.MPC) {
                        // Group chats and groups only reject an empty subject or name; their
                        // inline codes are sent unchanged.
                        if (newName.isEmpty()) {
                            nameEdit.setError(getResources().getString(R.string.invalid_chat_subject_name));
                            return;
                        }
                    } else if (editType == EditType.GROUP) {
                        if (newName.isEmpty()) {
                            nameEdit.setError(getResources().getString(R.string.invalid_group_name));
                            return;
                        }
                    }

                    if (newName != null) {
                        // The local user's name goes straight to the main model; no JSON list is
                        // built.
                        if (editType == EditType.OWNER) {//拥有者
                            Alaska.getMainModel().setProfileName(newName);//设置名字
                        } else if (editType == EditType.CONTACT) {//联系人信息编辑
                            // If the typed name equals the contact's own displayName, an empty
                            // nickname is sent instead. For example, with displayName "Ann" and
                            // field "Ann", the request carries nickname "".
                            String nickname = contactLoader.get().displayName;
                            if (newName.equals(nickname)) {
                                newName = "";
                            }
                            // Builds a one-element change list keyed by the user uri and sends it
                            // as a "user" list change.
                            JSONObject jObject = new JSONObject();
                            final List<JSONObject> list = new LinkedList<JSONObject>();
                            try {
                                list.add(jObject
                                        .put("nickname", newName)
                                        .put("uri", userUri));
                                Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(list, "user"));
                            } catch (JSONException e) {
                                AppLogger.logError(e);
                            }

                        } else if (editType == EditType.GROUP) {//群编辑
                            // Group renames go through the group request builder of the other app
                            // model rather than the main model.
                            JSONObject jObject = new JSONObject();
                            final List<JSONObject> list = new LinkedList<JSONObject>();
                            try {
                                list.add(jObject
                                        .put("uri", groupUri)
                                        .put("name", newName));
                                Alaska.getAppModels().getBbidModel().send(ContactStore.GroupRequestBuilder.requestListChange(list, "group"));
                            } catch (JSONException e) {
                                AppLogger.logError(e);
                            }
                        } else {//聊天室编辑
                            // The conversation is looked up again at save time, and a request is
                            // sent only when the subject really differs from the current one.
                            Conversation conversation = Alaska.getMainModel().getConversation(userUri);
                            if (!newName.equals(conversation.subject)) {
                                JSONObject jObject = new JSONObject();
                                final List<JSONObject> list = new LinkedList<JSONObject>();
                                try {
                                    jObject.put("conversationUri", userUri);
                                    jObject.put("subject", newName);
                                    list.add(jObject);
                                    Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(list, "conversation"));
                                } catch (JSONException e) {
                                    AppLogger.logError(e);
                                }
                            }
                        }
                    }

                    // Group chats have no description, so this whole block is skipped for MPC.
                    if (editType != EditType.MPC) {
                        //聊天室没有描述
                        String desc = descriptionEdit.getText().toString().trim();
                        // The trimmed text is compared with the loaded description, with null read
                        // as "". For CONTACT the description is never loaded, so an empty field
                        // sends nothing.
                        if (!desc.equals(description == null ? "" : description) && desc != null) {
                            // GROUP sends a group description change; OWNER, or any other non-MPC
                            // type, sets the user's status message.
                            if (editType == EditType.GROUP) {
                                JSONObject jObject = new JSONObject();
                                final List<JSONObject> list = new LinkedList<JSONObject>();
                                try {
                                    list.add(jObject
                                            .put("uri", groupUri)
                                            .put("description", desc));
                                    Alaska.getAppModels().getBbidModel().send(ContactStore.GroupRequestBuilder.requestListChange(list, "group"));
                                } catch (JSONException e) {
                                    AppLogger.logError(e);
                                }
                            } else {
                                Alaska.getMainModel().setStatusMessage(desc);
                            }
                        }
                    }
                    // Finishes right after sending, without waiting for any reply from the models.
                    finish();
                }
            });
        }

        setupToolbar(toolbar);

        nameEdit = (InlineImageEditText) findViewById(R.id.profile_display_name);
        descriptionEdit = (InlineImageEditText) findViewById(R.id.profile_display_description);
        chatIconTextView = (TextView) findViewById(R.id.chat_icon_textview);

        //昵称设置
        if (nameEdit != null) {
            // Both fields share focusChangeListener, which shows the emoticon area on focus and
            // closes the picker on blur.
            nameEdit.setOnFocusChangeListener(focusChangeListener);
            // Makes the keyboard show a Done action, handled by the listener below.
            nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Treats IME Done, or a raw Enter key event, as save and runs the same checks
                    // and requests as the toolbar button, so any change to the save rules has to
                    // be made in both places. Other actions return false and keep their default
                    // handling.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || ((actionId == EditorInfo.IME_NULL) && (event != null)
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        // Trimmed the same way as in the toolbar handler.
                        String newName = nameEdit.getText().toString().trim();
                        if (editType == EditType.CONTACT || editType == EditType.OWNER) {
                            if (InlineImageRenderer.hasInlineImages(newName)) {
                                InlineImageRenderer renderer = InlineImageRenderer.getInstance(EditProfileNameActivity.this);
                                for (Map.Entry<?, ?> entry : renderer.emoticonMap.entrySet()) {
                                    Object icon = entry.getValue();
                                    if (newName.contains((String) entry.getKey()) && !"".equals(icon.toString())) {
                                        newName = newName.replace(entry.getKey().toString(), icon.toString());
                                    }
                                }
                                if (InlineImageRenderer.hasInlineImages(newName)) {
                                    nameEdit.setError(getResources().getString(R.string.profile_display_name_invalid));
                                    // Returning true after setting the error consumes the action,
                                    // so the activity stays open and the error stays visible.
                                    return true;
                                }
                            } else {
                                if (TextUtils.isEmpty(newName)) {
                                    nameEdit.setError(getResources().getString(R.string.profile_display_name_invalid_empty));
                                    // An empty name with no inline codes is rejected here, as on
                                    // the toolbar path.
                                    return true;
                                }
                            }

                        } else if (editType == EditType.MPC) {
                            if (newName.isEmpty()) {
                                nameEdit.setError(getResources().getString(R.string.invalid_chat_subject_name));
                                return true;
                            }
                        } else if (editType == EditType.GROUP) {
                            if (newName.isEmpty()) {
                                nameEdit.setError(getResources().getString(R.string.invalid_group_name));
                                return true;
                            }
                        }

                        if (newName != null) {
                            if (editType == EditType.OWNER) {
                                Alaska.getMainModel().setProfileName(newName);
                            } else if (editType == EditType.CONTACT) {
                                // Same nickname rule as the toolbar save: a name equal to
                                // displayName is sent as "".
                                String nickname = contactLoader.get().displayName;
                                if (newName.equals(nickname)) {
                                    newName = "";
                                }
                                JSONObject jObject = new JSONObject();
                                final List<JSONObject> list = new LinkedList<JSONObject>();
                                try {
                                    list.add(jObject
                                            .put("nickname", newName)
                                            .put("uri", userUri));
                                    Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(list, "user"));
                                } catch (JSONException e) {
                                    AppLogger.logError(e);
                                }

                            } else if (editType == EditType.GROUP) {
                                JSONObject jObject = new JSONObject();
                                final List<JSONObject> list = new LinkedList<JSONObject>();
                                try {
                                    list.add(jObject
                                            .put("uri", groupUri)
                                            .put("name", newName));
                                    // Group rename is sent through the group request builder, as
                                    // on the toolbar path.
                                    Alaska.getAppModels().getBbidModel().send(ContactStore.GroupRequestBuilder.requestListChange(list, "group"));
                                } catch (JSONException e) {
                                    AppLogger.logError(e);
                                }
                            } else {
                                Conversation conversation = Alaska.getMainModel().getConversation(userUri);
                                // Only a changed subject produces a conversation change request.
                                if (!newName.equals(conversation.subject)) {
                                    JSONObject jObject = new JSONObject();
                                    final List<JSONObject> list = new LinkedList<JSONObject>();
                                    try {
                                        jObject.put("conversationUri", userUri);
                                        jObject.put("subject", newName);
                                        list.add(jObject);
                                        Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(list, "conversation"));
                                    } catch (JSONException e) {
                                        AppLogger.logError(e);
                                    }
                                }
                            }
                        }

                        if (editType != EditType.MPC) {
                            String desc = descriptionEdit.getText().toString().trim();
                            // The description change test matches the toolbar path, with a null
                            // description read as "".
                            if (!desc.equals(description == null ? "" : description) && desc != null) {
                                if (editType == EditType.GROUP) {
                                    JSONObject jObject = new JSONObject();
                                    final List<JSONObject> list = new LinkedList<JSONObject>();
                                    try {
                                        list.add(jObject
                                                .put("uri", groupUri)
                                                .put("description", desc));
                                        Alaska.getAppModels().getBbidModel().send(ContactStore.GroupRequestBuilder.requestListChange(list, "group"));
                                    } catch (JSONException e) {
                                        AppLogger.logError(e);
                                    }
                                } else {
                                    Alaska.getMainModel().setStatusMessage(desc);
                                }
                            }
                        }
                        // Closes after sending, and true marks the editor action as handled.
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            // Keeps the revert icon in sync with whether the name differs from originalName.
            nameEdit.addTextChangedListener(nameWatcher);
            // The revert tap is not installed for OWNER, and nameWatcher never shows the icon for
            // OWNER either.
            if (editType != EditType.OWNER) {
                nameEdit.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Index 2 of the compound drawables is the right-hand one, in left,
                            // top, right, bottom order.
                            Drawable drawable = nameEdit.getCompoundDrawables()[2];
                            //如果右边没有图片，不再处理
                            if (drawable == null) {
                                return false;
                            }
                            //如果没有点到右边的图片，不再处理
                            if (event.getRawX() < nameEdit.getRight() - drawable.getBounds().width()) {
                                return false;
                            }
                            AppLogger.logGestureEvent("revert nickname clicked", EditProfileNameActivity.class);
                            // Restoring originalName fires nameWatcher, which removes the icon
                            // once the trimmed text matches again; the selection puts the cursor
                            // at the end.
                            nameEdit.setText(originalName);
                            nameEdit.setSelection(nameEdit.length());
                            return true;
                        }

                        return false;
                    }
                });
            }
        }

        //个人状态描述设置
        if (descriptionEdit != null) {
            descriptionEdit.setOnFocusChangeListener(focusChangeListener);
            // Same revert tap for the description field, restoring the loaded description; it acts
            // only if the field has a right drawable.
            if (editType != EditType.OWNER) {
                //如果不是编辑自己的信息，就给descriptionEdit也添加onTouchListener事件
                descriptionEdit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Drawable drawable = descriptionEdit.getCompoundDrawables()[2];
                            //如果右边没有图片，不再处理
                            if (drawable == null) {
                                return false;
                            }
                            //如果没有点到右边的图片，不再处理
                            if (event.getRawX() < nameEdit.getRight() - drawable.getBounds().width()) {
                                return false;
                            }
                            AppLogger.logGestureEvent("revert nickname clicked", EditProfileNameActivity.class);
                            // For CONTACT the description is still null here, so the field is set
                            // to empty.
                            descriptionEdit.setText(description);
                            descriptionEdit.setSelection(descriptionEdit.length());
                            return true;
                        }

                        return false;
                    }
                });
            }

        }

        // Defaults for OWNER and CONTACT are 64 and 160. GROUP uses 20 and 96, and MPC raises the
        // name limit to 128. populateTask truncates loaded names to the same limits.
        int nameMaxLength = 64;//昵称最大长度
        int descriptionMaxLength = 160;//个人状态描述最大长度
        if (editType == EditType.GROUP) {
            nameMaxLength = 20;
            descriptionMaxLength = 96;
        } else if (editType == EditType.MPC) {
            nameMaxLength = 128;
        }
        // The limits chosen above are attached to both fields in one place.
        MaxLengthWatcher.attachTo(nameEdit, nameMaxLength);
        MaxLengthWatcher.attachTo(descriptionEdit, descriptionMaxLength);
        avatarView = (AvatarView) findViewById(R.id.edit_profile_avatarview);
        changePictureView = findViewById(R.id.edit_profile_change_picture);
        // OWNER opens the profile icon source screen with no result expected. GROUP asks for a
        // result with request code 1, which is handled in onActivityResult. CONTACT and MPC hide
        // this view further down.
        if (changePictureView != null) {
            changePictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logGestureEvent("changePictureView Clicked", EditProfileNameActivity.class);
                    if (editType == EditType.OWNER) {
                        Intent i = new Intent(EditProfileNameActivity.this, ProfileIconSourceActivity.class);
                        startActivity(i);
                    }
                    if (editType == EditType.GROUP) {
                        Intent i = new Intent(EditProfileNameActivity.this, GroupsIconActivity.class);
                        startActivityForResult(i, 1);
                    }
                }
            });
        }

        keyboardButtonArea = (LinearLayout) findViewById(R.id.keyboard_button_area);
        emoticonButtonArea = (LinearLayout) findViewById(R.id.emoticon_button_area);
        if (emoticonButtonArea != null) {
            // The emoticon area starts hidden and appears only when a field gains focus.
            emoticonButtonArea.setVisibility(View.GONE);
        }

        emoticonPicker = (EmoticonPicker) findViewById(R.id.emoticon_picker);
        // The picked emoticon goes into whichever field has focus. If neither field has focus, the
        // value is dropped but the picker still closes and the keyboard is shown again.
        emoticonPicker.setEmoticonPickerListener(new EmoticonPicker.EmoticonPickerListener() {
            @Override
            public void onEmoticonSelected(String value) {
                if (nameEdit != null && nameEdit.isFocused()) {
                    EmoticonPicker.insert(nameEdit, value);
                } else if (descriptionEdit != null && descriptionEdit.isFocused()) {
                    EmoticonPicker.insert(descriptionEdit, value);
                }
                hideEmoticonPicker();
                emoticonButtonArea.setVisibility(View.VISIBLE);
                UiUtils.showKeyboard(EditProfileNameActivity.this);
            }
        });

        ImageButton emoButton = (ImageButton) findViewById(R.id.emoticon_button);
        if (emoButton != null) {
            emoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logGestureEvent("emoticonButton Clicked", EditProfileNameActivity.class);
                    // When the picker is open, this button closes it and brings the keyboard back.
                    if (emoticonPickerVisible) {
                        hideEmoticonPicker();
                        emoticonButtonArea.setVisibility(View.VISIBLE);
                        UiUtils.showKeyboard(EditProfileNameActivity.this);
                    } else {
                        // Otherwise the keyboard is hidden first, and the picker is shown 200 ms
                        // later.
                        UiUtils.hideKeyboard(EditProfileNameActivity.this);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecks the flag so that a second tap inside the 200 ms window
                                // does not run the show steps twice.
                                if (emoticonPickerVisible) {
                                    return;
                                }
                                emoticonPickerVisible = true;
                                emoticonPicker.setVisibility(View.VISIBLE);
                                keyboardButtonArea.setVisibility(View.VISIBLE);
                                emoticonButtonArea.setVisibility(View.GONE);

                                // Asks the root to measure again so the picker gets its space.
                                rootLayout.requestLayout();
                            }
                        }, 200);

                    }
                }
            });
        }

        // Closes the picker and restores the emoticon area, without asking for the keyboard.
        keyboardButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mKeyboardButtonArea Clicked", EditProfileNameActivity.class);
                hideEmoticonPicker();
                emoticonButtonArea.setVisibility(View.VISIBLE);
            }
        });

        // Tapping this area only hides the keyboard; the picker opens through the emoticon button.
        emoticonButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mEmoticonButtonArea Clicked", EditProfileNameActivity.class);
                UiUtils.hideKeyboard(EditProfileNameActivity.this);
            }
        });


        // Same toggle logic as the emoticon button: close the picker and show the keyboard, or
        // hide the keyboard and open the picker after 200 ms.
        ImageButton keyButton = (ImageButton) findViewById(R.id.keyboard_button);
        if (keyButton != null) {
            keyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logGestureEvent("mKeyboardButton Clicked", EditProfileNameActivity.class);
                    if (emoticonPickerVisible) {
                        hideEmoticonPicker();
                        emoticonButtonArea.setVisibility(View.VISIBLE);
                        UiUtils.showKeyboard(EditProfileNameActivity.this);
                    } else {
                        UiUtils.hideKeyboard(EditProfileNameActivity.this);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (emoticonPickerVisible) {
                                    return;
                                }
                                emoticonPickerVisible = true;
                                emoticonPicker.setVisibility(View.VISIBLE);
                                keyboardButtonArea.setVisibility(View.VISIBLE);
                                emoticonButtonArea.setVisibility(View.GONE);
                                rootLayout.requestLayout();
                            }
                        }, 200);
                    }
                }
            });
        }

        // For every type except MPC the avatar is shown. CONTACT hides the change-picture control,
        // and the description field is made visible only for OWNER and GROUP.
        if (editType != EditType.MPC) {
            avatarView.setVisibility(View.VISIBLE);
            if (editType == EditType.CONTACT && changePictureView != null) {
                changePictureView.setVisibility(View.GONE);
            }
            if (descriptionEdit != null && editType != EditType.CONTACT) {
                descriptionEdit.setVisibility(View.VISIBLE);
            }
        } else {//聊天室没有图片变化按钮
            // Group chats show the participant-count layout instead of any picture control.
            changePictureView.setVisibility(View.GONE);
            View chatLayout = findViewById(R.id.chat_icon_layout);
            if (chatLayout != null) {
                chatLayout.setVisibility(View.VISIBLE);
            }
        }
        // Loads the current values into the fields; onResume starts this task again, and onPause
        // stops it.
        populateTask.start();//获取当前用户信息(个人基本信息和mpc的信息)
    }

    /**
     * 根布局的触摸监听
     */
    private final View.OnTouchListener mOnRootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            AppLogger.logGestureEvent("mOnRootTouchListener onTouch", EditProfileNameActivity.class);
            // Only ACTION_DOWN hides the keyboard, and returning false leaves the touch
            // unconsumed.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                UiUtils.hideKeyboard(EditProfileNameActivity.this, true);
            }
            return false;
        }
    };

    /**
     * 表情的隐藏
     */
    private void hideEmoticonPicker() {
        // Does nothing when the picker is already closed. The flag is cleared first, and the
        // relayout is posted 200 ms later. Callers decide the emoticon area's visibility
        // themselves.
        if (emoticonPickerVisible) {
            emoticonPickerVisible = false;
            emoticonPicker.setVisibility(View.GONE);
            keyboardButtonArea.setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootLayout.requestLayout();
                }
            }, 200);
        }
    }

    /**
     * For each type this task loads the source object and returns early, leaving the fields empty,
     * unless it exists. It then sets hints, records originalName and description, and trims the
     * loaded name to that type's limit before putting it in the field.
     */
    private BackgroundTask populateTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            String name;
            if (editType == EditType.MPC) {
                Conversation chat = Alaska.getMainModel().getConversation(userUri);
                // A group chat that is not confirmed as existing leaves everything unset,
                // including originalName.
                if (chat.exists != TriState.YES) {
                    return;
                }
                if (chatIconTextView != null) {
                    // The participant count is shown as plain text.
                    chatIconTextView.setText(String.valueOf(chat.participants.size()));
                }
                nameEdit.setHint(R.string.team_care_chat_subject);
                name = chat.subject;
                // Recorded before truncation. For example, a 150-character subject fills the field
                // with only its first 128 characters, so nameWatcher sees a difference and shows
                // the revert icon.
                originalName = name;
                if (name.length() > 128) {
                    name = name.substring(0, 128);
                }
            } else if (editType == EditType.GROUP) {
                Group group = Alaska.getAppModels().getBbidModel().getGroup(groupUri);
                if (group.exists != TriState.YES) {
                    return;
                }
                name = group.name;
                // Groups also record their description, which is later compared on save and
                // restored by the revert tap.
                originalName = group.name;
                description = group.description;
                nameEdit.setHint(R.string.groupsDefaultName);
                descriptionEdit.setHint(R.string.groups_description);
                if (avatarView != null) {
                    avatarView.setContent(group);
                }
                // Matches the 20-character group name limit applied in onCreate.
                if (name.length() > 20) {
                    name = name.substring(0, 20);
                }
            } else {
                Contact2 contact = contactLoader.get();
                if (contact.exists != TriState.YES) {
                    return;
                }
                if (avatarView != null) {
                    avatarView.setContent(contact);
                }
                // The field is filled with the formatted raw display name, while originalName
                // holds displayName, so the revert icon compares against displayName.
                name = MessageFormatter.rawDisplayName(contact);
                originalName = contact.displayName;
                nameEdit.setHint(R.string.display_name);
                // Only the local user has a status message; for CONTACT the description stays
                // null.
                if (editType == EditType.OWNER) {
                    descriptionEdit.setHint(R.string.title_activity_change_status);
                    description = Alaska.getMainModel().getMyUser().statusMessage;
                }
                if (name.length() > 64) {
                    name = name.substring(0, 64);
                }
            }
            nameEdit.setText(name);
            // Leaves the description field untouched when there is no description.
            if (!TextUtils.isEmpty(description) && descriptionEdit != null) {
                descriptionEdit.setText(description);
            }
            // Uses the possibly truncated length, so the cursor lands at the end of the text that
            // was set.
            nameEdit.setSelection(name.length());
        }
    };

    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus closes the picker and hides the emoticon area; gaining focus shows the
            // area and the keyboard.
            if (!hasFocus) {
                hideEmoticonPicker();
                emoticonButtonArea.setVisibility(View.GONE);
            } else {
                emoticonButtonArea.setVisibility(View.VISIBLE);
                UiUtils.showKeyboard(EditProfileNameActivity.this);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores userUri and the editType name under the key "user_is_self" for
        // onRestoreInstanceState.
        savedInstanceState.putString("user_uri", userUri);
        savedInstanceState.putString("user_is_self", editType.toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        userUri = savedInstanceState.getString("user_uri");
        // Runs after onCreate, so the saved type overrides the one chosen from the intent; valueOf
        // throws if the saved string is not a constant name.
        editType = EditType.valueOf(savedInstanceState.getString("user_is_self"));
    }

    @Override
    protected void onPause() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard using nameEdit's window token before the activity leaves the
        // foreground.
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

        if (populateTask != null) {
            // Stops loading while paused; onResume starts it again.
            populateTask.stop();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (nameEdit != null) {
            // Detaches the watcher before dropping the reference.
            nameEdit.removeTextChangedListener(nameWatcher);
            nameWatcher = null;
        }

        if (populateTask != null) {
            populateTask.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus on the name field fires focusChangeListener, which shows the emoticon area and the
        // keyboard.
        nameEdit.requestFocus();

        if (populateTask != null) {
            populateTask.start();
        }
        UiUtils.showKeyboard(EditProfileNameActivity.this);
    }

    /**
     * After each edit for non-OWNER targets, compares the trimmed name with originalName and sets
     * ic_restore as the right drawable only when they differ. For example, with originalName
     * "Team", the text "Team " trims to a match and shows no icon. The revert touch listener
     * relies on this drawable.
     */
    private TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (editType != EditType.OWNER) {
                //不是个人信息编辑
                boolean nicknameChanged = !TextUtils.equals(nameEdit.getText().toString().trim(), originalName);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, nicknameChanged ? R.drawable.ic_restore : 0, 0);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Defaults of 0 and "" are used whenever data is null or the matching extra is absent.
        int groupIconPosition = 0;
        int groupIconResId = 0;
        String path = "";
        if (data != null) {
            // Code 200 carries a built-in icon: its resource id is shown in the avatar, and its
            // position is what gets sent.
            if (resultCode == 200) {//内置的图片
                groupIconResId = data.getIntExtra("group_icon_resource_id", 0);
                avatarView.setContent(groupIconResId);
                groupIconPosition = data.getIntExtra("group_icon_position", 0);
            } else if (resultCode == 300) {//本地的图片
                path = data.getStringExtra("picture_location");
                if (path != null) {
                    Log.i("GroupsIconActivity", "Data is =>" + path);
                    if (!TextUtils.isEmpty(path)) {
                        avatarView.setContent(ImageUtil.decodeDownsampledFile(path));
                    }
                } else {
                    path = "";
                }
            }

        }
        // requestCode is not checked here. Code 200 sends the icon position as a string in a group
        // change. Codes 300 and 500 send a picture change with path, which stays "" for 500 or
        // when no path came back. Any other code sends nothing.
        try {
            JSONObject jObject = new JSONObject();
            List<JSONObject> list = new LinkedList<JSONObject>();
            if (resultCode == 200) {
                list.add(jObject
                        .put("uri", groupUri)
                        .put("icon", String.valueOf(groupIconPosition)));
                Alaska.getAppModels().getBbidModel().send(ContactStore.GroupRequestBuilder.requestListChange(list, "group"));
            } else if (resultCode == 300 || resultCode == 500) {
                Alaska.getAppModels().getBbidModel().send(ContactStore.GroupRequestBuilder.groupPictureChange(path, groupUri).build());
            }
        } catch (JSONException e) {
            AppLogger.logError(e);
        }

    }
}
