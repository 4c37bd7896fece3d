/*
 * Checks that MonitoredFragmentInjector writes the SafeValidator returned by its provider lambda
 * into the fragment's messageRepository field.
 */
package com.welbetia.bali.ui.main.base;

import static org.junit.Assert.assertSame;

import android.app.Application;

import com.welbetia.messages.validation.SafeValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitoredFragmentInjectorTest {

    /** A fragment injected gets the validator its provider gives. */
    @Test
    public void injectionSetsTheProvidedValidator() {
        SafeValidator validator = new SafeValidator(null);
        // MonitoredFragment needs its three monitor and refresh methods implemented; empty bodies
        // are enough because only injection is exercised.
        MonitoredFragment fragment = new MonitoredFragment() {
            @Override public void enableMonitors() {}
            @Override public void disableMonitors() {}
            @Override public void refreshData() {}
        };
        new MonitoredFragmentInjector(() -> validator).injectMembers(fragment);
        // assertSame requires the very instance the provider returned, not merely an equal one.
        assertSame(validator, fragment.messageRepository);
    }
}
