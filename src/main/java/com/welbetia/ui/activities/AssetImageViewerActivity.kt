/*
 * Shows one image full screen from a path in the launch intent, with an optional caption and the
 * sender's name. The path, sender and description are read from the intent each time they are
 * used, and they are written back into the saved-state bundle under the same keys. The share and
 * set-as menu items both pass the path through openWhenSupported, which shows a toast instead for
 * TIFF files. Tapping the caption switches it between one line and unlimited lines through
 * ToggleCaptionListener, which reads and flips the flag via the companion accessors.
 */
package com.welbetia.ui.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zennonix.app.R
import com.welbetia.bali.ui.main.base.BaliWatchedActivity
import com.welbetia.ui.InlineImageTextView
import com.welbetia.ui.TouchImageView
import com.welbetia.util.UiUtils
import com.welbetia.util.image.ImageUtil
import com.bumptech.glide.Glide

class AssetImageViewerActivity : BaliWatchedActivity() {
    /**
     * Starts true while the caption shows a single line; see ToggleCaptionListener for how the
     * flag pairs with maxLines.
     */
    private var captionExpanded = true

    companion object {
        fun setCaptionExpanded(imageViewerActivity: AssetImageViewerActivity, state: Boolean) {
            imageViewerActivity.captionExpanded = state
        }

        fun isCaptionExpanded(imageViewerActivity: AssetImageViewerActivity): Boolean {
            return imageViewerActivity.captionExpanded
        }
    }

    /**
     * Each getter re-reads the current intent on every access, so the value is null when the extra
     * is absent.
     */
    private val imagePath: String?
        get() = intent.getStringExtra("extra.image.path")

    private val senderName: String?
        get() = intent.getStringExtra("extra.sender.name")

    private val imageDescription: String?
        get() = intent.getStringExtra("extra.image.description")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_image_viewer)

        // With no path, nothing is loaded and the viewer stays empty; the toolbar title is set to
        // empty either way.
        if (imagePath != null) {
            Glide.with(this).load(imagePath).into(findViewById<View>(R.id.viewer) as TouchImageView)
        }

        setToolbarTitle(findViewById<View>(R.id.viewer_toolbar) as Toolbar, "")

        (findViewById<View>(R.id.pic_caption_text) as InlineImageTextView).apply {
            text = imageDescription
            maxLines = 1
            setOnClickListener(ToggleCaptionListener(this, this@AssetImageViewerActivity))
            val text = imageDescription?.trim()
            // The caption is hidden when the description is null, empty or only whitespace. The
            // text shown is the untrimmed description.
            visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
        }


        (findViewById<View>(R.id.pic_sender_name_text) as InlineImageTextView).apply {
            text = senderName
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.asset_image_viewer_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a path every item returns false, as do ids not matched below, and neither case
        // reaches the superclass handler.
        if (imagePath != null && item!= null) {
            when (item.itemId) {
                R.id.menu_item_share -> {
                    val imagePath = imagePath!!
                    openWhenSupported(imagePath) {
                        ImageViewerActivity.shareImage(this@AssetImageViewerActivity, it)
                    }
                    return true
                }
                R.id.menu_item_set_as -> {
                    val imagePath = imagePath!!
                    openWhenSupported(imagePath) {
                        val intent = Intent(this@AssetImageViewerActivity, SetAsActivity::class.java)
                        // SetAsActivity receives the path under the extra_image_path key.
                        intent.putExtra("extra_image_path", it)
                        startActivity(intent)
                    }
                    return true
                }
                else -> {

                }
            }

        }
        return false
    }

    /**
     * Copies the three intent extras into the bundle under the same keys the getters read.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState?.putString("extra.image.path", imagePath)
        outState?.putString("extra.sender.name", senderName)
        outState?.putString("extra.image.description", imageDescription)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs callback with the path unless ImageUtil reports a TIFF file; in that case only a toast
     * appears and the action is skipped.
     */
    private fun openWhenSupported(path: String, callback: (String) -> Unit) {
        if (ImageUtil.isTiffFile(path)) {
            UiUtils.showToast(getString(R.string.tiff_not_supported))
        } else {
            callback(path)
        }
    }

    class ToggleCaptionListener(private val view: InlineImageTextView, private val activity: AssetImageViewerActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            setCaptionExpanded(activity, !isCaptionExpanded(activity))
            // Starting from true with one line, the first tap sets the flag false and shows all
            // lines (Integer.MAX_VALUE); the next tap sets it true and returns to one line.
            view.maxLines = if (!isCaptionExpanded(activity)) Integer.MAX_VALUE else 1
        }

    }
}
