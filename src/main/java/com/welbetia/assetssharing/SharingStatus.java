package com.welbetia.assetssharing;

/**
 * Where the sharing of an asset (a picture or video put on the asset service) stands; the chat
 * screen keeps a loader of it.
 */
public enum SharingStatus {
}
