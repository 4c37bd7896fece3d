package com.welbetia.session;

import android.support.v4.app.Fragment;

/**
 * A fragment the component can inject (with nothing); nothing else of it is named by the code.
 */
public class SessionFragment extends Fragment {
}
