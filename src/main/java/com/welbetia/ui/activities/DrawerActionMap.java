/*
 * Builds a lookup table once, when the class loads, that turns each drawer item id into a small
 * action number for the click handler's switch.
 */
package com.welbetia.ui.activities;

import com.welbetia.bali.ui.main.drawer.DrawerListAdapter.DrawerItemIds;

// Maps drawer item ids to the switch cases used by the drawer click handler.
final class DrawerActionMap {
    static final int[] actionIndexMap;
    
    static {
        // The table has one slot per id. Any slot not set below stays 0, which reaches the
        // switch's default and does nothing.
        actionIndexMap = new int[DrawerItemIds.getAllIds().length];
        try {
            // Each slot index is the id minus one, so an id of 1 lands in slot 0. If the field is
            // missing at run time, the NoSuchFieldError leaves that slot at 0 and class loading
            // does not fail.
            DrawerActionMap.actionIndexMap[DrawerItemIds.invitesItem - 1] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            DrawerActionMap.actionIndexMap[DrawerItemIds.channelsItem - 1] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            DrawerActionMap.actionIndexMap[DrawerItemIds.settingsItem - 1] = 3;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            DrawerActionMap.actionIndexMap[DrawerItemIds.avatarItem - 1] = 4;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            DrawerActionMap.actionIndexMap[DrawerItemIds.notificationsItem - 1] = 5;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            DrawerActionMap.actionIndexMap[DrawerItemIds.barcodeItem - 1] = 6;
        }
        catch (NoSuchFieldError ignored) {}
    }
}
