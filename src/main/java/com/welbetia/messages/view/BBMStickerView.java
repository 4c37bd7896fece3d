/*
 * Builds the chat cell for a sticker message by inflating new_sticker_holder into this FrameLayout
 * and binding four children through ButterKnife: the sticker image, the date text, the status icon
 * and their shared container. BBMStickerView_ViewBinding fills the fields during the constructor,
 * and callers set each child's content through the getters.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;

public class BBMStickerView extends FrameLayout {

    /**
     * Fields are package-private so the binding class in this package can assign them; they stay
     * null until the constructor's bind call.
     */
    @BindView(R.id.datetime_status_container)
    ViewGroup datetimeContainer;

    @BindView(R.id.message_status)
    ImageView messageStatus;

    @BindView(R.id.message_date)
    TextView messagedate;

    @BindView(R.id.sticker_image)
    ImageView stickerImage;

    /**
     * The only public constructor. It passes through the byte and char overloads, whose extra
     * argument is ignored, to reach the one that does the work.
     */
    public BBMStickerView(Context context) {
        this(context, (byte) 0);
    }

    private BBMStickerView(Context context, byte b) {
        this(context, (char) 0);
    }

    /**
     * Inflation must come before bind, because bind searches this view's children; with no layout
     * attached yet, every required lookup would throw.
     */
    private BBMStickerView(Context context, char c) {
        super(context, null, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.new_sticker_holder, this);
        ButterKnife.bind(this);
    }

    public ImageView getStickerImage() {
        return this.stickerImage;
    }

    public TextView getMessagedate() {
        return this.messagedate;
    }

    public ImageView getMessageStatus() {
        return this.messageStatus;
    }

    public ViewGroup getDatetimeContainer() {
        return this.datetimeContainer;
    }
}
