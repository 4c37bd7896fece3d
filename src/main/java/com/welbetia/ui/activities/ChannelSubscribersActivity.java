/*
 * Shows a channel's subscribers in a list, with a message bar above it that reports loading or
 * errors for that list. onCreate asks the main data store for a subscriber list keyed by the
 * channel uri and starts loading it. It hands that same list object to a paging adapter, which
 * renders each row with a name and an avatar. A background task, started in onResume and stopped
 * in onPause, reads the list's loading and error flags and shows or hides the message bar to
 * match. The toolbar's observer follows the same resume and pause cycle.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.DataStore;
import com.welbetia.model.Contact2;
import com.welbetia.model.Subscriber;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.ui.PagedAdapter;
import com.welbetia.ui.SquaredObservingImageView;
import com.welbetia.util.AvatarImageFactory;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;

import java.util.List;

import org.json.JSONObject;

public class ChannelSubscribersActivity extends ChannelActivity {
    /**
     * Shared by refreshResults, the refresher task and the adapter; all three read or reload this
     * one object.
     */
    ChannelCommentList<Subscriber> searchResults;

    RelativeLayout messageBar;
    ProgressBar progressBar;
    ImageView messageImage;
    TextView messageText;

    private ChannelsMainToolbar toolbar;
    private SubscriberAdapter adapter;
    private BackgroundTask refresher;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_subscribers);


        // Message Bar
        // ------------------------------------------------------------------------------
        messageBar = (RelativeLayout) findViewById(R.id.fetch_results_message_bar);
        progressBar = (ProgressBar) findViewById(R.id.fetch_results_progress_bar);
        messageImage = (ImageView) findViewById(R.id.fetch_results_message_image);
        messageText = (TextView) findViewById(R.id.fetch_results_message_text);

        // Stuff for processing search results
        // ------------------------------------------------------------------------------
        DataStore main = Alaska.getMainModel();
        String channelName = getChannelUri();
        // The list comes from the main store rather than being built here, so its loading and
        // error flags are what the refresher reads below.
        searchResults = main.queryList(new ApiQuery("searchedChannelSubscriber", channelName), true, Subscriber.class);
        // Starts the first load before the refresher exists, so on the first resume the list is
        // already loading or finished.
        refreshResults();

        refresher = new BackgroundTask() {
            @Override
            protected final void run() throws TaskException {

                // The bar stays hidden unless the list reports an error or is still loading; when
                // both hold, the error branch is taken and the error is shown.
                boolean showMessageBar = false;
                boolean inProgress = searchResults.isLoading();

                String errMessage = "";
                if (searchResults.hasError()) {
                    String rawMessage = searchResults.getError();
                    showMessageBar = true;
                    progressBar.setVisibility(View.GONE);
                    messageImage.setVisibility(View.VISIBLE);
                    messageText.setTextColor(getResources().getColor(R.color.red));
                    // The literal code NetworkFailure is replaced by a localized message; any
                    // other error text is shown exactly as the list reports it.
                    if (rawMessage.compareTo("NetworkFailure") == 0) {
                        errMessage = getString(R.string.error_network_failure);
                    } else {
                        errMessage = rawMessage;
                    }
                    messageText.setText(errMessage);
                    // Tapping the image retries the search
                    messageImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshResults();
                        }
                    });

                } else if (inProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                    messageImage.setVisibility(View.GONE);
                    showMessageBar = true;
                    messageText.setText(getResources().getString(R.string.search_results_searching));
                    messageText.setTextColor(getResources().getColor(R.color.black));
                }

                if (showMessageBar)
                    messageBar.setVisibility(View.VISIBLE);
                else
                    messageBar.setVisibility(View.GONE);
            }
        };

        // The adapter receives the same list object that the refresher watches.
        adapter = new SubscriberAdapter(searchResults);
        ListView searchList = (ListView) findViewById(R.id.channel_subscribers_listview);
        searchList.setAdapter(adapter);

        // setup the toolbar
        // ------------------------------------------------------------------------------
        this.toolbar = (ChannelsMainToolbar) findViewById((R.id.channels_main_toolbar));
        // The title starts empty; the toolbar is then bound to this activity and the channel uri.
        setToolbarTitle(toolbar, "");
        toolbar.bind(this, getChannelUri());

    }

    /**
     * Reloads the subscriber list, both at creation and when the error image is tapped; a
     * TaskException from load is caught here, so callers never see it.
     */
    final void refreshResults() {
        try {
            searchResults.load(false);
        }
        catch (TaskException err) {

        }
    }

    /**
     * A list adapter for the main list view on the activity.
     */
    private final class SubscriberAdapter extends PagedAdapter {
        /**
         * The activity's base context, used both to inflate rows and to load avatar images.
         */
        private Context context = getBaseContext();
        /**
         * Keyed by subscriber userId; android.util.LruCache counts entries by default, so it keeps
         * at most 60 avatar results and evicts the least recently used one first.
         */
        private final LruCache<String, Result<AvatarContent>> avatarCache = new LruCache<>(60);

        private final class ViewHolder {
            SquaredObservingImageView avatar;
            TextView nameText;
        }

        public SubscriberAdapter(ChannelCommentList<Subscriber> list) {
            // The subscriber list is passed on unchanged, and 40 is passed to PagedAdapter as is.
            super(list, 40);
        }


        @Override
        public final View newView(final int position, final View convertView, final ViewGroup parent) {
            // Every call inflates a fresh row and ignores convertView; bindView finds the avatar
            // and name views only through the ViewHolder stored under the view_holder tag id.
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_channel_subscriber, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (SquaredObservingImageView) v.findViewById(R.id.subscriber_avatar);
            holder.nameText = (TextView) v.findViewById(R.id.subscriber_name);
            v.setTag(R.id.view_holder, holder);

            return v;

        }


        @Override
        public final void bindView(final View view, final Object item) throws TaskException {

            // Items are cast to Subscriber, so the list must hold only Subscriber objects; only
            // subscribers whose isKnown is YES get a name and avatar set here.
            Subscriber subscriber = (Subscriber) item;
            ViewHolder holder = (ViewHolder) view.getTag(R.id.view_holder);



            // Put in a name or nick name
            if (subscriber.isKnown == TriState.YES) {
                Contact2 contact = Alaska.getMainModel().getContact(subscriber.userId);


                // When the subscriber matches a contact present in the store, the contact's name
                // and the store's avatar for that contact take precedence over the subscriber's
                // own displayName and avatarData.
                if (contact.present == TriState.YES) {
                    holder.nameText.setText(contact.name);
                    Result<AvatarContent> avatarResult = Alaska.getMainModel().getAvatar(contact);
                    holder.avatar.setObservableImage(avatarResult);
                } else {
                    holder.nameText.setText(subscriber.displayName);
                    Result<AvatarContent> avatarResult;
                    // A cache hit reuses the earlier result, so rebinding the same subscriber's
                    // row does not build and load the avatar again.
                    avatarResult = avatarCache.get(subscriber.userId);

                    if (avatarResult == null) {
                        List<JSONObject> avatarData = subscriber.avatarData;
                        if (avatarData != null && avatarData.size() > 0) {
                            // The image is sized to the avatar view's layout height in pixels and
                            // loaded with the adapter's context; a result is cached only when
                            // avatarData has at least one entry.
                            avatarResult = AvatarImageFactory.create(avatarData, holder.avatar.getLayoutParams().height).load(context);
                            avatarCache.put(subscriber.userId, avatarResult);
                        }
                    }

                    if (avatarResult != null) {
                        holder.avatar.setObservableImage(avatarResult);
                    } else {
                        // no avatar data for this subscriber: fall back to one built from the profile's uri
                        ObservableValue<AvatarContent> defaultAvatar = new ObservableValue<>(new AvatarContent(Alaska.getMainModel().placeholders.getDefault()));
                        // The store's default placeholder is wrapped in an observable value, so
                        // the view takes it the same way as a loaded result.
                        holder.avatar.setObservableImage(defaultAvatar);
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Both the observer and the refresher run only while the activity is in the foreground;
        // onPause stops both.
        toolbar.observer.start();
        refresher.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        toolbar.observer.stop();
        if (refresher != null)
            refresher.stop();
    }
}
