package com.welbetia.ui.activities;

import com.welbetia.ui.messages.LargeMessageLoader;

final class ConversationActivity$68$1 implements LargeMessageLoader.FileLoadedListener {
    final /* synthetic */ ConversationActivity$68 parent;

    ConversationActivity$68$1(ConversationActivity$68 conversationActivity$68) {
        this.parent = conversationActivity$68;
    }

    @Override
    public final void onFileLoaded(String str, String str2) {
        // Copies the loaded text; the second value is ignored.
        this.parent.activity.copyMessageText(str);
    }
}
