/*
 * Holds a context and a data store, with Kotlin-style null checks on both. A nested Companion
 * carries StatusMessage, a value type that pairs an icon resource id with a message. Two
 * StatusMessage instances are equal when both fields are equal.
 */
package com.welbetia.ui.adapters;

import android.content.Context;

import com.welbetia.model.DataStore;

public final class StatusBanner {

    /**
     * A single Companion instance is created through the byte-taking constructor.
     */
    public static final Companion Companion = new Companion((byte) 0);

    final DataStore model;

    final Context context;

    public StatusBanner(final Context context, final DataStore model) {
        // Throws when either argument is null, so both fields are always set.
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(model, "model");
        this.context = context;
        this.model = model;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The byte is ignored; this only delegates to the private constructor.
         */
        public Companion(byte marker) {
            this();
        }

        public static final class StatusMessage {

            final String message;

            final int statusIconResId;

            @Override
            public final boolean equals(final Object o) {
                boolean b;
                // The same reference is always equal. Otherwise the other object must be a
                // StatusMessage with the same icon id and an equal message.
                if (this != o) {
                    if (o instanceof StatusMessage) {
                        final StatusMessage statusMessage = (StatusMessage) o;
                        if ((this.statusIconResId == statusMessage.statusIconResId) && kotlin.jvm.internal.Intrinsics.areEqual(this.message, statusMessage.message)) {
                            b = true;
                        } else {
                            b = false;
                        }
                    } else {
                        b = false;
                    }
                } else {
                    b = true;
                }
                return b;
            }

            @Override
            public final int hashCode() {
                final int statusIconResId = this.statusIconResId;
                final String message = this.message;
                int hashCode;
                if (message != null) {
                    hashCode = message.hashCode();
                } else {
                    hashCode = 0;
                }
                // The message hash plus 31 times the icon id. For example, icon id 3 and a message
                // whose hash is h give h + 93.
                return hashCode + statusIconResId * 31;
            }

            @Override
            public final String toString() {
                return "StatusMessage(statusIconResId=" + this.statusIconResId + ", message=" + this.message + ")";
            }

            public StatusMessage(final int statusIconResId, final String message) {
                // A null message is rejected, so every constructed instance carries a message.
                kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(message, "message");
                this.statusIconResId = statusIconResId;
                this.message = message;
            }
        }
    }
}
