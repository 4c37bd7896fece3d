package com.welbetia.ui.lifecycle;

import java.util.HashMap;
import java.util.Map;

/**
 * Permission result handlers by request code.
 */
public final class PermissionRegistry {

    private PermissionRegistry() {
    }

    public static class HandlerMap {
        public final Map<Integer, PermissionResultHandler> handlers = new HashMap<>();

        /**
         * Passes the result to the handler registered under its request code, if any.
         */
        public void onResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionResultHandler handler = handlers.get(requestCode);
            if (handler != null) {
                handler.onPermissionResult(requestCode, permissions, grantResults);
            }
        }
    }
}
