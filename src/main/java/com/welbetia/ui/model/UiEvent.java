/*
 * UI events that carry a numeric type code. Each nested subclass passes its own code: 1 contact, 2
 * clear, 3 intent, 4 profile, 5 start, 6 conversation, 7 refresh and 9 item selected. Consumers
 * can switch on type and then cast to the subclass to read its payload.
 */
package com.welbetia.ui.model;

import android.content.Intent;

import com.welbetia.model.Channel;
import com.welbetia.model.Contact2;
import com.welbetia.ui.picker.StickerPickerState;

public class UiEvent {

    /**
     * Private, so only the nested classes declared here can extend UiEvent.
     */
    private UiEvent(int type) {
        this.type = type;
    }

    /**
     * Set once by the subclass constructor; this code never changes it afterwards.
     */
    public int type;


    public static final class ContactEvent extends UiEvent {
        public Contact2 contact;

        public ContactEvent(Contact2 contact) {
            super(1);
            this.contact = contact;
        }
    }

    public static final class ClearEvent extends UiEvent {

        public ClearEvent() {
            super(2);
        }
    }

    public static final class IntentEvent extends UiEvent {
        public String title;
        public String message;
        private Intent intent;


        public IntentEvent(String title, String message, Intent intent) {
            super(3);
            this.title = title;
            this.message = message;
            this.intent = intent;
        }


        /**
         * Leaves message and intent null, so getIntent returns null for events built this way.
         */
        public IntentEvent(String title) {
            this(title, null, null);
        }


        /**
         * Returns the stored intent, which may be null.
         */
        public final Intent getIntent() {
            return this.intent == null ? null : this.intent;
        }
    }

    public static final class ProfileEvent extends UiEvent {
        public StickerPickerState.MenuItem profile;

        public ProfileEvent(StickerPickerState.MenuItem profile) {
            super(4);
            this.profile = profile;
        }
    }

    public static final class StartEvent extends UiEvent {
        public StartEvent() {
            super(5);
        }
    }

    public static final class ConversationEvent extends UiEvent {
        /**
         * A Channel object, although the field is named conversation.
         */
        public final Channel conversation;


        public ConversationEvent(Channel conversation) {
            super(6);
            this.conversation = conversation;
        }
    }

    public static final class RefreshEvent extends UiEvent {
        public RefreshEvent(

        ) {
            super(7);

        }
    }

    public static final class ItemSelectedEvent extends UiEvent {
        public StickerPickerState.SelectedPack item;

        public ItemSelectedEvent(StickerPickerState.SelectedPack item) {
            super(9);
            this.item = item;
        }
    }
}
