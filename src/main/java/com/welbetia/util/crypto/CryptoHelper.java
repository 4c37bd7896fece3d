package com.welbetia.util.crypto;

/**
 * Encrypts what the app keeps in its preferences; handed out by the component.
 */
public class CryptoHelper {

    public CryptoHelper() {
    }
}
