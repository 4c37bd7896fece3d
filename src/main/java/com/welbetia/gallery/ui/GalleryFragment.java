/*
 * Drives a media picker: taps and toolbar clicks become GalleryEvent objects dispatched through
 * the injected presenter, and each new GalleryLoader state comes back through onEvent into
 * stateHolder. The refresh task reads that state to fill the photo and video album tabs, the open
 * album's media grid and the toolbar, or, once the state is finished, sets the activity result
 * from the selected items and closes the host. Order matters: onAttach injects, subscribes the
 * presenter and creates the thumbnail cache before onCreate and onViewCreated use them, and
 * onDetach undoes those steps. onResume only shows albums once the storage permission check
 * passes.
 */
package com.welbetia.gallery.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.gallery.state.GalleryLoader;
import com.welbetia.gallery.state.GalleryPresenter;
import com.welbetia.gallery.ui.spacing.SpacingItemDecoration;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.ui.events.GalleryEvent;
import com.welbetia.ui.adapters.MediaAdapter;
import com.welbetia.ui.fragments.ListenerFragment;
import com.welbetia.ui.state.State;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ThumbnailCache;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class GalleryFragment extends
                      ListenerFragment
{

    @BindView(R.id.btn_wrapper)
    View mBtnWrapper;

    @BindView(R.id.gallery_tab)
    TabLayout galleryTab;

    @BindView(R.id.gallery_album_pager)
    ViewPager galleryAlbums;

    @BindView(R.id.gallery_album_container)
    View galleryAlbumContainer;

    @BindView(R.id.gallery_recycleview)
    RecyclerView galleryMedias;

    @BindView(R.id.button_toolbar)
    ButtonToolbar mButtonToolbar;

    @BindView(R.id.toolbar_subtitle)
    TextView mSubTitle;

    @Inject
    GalleryPresenter presenter;

    private BaliWatchedActivity hostActivity;

    private boolean includeVideo = false;
    /**
     * Read once when the fragment is constructed; includeVideo can only become true when this is
     * true, and its negation is passed to the video tab item.
     */
    private final boolean deviceSupportsVideo = UiUtils.supportsVideoPlayback();

    /**
     * Defaults to ten; onCreate lowers it to 1 for single selection, and onViewCreated sends it to
     * the presenter in a SelectionLimitEvent.
     */
    private int maxSelection = 10;

    /**
     * Title resources for the pager; onViewCreated replaces this with one or two entries depending
     * on includeVideo, and the pager's page count is its length.
     */
    int[] tabTitles = new int[]
            {
                    R.string.gallery_photos_tab, R.string.gallery_videos_tab
            };

    ThumbnailCache imageFetcher;

    private MediaAdapter mediaAdapter;

    SpacingItemDecoration divider;

    /**
     * Index 0 is the photo grid tab and index 1 the video list tab; the refresh task,
     * instantiateItem and showMediaList all rely on this order.
     */
    final GalleryTabItem[] tabItems = new GalleryTabItem[]
            {
                    new GalleryTabItem(GalleryTabItem.TabMode.GRID),
                    new GalleryTabItem(!deviceSupportsVideo, GalleryTabItem.TabMode.LIST)
            };

    /**
     * Set to true when the pager instantiates its last page; the refresh task does nothing until
     * then, so state is only applied once the tab items are set up.
     */
    final ObservableValue<Boolean> tabsReady = new ObservableValue<>(false);

    /**
     * Latest state delivered through onEvent; null until the first one arrives.
     */
    @Inject
    ObservableValue<GalleryLoader> stateHolder;

    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0)
    {
        @Override
        protected final void run() throws TaskException
        {
            // Nothing to draw before the tabs exist or before any state has been received.
            if (!tabsReady.get() || stateHolder.get() == null)
            {
                return;
            }

            final GalleryLoader state = stateHolder.get();

            // Each of the two toast messages is shown on any pass where it is non-null.
            if (state.firstToast != null)
            {
                UiUtils.showToast(getActivity(), state.firstToast);
            }

            if (state.secondToast != null)
            {
                UiUtils.showToast(getActivity(), state.secondToast);
            }

            // A finished state closes the picker: an empty selection gives RESULT_CANCELED with no
            // data, any other gives RESULT_OK with the intent from getFinishIntent.
            if (state.finished)
            {
                if (state.selectedItems.isEmpty())
                {
                    hostActivity.setResult(Activity.RESULT_CANCELED);
                }
                else
                {
                    final Intent data = getFinishIntent(state);
                    hostActivity.setResult(Activity.RESULT_OK, data);
                }
                hostActivity.finish();
            }
            else
            {
                // The media grid shows while an album is open and the album pager otherwise; the
                // shared spacing decoration switches to 2 columns for albums and 3 for media,
                // matching the two grid layout managers.
                galleryMedias.setVisibility(state.currentAlbum != null ? View.VISIBLE : View.GONE);
                galleryAlbumContainer.setVisibility(state.currentAlbum == null ? View.VISIBLE : View.GONE);
                divider.spanCount = state.currentAlbum == null ? 2 : 3;

                // load tabs
                tabItems[0].setItems(state.photoAlbums);
                tabItems[1].setItems(state.videoAlbums);

                // load media
                if (state.currentAlbum != null)
                {
                    mediaAdapter.setItems(state.currentAlbum.mediaItems);
                }

                // load toolbar info
                String title = state.title;

                // A title equal to the literal "Gallery" is swapped for the localized resource
                // string; any other title is shown as given.
                if (title.equals("Gallery"))
                {
                    title = getString(R.string.gallery_title);
                }

                mButtonToolbar.setTitle(title);

                updateToolbar(state.currentAlbum != null, state.selectedItems.size());
            }
        }
    };

    /**
     * Listener for the positive buttons
     */
    private final View.OnClickListener positiveClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            // The toolbar's positive button and the button wrapper both send this same view event.
            presenter.events.dispatch(new GalleryEvent.ViewEvent());
        }
    };

    final MediaAdapter.ItemClickListener mediaListener = new MediaAdapter.ItemClickListener()
    {
        @Override
        public final void onItemClick(GalleryItem item)
        {
            // Album taps open that album; any other item is treated as a media item and checked
            // against the selection rules below before an event is sent.
            if (item instanceof GalleryItem.AlbumItem)
            {
                // selected album
                presenter.events.dispatch(new GalleryEvent.ItemSelectedEvent((GalleryItem.AlbumItem) item));
                return;
            }

            // selected video or image: check whether it may be selected
            // and answer with a selection or a message

            final GalleryItem.MediaItem mediaItem = (GalleryItem.MediaItem) item;

            GalleryEvent response = null;

            final GalleryPresenter presenter = GalleryFragment.this.presenter;

            final GalleryLoader state = presenter.events.state;

            // Combined mode: tapping an already selected item always yields a select event;
            // otherwise 30 selected items is the ceiling, and a video is refused when
            // countItems(..., true) is above zero. For example, with 30 selected a new tap yields
            // an error event, while tapping one of those 30 still yields a select event.
            if (presenter.returnPathCombine)
            {
                if (mediaItem.selected)
                {
                    response = new GalleryEvent.SelectEvent(mediaItem);
                }
                else if (state.selectedItems.size() >= 30)
                {
                    final Fragment activity = presenter.fragmentRef.get();
                    // With the fragment reference already cleared no message text can be built, so
                    // response stays null and nothing is dispatched.
                    if (activity != null)
                    {
                        String text = activity.getString(R.string.gallery_picture_maximum_items_exceeded);

                        response = new GalleryEvent.ErrorEvent(text);
                    }
                }
                else
                {
                    if (mediaItem.isVideo() && GalleryPresenter.countItems(state.selectedItems, true) > 0)
                    {
                        response = GalleryPresenter.buildToast(presenter.fragmentRef,
                                                               R.string.imagepicker_single_video_only);
                    }
                    else
                    {
                        response = new GalleryEvent.SelectEvent(mediaItem);
                    }
                }
            }
            else
            {
                // Separate mode: an unselected image is allowed while countItems(..., false) is
                // below state.maxSelection; an unselected video only while countItems(..., true)
                // is zero. With maxSelection 1 and one image counted, a second image gets the
                // limit toast formatted with 1, while tapping the selected one still yields a
                // select event.
                if (!mediaItem.isVideo())
                {
                    boolean canSelect;
                    if (mediaItem.selected
                        || GalleryPresenter.countItems(state.selectedItems, false) < state.maxSelection)
                    {
                        canSelect = true;
                    }
                    else
                    {
                        canSelect = false;
                    }

                    if (canSelect)
                    {
                        response = new GalleryEvent.SelectEvent(mediaItem);
                    }
                    else if (presenter.fragmentRef.get() != null)
                    {
                        // The limit value fills the placeholder in the resource's format string.
                        String errorString = String.format(
                                presenter.fragmentRef.get().getString(R.string.gallery_picture_selection_limit_toast),
                                state.maxSelection);
                        response = new GalleryEvent.ToastEvent(errorString);
                    }
                    else
                    {
                        AppLogger.logDebug("GalleryPresenter - Cannot show Toast for selection bigger than maxImageSelection");
                    }
                }
                else
                {
                    // selected video
                    boolean canSelect;
                    if (mediaItem.selected || GalleryPresenter.countItems(state.selectedItems, true) <= 0)
                    {
                        canSelect = true;
                    }
                    else
                    {
                        canSelect = false;
                    }

                    if (canSelect)
                    {
                        response = new GalleryEvent.SelectEvent(mediaItem);
                    }
                    else if (presenter.fragmentRef.get() != null)
                    {
                        final String text = presenter.fragmentRef.get().getString(R.string.imagepicker_single_video_only);
                        response = new GalleryEvent.ToastEvent(text);
                    }
                    else
                    {
                        AppLogger.logDebug("GalleryPresenter - Cannot show Toast for selection video");
                    }
                }
            }

            if (response != null)
            {
                // Last check for a select event on a not yet selected video: when VideoFileUtil
                // rejects its path the event is swapped for a toast, so that video is not selected
                // from this listener.
                final boolean hasZeroFileSize = response instanceof GalleryEvent.SelectEvent && !mediaItem.selected && mediaItem.isVideo() &&
                        !VideoFileUtil.isVideoFile(mediaItem.path);
                if (hasZeroFileSize)
                {
                    response = GalleryPresenter.buildToast(presenter.fragmentRef, R.string.compression_invalid_video_toast);
                }
                presenter.events.dispatch(response);
            }
        }
    };

    /**
     * Copied from the arguments in onCreate and also handed to the presenter; getFinishIntent
     * reads this copy to choose the result layout.
     */
    private boolean returnPathCombine = false;

    @Override
    public final void onEvent(State state)
    {
        // Stores each presenter state for the refresh task; the cast throws ClassCastException for
        // any state that is not a GalleryLoader.
        stateHolder.set((GalleryLoader) state);
    }

    public static GalleryFragment newInstance(Bundle bundle)
    {
        final GalleryFragment fragment = new GalleryFragment();
        // The arguments are the activity's extras and may be null, which onCreate allows for.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Created before any view so the pager tabs and the media grid share one decoration
        // instance.
        divider = new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.gallery_divider));

        final Bundle args = getArguments();
        if (args != null)
        {
            if (args.getBoolean("single_selection", false))
            {
                maxSelection = 1;
            }

            // Video is only included when asked for and when the device can play it.
            includeVideo = args.getBoolean("include_video", false) && deviceSupportsVideo;
            returnPathCombine = args.getBoolean("returned.path.combine", false);

            presenter.returnPathCombine = returnPathCombine;

            String[] preSelectedFiles = args.getStringArray("pre_selected_files");

            // clear the selected items
            presenter.selectedFiles.clear();

            if (preSelectedFiles != null && preSelectedFiles.length != 0)
            {
                // resolve the files that are already selected
                List<GalleryItem.MediaItem> items = presenter.resolveSelectedFiles(preSelectedFiles);

                // Only files the presenter could resolve are sent; nothing is dispatched when none
                // resolve.
                if (!items.isEmpty())
                {
                    presenter.events.dispatch(new GalleryEvent.SetItemsEvent(items));
                }
            }

        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Must come first: presenter and stateHolder stay null until injected, and onCreate, which
        // runs after onAttach, already uses the presenter.
        getPresenterComponent().inject(this);

        // begin listen events
        refreshTask.start();

        // The host has to be a BaliWatchedActivity because the refresh task and updateToolbar call
        // its result, finish and action bar methods; any other host throws here.
        if (context != null && context instanceof BaliWatchedActivity)
        {
            hostActivity = (BaliWatchedActivity) context;
        }
        else
        {
            throw new RuntimeException("Activity is not instance of Bali");
        }

        ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
        // The thumbnail cache is configured with a memory fraction of 0.125 before being created
        // against the host activity.
        config.setMemoryFraction(0.125f);

        // once we have attached to the activity we can create our "imageLoader"
        imageFetcher = ThumbnailCache.create(config, getActivity());

        // The presenter keeps only a weak reference to this fragment and is subscribed to its own
        // event dispatcher; onDetach removes the subscription and clears the reference.
        presenter.fragmentRef = new WeakReference<>(this);
        presenter.events.subscribe(presenter);
    }

    @Override
    public void onDetach()
    {
        // Undoes onAttach in turn: the cache is emptied and closed, the refresh task stopped, the
        // presenter unsubscribed, its fragment reference cleared and the host dropped before super
        // runs.
        if (imageFetcher != null)
        {
            imageFetcher.evictAll();
            imageFetcher.close(getActivity());
            imageFetcher = null;
        }

        refreshTask.stop();

        presenter.events.subscribers.remove(presenter);
        if (presenter.fragmentRef != null)
        {
            presenter.fragmentRef.clear();
        }

        hostActivity = null;

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.gallery_fragment, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState)
    {
        super.onViewCreated(root, savedInstanceState);

        ButterKnife.bind(this, root);

        // The title count sets the pager's page count, so without video only the photo tab page
        // exists.
        if (includeVideo)
        {
            tabTitles = new int[]
                    {
                            R.string.gallery_photos_tab, R.string.gallery_videos_tab
                    };
        }
        else
        {
            tabTitles = new int[]
                    {
                            R.string.gallery_photos_tab
                    };
        }

        // The presenter learns the limit before any tap can reach mediaListener.
        presenter.events.dispatch(new GalleryEvent.SelectionLimitEvent(maxSelection));

        //
        // Configure the album pager
        //

        galleryAlbums.setAdapter(new PagerAdapter()
        {
            @Override
            public final int getCount()
            {
                return tabTitles.length;
            }

            @Override
            public final boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public final CharSequence getPageTitle(int position)
            {
                return getString(tabTitles[position]);
            }

            @Override
            public final Object instantiateItem(ViewGroup container, int position)
            {
                // we only create the tab view if it does not exist
                if (tabItems[position].container != null)
                {
                    return tabItems[position].container;
                }

                // inflate the tab layout
                final View tab = LayoutInflater.from(container.getContext())
                                               .inflate(R.layout.gallery_tab_item, container, false);

                // let's add to parent
                container.addView(tab);

                // configure the tab item
                final GalleryTabItem tabItem = tabItems[position];
                // Binding fills the tab item's views used below; the item's stored albums are
                // loaded into its new adapter so albums set before the page existed are shown.
                ButterKnife.bind(tabItem, tab);
                tabItem.container = tab;
                tabItem.mRecyclerView.setLayoutManager(new GridLayoutManager(tab.getContext(), 2));
                tabItem.adapter = new MediaAdapter(mediaListener, imageFetcher);
                tabItem.adapter.setHasStableIds(true);
                tabItem.adapter.setItems(tabItem.items);
                tabItem.mRecyclerView.setAdapter(tabItem.adapter);
                tabItem.mRecyclerView.addItemDecoration(divider);

                if (GalleryTabItem.isListMode(tabItem.mode))
                {
                    tabItem.mEmptyView.setText(R.string.gallery_empty_videos_collection);
                }
                else
                {
                    tabItem.mEmptyView.setText(R.string.gallery_empty_pictures_collection);
                }

                // Checked after the generic text so that, for a list tab with selectable set, the
                // unsupported message replaces the empty-collection text.
                if (GalleryTabItem.isListMode(tabItem.mode) && tabItem.selectable)

                {
                    tabItem.mEmptyView.setText(R.string.gallery_unsupported_video_bellow_jellybean);
                }

                // Only the last page sets tabsReady, so the refresh task waits until that page has
                // been built.
                if (position == getCount() - 1)
                {
                    // signal that all tabs are ready
                    tabsReady.set(true);
                }

                return tab;
            }
        });

        galleryAlbums.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // no-op
            }

            @Override
            public void onPageSelected(int position)
            {
                // Each page change asks the presenter to show that tab's albums.
                showMediaList(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // no-op
            }
        });

        // this is our tab 'adapter'
        galleryTab.setupWithViewPager(galleryAlbums);

        // the tab is only visible if we are including videos
        galleryTab.setVisibility(includeVideo ? View.VISIBLE : View.GONE);

        mediaAdapter = new MediaAdapter(mediaListener, imageFetcher);
        mediaAdapter.setHasStableIds(true);

        galleryMedias.setAdapter(mediaAdapter);
        // Three columns for media, matching the decoration's span count of 3 while an album is
        // open.
        galleryMedias.setLayoutManager(new GridLayoutManager(root.getContext(), 3));
        galleryMedias.addItemDecoration(divider);

        mButtonToolbar.setPositiveButtonLabel(getResources().getString(R.string.send));
        mButtonToolbar.setPositiveButtonEnabled(false);
        mButtonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.events.dispatch(new GalleryEvent.CancelEvent());
            }
        });
        mButtonToolbar.setPositiveButtonOnClickListener(positiveClickListener);
        mBtnWrapper.setOnClickListener(positiveClickListener);

        // The toolbar becomes the action bar, which updateToolbar needs for its up-arrow toggle;
        // navigation taps go through the same back event as the activity's back handling.
        hostActivity.setSupportActionBar(mButtonToolbar);
        mButtonToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestBack();
            }
        });

        // Starting display: no album open and nothing selected.
        updateToolbar(false, 0);
    }

    private void showMediaList(int position)
    {
        // Position 1 is the video tab; any other position, including -1 from a tab layout with no
        // selected tab, loads photo albums.
        boolean isVideo = position == 1;

        List<GalleryItem.AlbumItem> albums;
        if (isVideo)
        {
            // Album lists are loaded once and cached on the presenter; without video the cache is
            // an empty list, so later calls skip loading.
            if (presenter.videoAlbumCache == null)
            {
                if (includeVideo)
                {
                    presenter.videoAlbumCache = presenter.loadAlbums(true);
                }
                else
                {
                    presenter.videoAlbumCache = new ArrayList<>();
                }
            }
            albums = presenter.videoAlbumCache;
        }
        else
        {
            if (presenter.photoAlbumCache == null)
            {
                presenter.photoAlbumCache = presenter.loadAlbums(false);
            }
            albums = presenter.photoAlbumCache;
        }

        presenter.events.dispatch(new GalleryEvent.ShowMediaEvent(albums, isVideo));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        AppLogger.logDebug("ImagePickerActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a result where both arrays are empty is ignored.
        if (permissions.length == 0 && grantResults.length == 0)
        {
            // empty request or results: ignore
            AppLogger.logWarning("empty permissions and/or grantResults");
        }
        else
        {
            switch (requestCode)
            {
                // 34 must match the request code passed to checkOrRequestPermission in onResume.
                case 34:
                    // A denial for request 34 shows the storage denied dialog, passing the same
                    // request code.
                    if (!PermissionUtils.allGranted(grantResults))
                    {
                        // show the rationale for the denied permission
                        PermissionUtils.showDeniedDialog(getActivity(),
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            R.string.rationale_write_external_storage_denied,
                                                            34,
                                                            new PermissionUtils.PermissionCallback(getActivity()));
                    }
                    break;
                default:
                    // no-op
                    break;
            }
        }
    }

    public final void requestBack()
    {
        // The presenter decides what back means; both the activity's back handling and the toolbar
        // navigation end here.
        presenter.events.dispatch(new GalleryEvent.BackEvent());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // check the storage permission at runtime; while a request is pending the picker stays open:
        // a grant resumes it here, a cancel at the rationale or denied dialog closes it
        if (PermissionUtils.checkOrRequestPermission(getActivity(),
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                             34,
                                             R.string.rationale_write_external_storage,
                                             new PermissionUtils.PermissionCallback(getActivity())))
        {
            // Runs on each resume that has the permission, dispatching a fresh show event for the
            // selected tab even when the album caches are already filled.
            showMediaList(galleryTab.getSelectedTabPosition());
        }
    }

    /**
     * Trigger toolbar update based on selected media items
     */
    private void updateToolbar(boolean inAlbum, int selected)
    {
        // A positive count appears in the subtitle, formatted with the default locale's number
        // format; zero or less hides it.
        if (selected > 0)
        {
            final NumberFormat numberFormat = NumberFormat.getNumberInstance();
            mSubTitle.setText(StringUtils.formatNumber(String.valueOf(selected),
                                                       numberFormat));
            mSubTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            mSubTitle.setVisibility(View.GONE);
        }

        // isDone is true inside an album or with nothing selected, choosing the back-done layout
        // and the up arrow; the positive button depends only on the count, so 2 selected inside an
        // album gives an enabled button with the back-done layout.
        final boolean isDone = inAlbum || selected <= 0;
        mButtonToolbar.setPositiveButtonEnabled(selected > 0);
        mButtonToolbar.setDisplayOption(isDone ? ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_DONE
                                               : ButtonToolbar.DisplayOption.DISPLAY_OPTION_DEFAULT);
        // Replaces the send label set in onViewCreated on each update.
        mButtonToolbar.setPositiveButtonLabel(getString(R.string.attach));

        // back button manipulation
        if (hostActivity.getDelegate().getSupportActionBar() != null)
        {
            hostActivity.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(isDone);
        }
    }

    private Intent getFinishIntent(GalleryLoader state)
    {
        final Intent data = new Intent();

        // Combined mode returns each non-empty path, images and videos alike, under all_path in
        // selection order.
        if (returnPathCombine)
        {
            List<String> selectedFiles = new ArrayList<>();

            for (GalleryItem.MediaItem item : state.selectedItems)
            {
                if (!TextUtils.isEmpty(item.path))
                {
                    selectedFiles.add(item.path);
                    AppLogger.logInfo("Found a media path to share");
                }
            }

            final String[] paths = new String[selectedFiles.size()];
            selectedFiles.toArray(paths);

            data.putExtra("all_path", paths);
        }
        else
        {
            // Separate mode: image paths go under all_path, while only the last video path met is
            // returned under video_path, and that extra is left out when the path is empty.
            List images = new ArrayList();

            String videoPath = null;

            for (GalleryItem.MediaItem item : state.selectedItems)
            {
                if (!item.isVideo())
                {
                    images.add(item.path);
                    AppLogger.logInfo("Found a image to share");
                }
                else
                {
                    videoPath = item.path;
                    AppLogger.logInfo("Found a video to share");
                }
            }

            final String[] pathArray = new String[images.size()];

            images.toArray(pathArray);

            data.putExtra("all_path", pathArray);

            if (!TextUtils.isEmpty(videoPath))
            {
                AppLogger.logInfo("Added video paths to the intent");
                data.putExtra("video_path", videoPath);
            }
        }
        return data;
    }
}
