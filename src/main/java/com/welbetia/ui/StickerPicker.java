/*
 * A four-column grid bound through an inner adapter to a list of sticker entries that setData
 * replaces. A tap reports the entry and its index to the pick listener. A long press asks the
 * preview listener to show the entry and raises a flag; the touch handler clears the flag and
 * hides the preview when the finger lifts or the gesture is cancelled. Each cell loads its picture
 * with Glide from the entry's image URL, or from its file URI when the URL is empty.
 */
package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.welbetia.model.StickerPack;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the stickers of one pack (or of the recently used ones). A tap picks a sticker; a
 * long press shows it large until the finger is lifted.
 */
public final class StickerPicker extends GridView {

    public interface StickerPickerListener {
        void onStickerSelected(StickerPack sticker, int position);
    }

    public interface StickerPreviewListener {
        void showPreview(StickerPack sticker);

        void hidePreview();
    }

    private static final int COLUMNS = 4;

    /**
     * Grid positions are indexes into this list, for the adapter and both click listeners alike.
     */
    private final List<StickerPack> stickers = new ArrayList<>();
    private final StickerAdapter adapter = new StickerAdapter();
    private StickerPickerListener stickerPickerListener;
    private StickerPreviewListener stickerPreviewListener;
    /**
     * True only between a long press that showed a preview and the next up or cancel event.
     */
    private boolean previewShown;
    /** The pager page this picker is on. */
    public int position = -1;

    public StickerPicker(Context context) {
        this(context, null);
    }

    public StickerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(COLUMNS);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                if (stickerPickerListener != null) {
                    stickerPickerListener.onStickerSelected(stickers.get(index), index);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                if (stickerPreviewListener == null) {
                    // With no preview listener the long press is not consumed and is left to the
                    // grid.
                    return false;
                }
                stickerPreviewListener.showPreview(stickers.get(index));
                // Returning true consumes the long press, so the grid does not also report a tap
                // when the finger lifts.
                previewShown = true;
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The preview lasts while the finger stays down.
        if (previewShown && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            previewShown = false;
            // The flag is cleared first, so one lift hides the preview once.
            stickerPreviewListener.hidePreview();
        }
        // The up or cancel event still reaches the grid so its own tap and scroll handling finish
        // normally.
        return super.onTouchEvent(event);
    }

    public void setData(List<StickerPack> data) {
        stickers.clear();
        // The entries are copied, so later changes to the caller's list reach the grid only
        // through another setData call.
        stickers.addAll(data);
        adapter.notifyDataSetChanged();
    }

    public void setStickerPickerListener(StickerPickerListener listener) {
        this.stickerPickerListener = listener;
    }

    public void setStickerPreviewListener(StickerPreviewListener listener) {
        this.stickerPreviewListener = listener;
    }

    /** The pack the shown stickers belong to; null while none is shown. */
    public StickerPack getStickerPack() {
        if (stickers.isEmpty()) {
            return null;
        }
        // Only the first entry's pack id is looked up.
        return Alaska.getMainModel().getStickerPack(stickers.get(0).stickerPackId);
    }

    private final class StickerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object getItem(int index) {
            return stickers.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // A recycled cell is reused only when it is an ImageView; otherwise a new one is made.
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
            // Cells are square, a quarter of the grid's width each: a 1080 px grid gives 270 px
            // cells. Before the grid is measured its width is 0, and the cell wraps its content.
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS : ViewGroup.LayoutParams.WRAP_CONTENT;
            image.setLayoutParams(new AbsListView.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            StickerPack sticker = stickers.get(index);
            // An empty image URL makes the cell load from the file URI instead.
            Glide.with(image.getContext()).load(sticker.imageUrl.isEmpty() ? sticker.fileUri : sticker.imageUrl).into(image);
            return image;
        }
    }

    /** The same listener under the names the conversation screens use. */
    public interface StickerListener extends StickerPickerListener {
    }

    public interface StickerSelectedListener extends StickerPickerListener {
    }
}
