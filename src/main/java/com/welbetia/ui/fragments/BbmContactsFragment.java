package com.welbetia.ui.fragments;

import android.support.v4.app.Fragment;

import com.welbetia.analytics.ChatEvents;

/**
 * A fragment the component fills with the chat events tracker (BbmContactsFragmentInjectorFactory);
 * nothing else of it is named by the code.
 */
public class BbmContactsFragment extends Fragment {
    ChatEvents chatEvents;
}
