package com.welbetia.util;

/**
 * The helper the share screen is given for the files it shares (the component hands the same one
 * to every share screen). The share screen reads no member of it yet.
 */
public final class ShareFileHelper {
}
