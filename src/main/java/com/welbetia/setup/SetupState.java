/*
 * Each constant holds the fully qualified class name of the activity that shows it, and
 * SetupBaseActivity.buildLaunchIntent turns that name into an explicit intent. Several states
 * share one activity, so that activity cannot tell them apart from its class alone.
 */
package com.welbetia.setup;

/**
 * States of the setup flow and the activities that show them.
 */
public enum SetupState {
    STATE_LOADING("com.welbetia.setup.LoadingActivity"),
    /**
     * Shares LoadingActivity with STATE_LOADING.
     */
    STATE_PENDING("com.welbetia.setup.LoadingActivity"),
    STATE_UPGRADE("com.welbetia.setup.UpgradeActivity"),
    STATE_DEVICE_SWITCH("com.welbetia.setup.DeviceSwitchActivity"),
    STATE_PYK_ADD_FRIENDS("com.welbetia.setup.PykAddFriendsActivity"),
    STATE_PYK_INVITE("com.welbetia.setup.PykInviteFriendsActivity"),
    STATE_CONTACT_LIST_ACCESS_PROMPT("com.welbetia.setup.ContactListAccessPromptActivity"),
    STATE_WHATS_NEW("com.welbetia.setup.WhatsNewActivity"),
    STATE_TERMS_AND_PRIVACY_UPDATE("com.welbetia.setup.TermsAndPrivacyUpdateActivity"),
    STATE_BBID_ERROR("com.welbetia.setup.SetupBbidErrorActivity"),
    STATE_ERROR("com.welbetia.setup.SetupErrorActivity"),
    STATE_FATAL_ERROR("com.welbetia.setup.FatalErrorActivity"),
    /**
     * Uses the constructor with no arguments, so its name is empty: buildLaunchIntent gives
     * absent, startNextActivity finishes with success, and the lifecycle monitor launches nothing.
     */
    STATE_MAIN_UI,
    STATE_BBID_REGISTRATION("com.welbetia.setup.LoginWrapperActivity"),
    STATE_INAPP_UPGRADE("com.welbetia.ui.activities.InAppUpgradeActivity"),
    STATE_PHONE_SPLASH("com.welbetia.setup.EditWrapperActivity"),
    STATE_NOTIFICATION_SPLASH("com.welbetia.setup.NotificationPromoteActivity"),
    STATE_NOTIFICATION_SPLASH_XIAOMI("com.welbetia.setup.XiaomiNotificationPromoteActivity"),

    // BBID web refresh states.
    STATE_LOADING_BBID_WEB_REFRESH("com.welbetia.setup.FeatureCarouselActivity"),
    /**
     * All four web refresh states open the same activity.
     */
    STATE_PENDING_BBID_WEB_REFRESH("com.welbetia.setup.FeatureCarouselActivity"),
    STATE_DEVICE_SWITCH_BBID_WEB_REFRESH("com.welbetia.setup.FeatureCarouselActivity"),
    STATE_CONTACT_LIST_ACCESS_PROMPT_BBID_WEB_REFRESH("com.welbetia.setup.FeatureCarouselActivity");

    /**
     * Package-private and not final; buildLaunchIntent calls isEmpty on it, so it must never be
     * null.
     */
    String activityClassName;

    SetupState() {
        activityClassName = "";
    }

    SetupState(String activityClassName) {
        this.activityClassName = activityClassName;
    }
}
