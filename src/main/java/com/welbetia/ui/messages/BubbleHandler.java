package com.welbetia.ui.messages;

import android.view.View;

import java.util.List;

/**
 * A message row holder that can tell which of its views make up the bubble (for selection
 * highlight and touch handling).
 */
public interface BubbleHandler {
    List<View> getViews();
}
