package com.welbetia.ui.messages;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * A message row holder that can tell which of its views make up the bubble (for selection
 * highlight and touch handling). Holders name it getViews, getBubbleViews or getContainerViews;
 * each overrides one and the others reach it.
 */
public interface BubbleHandler {
    default List<View> getViews() {
        return getBubbleViews();
    }

    default List<View> getBubbleViews() {
        return getContainerViews();
    }

    default List<View> getContainerViews() {
        return getClickableViews();
    }

    default List<View> getClickableViews() {
        return Collections.emptyList();
    }
}
