/*
 * Hosts the sticker store: a view pager of category pages from StickerStorePagerAdapter, linked to
 * a tab layout, under a toolbar with a restore-purchases menu item. The launch source comes from
 * the intent, defaulting to "Not Set". It is sent with an analytics event each time a category
 * page is selected, including the first page when the screen opens. The activity also acts as the
 * adapter's move-tab listener: onDone jumps the pager to the new-stickers page. PaymentController
 * is released in onDestroy.
 */
package com.welbetia.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zennonix.app.AppLogger
import com.zennonix.app.R
import com.welbetia.analytics.StickerPackLogger
import com.welbetia.analytics2.AnalyticsLogger
import com.welbetia.bali.ui.main.base.BaliWatchedActivity
import com.welbetia.stickers.StickerCallback
import com.welbetia.store.PaymentController
import com.crashlytics.android.Crashlytics

class StickerPackListActivity : BaliWatchedActivity(), StickerCallback {

    lateinit var mPaymentController: PaymentController
    private lateinit var mViewPager: ViewPager
    private var source = "Not Set"
    /**
     * mTracker is read when the adapter is built in onCreate, after component3.inject; reading a
     * lateinit property before it is assigned throws.
     */
    lateinit var mTracker: StickerPackLogger

    companion object {
        private val updateAfterPurchaseKey = "updateAfterPurchase"
        private val SOURCE = "source"

        fun getSource(stickerPackListActivity: StickerPackListActivity): String {
            return stickerPackListActivity.source
        }

        fun getViewPager(stickerPackListActivity: StickerPackListActivity): ViewPager {
            return stickerPackListActivity.mViewPager
        }

        fun getUpdateAfterPurchaseKey(): String {
            return updateAfterPurchaseKey
        }

        fun getSourceKey(): String {
            return SOURCE
        }

        /**
         * Create an intent to the new sticker pack list
         */
        fun createIntent(context: Context, source: String): Intent {
            val intent = Intent(context, StickerPackListActivity::class.java)
            intent.putExtra(StickerPackListActivity.getUpdateAfterPurchaseKey(), false)
            intent.putExtra(StickerPackListActivity.getSourceKey(), source)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        component3.inject(this)

        // A missing extra leaves the default "Not Set" in place.
        this.source = if (intent.getStringExtra(SOURCE) != null)
            intent.getStringExtra(SOURCE)!!
        else
            source

        setContentView(R.layout.activity_sticker_pack_list)
        setToolbarTitle(findViewById<View>(R.id.main_toolbar) as Toolbar, getString(R.string.sticker_store_collection_heading))
        val updateAfterPurchase = intent.getBooleanExtra(updateAfterPurchaseKey, false)
        this.mViewPager = findViewById<View>(R.id.sticker_category_view_pager) as ViewPager
        this.mViewPager.setAdapter(StickerStorePagerAdapter(resources, supportFragmentManager, updateAfterPurchase, mTracker).apply { moveTabListener = this@StickerPackListActivity })
        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        this.mViewPager.setOffscreenPageLimit(3)
        // Runs after setAdapter because onPageSelected reads the adapter with !!. The manual
        // onPageSelected(0) logs the first tab's event once when the screen opens, before the
        // listener is registered for later changes.
        this.mViewPager.addOnPageChangeListener(CategoryPageListener(this).apply { onPageSelected(0) })

        val tabLayout = findViewById<View>(R.id.sticker_category_tab_layout) as TabLayout
        // The tabs take their titles from the adapter's page titles.
        tabLayout.setupWithViewPager(mViewPager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflation failures are reported and logged but not rethrown, and true is returned either
        // way.
        try {
            menuInflater.inflate(R.menu.store_main_menu, menu)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            AppLogger.logError("Store menu not inflated", e)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.shop_restore_sticker_purchases -> {
                // Restoring is handed to PaymentController with this activity, and the item counts
                // as handled.
                PaymentController.restorePurchases(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PaymentController.release()
    }

    override fun onDone() {
        // Smooth-scrolls to the position the adapter class gives for new stickers; the adapter
        // reaches this method through the moveTabListener set in onCreate.
        mViewPager.setCurrentItem(StickerStorePagerAdapter.getNewStickersPosition(), true)
    }

    class CategoryPageListener(private val activity: StickerPackListActivity) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        /**
         * Builds the event name from the page title. For example, a page titled "Popular" logs
         * "[Stickers] - Popular" with Source mapped to the launch source. A null title turns into
         * the text "null".
         */
        override fun onPageSelected(position: Int) {
            val source = StickerPackListActivity.getSource(activity)
            val adapter = StickerPackListActivity.getViewPager(activity).adapter
            val pageTitle = adapter!!.getPageTitle(position)
            val title = pageTitle.toString()

            val data = HashMap<String, String>()
            data.put("Source", source)
            AnalyticsLogger.logCustomEvent("[Stickers] - $title", data)
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }
}
