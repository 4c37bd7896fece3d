/*
 * Shows the featured page of the sticker store: a vertical list backed by FeaturedStickerAdapter,
 * with a loading panel and an error panel. Creating the view starts three requests through the
 * injected presenter's fetcher, for new packs, category packs and banners, and their results go to
 * presenter consumers. State objects then arrive in onEvent, which toggles the panels and fills
 * the adapter once all three parts are loaded. A StickersDataMonitor marks the packs the user
 * already owns, and taps on rows, packs and banners return here to open detail screens, a view
 * intent, or the sticker callback.
 */
package com.welbetia.stickers.featured

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zennonix.app.R
import com.welbetia.async.BackgroundTask
import com.welbetia.model.DataStore
import com.welbetia.model.StickerPack
import com.welbetia.network.ConfigEntries
import com.welbetia.stickers.StickerCallback
import com.welbetia.store.dataobjects.WebStickerPack
import com.welbetia.ui.activities.StickerCategoryDetailsActivity
import com.welbetia.ui.activities.StickerDetailsActivity
import com.welbetia.ui.fragments.ListenerFragment
import com.welbetia.ui.state.State
import java.lang.ref.WeakReference

class FeaturedStickersFragment : ListenerFragment<State>(),
    FeaturedStickerItemView.FeaturedStickerItemListener,
    FeaturedStickerItemView2.FeaturedStickerItemListener {

    lateinit var errorPage: View
    lateinit var loadingIndicator: View
    lateinit var featuredRecyclerView: RecyclerView
    lateinit var retryBtn: View

    lateinit var presenter: FeaturedStickerPresenter
    lateinit var mBbmdsModel: DataStore
    /**
     * When it is null, tapping the new-pack row does nothing.
     */
    var stickerCallback: StickerCallback? = null

    /**
     * Created in onCreateView, started from onEvent, and stopped in onDestroy only if it is still
     * active.
     */
    private lateinit var mMonitor: StickersDataMonitor

    private var adapter: FeaturedStickerAdapter? = null

    override fun onEvent(state: State) {
        // Any State that is not a FeaturedStickerState fails this cast.
        val featuredStickerState = state as FeaturedStickerState
        val hasError = hasError(featuredStickerState)
        // An error hides the spinner even if another part is still loading. For example,
        // categories in Error and banners in Load gives hasError true and isLoading false.
        val isLoading = !hasError &&
                (featuredStickerState.categoriesLoadingState == FeaturedStickerState.LoadingState.Load ||
                        featuredStickerState.newStickerPackLoadingState == FeaturedStickerState.LoadingState.Load ||
                        featuredStickerState.bannerLoadingState == FeaturedStickerState.LoadingState.Load)

        loadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE

        // The count is read before the adapter update below, so the comparison uses what the list
        // showed before this event.
        val prevItemCount = adapter?.itemCount ?: 0
        val itemCount = featuredStickerState.stickerPacks.size

        val isDataLoaded = featuredStickerState.categoriesLoadingState == FeaturedStickerState.LoadingState.Loaded && featuredStickerState.newStickerPackLoadingState == FeaturedStickerState.LoadingState.Loaded && featuredStickerState.bannerLoadingState == FeaturedStickerState.LoadingState.Loaded
        // The adapter receives data only when all three parts are Loaded, so a state where only
        // some parts have finished leaves the list as it was.
        if (isDataLoaded) {
            adapter?.apply {
                categories = featuredStickerState.stickerPacks
                notifyDataSetChanged()
            }
        }

        // When items were added, run the monitor again so owned packs get marked in the adapter
        if (prevItemCount < itemCount) {
            mMonitor.start()
        }

        errorPage.visibility = if (hasError) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(layoutInflater, container, savedInstanceState)

        // Inflated with no parent, so the returned view is not attached here and the fragment
        // machinery adds it.
        val fragment = layoutInflater.inflate(R.layout.fragment_sticker_category_list, null)

        errorPage = fragment.findViewById<View>(R.id.server_unavailable_container)!!
        loadingIndicator = fragment.findViewById<View>(R.id.loading_container)!!
        featuredRecyclerView = fragment.findViewById<View>(R.id.featured_list) as RecyclerView
        retryBtn = fragment.findViewById<View>(R.id.retry_button)!!.apply {
            setOnClickListener(FeaturedStickersFragment.RetryClickListener(this@FeaturedStickersFragment))
        }

        // Requires a non-null container, because the layout manager is built from its context.
        val context = container!!.context

        adapter = FeaturedStickerAdapter().apply {
            // The fragment receives both pack and banner taps from the adapter.
            packListener = this@FeaturedStickersFragment
            bannerListener = this@FeaturedStickersFragment
        }

        featuredRecyclerView.layoutManager = LinearLayoutManager(context)
        featuredRecyclerView.adapter = adapter

        // The monitor must exist before loadFeaturedStickers, since the state events it causes can
        // call mMonitor.start().
        mMonitor = StickersDataMonitor(mBbmdsModel)

        loadFeaturedStickers()

        return fragment
    }

    private fun loadFeaturedStickers() {
        // Passed to NewPackMapper for the new-pack results.
        val newPackString = getString(R.string.home_page_view_new_sticker_pack)
        // Dispatched before any request, and again each time retry calls this method.
        presenter.store.dispatch(FeaturedStickerAction.Empty())
        // apply returns the fetcher, and each also block receives that same fetcher as it, so all
        // three requests share one api. They are started one after another without waiting for
        // each other's results.
        presenter.fetcher.apply {
            api
                .getNewStickerPacks(
                    FeaturedStickerFetcher.StickerPackCollection.ALL.collectionId,
                    if (config.getBoolean("enable_fiji_goods_endpoint")) FeaturedStickerFetcher.StickerPackCollection.ALL.licenseType else null,
                    0,
                    10
                )
                .subscribeOn(presenter.retrofitScheduler)
                .map(FeaturedStickerPresenter.NewPackMapper<Any, Any>(newPackString))
                .subscribe(
                    FeaturedStickerPresenter.StickerSuccessConsumer<Any>(presenter),
                    FeaturedStickerPresenter.StickerErrorConsumer<Any>(presenter)
                )


        }.also {
            presenter.store.dispatch(FeaturedStickerAction.Dismissed())
            // Each category response is flattened into items, each item is mapped, and toList
            // gathers them into one list that is emitted only when the upstream completes.
            it.api
                .getCategoriesStickerPacks()
                .subscribeOn(presenter.retrofitScheduler)
                .flatMap(FeaturedStickerPresenter.PacksResponseMapper.INSTANCE)
                .map(FeaturedStickerPresenter.PackListMapper.INSTANCE)
                .toList()
                .subscribe(
                    FeaturedStickerPresenter.PacksSuccessConsumer<Any>(presenter),
                    FeaturedStickerPresenter.PacksErrorConsumer<Any>(presenter)
                )
        }.also {
            presenter.store.dispatch(FeaturedStickerAction.LoadFailed())
            it.api
                .getBanners()
                .subscribeOn(presenter.retrofitScheduler)
                .map(FeaturedStickerPresenter.BannerResponseMapper.INSTANCE)
                .subscribe(
                    FeaturedStickerPresenter.BannerSuccessConsumer<Any>(presenter),
                    FeaturedStickerPresenter.BannerErrorConsumer<Any>(presenter)
                )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenterComponent.inject(this)
        // The presenter holds the fragment only weakly, so it does not keep a destroyed fragment
        // reachable. inject must run first because presenter is lateinit.
        presenter.viewRef = WeakReference(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the presenter's reference so later results no longer reach this fragment.
        presenter.viewRef?.clear()

        if (mMonitor.active) {
            mMonitor.stop()
        }
    }

    override fun onStickerPackClicked(stickerPack: WebStickerPack, position: Int) {
        startActivity(
            StickerDetailsActivity.newIntent(
                activity, stickerPack.packId,
                false, position, ConfigEntries.ViewSourceKind.StoreFeaturedSticker
            )
        )
    }

    override fun onFeaturedStickerNameClicked(featuredSticker: FeaturedSticker) {
        openCategory(featuredSticker)
    }

    override fun onFeaturedStickerSeeAllClicked(featuredSticker: FeaturedSticker) {
        openCategory(featuredSticker)
    }

    override fun onBannerClicked(banner: Banner) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The banner URL goes into a generic view intent, and the system picks the activity that
        // handles it.
        intent.data = Uri.parse(banner.url)
        startActivity(intent)
    }

    private fun openCategory(featuredSticker: FeaturedSticker) {
        // The new-pack row has no category slug to open, so it is handed to stickerCallback
        // instead.
        if (featuredSticker.isNewStickerPack) {
            stickerCallback?.onDone()
        } else {
            // Skipped when the fragment is not attached to an activity.
            activity?.let {
                val intent =
                    StickerCategoryDetailsActivity.newIntent(it, featuredSticker.categorySlug, featuredSticker.name)
                startActivity(intent)
            }
        }
    }

    // Once the local sticker pack list is available, tells the adapter which packs the user owns.
    private inner class StickersDataMonitor(private val model: DataStore) : BackgroundTask() {

        override fun run() {
            // While the pack list is still pending, this run leaves the adapter unchanged.
            if (!model.getStickerPacks().isPending()) {
                val packs = model.getStickerPacks().get() as List<StickerPack>
                adapter?.apply {
                    // Only the pack ids are passed on, as a set, so duplicate ids collapse into
                    // one entry.
                    val activePackIds = packs.map { it.packId }.toSet()
                    markOwnedPacks(activePackIds)
                }
            }
        }

    }

    /**
     * Holds a strong reference to the fragment and reruns the full load, which dispatches Empty
     * and reissues all three requests.
     */
    private class RetryClickListener(private val fragment: FeaturedStickersFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.loadFeaturedStickers()
        }
    }

    companion object {

        /**
         * The state counts as failed if any one of the three parts is in Error.
         */
        private fun hasError(state: FeaturedStickerState): Boolean {
            return state.categoriesLoadingState == FeaturedStickerState.LoadingState.Error ||
                state.newStickerPackLoadingState == FeaturedStickerState.LoadingState.Error ||
                state.bannerLoadingState == FeaturedStickerState.LoadingState.Error
        }

    }

}
