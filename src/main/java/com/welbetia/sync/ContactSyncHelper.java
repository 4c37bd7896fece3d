package com.welbetia.sync;

import com.welbetia.analytics.AnalyticsTracker;

/**
 * A helper the component fills with the analytics tracker (ContactSyncHelperInjectorFactory);
 * nothing else of it is named by the code.
 */
public class ContactSyncHelper {
    AnalyticsTracker tracker;
}
