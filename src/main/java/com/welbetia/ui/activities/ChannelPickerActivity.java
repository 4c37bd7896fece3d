/*
 * Shows a list of channels the user can choose and returns the chosen channel's id to the activity
 * that started it. The constructor takes the model and its channel-list query and wraps them in a
 * cached loader that keeps only selectable channels. onCreate hands that loader to the list
 * adapter, which binds each channel to a row through a view holder. Tapping a row writes the id
 * into the launching intent, sets result code 1 and finishes. The toolbar's back button finishes
 * without setting a result.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelListItem;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelPickerActivity extends BaliWatchedActivity {

    private ListView channelList;

    /** Model access */
    private final DataStore channelRepository;

    /** Channel entries from the model */
    private final QueryResult<ChannelListItem> subscribedChannelIds;

    /** Loads the selectable channel objects for the above */
    private final Result<List<Channel>> channelsLoader;

    private ChannelListAdapter adapter;
    private ButtonToolbar toolbar;

    /**
     * The final fields are set here, before onCreate runs, so the adapter created in onCreate can
     * use the loader and repository.
     */
    public ChannelPickerActivity() {
        Alaska.getInstance();
        channelRepository = Alaska.getMainModel();
        subscribedChannelIds = channelRepository.getChannelList();
        channelsLoader = new CachedLoader<Channel>() {
            @Override
            protected List<Channel> compute() throws TaskException {
                List<Channel> channels = new ArrayList<>();
                for (ChannelListItem channelEntry : subscribedChannelIds.get()) {
                    Channel channel = channelRepository.getChannel(channelEntry.uri);
                    if (channel.selectable) {
                        channels.add(channel);
                    }
                }
                return channels;
            }
        };
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_picker);
        channelList = (ListView) findViewById(R.id.channel_picker_list);

        adapter = new ChannelListAdapter(channelsLoader);
        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The launching intent is reused as the result data, so any extras the caller put
                // in it come back alongside the picked id.
                Intent intent = getIntent();
                intent.putExtra("picked channel",
                        ((Channel) adapter.getItem(position)).id);
                // The result code is 1, not RESULT_OK (-1), so callers must test for 1 to detect a
                // pick.
                setResult(1, intent);
                finish();
            }
        });

        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        toolbar.setTitle(getResources().getString(R.string.channel_picker_header_action_bar_select_channel));
        toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No result is set here, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });
        setupToolbar(toolbar);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        UiUtils.onActivityPause(this);
        super.onPause();
    }

    /**
     * Lists the channels that can be picked.
     */
    public final class ChannelListAdapter extends BaseListAdapter {

        private final class ViewHolder {
            ObservingImageView avatar;
            TextView title;
            TextView description;
        }

        public ChannelListAdapter(Result<List<Channel>> loader) {
            super(loader);
        }

        /**
         * Rows are identified by channel id.
         */
        @Override
        protected Object getItemKey(Object item) {
            return ((Channel) item).id;
        }

        @Override
        protected void bindView(View convertView, Object item) throws TaskException {
            Channel channel = (Channel) item;
            ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.title.setText(channel.name);
            holder.description.setText(channel.description);

            holder.avatar.setObservableImage(channelRepository.getChannelAvatar(channel));
            // A null or empty description is hidden with GONE, so it takes no space in the row.
            holder.description.setVisibility(channel.description == null || channel.description.isEmpty()
                    ? View.GONE : View.VISIBLE);
        }

        @Override
        protected View newView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(ChannelPickerActivity.this).inflate(
                    R.layout.list_item_channel_picker, parent, false);
            ViewHolder updatedViews = new ViewHolder();
            updatedViews.title = (TextView) view.findViewById(R.id.channel_picker_item_title);
            updatedViews.description = (TextView) view.findViewById(R.id.channel_picker_item_description);
            updatedViews.avatar = (ObservingImageView) view.findViewById(R.id.channel_picker_item_avatar);
            view.setTag(updatedViews);
            return view;
        }

    }
}
