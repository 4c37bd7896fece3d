/*
 * Shows a group's passphrase and copies it to the clipboard on request. onCreate binds the views,
 * wires the copy button and points the toolbar at the group URI. While the activity is resumed,
 * passphraseRefresher reads the group, fills the text and stores the raw passphrase in
 * groupPassphrase, which the copy listener then reads. The toolbar's group updater is started and
 * stopped together with the refresher.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

public class GroupPassphraseActivity extends GroupUriActivity
{
    protected ContactStore repository;
    private GroupsMainToolbar toolbar;
    private TextView passphraseView;
    private TextView autoPassphraseView;
    private Button copyButton;
    /**
     * Raw passphrase from the last refresh; it stays null until a refresh finds the group, and
     * copying is skipped while it is null or empty.
     */
    private String groupPassphrase;

    private final View.OnClickListener copyClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Copies the group's passphrase. Nothing is copied while it is empty or not yet loaded.
            String passphrase = groupPassphrase;
            if (StringUtils.isEmpty(passphrase))
            {
                return;
            }
            int sdkVersion = android.os.Build.VERSION.SDK_INT;

            // Before Honeycomb, the android.text ClipboardManager takes plain text. Later versions
            // need ClipData with a label.
            if (sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                ClipboardManager clipboard =
                    (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(passphrase);
            }
            else
            {
                android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip =
                    android.content.ClipData.newPlainText(getString(R.string.copied_group_passphrase),
                                                          passphrase);
                clipboard.setPrimaryClip(clip);
            }

            UiUtils.showToast(GroupPassphraseActivity.this,
                                   getString(R.string.copied_group_passphrase_toast));
        }
    };
    private final BackgroundTask passphraseRefresher = new BackgroundTask((byte) 0)
    {

        @Override
        protected void run()
        {
            final Group group = repository.getGroup(groupUri);
            // Updates only when the group exists. An empty passphrase shows a placeholder text,
            // but groupPassphrase keeps the raw value, so the placeholder is never copied.
            if (group.exists == TriState.YES)
            {
                String passphrase =
                    StringUtils.isEmpty(group.passphrase) ? getString(R.string.group_passphrase_missing)
                                                      : group.passphrase;
                groupPassphrase = group.passphrase;
                passphraseView.setText(passphrase);
                // The auto-passphrase note shows only when the group marks its passphrase as
                // automatic.
                autoPassphraseView.setVisibility(group.isAutoPassphrase ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       // The repository is obtained before any view is bound or the refresher can run.
       repository = Alaska.getBbidModel();
        setContentView(R.layout.activity_group_passphrase);

        passphraseView = (TextView)findViewById(R.id.group_passphrase);
        autoPassphraseView = (TextView)findViewById(R.id.group_autopassphrase);
        copyButton = (Button)findViewById(R.id.group_passphrase_copy);
        copyButton.setOnClickListener(copyClickListener);
        toolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);

        setToolbarTitle(toolbar, "");
        toolbar.setGroupUri(groupUri);
    }

    @Override
    protected void onPause()
    {
        // Background updates stop before the superclass pause runs; onResume restarts them.
        passphraseRefresher.stop();
        toolbar.groupUpdater.stop();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        passphraseRefresher.start();
        toolbar.groupUpdater.start();
    }
}
