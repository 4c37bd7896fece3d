/*
 * A screen tied to one group, identified by groupUri. The URI is read in onCreate, written to the
 * saved state, and used by isReadyToFinish to decide whether the screen must close.
 */
package com.welbetia.bali.ui.main.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.welbetia.async.TaskException;
import com.welbetia.ui.activities.GroupUriHelper;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

public class GroupUriActivity extends BaseActivity {

    public String groupUri;

    public GroupUriActivity() {
        super();
    }

    public GroupUriActivity(Class<? extends Activity> activityClass) {
        super(activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty URI fails checkFailed.
        groupUri = GroupUriHelper.getGroupUri(this, savedInstanceState);
        String message = "No group URI specified in Intent";
        // checkFailed receives the condition, which is true when a non-empty URI was found, and
        // the message for the failing case.
        UiUtils.checkFailed(this, !TextUtils.isEmpty(groupUri), message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under groupUri, so that key is present in savedInstanceState when the screen is
        // recreated.
        outState.putString("groupUri", groupUri);
    }

    @Override
    protected boolean isReadyToFinish() throws TaskException {
        // Only a NO status gives false, which makes BaseActivity's backPressGuard close the screen
        // through finishOnBack. Any other status keeps the screen open.
        return Alaska.getBbidModel().getGroupStatus(groupUri) != TriState.NO;
    }
}
