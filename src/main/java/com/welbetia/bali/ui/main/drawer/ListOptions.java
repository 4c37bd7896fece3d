/*
 * Holds the list filter choices and a generic option that pairs a code and value with a string
 * resource, which toString resolves through the application's resources on each call.
 */
package com.welbetia.bali.ui.main.drawer;

import com.zennonix.app.Alaska;

public final class ListOptions {
    public enum ListFilter {
        ALL, CONTACTS, CHANNELS
    }

    public static final class ListOption<T> {
        private final int code;
        public final T value;
        private final int textRes;

        public ListOption(int code, T value, int textRes) {
            this.code = code;
            this.value = value;
            this.textRes = textRes;
        }

        @Override
        public final String toString() {
            return Alaska.getInstance().getApplicationContext().getResources().getString(textRes);
        }
    }
}
