package com.welbetia.bali.ui.main.base;

import com.welbetia.ui.lifecycle.PermissionRegistry;

/**
 * The permission result handlers of one activity, by request code.
 */
public final class PermissionResults extends PermissionRegistry.HandlerMap {
}
