/*
 * Lets the user reorder sticker packs and switch each pack's visibility in a list. refreshTask is
 * started in onResume and stopped in onPause; it reads the packs from the main model, sorts them
 * and replaces stickerPacks. The adapter and the drag callback both read and change that list. A
 * row's drag handle starts an ItemTouchHelper drag, each move swaps entries in stickerPacks, and
 * when the drag ends every pack's new displayOrder is sent in one update request. Ticking or
 * clearing a row's checkbox sends a one-pack hidden update and copies the change onto the local
 * pack.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.helper.ItemTouchHelper;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.Protocol;
import com.welbetia.model.StickerPack;
import com.welbetia.ui.adapters.AdapterItem;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.adapters.ItemViewHolder;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sticker Settings Activity
 */
public class StickerSettingsActivity extends BaliWatchedActivity {

    /**
     * Declared as ImageRecycler but built as an ImageLoader in onCreate; row holders use it to
     * load icons and to clear them when a row is recycled.
     */
    private ImageRecycler imageLoader;
    private StickerSettingsAdapter adapter;
    /**
     * Backing list for the adapter. refreshTask replaces it whole and onMove reorders it in place;
     * its order is the order written out as displayOrder.
     */
    private List<StickerPack> stickerPacks;
    /**
     * Kept in a field so that row drag handles can call startDrag on it.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_settings);

        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.sticker_settings));

        RecyclerView list = (RecyclerView) findViewById(R.id.stickerpack_list);

        final HttpFetcher fetcher = new HttpFetcher(this, this, true, 604800, HttpFetcher.Priority.MEDIUM);
        final ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
        config.setMemoryFraction(0.125F);
        final int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_list);
        // Icons are decoded at the list avatar size in both dimensions, with fade-in and the
        // in-memory cache turned off and the 0.125 memory fraction passed through config.
        imageLoader = new ImageLoader(this, avatarSize, avatarSize);
        imageLoader.setFetcher(fetcher);
        imageLoader.setPlaceholder(R.drawable.sticker_placeholder_thumbnail);
        imageLoader.fadeIn = false;
        imageLoader.useMemoryCache = false;
        imageLoader.setConfig(config);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        adapter = new StickerSettingsAdapter(this, list);
        list.setAdapter(adapter);

        // Dragging is allowed up and down only; no swipe directions are enabled, so onSwiped has
        // nothing to handle.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Disable long press to drag support in favor of custom drag handles (see dragHandle OnTouch handler)
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The backing list is swapped before notifyItemMoved so that getItem stays in step
                // with the positions the RecyclerView now shows; returning true tells the helper
                // the move was accepted.
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                AppLogger.logDebug("Sticker move " + fromPos + " to " + toPos);

                Collections.swap(stickerPacks, fromPos, toPos);
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                // A nonzero action state means a row was picked up (idle is 0), so the held row
                // shows as pressed until clearView resets it.
                if (actionState != 0 && holder instanceof ItemViewHolder) {
                    ((ItemViewHolder) holder).setPressed(true);
                }
                super.onSelectedChanged(holder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Runs when the drag ends, so the order is sent once per drag rather than on every
                // step of onMove.
                if (viewHolder instanceof ItemViewHolder) {
                    ((ItemViewHolder) viewHolder).setPressed(false);
                }

                // Save new display order
                try {
                    // Every pack is sent, not just the moved ones. displayOrder counts down from
                    // the list size: with 3 packs the top row gets "3", the next "2" and the last
                    // "1", and the descending sort in refreshTask turns that back into the same
                    // order.
                    final List<JSONObject> stickerPacksChanged = new ArrayList<>(stickerPacks.size());
                    final int size = stickerPacks.size();
                    int index = 0;
                    for (final StickerPack pack : stickerPacks) {
                        final JSONObject update = new JSONObject();
                        update.put("id", pack.packId).put("displayOrder", String.valueOf(size - index));
                        stickerPacksChanged.add(update);
                        index++;
                    }
                    Alaska.getMainModel().send(Protocol.AppRequestFactory.createUpdateRequest(stickerPacksChanged, "stickerPack"));
                } catch (final JSONException e) {
                    AppLogger.logError("Sticker Settings unable to change hidden state");
                }

                super.clearView(recyclerView, viewHolder);
            }
        });

        // Attach the touch helper to the list
        itemTouchHelper.attachToRecyclerView(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume; the task is stopped again in onPause.
        refreshTask.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTask.stop();
    }

    private BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            final QueryResult result = Alaska.getMainModel().getStickerPacks();
            // On an error result, stickerPacks and the adapter are left as they were.
            if (!result.isError()) {
                // Copied into a new ArrayList so that sorting, and later swaps in onMove, work on
                // a list this activity owns.
                List<StickerPack> packs = new ArrayList<>((Collection<StickerPack>) result.get());
                Collections.sort(packs, new Comparator() {
                    @Override
                    public final int compare(final Object o1, final Object o2) {
                        final StickerPack pack1 = (StickerPack) o1;
                        final StickerPack pack2 = (StickerPack) o2;
                        // Sorts in descending order: higher order first, then higher rank, then
                        // reverse name order. A pack with order 5 compared with one of order 2
                        // gives signum(2 - 5) = -1, so the order-5 pack sorts first.
                        int ordering = UiUtils.signum(pack2.order - pack1.order);
                        if (ordering == 0) {
                            ordering = UiUtils.signum(pack2.rank - pack1.rank);
                            if (ordering == 0) {
                                ordering = pack2.name.compareTo(pack1.name);
                            }
                        }

                        return ordering;
                    }
                });
                // The field is assigned only after sorting, so the adapter only sees the fully
                // sorted list.
                stickerPacks = packs;
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Adapter over the activity's stickerPacks field. It holds no data of its own, so every count,
     * item and id lookup reads the current list.
     */
    private final class StickerSettingsAdapter extends BaseListAdapter {

        /**
         * Kept so that row holders can map their row view back to a RecyclerView.ViewHolder when
         * starting a drag.
         */
        final RecyclerView recyclerView;

        public StickerSettingsAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
            this.recyclerView = recyclerView;
        }

        public final StickerPack getItem(final int position) {
            return stickerPacks.get(position);
        }

        @Override
        public final Object getItemValue(int position) {
            return getItem(position);
        }

        @Override
        public final long getItemId(final int position) {
            // Ids come from the hash of the pack name, so an item keeps its id when it moves.
            return getItem(position).name.hashCode();
        }

        @Override
        public final int getItemCount() {
            return stickerPacks.size();
        }

        @Override
        public final BindableItem<StickerPack> createItem(final int viewType) {
            return new StickerSettingsViewHolder();
        }

        @Override
        public final int getItemViewType(int position) {
            // Every row uses the same layout, so there is a single view type.
            return 0;
        }

        /**
         * Binds one row and reacts to its visibility checkbox. The view fields are set once in
         * createView; pack is replaced on each bind when the row is reused.
         */
        private final class StickerSettingsViewHolder implements CompoundButton.OnCheckedChangeListener, AdapterItem {

            private ImageView icon;
            private TextView description;
            private CheckBox visibleButton;
            private ImageView dragHandle;
            private StickerPack pack;
            private View rowView;

            @Override
            public final void bind(final Object item, final int position) throws TaskException {
                final StickerPack pack = (StickerPack) item;
                this.pack = pack;

                // Load icon
                Uri iconUri = Uri.parse(pack.iconUrl);
                imageLoader.loadImage(iconUri.toString(), icon);
                // Hidden packs show their icon dimmed to 30% opacity.
                icon.setAlpha(pack.hidden ? 0.3f : 1.0f);

                description.setText(pack.description);

                // Set visible/hidden CheckBox state
                visibleButton.setOnCheckedChangeListener(null);
                visibleButton.setChecked(!pack.hidden);
                visibleButton.setOnCheckedChangeListener(this);
            }

            @Override
            public final View createView(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = inflater.inflate(R.layout.list_item_sticker_settings, parent, false);

                icon = (ImageView) view.findViewById(R.id.stickerpack_icon);
                description = (TextView) view.findViewById(R.id.stickerpack_description);
                visibleButton = (CheckBox) view.findViewById(R.id.stickerpack_visible_button);
                dragHandle = (ImageView) view.findViewById(R.id.drag_handle);

                dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any touch on the handle looks up the holder for the whole row and starts
                        // dragging it; returning false leaves the event unconsumed.
                        RecyclerView.ViewHolder viewHolder = StickerSettingsAdapter.this.recyclerView.getChildViewHolder(rowView);
                        // Start dragging the row that owns this handle
                        itemTouchHelper.startDrag(viewHolder);
                        return false;
                    }
                });

                // rowView is only read later, from touch events and setPressed, so storing it
                // after the listener is created is enough.
                this.rowView = view;
                return view;
            }

            @Override
            public final void recycle() {
                // Clears the icon so a recycled row does not keep showing the previous pack's
                // image.
                ImageRecycler.clear(icon);
            }

            @Override
            public final void setPressed(final boolean pressed) {
                rowView.setPressed(pressed);
            }

            @Override
            public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Checked means visible, so equality here means the box and pack.hidden disagree;
                // when they already agree nothing is sent.
                if (pack.hidden == isChecked) {
                    try {
                        final JSONObject update = new JSONObject();
                        update.put("id", pack.packId).put("hidden", !isChecked);
                        final List<JSONObject> stickerPacksChanged = Collections.singletonList(update);
                        Alaska.getMainModel().send(Protocol.AppRequestFactory.createUpdateRequest(stickerPacksChanged, "stickerPack"));
                        // The local flag flips only after the request has been built and sent.
                        pack.hidden = !isChecked;
                    } catch (final JSONException e) {
                        AppLogger.logError("Sticker Settings unable to change hidden state");
                    }
                }
            }
        }
    }
}
