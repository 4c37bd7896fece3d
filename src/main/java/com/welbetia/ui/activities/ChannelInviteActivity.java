/*
 * Reads a message body and a channel uri from the launching intent; the body fills the text view,
 * and the uri drives a button that hands off to PreviewChannelActivity and closes this screen.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * A channel's update someone shared in a chat: its text, and the way to the channel's preview.
 */
public class ChannelInviteActivity extends BaliWatchedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_invite);
        final String channelUri = getIntent().getStringExtra(Constants.EXTRA_CHANNEL_UDR_URI);
        ((TextView) findViewById(R.id.channel_invite_body)).setText(getIntent().getStringExtra(Constants.EXTRA_MESSAGE_BODY));
        View openButton = findViewById(R.id.channel_invite_open);
        // A missing or empty uri leaves the button disabled, so taps do not reach the listener
        // below.
        openButton.setEnabled(!TextUtils.isEmpty(channelUri));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelInviteActivity.this, PreviewChannelActivity.class);
                // The uri goes out under a literal extra name, not one of the Constants keys.
                intent.putExtra("bbm_channel_uri", channelUri);
                startActivity(intent);
                // Finishing after the start takes this screen off the back stack, so back from the
                // preview skips it.
                finish();
            }
        });
    }
}
