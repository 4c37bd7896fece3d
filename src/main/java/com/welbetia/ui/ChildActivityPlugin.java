package com.welbetia.ui;

import com.zennonix.app.R;

/**
 * The transitions of a screen opened from a screen of the same kind (a sub-folder of a picker):
 * it fades in over its parent and fades out again.
 */
public class ChildActivityPlugin extends ActivityPlugin {

    public ChildActivityPlugin() {
        enterCreateAnim = R.anim.fade_in_child;
        exitCreateAnim = R.anim.hold;
        enterFinishAnim = R.anim.hold;
        exitFinishAnim = R.anim.fade_out;
    }
}
