/*
 * ButterKnife binding for SettingsNotificationsActivity. The constructor finds the required
 * R.id.os_notification view in the source and assigns it to mOSNotificationSetting as a
 * SettingView. unbind clears that field and this binding's target.
 */
package com.welbetia.ui.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.views.SettingView;

public final class SettingsNotificationsActivity_ViewBinding implements Unbinder {
    private SettingsNotificationsActivity target;

    public SettingsNotificationsActivity_ViewBinding(final SettingsNotificationsActivity target, final View source) {
        this.target = target;
        target.mOSNotificationSetting = Utils.findRequiredViewAsType(
                source,
                R.id.os_notification,
                "field 'mOSNotificationSetting'",
                SettingView.class);
    }

    @Override
    public void unbind() {
        final SettingsNotificationsActivity target = this.target;
        if (target == null) {
            // A second unbind call finds target null and throws, so unbinding succeeds only once.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mOSNotificationSetting = null;
    }
}
