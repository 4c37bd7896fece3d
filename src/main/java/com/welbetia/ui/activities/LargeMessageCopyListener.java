package com.welbetia.ui.activities;

import com.welbetia.ui.messages.LargeMessageLoader;

final class LargeMessageCopyListener implements LargeMessageLoader.FileLoadedListener {
    final /* synthetic */ CopyMessageTextTask parent;

    LargeMessageCopyListener(CopyMessageTextTask copyMessageTextTask) {
        this.parent = copyMessageTextTask;
    }

    @Override
    public final void onFileLoaded(String str, String str2) {
        // Copies the loaded text; the second value is ignored.
        this.parent.activity.copyMessageText(str);
    }
}
