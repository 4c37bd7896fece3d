/*
 * Shows a preview of text that a partner app asks to post to the user's feed, and sends it when
 * the user confirms. onCreate binds the views and starts in the loading state. It then checks the
 * toolbar and the "appId" and "message" intent extras, and runs a task that looks up the partner
 * app. That lookup either raises an error dialog or reveals the app's icon, name and the share
 * content. The preview shows the local user's name, avatar and the current time, and the toolbar's
 * Send button calls sendMessage, which posts the shown text and finishes.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.PartnerApp;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;

/**
 * Activity to share content from third party apps to BBM2
 */
public class ShareToFeedActivity extends BaseActivity {

    /**
     * Views looked up once in onCreate; shareText is the only one checked for null before use, the
     * rest are taken as present in the layout.
     */
    private TextView shareDisplayName;
    private AvatarView avatarView;
    private TextView shareDate;
    private LinkifyTextView shareText;
    private TextView addedByText;
    private View shareContentContainer;
    private TextView loadingText;
    private View progressBar;
    private View loadingContainer;
    private TextView promptText;
    private ImageView partnerAppIcon;
    private TextView partnerAppName;
    private View infoContainer;

    /**
     * Builds a feed item request from the text currently shown in shareText, which onCreate
     * wrapped in quote characters, so a message hello is sent as "hello" with the quotes included.
     * With no shareText nothing is sent, but the activity still finishes.
     */
    public void sendMessage(final View view) {
        if (shareText != null) {
            Alaska.getMainModel().send(DataStore.AppRequestFactory.createFeedItemRequest(shareText.getText().toString()));
        }
        finish();
        // finish() does not end this method, so this still runs and swaps the screen back to the
        // loading views while the activity closes.
        showLoadingState();
    }

    /**
     * Hides the loading views and shows a dialog titled with the invalid-request string and the
     * given message resource; cancelling the dialog finishes the activity, so each error path ends
     * the screen.
     */
    private void showErrorDialog(int invalidRequestMessageId) {
        loadingContainer.setVisibility(View.GONE);
        AlertUtils.showDialog(this, getString(R.string.partner_app_invalid_request_dialog),
                     getString(invalidRequestMessageId),
                     new DialogInterface.OnCancelListener() {

                         @Override
                         public void onCancel(final DialogInterface dialog) {
                             finish();
                         }
                     });
    }

    /**
     * Waiting look: spinner, loading text and prompt visible, partner info and share content
     * INVISIBLE so they keep their layout space until the lookup reveals them.
     */
    private void showLoadingState() {
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.sticker_store_store_loading);
        loadingContainer.setVisibility(View.VISIBLE);
        promptText.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.INVISIBLE);
        shareContentContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_feed);

        addedByText = (TextView) findViewById(R.id.pa_added_by);
        shareContentContainer = findViewById(R.id.pa_share_content_container);

        loadingText = (TextView) findViewById(R.id.pa_loading_container_text);
        progressBar = findViewById(R.id.pa_progress_bar);
        loadingContainer = findViewById(R.id.pa_loading_container);
        promptText = (TextView) findViewById(R.id.pa_prompt);
        infoContainer = findViewById(R.id.pa_info_container);
        partnerAppIcon = (ImageView) findViewById(R.id.partner_app_icon);
        partnerAppName = (TextView) findViewById(R.id.partner_app_name);
        avatarView = (AvatarView) findViewById(R.id.user_avatar);
        shareText = (LinkifyTextView) findViewById(R.id.share_text);
        shareDisplayName = (TextView) findViewById(R.id.share_display_name);
        shareDate = (TextView) findViewById(R.id.share_date);


        // Shown before any check, so each later outcome, an error dialog or the reveal, starts
        // from the same layout.
        showLoadingState();

        // Records whether the layout provides the button toolbar; without it there is no Send
        // button, so setup stops with an error dialog below.
        boolean toolbarFound = true;
        // Tool Bar
        final ButtonToolbar toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        if (toolbar == null) {
            toolbarFound = false;
        } else {
            // Set the toolbar to the default mode with negative button and positive button
            toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_DEFAULT);
            toolbar.setTitle(getResources().getString(R.string.share));
            toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    UiLogger.logGestureEvent("buttonToolbar Negative Button Clicked", ShareToFeedActivity.class);
                    // Cancel reports RESULT_CANCELED to the caller before closing.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            toolbar.setPositiveButtonLabel(getResources().getString(R.string.send));
            toolbar.setPositiveButtonEnabled(true);

            // Set the onclick listener.
            toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    UiLogger.logGestureEvent("buttonToolbar positive Button Clicked", ShareToFeedActivity.class);
                    sendMessage(v);
                }
            });
        }
        if (!toolbarFound) {
            showErrorDialog(R.string.filetransfer_abort_generalfailure);
            return;
        }

        // Both extras are required: an empty appId is checked first and reported as an
        // unregistered app, then an empty message as an invalid request, and each case returns
        // before the lookup starts.
        final String message = getIntent().getStringExtra("message");
        final String appId = getIntent().getStringExtra("appId");
        if (TextUtils.isEmpty(appId)) {
            showErrorDialog(R.string.partner_app_not_registered_dialog_title);
            return;
        } else if (TextUtils.isEmpty(message)) {
            showErrorDialog(R.string.partner_app_invalid_request_dialog);
            return;
        }

        // The task returns false while registration is still MAYBE, so that result is not treated
        // as final, and true once it has shown either an error or the app details.
        final PartnerAppRequest request = new PartnerAppRequest(appId);
        TaskRunner.run(new Task2() {
            @Override
            public boolean run() throws TaskException {
                PartnerApp partnerApp = request.get();
                if (partnerApp.registered == TriState.MAYBE) {
                    return false;
                }

                if (partnerApp.registered == TriState.NO) {
                    showErrorDialog(R.string.partner_app_not_registered_dialog_title);
                    return true;
                }

                // if partner app is not available
                if (partnerApp.isAvailable == false) {
                    showErrorDialog(R.string.partner_app_not_registered_dialog_title);
                } else {
                    // The added-by string is formatted with an empty argument, so only its fixed
                    // text remains.
                    addedByText.setText(getString(R.string.list_item_edit_added_by, ""));

                    loadingContainer.setVisibility(View.GONE);
                    infoContainer.setVisibility(View.VISIBLE);
                    shareContentContainer.setVisibility(View.VISIBLE);

                    // Icon and name are set only when present; otherwise the layout's defaults
                    // stay.
                    if (!TextUtils.isEmpty(partnerApp.iconPath)) {
                        partnerAppIcon.setImageDrawable(ImageUtil.decodeDrawableFromFile(partnerApp.iconPath));
                    }
                    if (!TextUtils.isEmpty(partnerApp.name)) {
                        partnerAppName.setText(partnerApp.name);
                    }
                }

                return true;
            }
        });

        // Set right after starting the lookup, while the content is still INVISIBLE; the lookup
        // only changes visibility, so this quoted text is what appears and what sendMessage later
        // sends.
        if (shareText != null) {
            shareText.setText("\"" + message + "\"");
        }

        // The preview attributes the post to the local user: the contact at localUri supplies the
        // name and avatar, and the date is the current time.
        DataStore dataStore = Alaska.getMainModel();
        Contact2 contact = dataStore.getContact(dataStore.localUri());

        shareDisplayName.setText(MessageFormatter.rawDisplayName(contact));
        shareDate.setText(TimeFormatter2.format(this, System.currentTimeMillis(), 1));
        avatarView.setContent(contact);
    }
}
