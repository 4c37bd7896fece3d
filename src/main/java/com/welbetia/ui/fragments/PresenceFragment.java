package com.welbetia.ui.fragments;

import android.support.v4.app.Fragment;

import com.welbetia.calendar.ContactStore;
import com.welbetia.messages.validation.SafeValidator;

/**
 * A fragment the component fills with the message validator and the contacts store
 * (PresenceFragmentInjectorFactory); nothing else of it is named by the code.
 */
public class PresenceFragment extends Fragment {
    SafeValidator validator;
    ContactStore contactStore;
}
