/*
 * Lists the two invitation kinds, compared by their constant names.
 */
package com.welbetia.ui.fragments;

public enum InvitationType {
    InivteToBBM,
    FoundFriends
}
