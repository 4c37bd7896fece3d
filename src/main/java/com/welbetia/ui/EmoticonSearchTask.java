package com.welbetia.ui;

import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;

/**
 * The emoticon search the input panel starts: shows only the emoticons whose code or emoji
 * contains the query.
 */
final class EmoticonSearchTask extends BackgroundTask {
    final EmoticonStickerPager.SearchController controller;
    final String query;

    EmoticonSearchTask(EmoticonStickerPager.SearchController controller, String query) {
        this.controller = controller;
        this.query = query;
    }

    @Override
    protected void run() throws TaskException {
        controller.getEmoticonPicker().filter(query);
    }
}
