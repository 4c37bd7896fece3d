/*
 * Screen for creating a group: it collects a name, a description, the invite permission, an icon
 * and optional passphrase protection, then sends one group-create request through ContactStore and
 * waits for the service's reply. Saving tags the request with a fresh cookie, registers
 * groupCreateListener on the service event hub and shows a progress view. The listener matches
 * replies by that cookie and either restores the form on a groupCreateError or opens the new
 * group's conversation on listAdd. updateCreateButton recomputes the save button's state whenever
 * the name, the protection switch or the passphrase changes. The icon choice returns through
 * onActivityResult as either a preset icon position or an image path, and which one is set decides
 * the request variant.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.models.GroupCreateEvent;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.PassphraseEditTextView;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class NewGroupActivity extends BaliWatchedActivity {
    /**
     * Request code for GroupsIconActivity. onActivityResult then tells its result codes apart.
     */
    private static final int ACTIVITY_REQUEST_GROUP_ICON = 1;

    private SwitchCompat allowMembersSwitch;
    private ButtonToolbar buttonToolbar;
    private ImageButton groupIconButton;
    private EditText groupNameField;
    private EditText groupDescriptionField;

    private boolean allowMembersInvite;
    /**
     * Position of a preset icon chosen in GroupsIconActivity. It is sent only while groupIconPath
     * is still empty.
     */
    private long groupIconPosition;
    /**
     * An empty string means no image file was picked. A picked file's path replaces the preset
     * position in the request.
     */
    private String groupIconPath = "";
    /**
     * Shared client used both to send the create request and to reach the service event hub that
     * delivers the reply.
     */
    final ContactStore client = Alaska.getBbidModel();
    private View progressBarView;
    /**
     * Correlation key for the request in flight. It is set on each save tap and compared with the
     * cookie in the incoming events.
     */
    private String pendingCookie;

    private TextView protectedGroupDetails;
    private SwitchCompat protectedGroupSwitch;
    private TextView passphraseLabel;
    private PassphraseEditTextView passphraseField;
    private TextView passphraseDetails;

    private Drawable protectedIcon;
    private Drawable unprotectedIcon;

    /**
     * The plugins are registered at construction, before any lifecycle callback of this activity
     * runs.
     */
    public NewGroupActivity() {
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        allowMembersSwitch = (SwitchCompat) findViewById(R.id.allow_members_invite);

        if (allowMembersSwitch != null) {
            allowMembersSwitch.setChecked(true);
        }

        groupIconButton = (ImageButton) findViewById(R.id.groupIconButton);

        groupNameField = (EditText) findViewById(R.id.groupName);
        MaxLengthWatcher.attachTo(groupNameField, 20);

        groupDescriptionField = (EditText) findViewById(R.id.groupDescription);
        MaxLengthWatcher.attachTo(groupDescriptionField, 96);

        allowMembersInvite = true;

        progressBarView = findViewById(R.id.progress_bar_view);

        protectedGroupSwitch = (SwitchCompat) findViewById(R.id.protected_group_switch);
        protectedGroupDetails = (TextView) findViewById(R.id.protected_group_details);
        passphraseLabel = (TextView) findViewById(R.id.passphrase_label);
        passphraseField = (PassphraseEditTextView) findViewById(R.id.group_passphrase_field);
        passphraseDetails = (TextView) findViewById(R.id.group_passphrase_details);

        // Both icons get explicit bounds because setCompoundDrawables draws a drawable at its own
        // bounds and does not size it the way the WithIntrinsicBounds variant does.
        protectedIcon = PassphraseUtil.getProtectedIcon(this, true);
        unprotectedIcon = PassphraseUtil.getProtectedIcon(this, false);
        protectedIcon.setBounds(0, 0, protectedIcon.getIntrinsicWidth(), protectedIcon.getIntrinsicHeight());
        unprotectedIcon.setBounds(0, 0, unprotectedIcon.getIntrinsicWidth(), unprotectedIcon.getIntrinsicHeight());

        // The listener is attached before setChecked(true). A change to checked then runs it,
        // which applies the icon, the details text and the button state.
        protectedGroupSwitch.setOnCheckedChangeListener(protectedCheckListener);
        protectedGroupSwitch.setChecked(true);
        // The passphrase is filled in before isAutoPassphrase is checked below. isAutoPassphrase
        // needs a valid passphrase in the field, so swapping these steps would skip the
        // auto-passphrase styling.
        passphraseField.setText(PassphraseUtil.generatePassphrase(this));
        passphraseField.setPassphraseChangeListener(passphraseChangeListener);
        passphraseField.setOnFocusChangeListener(passphraseFocusListener);


        // In auto-passphrase mode the generated passphrase is locked: the field can take neither
        // focus nor clicks, and it gets its own background and details text.
        if (isAutoPassphrase()) {
            passphraseField.setFocusable(false);
            passphraseField.setClickable(false);
            passphraseField.setBackgroundColor(getResources().getColor(R.color.autopassphrase_field));
            passphraseDetails.setText(getString(R.string.group_autopassphrase_details));
        }

        // Protected groups can be turned off; their views are hidden then
        boolean passphrasesEnabled = Alaska.getAppModels().getMainModel().isProtectedGroupsEnabled();
        int visibility = passphrasesEnabled ? View.VISIBLE : View.GONE;
        protectedGroupSwitch.setVisibility(visibility);
        protectedGroupDetails.setVisibility(visibility);
        setPassphraseViewsVisible(passphrasesEnabled);

        buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        buttonToolbar.setTitle(getResources().getString(R.string.title_activity_new_group));
        buttonToolbar.setPositiveButtonLabel(getResources().getString(R.string.save));
        // It stays disabled until updateCreateButton runs after the first name edit or protection
        // change.
        buttonToolbar.setPositiveButtonEnabled(false); // Disable the save until they provide the minimum requirements
        buttonToolbar
                .setNegativeButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.logWarning(
                                "mButtonToolbar NegativeButton Clicked",
                                NewGroupActivity.class);
                        finish();
                    }
                });

        buttonToolbar
                .setPositiveButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.logWarning(
                                "mButtonToolbar PositiveButton Clicked",
                                NewGroupActivity.class);

                        // The cookie is the user id and the current time in milliseconds. For
                        // example, user "u1" at time 12345 gives "u1#12345", so each tap produces
                        // a new key.
                        pendingCookie = Alaska.getMainModel().getMyUserId() + "#"
                                + System.currentTimeMillis();
                        // The listener is added before the request is sent, so a reply that
                        // arrives quickly still finds it registered.
                        client.service.eventHub.addListener(groupCreateListener);
                        // With no image path, the preset icon position is sent; otherwise the path
                        // is sent. The other fields are identical in both requests. The passphrase
                        // is null unless protection is selected.
                        if (TextUtils.equals(groupIconPath, "")){
                            client.send(ContactStore.GroupRequestBuilder.create(allowMembersInvite, pendingCookie, groupNameField.getText().toString().trim())
                                            .withIconPosition(groupIconPosition)
                                            .withProtected(isProtectedSelected())
                                            .withPassphrase(getProtectedPassphrase())
                                            .withDescription(groupDescriptionField.getText().toString().trim())
                                            .withTopic(getString(R.string.group_chat_general_discussion)));
                        }
                        else{
                            client.send(ContactStore.GroupRequestBuilder.create(allowMembersInvite, pendingCookie, groupNameField.getText().toString().trim())
                                            .withIconPath(groupIconPath)
                                            .withProtected(isProtectedSelected())
                                            .withPassphrase(getProtectedPassphrase())
                                            .withDescription(groupDescriptionField.getText().toString().trim())
                                            .withTopic(getString(R.string.group_chat_general_discussion)));
                        }
                        if (progressBarView != null) {
                            progressBarView.setVisibility(View.VISIBLE);
                        }
                        // The save button is disabled so that repeated taps cannot send duplicate
                        // requests. Only the groupCreateError branch of groupCreateListener turns
                        // it back on.
                        view.setEnabled(false);
                    }
                });

        // The button toolbar is the screen's action bar, as in EditListItemActivity.
        setupToolbar(buttonToolbar);

        // Only text changes in the name field re-evaluate the save button; the description does
        // not affect it.
        TextWatcher watchText = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                updateCreateButton();
            }
        };
        groupNameField.addTextChangedListener(watchText);

        // The switch is checked at startup, which matches the initial allowMembersInvite value of
        // true.
        allowMembersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                allowMembersInvite = checked;
            }
        });
        // The picker's answer arrives in onActivityResult under ACTIVITY_REQUEST_GROUP_ICON.
        groupIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logWarning("mGroupIconButton Clicked",
                        NewGroupActivity.class);
                startActivityForResult(new Intent(NewGroupActivity.this,
                        GroupsIconActivity.class), ACTIVITY_REQUEST_GROUP_ICON);
            }
        });
    }

    /**
     * Shows or hides the label, the field and the details text together, so the three passphrase
     * views never get out of step.
     */
    private void setPassphraseViewsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        passphraseLabel.setVisibility(visibility);
        passphraseField.setVisibility(visibility);
        passphraseDetails.setVisibility(visibility);
    }

    /**
     * On tablets the lock icon is drawn to the right of the switch, on other devices to the left.
     * The details text switches between the protected and non-protected wording.
     */
    CompoundButton.OnCheckedChangeListener protectedCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            setPassphraseViewsVisible(isChecked);

            if (UiUtils.isTablet()) {
                protectedGroupSwitch.setCompoundDrawables(null, null, isChecked ? protectedIcon : unprotectedIcon,
                        null);
            } else {
                protectedGroupSwitch.setCompoundDrawables(isChecked ? protectedIcon : unprotectedIcon, null, null, null);
            }
            protectedGroupDetails.setText(getResources().getString(isChecked ?
                    R.string.create_protected_group_details :
                    R.string.create_non_protected_group_details));

            updateCreateButton();
        }
    };

    /**
     * Details text priority: auto mode always shows the auto-passphrase text. Otherwise a focused
     * field shows the passphrase rules and an unfocused field shows the general protected-group
     * text.
     */
    View.OnFocusChangeListener passphraseFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (isAutoPassphrase()) {
                passphraseDetails.setText(getString(R.string.group_autopassphrase_details));
            } else if (hasFocus) {
                passphraseDetails.setText(getString(R.string.passphrase_rules_details));
            } else {
                passphraseDetails.setText(getString(R.string.create_protected_group_passphrase_details));
            }
        }
    };

    /**
     * The save button is enabled only when the name is non-empty and, if protected groups are
     * turned on, either the switch is off or the passphrase is valid. For example, the name "Team"
     * with the switch on and an invalid passphrase leaves it disabled.
     */
    public void updateCreateButton() {

        if (buttonToolbar != null) {
            boolean enabledButton = !UiUtils.isEmpty(groupNameField);
                if (Alaska.getAppModels().getMainModel().isProtectedGroupsEnabled()){
                // The feature flag is checked here because the switch keeps its checked state even
                // when its views are hidden.
                enabledButton &= !protectedGroupSwitch.isChecked() || (protectedGroupSwitch.isChecked() && PassphraseUtil.isValidPassphrase(passphraseField.getPassphrase()));
            }
            buttonToolbar.setPositiveButtonEnabled(enabledButton);
        }
    }

    /**
     * Protection counts as selected only if all three conditions hold: the feature is enabled, the
     * switch is on and the passphrase is valid. A checked switch with an invalid passphrase
     * therefore does not count.
     */
    private boolean isProtectedSelected() {
        return Alaska.getAppModels().getMainModel().isProtectedGroupsEnabled()
                && protectedGroupSwitch.isChecked()
                && PassphraseUtil.isValidPassphrase(passphraseField.getPassphrase());
    }

    /**
     * Auto-passphrase mode applies only while protection is selected and the model enables auto
     * passphrases.
     */
    public boolean isAutoPassphrase() {
        return isProtectedSelected() && Alaska.getAppModels().getMainModel().isAutoPassphraseEnabled();
    }

    /**
     * Returns null whenever protection is not selected, so an unprotected request carries no
     * passphrase.
     */
    private String getProtectedPassphrase() {
        return isProtectedSelected() ? passphraseField.getPassphrase() : null;
    }

    /**
     * Handles the replies to the create request. It acts only on events whose cookie equals
     * pendingCookie and ignores every other event.
     */
    private final EventListener groupCreateListener = new EventListener() {
        @Override
        public void onResync() {
        }

        @Override
        public void onEvent(ServiceMessage message) {
            try {
                final JSONObject json = message.json;
                // Errors are handled only while the UI is enabled. An error with the Unspecified
                // code is also ignored, which leaves the listener registered and the progress view
                // showing.
                if (UiUtils.isUiEnabled() && "groupCreateError".equals(message.type)) {
                    GroupCreateEvent groupCreateEvent = new GroupCreateEvent(message.getPayload());
                    if (pendingCookie.equals(groupCreateEvent.cookie) && !GroupCreateEvent.ErrorCode.Unspecified.equals(groupCreateEvent.errorCode)) {
                        AppLogger.logWarning("NewGroupActivity" + "new group creation failed: " + groupCreateEvent.errorCode.toString());
                        // The listener is removed first so that later events for this cookie are
                        // not handled a second time. The form then becomes usable again for
                        // another attempt.
                        client.service.eventHub
                                .removeListener(groupCreateListener);
                        UiUtils.showToast(
                                NewGroupActivity.this,
                                Alaska.getInstance()
                                        .getString(R.string.start_group_chat_activity_create_failed));
                        if (progressBarView != null) {
                            progressBarView.setVisibility(View.GONE);
                        }
                        if (buttonToolbar != null) {
                            buttonToolbar.setPositiveButtonEnabled(true);
                        }
                    }
                } else if ("listAdd".equals(message.type)
                        && json.has("cookie")
                        && TextUtils.equals(json.get("cookie").toString(),
                        pendingCookie)) {
                    client.service.eventHub
                            .removeListener(groupCreateListener);
                    if (progressBarView != null) {
                        progressBarView.setVisibility(View.GONE);
                    }

                    // The new group's URI is read from the first entry of the "elements" array. A
                    // missing array or key throws JSONException and ends in the catch below.
                    String uri = ((JSONObject) (json.getJSONArray("elements")
                            .get(0))).getString("uri");
                    if (TextUtils.isEmpty(uri)) {
                        AppLogger.logWarning("NewGroupActivity"
                                + "new group creation failed: uri is empty");
                        UiUtils.showToast(
                                NewGroupActivity.this,
                                Alaska.getInstance()
                                        .getString(R.string.start_group_chat_activity_create_failed));
                    } else {
                        AppLogger.logDebug("NewGroupActivity" + "new group creation finished, starting conversation");
                        // The activity finishes before the conversation is opened, so Back from
                        // the conversation skips this form.
                        NewGroupActivity.this.finish();
                        ChatLogUtils.openConversation(NewGroupActivity.this,
                                uri);
                    }
                }
            } catch (JSONException e) {
                // After a parse failure only the progress view is hidden. The listener stays
                // registered and the save button stays disabled.
                AppLogger.logWarning(e, "NewGroupActivity" + "new group creation failed", new Object[0]);
                if (progressBarView != null) {
                    progressBarView.setVisibility(View.GONE);
                }
            }
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener for the case where no matching reply arrived before the screen
        // closed.
        client.service.eventHub.removeListener(groupCreateListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent destIntent) {
        super.onActivityResult(requestCode, resultCode, destIntent);
        // Request code 500 is the one passed to AvatarSetter.setAvatar in the case-400 branch
        // below. Here the result's "data" extra is read as a Bitmap.
        if (destIntent != null && resultCode == RESULT_OK
                && requestCode == 500) {
            String fileName = "";

            Bundle extras = destIntent.getExtras();

            if (extras != null) {
                Bitmap photo = (Bitmap) extras.getParcelable("data");

                // Now get a compressed JPEG into a temp directory
                try {
                    // The bitmap is compressed to a fixed temp file, so each new pick overwrites
                    // newGroup.jpg. On failure fileName is reset to "", and the request then falls
                    // back to the icon position.
                    fileName = StorageUtil.getTempDirectory(NewGroupActivity.this) + File.separator + "newGroup.jpg";
                    ImageUtil.compressJpeg(photo, fileName, false);
                } catch (Exception e) {
                    AppLogger.logError(e);
                    fileName = "";
                }
            }
            groupIconButton = (ImageButton) findViewById(R.id.groupIconButton);
            // The preview is loaded and groupIconPath is set even when extras were null, in which
            // case the file name is "".
            new ImageLoader(this, this.getResources().getDimensionPixelSize(R.dimen.new_group_activity_group_icon_width)).loadImage(fileName, groupIconButton);
            groupIconPath = fileName;
        }else if (requestCode == ACTIVITY_REQUEST_GROUP_ICON
                && resultCode != RESULT_CANCELED && destIntent != null) {
            int newResourceId = 0;

            // A result code of 200 carries a preset icon resource and its position. Codes 300 and
            // 400 carry a picture path, and any other code is ignored.
            switch (resultCode) {
            case 200:
                // Received new icon from GroupsIconActivity, update and show
                newResourceId = destIntent.getIntExtra(
                        "group_icon_resource_id",
                        newResourceId);
                groupIconButton = (ImageButton) findViewById(R.id.groupIconButton);
                if (groupIconButton != null) {
                    groupIconButton.setImageResource(newResourceId);
                }
                // groupIconPath is left unchanged here, so an image path picked earlier still
                // takes priority over this position when the group is saved.
                groupIconPosition = destIntent.getIntExtra(
                        "group_icon_position",
                        0);
                break;
            case 300: {
                String location = destIntent.getStringExtra("picture_location");
                if (location != null) {
                    groupIconButton = (ImageButton) findViewById(R.id.groupIconButton);
                    new ImageLoader(this, this.getResources().getDimensionPixelSize(R.dimen.new_group_activity_group_icon_width)).loadImage(location, groupIconButton);
                    groupIconPath = location;
                }
                break;
            }
            // Like 300, but the picture's URI is also passed to AvatarSetter.setAvatar with
            // request code 500, and the path is shown and stored at once.
            case 400: {
                String location = destIntent.getStringExtra("picture_location");
                if (location != null) {
                    AvatarSetter.setAvatar(this, 500, Uri.parse(location));
                    groupIconButton = (ImageButton) findViewById(R.id.groupIconButton);
                    new ImageLoader(this, this.getResources().getDimensionPixelSize(R.dimen.new_group_activity_group_icon_width)).loadImage(location, groupIconButton);
                    groupIconPath = location;
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * A passphrase edit re-runs the same check as a name change.
     */
    private final PassphraseEditTextView.PassphraseChangeListener passphraseChangeListener = new PassphraseEditTextView.PassphraseChangeListener() {
        @Override
        public void onPassphraseChanged() {
            updateCreateButton();
        }
    };
}
