/*
 * Shows one featured sticker row: a tappable title, a see-all control and a horizontal strip of
 * sticker packs. The layout is inflated into this view, and a shared click listener sends title
 * and see-all taps to the FeaturedStickerItemListener with the current FeaturedSticker. Pack taps
 * come back from StickerPackAdapter through onStickerPackClicked and are passed on to the same
 * listener. setStickerCategory must run before any title or see-all tap, because that handler
 * reads mFeaturedSticker.
 */
package com.welbetia.stickers.featured

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.zennonix.app.R
import com.welbetia.store.dataobjects.WebStickerPack
import com.welbetia.ui.adapters.StickerPackAdapter
import com.welbetia.ui.viewholders.StickerPackViewHolder

class FeaturedStickerItemView2(context: Context) : RelativeLayout(context),
    StickerPackViewHolder.StickerPackClickListener {

    lateinit var mFeaturedSticker: FeaturedSticker
    private lateinit var mCategoryName: TextView
    private lateinit var mAdapter: StickerPackAdapter
    /**
     * Stays null until setListener is called, and taps that arrive while it is null are dropped.
     */
    private var mListener: FeaturedStickerItemView2.FeaturedStickerItemListener? = null

    /**
     * One handler serves both the title and the see-all view and chooses the callback by view id.
     * Any other id does nothing.
     */
    private val clickListener = View.OnClickListener { v ->
        mListener?.let {
            when (v.id) {
                R.id.featured_sticker_item_see_all -> it.onFeaturedStickerSeeAllClicked(mFeaturedSticker)
                R.id.featured_sticker_item_name -> it.onFeaturedStickerNameClicked(mFeaturedSticker)
            }
        }
    }

    init {
        val inflater = LayoutInflater.from(context)
        // Passing this as root with attachToRoot true puts the layout's children directly inside
        // this view, so the findViewById calls below find them.
        inflater.inflate(R.layout.view_featured_sticker_store_item, this, true)

        mCategoryName = findViewById<View>(R.id.featured_sticker_item_name) as TextView
        mCategoryName.setOnClickListener(clickListener)
        findViewById<View>(R.id.featured_sticker_item_see_all)!!.setOnClickListener(clickListener)

        val recyclerView =
            findViewById<View>(R.id.sticker_category_item_recycler_view) as RecyclerView
        // This view is passed as the adapter's pack click listener, so pack taps arrive in
        // onStickerPackClicked.
        mAdapter = StickerPackAdapter(context, recyclerView, this,
            R.layout.view_featured_sticker_pack_store_item
        )
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = mAdapter
    }

    fun setListener(listener: FeaturedStickerItemView2.FeaturedStickerItemListener) {
        mListener = listener
    }

    fun setStickerCategory(featuredSticker: FeaturedSticker) {
        mFeaturedSticker = featuredSticker
        mCategoryName.setText(featuredSticker.name)
        // The pack list is replaced as a whole and the strip is redrawn in full.
        mAdapter.stickerPacks = featuredSticker.stickerPacks
        mAdapter.notifyDataSetChanged()
    }

    override fun onStickerPackClicked(stickerPack: WebStickerPack, position: Int) {
        mListener?.onStickerPackClicked(stickerPack, position)
    }

    interface FeaturedStickerItemListener {
        fun onFeaturedStickerNameClicked(featuredSticker: FeaturedSticker)
        fun onStickerPackClicked(stickerPack: WebStickerPack, position: Int)
        fun onFeaturedStickerSeeAllClicked(featuredSticker: FeaturedSticker)
    }
}
