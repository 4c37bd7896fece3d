/*
 * Lists the users who liked a feed update and opens a user's profile when their row is tapped. The
 * user URIs come either from a string array extra, where a single entry skips the list and opens
 * that profile at once, or from a query on the update id. In the query case a TaskRunner polls the
 * result and, once it is no longer pending, merges its unique non-empty user URIs into the shared
 * list and refreshes the adapter. The poll starts in onCreate, stops in onPause, restarts in
 * onResume only for the query case, and is stopped and dropped in onDestroy.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.ContactRequest;
import com.welbetia.model.FeedLike;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.decoration.ListDividerDecoration;
import com.welbetia.util.ContactNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedsLikesContactDetailActivity extends BaliWatchedActivity {

    /**
     * At most 1000 likes are requested; onCreate fills in the update id before querying.
     */
    private final ContactRequest request = new ContactRequest().setLimit(1000L);
    private QueryResult<FeedLike> likesResult = null;
    /**
     * Returns true at once when there is no query, false while the query is pending, and true
     * after the result has been merged.
     */
    private TaskRunner likedContactsTask = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            if (likesResult == null) {
                return true;
            } else if (likesResult.isPending()) {
                return false;
            } else {
                // contains keeps each URI once even across repeated results, at the cost of a
                // linear scan per like.
                for (FeedLike feedLike : (List<FeedLike>) (List) likesResult.get()) {
                    String contact = feedLike.userUri;
                    if (!TextUtils.isEmpty(contact) && !likedContacts.contains(contact)) {
                        likedContacts.add(contact);
                    }
                }
                adapter.notifyDataSetChanged();
                return true;
            }
        }
    };
    /**
     * Shared by the poll task and the adapter. It is null until onCreate fills it, either copied
     * from the array extra as given or built empty for the query.
     */
    private ArrayList<String> likedContacts;
    private BaseListAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeds_likes_contacts);

        RecyclerView likedContactsListView = (RecyclerView) findViewById(R.id.liked_contacts_listView);
        Bundle extra = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes.
        if (extra == null) {
            finish();
            return;
        }

        final String feedUpdateId = extra.getString("liked feed update id");
        if (TextUtils.isEmpty(feedUpdateId)) {
            final String[] listOfLikes = extra.getStringArray("bbm.com.feedLikeUserList");
            if (listOfLikes == null) {
                finish();
                return;
            } else {
                likedContacts = new ArrayList<>(Arrays.asList(listOfLikes));
                // One liker, for example an array with one URI, opens that profile directly and
                // closes this screen without building the list.
                if (likedContacts.size() == 1) {
                    ContactNavigator.openProfile(FeedsLikesContactDetailActivity.this, likedContacts.get(0));
                    finish();
                    return;
                }
            }
        } else {
            likedContacts = new ArrayList<>();
            // The update id is wrapped in a Guava Optional before the query is sent.
            request.updateId = com.google.common.base.Optional.of(feedUpdateId);
            likesResult = Alaska.getMainModel().queryFeedLikes(request);
            likedContactsTask.start();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, getResources().getString(R.string.title_activity_feeds_likes_contacts));
        adapter = new LikedContactsAdapter(FeedsLikesContactDetailActivity.this, likedContactsListView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        likedContactsListView.setLayoutManager(llm);
        likedContactsListView.addItemDecoration(new ListDividerDecoration(this));
        likedContactsListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling only in the query case, and only if onPause stopped it.
        if (likesResult != null && !likedContactsTask.active) {
            likedContactsTask.start();
        }
    }

    @Override
    public void onPause() {
        // Polling stops while the screen is not in front so the adapter is not refreshed in the
        // background.
        if (likedContactsTask.active) {
            likedContactsTask.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (likedContactsTask != null) {
            likedContactsTask.stop();
            likedContactsTask = null;
        }
        super.onDestroy();
    }

    /**
     * A raw BaseListAdapter that reads likedContacts directly, so any change to that list shows up
     * at the next notify.
     */
    final class LikedContactsAdapter extends BaseListAdapter {

        /**
         * Exposed so row holders can open profiles and format status text with the activity as
         * context.
         */
        final FeedsLikesContactDetailActivity activity = FeedsLikesContactDetailActivity.this;

        public LikedContactsAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getItemCount() {
            // Returns 0 for an empty list and the size otherwise.
            return likedContacts.isEmpty() ? 0 : likedContacts.size();
        }

        @Override
        public final Object getItem(int position) {
            // Returns null for an empty list; otherwise the URI at that position.
            return likedContacts.isEmpty() ? null : likedContacts.get(position);
        }

        @Override
        public final BindableItem<String> createItem(int viewType) {
            return new LikedContactViewHolder(this);
        }

        @Override
        public final int getItemViewType(int position) {
            // Every row uses the same holder type.
            return 0;
        }
    }
}
