/*
 * Turns a widget tap into a chat screen launch: a tap intent carrying "groupConversationUri" opens
 * the group chat screen with that extra and "groupUri" copied over, and any other tap opens the
 * conversation screen with its "conversation_uri".
 */
package com.welbetia.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.GroupConversationActivity;

/**
 * Opens the chat of the widget row the user tapped (a group chat or a conversation), then goes
 * away.
 */
public class TapOnWidgetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent tapped = getIntent();
        Intent open;
        if (tapped.hasExtra("groupConversationUri")) {
            open = new Intent(this, GroupConversationActivity.class);
            open.putExtra("groupConversationUri", tapped.getStringExtra("groupConversationUri"));
            open.putExtra("groupUri", tapped.getStringExtra("groupUri"));
        } else {
            open = new Intent(this, ConversationActivity.class);
            // A tap without this extra still opens the screen, with a null uri.
            open.putExtra("conversation_uri", tapped.getStringExtra("conversation_uri"));
        }
        startActivity(open);
        // Finishing right after the launch keeps this activity out of the back stack, so Back from
        // the chat doesn't land on it.
        finish();
    }
}
