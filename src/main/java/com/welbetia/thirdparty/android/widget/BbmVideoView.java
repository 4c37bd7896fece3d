package com.welbetia.thirdparty.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The app's video view: the platform VideoView, as the compressor and the media preview use it
 * (path, play/pause, seek, prepared listener).
 */
public class BbmVideoView extends VideoView {
    public BbmVideoView(Context context) {
        super(context);
    }

    public BbmVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BbmVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
