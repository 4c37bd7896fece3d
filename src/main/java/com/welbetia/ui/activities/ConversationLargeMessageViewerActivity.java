/*
 * Shows the full text of one long message, with optional copy and forward actions. onCreate reads
 * the read-only flag and the message file path from the launching intent. onResume then loads the
 * text through MessageTextLoader and keeps it in messageText, so later resumes only show it again.
 * The copy action uses the loaded text, and the forward action passes the file path on to
 * SingleEntryShareActivity. When the read-only extra is set, the window is marked secure and no
 * menu items are inflated.
 */
package com.welbetia.ui.activities;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.ui.messages.MessageTextLoader;
import com.welbetia.ui.share.SingleEntryShareActivity;
import com.welbetia.util.StringUtils;
import com.welbetia.util.UiUtils;

/**
 * Activity for viewing a large message
 */
public class ConversationLargeMessageViewerActivity extends BaseActivity {

    private TextView messageTextView;
    /**
     * Empty rather than null, so the emptiness checks in onResume and in the forward action need
     * no null case. It stays empty when the intent carries no path.
     */
    private String messageFilePath = "";
    /**
     * Holds the loaded text. While it is empty, each onResume starts a new load instead of reusing
     * it.
     */
    private String messageText = "";
    private boolean readOnly;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so an intent without this extra gets the full menu and no secure
        // flag.
        readOnly = getIntent().getBooleanExtra("ConversationLargeMessageViewerActivity.extra.readonly", false);

        if (readOnly) {
            // read-only messages must not be captured in screenshots
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_conversation_large_message_viewer);

        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        String title = getResources().getString(R.string.message);
        setToolbarTitle(toolbar, title);

        // A missing extras bundle and an empty path string are both treated as no path, which
        // leaves messageFilePath empty.
        if (getIntent().getExtras() != null && !StringUtils.isEmpty(getIntent().getExtras().getString("ConversationLargeMessageViewerActivity.extra.largeMessageUri"))) {
            messageFilePath = getIntent().getExtras().getString("ConversationLargeMessageViewerActivity.extra.largeMessageUri");
            getIntent().getExtras().remove("ConversationLargeMessageViewerActivity.extra.largeMessageUri");
        } else {
            messageFilePath = "";
        }

        messageTextView = (TextView)findViewById(R.id.large_message_textview);

    }

    @Override
    public void onResume() {
        super.onResume();

        if (StringUtils.isEmpty(messageText)) {
            MessageTextLoader messageTextLoader = new MessageTextLoader(
                messageFilePath,
                this,
                new MessageTextLoader.Callback() {
                    @Override
                    public void onTextLoaded(final String theText, final String theMessageId) {
                        // An empty result leaves messageText empty. The next onResume then loads
                        // again, and the copy action refuses until text arrives.
                        if (messageTextView != null && !TextUtils.isEmpty(theText)) {
                            messageText = theText;
                            messageTextView.setText(messageText);
                        }
                    }
                });
            messageTextLoader.useCache = true;
            messageTextLoader.execute();
        } else {
            messageTextView.setText(messageText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if(!readOnly) {
            getMenuInflater().inflate(R.menu.largemessage_view_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.large_message_copy:
            {
                // The load is asynchronous, so the copy item can be chosen before any text has
                // arrived. In that case only an error is logged.
                if (TextUtils.isEmpty(messageText)) {
                    UiLogger.logError("ConversationLargeMessageViewerActivity: message text is empty, cannot copy text");
                    // Returns true even though nothing was copied, so the selection counts as
                    // handled and does not reach the superclass.
                    return true;
                }
                ClipData clip = ClipData.newPlainText("simple text", messageText);
                UiUtils.copyToClipboard(this, clip);
                UiUtils.showToast(this, getString(R.string.message_copied));
                return true;
            }
            case R.id.large_message_forward:
            {
                if (TextUtils.isEmpty(messageFilePath)) {
                    UiLogger.logError("ConversationLargeMessageViewerActivity: mMessageFilePath is empty, cannot forward text");
                    return true;
                }
                Intent intent = new Intent(this, SingleEntryShareActivity.class);
                intent.putExtra("forwardLargeMessageToConversation", messageFilePath);
                startActivity(intent);
                return true;
            }
        }
        // Copy and forward both return inside the switch, so handled is still false here and every
        // other item goes to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

}
