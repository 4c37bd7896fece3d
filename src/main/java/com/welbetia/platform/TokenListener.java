package com.welbetia.platform;

/**
 * Told the receiver a partner app's token stands for, once the lookup of the token has found it.
 */
public interface TokenListener {
    void onReceiverFound(String receiverUri);
}
