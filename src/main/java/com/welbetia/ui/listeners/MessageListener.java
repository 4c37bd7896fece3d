package com.welbetia.ui.listeners;

import com.welbetia.nativeservice.ServiceMessage;

/**
 * Hears the messages of one type the core sends (see the main model's message bus).
 */
public interface MessageListener {
    void onMessage(ServiceMessage message);
}
