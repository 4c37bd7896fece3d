package com.welbetia.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment the component can inject (with nothing); nothing else of it is named by the code.
 */
public class FeedFragment extends Fragment {
}
