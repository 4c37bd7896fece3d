/*
 * Takes the text of a large message loaded for copying and hands it to the activity's copy method,
 * reaching the activity through the copy task.
 */
package com.welbetia.ui.activities;

import com.welbetia.ui.messages.LargeMessageLoader;

final class LargeMessageCopyListener implements LargeMessageLoader.FileLoadedListener {
    final CopyMessageTextTask parent;

    LargeMessageCopyListener(CopyMessageTextTask copyMessageTextTask) {
        this.parent = copyMessageTextTask;
    }

    @Override
    public final void onFileLoaded(String text, String filePath) {
        // Copies the loaded text; the file path is ignored.
        this.parent.activity.copyMessageText(text);
    }
}
