/*
 * Runs a channel search screen: a query from the launching intent or the toolbar search view goes
 * to the channel data store, and the live result list it returns is shown in a paged list under a
 * status bar. performSearch sends the query and replaces the result list, the adapter and a
 * background task; that task switches the bar between searching, error and result-count states.
 * Each row is filled in bindView from the repository, using caches of resolved channels and stats
 * request keys that every resume clears. A row tap opens a channel screen chosen by subscription
 * and ownership, and the join button joins with a scope chosen by a PIN match.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.ChannelStats;
import com.welbetia.model.DataStore;
import com.welbetia.data.SearchResultItem;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.TaskException;
import com.welbetia.ui.PagedAdapter;
import com.welbetia.util.AvatarBinder;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The search helpers are static methods that take the activity, and most state is package-visible,
 * so the background task and the click listeners reach the views and fields through that activity
 * reference.
 */
public class SearchResultsChannelsActivity extends BaseActivity {

    // Cached reference to appContext
    private Context appContext;

    //Views that have been annotated
    @BindView(R.id.search_results_count_header)
    ViewGroup rCountHeader;

    /**
     * Shared by the searching and error states and hidden once results arrive; after a network
     * failure its image also serves as a retry button.
     */
    @BindView(R.id.search_results_message_bar)
    ViewGroup rMessageBar;

    @BindView(R.id.search_results_message_image)
    ImageView rMessageBarImage;

    @BindView(R.id.search_channel_progress_bar)
    ProgressBar rMessageBarProgress;

    @BindView(R.id.search_results_message_text)
    TextView rMessageBarText;

    @BindView(R.id.search_results_number_of_matches)
    TextView numberOfMatches;

    @BindView(R.id.search_results_listView)
    ListView searchResultListView;

    @BindView(R.id.main_toolbar)
    Toolbar toolbar;

    /**
     * Query passed in with the intent, submitted once the search view has been created
     */
    private String initialQuery;

    /**
     * Actual holder of our search result list
     */
    ChannelCommentList<SearchResultItem> searchResults;

    /**
     * Replaced by a new adapter on every accepted search; null means no search has run yet, which
     * is why onResume and onPause check it.
     */
    ResultsAdapter resultsAdapter;

    /** Background task to watch for new search results and refresh the UI accordingly */
    BackgroundTask searchTask;

    /**
     * Set only when the options menu is built, so code outside onCreateOptionsMenu checks it for
     * null before reading the query.
     */
    SearchView searchView;

    /**
     * Starts empty, and performSearch never accepts an empty query by itself, so nothing is
     * searched until non-empty text arrives or forceSearch is set.
     */
    String currentQuery = "";
    private AvatarLoader avatarLoader;

    /**
     * Cache of channels we looked up when rendering the list of results
     */
    private final HashMap<String, Channel> channelCache = new HashMap<>(100);

    /**
     * Cache of stats request keys per channel
     */
    private final HashMap<String, String> statKeys = new HashMap<>(100);

    /**
     * Set after a failed search so that the same query is searched again
     */
    boolean forceSearch = false;

    /**
     * Our connection to channel data
     */
    DataStore channelRepository;

    /**
     * Injection must run before the avatar loader setup, which reads channelRepository's
     * placeholders, and views are bound after setContentView so that the lookups find the layout.
     * The intent's query is only stored here; onCreateOptionsMenu submits it once the search view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getComponent3().inject(this);
        setContentView(R.layout.activity_search_results_channels);

        // Bind the annotated views
        ButterKnife.bind(this);

        Bundle bundle = this.getIntent().getExtras();
        appContext = getApplicationContext();

        // Avatar loader for the result rows
        int size = appContext.getResources().getDimensionPixelSize(R.dimen.channel_search_result_avatar_size);
        avatarLoader = new AvatarLoader(this, size);
        ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
        avatarLoader.setConfig(config);
        avatarLoader.roundCorners = true;
        avatarLoader.fadeIn = false;
        // The cast requires the repository's channel placeholder to be a BitmapDrawable; bindView
        // also uses that same placeholder drawable directly for rows that are not resolved.
        Bitmap channelDefault = ((BitmapDrawable) channelRepository.placeholders.getChannelDrawable()).getBitmap();
        avatarLoader.defaultBitmap = channelDefault;
        setToolbarTitle(toolbar, "");
        // Query to submit once the search view has been created
        initialQuery = bundle.getString("searchId");

    }

    /**
     * Both caches are emptied, so after the screen returns each row resolves its channel and stats
     * key again from the repository; the current adapter, if any, is resumed to match the pause in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        channelCache.clear();
        statKeys.clear();

        if (resultsAdapter != null) {
            resultsAdapter.resume();
        }

        // Ensure keyboard not brought up
        UiUtils.hideKeyboard(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (resultsAdapter != null) {
            resultsAdapter.pause();
        }
    }

    /**
     * The current search task is stopped so that it does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (avatarLoader != null) {
            avatarLoader.release();
        }
        if (searchTask != null) {
            searchTask.stop();
        }
    }

    /**
     * The search item is expanded as soon as it is built. Collapsing it finishes the activity
     * instead of closing the search view, and only a submit, not typing, runs performSearch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channels_search_bar_menu_items, menu);
        MenuItem searchItem = menu.findItem(R.id.channels_search);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; //allows the action view to expand
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Finish the activity if close is hit.
                finish();
                return false; //prevents collapse of action view
            }
        });
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.channels_search));
        // Integer.MAX_VALUE removes the width cap, so the search view can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                performSearch(SearchResultsChannelsActivity.this, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                //Only search on submit
                return false;
            }
        });

        searchItem.expandActionView();
        // Remove the auto focus highlighting of the search text
        searchItem.getActionView().clearFocus();

        // setQuery with submit true goes through onQueryTextSubmit and therefore performSearch;
        // clearing initialQuery keeps a rebuilt menu from submitting the intent's query again.
        if (!StringUtils.isEmpty(initialQuery)) {
            searchView.setQuery(initialQuery, true);
            initialQuery = "";
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Accepts a query that differs from currentQuery ignoring case and is not empty, or any query
     * while forceSearch is set. For example, with currentQuery "news", a submit of "News" is
     * dropped, but after a failed search it runs again. An accepted search sends a
     * channelSearchQuery request, opens the live searchedChannel list for the query, replaces the
     * task and the adapter, and hides the keyboard.
     */
    static void performSearch(final SearchResultsChannelsActivity activity, final String query) {

        // Search if query string changed or a search is forced, else discard this search event
        if ((!query.equalsIgnoreCase(activity.currentQuery) && !query.isEmpty()) || activity.forceSearch) {

            activity.searchResultListView.invalidate();

            final JSONObject joQuery = new JSONObject();
            // currentQuery changes before the request is built, so a repeat of the same text is
            // dropped even if the steps below throw.
            activity.currentQuery = query;

            try {
                activity.numberOfMatches.setText("");

                joQuery.put("query", activity.currentQuery);

                // need to have searchId param
                joQuery.put("searchId", activity.currentQuery);

                List<JSONObject> q = new ArrayList<>();
                q.add(joQuery);

                // Kick off the search activity...
                activity.channelRepository.send(DataStore.AppRequestFactory.listAdd(q, "channelSearchQuery"));

                // Given the search ID, we can make the live searchedChannel query
                activity.searchResults =
                        activity.channelRepository.queryList(new ApiQuery("searchedChannel", activity.currentQuery), false, SearchResultItem.class);

                // The old task still reads activity.searchResults, so it is stopped before the new
                // task replaces it.
                if (activity.searchTask != null) {
                    activity.searchTask.stop();
                }
                // Create background task to refresh the screen as search items are fetched
                activity.searchTask = new BackgroundTask() {
                    @Override
                    protected void run() throws TaskException {
                        // Error is tested before pending, so a list that reports an error shows
                        // the error state even if it is also pending. Only the failure branch sets
                        // forceSearch; the pending and success branches clear it, so only after a
                        // failure does the same query get through performSearch again.
                        boolean showSearchingState = activity.searchResults.isPending();
                        boolean searchFailed = activity.searchResults.hasError();

                        if (searchFailed) {
                            showSearchError(activity, activity.searchResults.getError());
                            // Force search if the same query is resubmitted
                            activity.forceSearch = true;
                        } else if (showSearchingState) {
                            showSearchingState(activity);
                            activity.forceSearch = false;
                        } else {
                            activity.rMessageBar.setVisibility(View.GONE);
                            updateResultCount(activity);
                            activity.forceSearch = false;
                        }
                    }

                };
                activity.searchTask.start();

                // A fresh adapter wraps the new list, so the rows come from this query's results.
                activity.resultsAdapter = activity.new ResultsAdapter(activity.searchResults);
                activity.searchResultListView.setAdapter(activity.resultsAdapter);

                // While the list is pending, the header stays hidden until the task's success
                // branch calls showResultCount.
                if (activity.searchResults.isPending()) {
                    // Initially we hide the count, it is shown when the results are fetched
                    activity.rCountHeader.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Failures here are only logged: no error state is shown, and forceSearch keeps
                // its value.
                AppLogger.logDebug("error in searching: " + e);
            }
            UiUtils.hideKeyboard(activity);
        }
    }

    static void showSearchingState(SearchResultsChannelsActivity activity) {
        activity.rMessageBar.setVisibility(View.VISIBLE);
        activity.rMessageBarProgress.setVisibility(View.VISIBLE);
        activity.rMessageBarImage.setVisibility(View.GONE);
        String channel_searching_tuple = activity.getResources().getString(R.string.search_results_searching);
        activity.rMessageBarText.setText(channel_searching_tuple);
        activity.rMessageBarText.setTextColor(activity.getResources().getColor(R.color.black));
    }

    /**
     * Shows the bar in red with the error image and no spinner. Only the exact string
     * "NetworkFailure" gets the localized message and a retry handler on the image; any other
     * error text is shown as it is.
     */
    static void showSearchError(final SearchResultsChannelsActivity activity, String error) {
        activity.rMessageBar.setVisibility(View.VISIBLE);
        activity.rMessageBarProgress.setVisibility(View.GONE);

        activity.rMessageBarImage.setVisibility(View.VISIBLE);
        activity.rMessageBarText.setTextColor(activity.getResources().getColor(R.color.red));

        if (error.compareTo("NetworkFailure") == 0) {
            activity.rMessageBarText.setText(R.string.error_network_failure);

            // Make the error icon clickable to retry the search
            activity.rMessageBarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Retry either runs the search again with the search view's trimmed text,
                        // which gets through performSearch's guard because the failure branch set
                        // forceSearch, or refreshes the existing list and redraws its rows. A
                        // TaskException from either path is ignored.
                        if ((activity.searchResults.needsRequery() && (activity.searchView != null))) {
                            String query = activity.searchView.getQuery().toString().trim();
                            performSearch(activity, query);
                        } else {
                            activity.searchResults.refresh(false);
                            activity.resultsAdapter.notifyDataSetChanged();
                        }
                    } catch (TaskException ignored) {
                    }
                }
            });
        } else {
            activity.rMessageBarText.setText(error);
        }
    }

    /**
     * Shows zero when an adapter exists and has no rows; otherwise it shows searchResults.size(),
     * which is also the path taken when no adapter exists yet.
     */
    static void updateResultCount(SearchResultsChannelsActivity activity) throws TaskException {

        if ((activity.resultsAdapter != null) && (activity.resultsAdapter.getCount() == 0)) {
            activity.showResultCount(0);
        } else {
            activity.showResultCount(activity.searchResults.size());
        }
    }
    /**
     * Holds the views of one result row. It is stored on the row under the R.id.view_holder
     * key, separate from the row's plain tag.
     */
    class ViewHolder {

        @BindView(R.id.search_results_title)
        TextView title;

        @BindView(R.id.search_results_subtitle)
        TextView description;

        @BindView(R.id.search_results_new)
        TextView metaInfo;

        @BindView(R.id.search_results_profile_photo)
        ImageView avatar;

        @BindView(R.id.search_results_favorite_badge)
        ImageView favoriteBadge;

        @BindView(R.id.search_results_verified_badge)
        ImageView verifiedBadge;

        @BindView(R.id.search_results_add_channel_photo)
        ImageView joinButton;

        /**
         * Reference to the channel that this holder corresponds to
         */
        Channel channel;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        /**
         * Does nothing until bindView has stored a resolved channel. The PIN scope is used only
         * when the channel exists and its PIN equals the trimmed search text, ignoring case; for
         * example, the text " ab12 " matches the PIN "AB12". Every other case joins with the
         * Search scope.
         */
        @OnClick(R.id.search_results_add_channel_photo)
        void joinChannel() {
            if (channel != null) {
                if ((searchView != null) && (channel.exists == TriState.YES) && channel.pin.equalsIgnoreCase(searchView.getQuery().toString().trim()))
                        {
                    AvatarBinder.joinChannel(channel, SearchResultsChannelsActivity.this, joinButton, ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.ChannelPIN);
                } else
                    {
                    AvatarBinder.joinChannel(channel, SearchResultsChannelsActivity.this, joinButton, ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.Search);
                }
            }
        }
    }

    /**
     * Pages rows from a ChannelCommentList through PagedAdapter. As an inner class it reads the
     * activity's caches, repository and avatar loader directly.
     */
    final class ResultsAdapter extends PagedAdapter {

        public ResultsAdapter(ChannelCommentList<SearchResultItem> source) {
            super(source, 50);
        }

        /**
         * The holder is stored under the R.id.view_holder key because bindView puts the channel in
         * the row's plain tag, which onItemClick reads.
         */
        @Override
        public View newView(int pos, View recycle, ViewGroup parent) {
            View view = View.inflate(SearchResultsChannelsActivity.this, R.layout.activity_search_results_channels_rowview, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(R.id.view_holder, holder);
            return view;
        }

        /**
         * A resolved channel (exists YES) fills every field; anything else blanks the row with the
         * placeholder avatar and hides the badges, metaInfo and the join button. Either way, the
         * row's plain tag ends up holding the channel that was used.
         */
        @Override
        public void bindView(View view, Object item) throws TaskException {

            SearchResultItem currentItem = (SearchResultItem) item;
            ViewHolder holder = (ViewHolder) view.getTag(R.id.view_holder);
            Channel channel = channelRepository.getChannel(currentItem.channelUri);

            // If the channel is not resolved yet, use the cached copy when there is one
            if ((channel.exists == TriState.MAYBE) && (channelCache.get(currentItem.channelUri) != null)) {
                channel = channelCache.get(currentItem.channelUri);
            }

            // Bind the channel details for this result.
            if ((channel != null) && (channel.exists == TriState.YES)) {

                // Cache the resolved channel
                channelCache.put(currentItem.channelUri, channel);
                // joinChannel acts on holder.channel, so it is set only for resolved channels.
                holder.channel = channel;

                avatarLoader.loadImage(channel.avatarUrl, holder.avatar);

                holder.title.setText(channel.name);

                holder.description.setText(channel.description);

                // The second badge shows favorite first and owner second, so an owner who has also
                // marked the channel as a favorite gets the favorite icon.
                holder.verifiedBadge.setVisibility(channel.verified ? View.VISIBLE : View.GONE);
                if (channel.favorite) {
                    holder.favoriteBadge.setImageDrawable(appContext.getResources().getDrawable(R.drawable.search_favorite));
                    holder.favoriteBadge.setVisibility(View.VISIBLE);
                } else if (channel.isOwner) {
                    holder.favoriteBadge.setImageDrawable(appContext.getResources().getDrawable(R.drawable.search_owner));
                    holder.favoriteBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteBadge.setVisibility(View.GONE);
                }

                // Created within the last 30 days
                boolean isNewChannel = !StringUtils.isEmpty(channel.creationTime)
                        && TimeFormatter.now() - Long.parseLong(channel.creationTime) < 2592000000L;
                // The 2592000000 limit is 30 × 86400000, which is 30 days in milliseconds. An
                // empty creationTime counts as not new, and the row then shows a member-count
                // bucket instead of the "new" banner.
                if (!isNewChannel) {
                    long nMembers = 0l;
                    // Look up the all-time stats key for this channel
                    String statsRequest = statKeys.get(channel.uri);
                    // The stats request string is built once per channel URI and reused from
                    // statKeys until the next onResume clears it.
                    if (statsRequest == null) {
                        statsRequest = ChannelActivityHelper.buildStatsRequest(channel.uri, "AllTime");
                        statKeys.put(channel.uri, statsRequest);
                    }

                    ChannelStats channelStat = channelRepository.getChannelStats(statsRequest);
                    // An empty subscribers value leaves nMembers at zero, which falls into no
                    // bucket.
                    if (!StringUtils.isEmpty(channelStat.subscribers)) {
                        nMembers = Long.parseLong(channelStat.subscribers);
                    }

                    // Bucket the number of members
                    String populerity = "";
                    // The tests use strict greater-than, so the label is the largest threshold the
                    // count exceeds: 5000 members gives "1000+", 5001 gives "5000+", and 50 or
                    // fewer gives no label.
                    if (nMembers > 50000) {
                        populerity = "50000+";
                    } else if (nMembers > 10000) {
                        populerity = "10000+";
                    } else if (nMembers > 5000) {
                        populerity = "5000+";
                    } else if (nMembers > 1000) {
                        populerity = "1000+";
                    } else if (nMembers > 500) {
                        populerity = "500+";
                    } else if (nMembers > 100) {
                        populerity = "100+";
                    } else if (nMembers > 50) {
                        populerity = "50+";
                    }

                    if (!populerity.isEmpty()) {
                        holder.metaInfo.setVisibility(View.VISIBLE);
                        holder.metaInfo.setText(populerity);
                        holder.metaInfo.setBackgroundColor(Color.BLACK);
                    } else {
                        // INVISIBLE, unlike GONE, keeps the label's space in the row layout.
                        holder.metaInfo.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.metaInfo.setVisibility(View.VISIBLE);
                    holder.metaInfo.setText(getString(R.string.new_string));
                    holder.metaInfo.setBackgroundColor(getResources().getColor(R.color.search_results_new_banner_background));
                }

                // Subscribed and owned channels open non-preview screens in
                // resolveChannelActivity, so they get no join button.
                if (channel.isSubscribed || channel.isOwner) {
                    holder.joinButton.setVisibility(View.GONE);
                } else {
                    holder.joinButton.setVisibility(View.VISIBLE);
                }

                holder.joinButton.setTag(channel);
            } else {
                // With holder.channel cleared, the join handler does nothing for this row.
                holder.channel = null;
                holder.avatar.setImageDrawable(channelRepository.placeholders.getChannelDrawable());
                holder.description.setText(null);
                holder.title.setText(null);
                holder.joinButton.setVisibility(View.GONE);
                holder.metaInfo.setVisibility(View.INVISIBLE);
                holder.favoriteBadge.setVisibility(View.GONE);
                holder.verifiedBadge.setVisibility(View.GONE);
            }

            // Keep the channel on the row for item clicks.
            view.setTag(channel);
        }
    }

    /**
     * Reads the channel that bindView left in the row's tag and opens the screen that
     * resolveChannelActivity picks, passing the channel's URI.
     */
    @OnItemClick(R.id.search_results_listView)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Prevent the keyboard from coming up
        UiUtils.hideKeyboard(this);

        Channel channel = (Channel) view.getTag();

        // When lastRefresh is expired and contentId is empty, the channel is looked up in the
        // repository again; the returned value is not used here.
        if (ChannelUtils.isExpired(channel.lastRefresh) && TextUtils.isEmpty(channel.contentId)) {
            channelRepository.getChannel(channel.uri);
        }

        Intent channelIntent = new Intent();
        channelIntent.setClass(this, resolveChannelActivity(channel));
        channelIntent.putExtra("bbm_channel_uri", channel.uri);
        // Only the preview screen gets a join reason, chosen by the same PIN-match test that
        // joinChannel uses.
        if (resolveChannelActivity(channel).equals(PreviewChannelActivity.class)) {
            if ((searchView != null) && (channel.exists == TriState.YES) &&
                    channel.pin.equalsIgnoreCase(searchView.getQuery().toString().trim())) {
                // If we are joining a channel from a PIN match, we show the preview screen with Join action
                channelIntent.putExtra("com.welbetia.ui.activities.PreviewChannelActivity.join_reason", ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.ChannelPIN);
            } else
                {
                // Otherwise, Join came from a search result
                channelIntent.putExtra("com.welbetia.ui.activities.PreviewChannelActivity.join_reason", ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.Search);
            }
        }
        startActivity(channelIntent);
    }

    /**
     * Subscription is checked before ownership: a subscribed channel opens the subscribed view,
     * otherwise an owner gets the owned lobby, and anyone else gets the preview.
     */
    private static Class<?> resolveChannelActivity(Channel channel) {
        return channel.isSubscribed ? ViewSubscribedChannelActivity.class : channel.isOwner ? OwnedChannelLobbyActivity.class : PreviewChannelActivity.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Showing the header also hides the message bar; count selects the plural form and is passed
     * again as text, for example 1 and "1".
     */
    private void showResultCount(int count) {
        rCountHeader.setVisibility(View.VISIBLE);
        rMessageBar.setVisibility(View.GONE);
        numberOfMatches.setText(getResources().getQuantityString(R.plurals.search_number_of_results, count, String.valueOf(count)));
    }

}
