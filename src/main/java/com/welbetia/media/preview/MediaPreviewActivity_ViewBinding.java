package com.welbetia.media.preview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.widget.VideoCompressorView;

/**
 * Wires a MediaPreviewActivity to its layout: looks up the recipient label, media list, video
 * compressor view and emoticon panel by id, and hooks the add-more, delete and close buttons to
 * addMoreMedia, removeMedia and onBackPressed. The three clickable views are kept in their own
 * fields so unbind can remove their listeners after nulling the activity's fields; unbind works
 * once and throws if called again.
 */
public class MediaPreviewActivity_ViewBinding<T extends MediaPreviewActivity> implements Unbinder {

    protected T target;

    /**
     * Held only for unbind, to detach click listeners.
     */
    private View addMoreView;
    private View deletePhotoView;
    private View closeView;

    public MediaPreviewActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Each lookup throws, naming the field, if the id is missing or the view has another type,
        // so the layout must contain all of these views.
        target.recipientTextView = Utils.findRequiredViewAsType(source, R.id.recipient_name, "field 'recipientTextView'", TextView.class);
        target.recyclerViewMedia = Utils.findRequiredViewAsType(source, R.id.recycler_media, "field 'recyclerViewMedia'", RecyclerView.class);
        target.videoCompressorView =
                Utils.findRequiredViewAsType(source, R.id.video_compressor_view, "field 'videoCompressorView'", VideoCompressorView.class);
        target.emoticonInputPanel =
                Utils.findRequiredViewAsType(source, R.id.emoticon_input_panel, "field 'emoticonInputPanel'", EmoticonInputPanel.class);
        view = Utils.findRequiredView(source, R.id.btn_add_more, "field 'btnAddMore' and method 'addMoreMedia'");
        target.btnAddMore = Utils.castView(view, R.id.btn_add_more, "field 'btnAddMore'", ImageView.class);
        addMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.addMoreMedia();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_delete_photo, "field 'btnDeletePhoto' and method 'removeMedia'");
        target.btnDeletePhoto = Utils.castView(view, R.id.btn_delete_photo, "field 'btnDeletePhoto'", ImageView.class);
        deletePhotoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.removeMedia();
            }
        });
        // The close button gets only a click handler; the activity has no field for it.
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'onBackPressed'");
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onBackPressed();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.recipientTextView = null;
        target.recyclerViewMedia = null;
        target.videoCompressorView = null;
        target.emoticonInputPanel = null;
        target.btnAddMore = null;
        target.btnDeletePhoto = null;

        // Listeners are removed as well, since each handler captures the target and would
        // otherwise keep the activity reachable from these views.
        addMoreView.setOnClickListener(null);
        addMoreView = null;
        deletePhotoView.setOnClickListener(null);
        deletePhotoView = null;
        closeView.setOnClickListener(null);
        closeView = null;

        this.target = null;
    }
}
