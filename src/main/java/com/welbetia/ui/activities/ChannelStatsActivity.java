/*
 * Shows statistics for a channel. An all-time loader waits until stats are available, then fills
 * the subscriber, visit and post counts, sets up the engagement and join-method sections, and adds
 * a period spinner before handing off to a period loader. The period loader fetches stats for
 * selectedPeriod and refreshes the engagement percentages and the join-method list. The list's
 * adapter reads the shared channelStats field directly. Both loaders overwrite channelStats, so
 * the list reflects whichever request was read last. onResume runs the all-time loader until the
 * adapter exists and only the period loader after that, and onPause stops both.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.model.ChannelConstants.ChannelKind;
import com.welbetia.model.ChannelStats;
import com.welbetia.model.DataStore;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.HeaderSpinnerAdapter;
import com.welbetia.ui.views.ShadowFrame;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelStatsActivity extends ChannelActivity {

    private final DataStore channelService = Alaska.getMainModel();

    /**
     * String forms of the channel scope types. getView matches each join method's "method" value
     * against them to pick a row label.
     */
    static final String nfcJoinType = ChannelKind.ChannelScope.ChannelScopeType.Nfc.toString();
    static final String barcodeJoinType = ChannelKind.ChannelScope.ChannelScopeType.Barcode.toString();
    static final String channelPinJoinType = ChannelKind.ChannelScope.ChannelScopeType.ChannelPIN.toString();
    static final String socialInvitationJoinType = ChannelKind.ChannelScope.ChannelScopeType.SocialInvitation.toString();
    static final String searchJoinType = ChannelKind.ChannelScope.ChannelScopeType.Search.toString();
    static final String promotedChannelJoinType = ChannelKind.ChannelScope.ChannelScopeType.PromotedChannel.toString();
    static final String featuredChannelJoinType = ChannelKind.ChannelScope.ChannelScopeType.FeaturedChannel.toString();
    static final String activeTextJoinType = ChannelKind.ChannelScope.ChannelScopeType.ActiveText.toString();
    static final String unknownJoinType = ChannelKind.ChannelScope.ChannelScopeType.Unknown.toString();
    static final String pushedChannelJoinType = ChannelKind.ChannelScope.ChannelScopeType.PushedChannel.toString();
    static final String pushedInvitationJoinType = ChannelKind.ChannelScope.ChannelScopeType.PushedInvitation.toString();

    /**
     * Request period names, indexed by the spinner position passed to the selection callback.
     * There are five entries, so any position above 4 is rejected there.
     */
    static final String[] periodLabels = {"LastDay", "LastWeek", "Last4Weeks", "PreviousMonth", "AllTime"};

    Spinner periodSpinner;
    HeaderSpinnerAdapter periodAdapter;
    ChannelsMainToolbar channelToolbar;
    /**
     * Shared by both loaders and read by JoinMethodsAdapter; each loader replaces it with the
     * stats of its own request.
     */
    ChannelStats channelStats;
    TextView postsText;
    TextView visitsText;
    TextView subscribersText;
    TextView likesPercentText;
    TextView visitsPercentText;
    TextView commentsPercentText;

    ChannelStatsActivity.JoinMethodsAdapter joinMethodsAdapter;

    String selectedPeriod = periodLabels[0];
    /**
     * Returns false while the stats for selectedPeriod are still MAYBE, so the runner keeps
     * trying. It writes to the percent TextViews and adapter created by allTimeStatsLoader, and it
     * is started only from that loader's setup, from the spinner callback, or from onResume once
     * the adapter exists.
     */
    final TaskRunner periodStatsLoader = new TaskRunner(){
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            channelStats = channelService.getChannelStats(ChannelActivityHelper.buildStatsRequest(getChannelUri(), selectedPeriod));
            if (channelStats.exists == TriState.MAYBE) {
                return false;
            }

            List<JSONObject> percentages = channelStats.percentages;

            String format = getResources().getString(R.string.channel_stats_percent_format);
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            // All three percentages are first reset to a formatted zero, so types missing from the
            // reply, or with an empty percentage, show 0.
            commentsPercentText.setText(String.format(format, StringUtils.formatNumber("0", numberFormat)));
            visitsPercentText.setText(String.format(format, StringUtils.formatNumber("0", numberFormat)));
            likesPercentText.setText(String.format(format, StringUtils.formatNumber("0", numberFormat)));

            try {
                for (JSONObject percentObj: percentages) {
                    String percentage = percentObj.getString("percentage");
                    if (percentage.isEmpty()) {
                        continue;
                    }

                    // Types are matched ignoring case. "hype" fills the likes field, and any other
                    // type is ignored.
                    if (percentObj.getString("type").equalsIgnoreCase("comment")) {
                        commentsPercentText.setText(String.format(format, StringUtils.formatNumber(percentage, numberFormat)));
                    } else if(percentObj.getString("type").equalsIgnoreCase("visit")) {
                        visitsPercentText.setText(String.format(format, StringUtils.formatNumber(percentage, numberFormat)));
                    } else if(percentObj.getString("type").equalsIgnoreCase("hype")) {
                        likesPercentText.setText(String.format(format, StringUtils.formatNumber(percentage, numberFormat)));
                    }
                }
            } catch (JSONException e) {
                // A JSON error ends the loop, keeping the percentages already set and skipping the
                // remaining entries.
                AppLogger.logError(e);
            }

            List<JSONObject> joinMethods = channelStats.joinMethods;
            TextView noJoinLabel = (TextView)findViewById(R.id.no_join_label);
            ListView joinMethodList = (ListView) findViewById(R.id.join_methods);
            // The empty label and the list swap visibility on every load, so the label shows only
            // when the period has no join methods.
            if (joinMethods.size() == 0) {
                noJoinLabel.setVisibility(View.VISIBLE);
                joinMethodList.setVisibility(View.GONE);
            } else {
                noJoinLabel.setVisibility(View.GONE);
                joinMethodList.setVisibility(View.VISIBLE);
            }

            // The adapter holds no copy of its own and reads channelStats directly, so notifying
            // it is enough to show the new period's join methods.
            joinMethodsAdapter.notifyDataSetChanged();
            return true;
        }
    };

    private final TaskRunner allTimeStatsLoader = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {

            // Waits first for the channel's overall stats state and then for the all-time stats
            // object; either one being MAYBE returns false so the runner tries again.
            final TriState loadState = channelService.getStatsState(ChannelStatsActivity.this.getChannelUri());
            if(loadState == TriState.MAYBE) {
                return false;
            }
            channelStats = channelService.getChannelStats(ChannelActivityHelper.buildStatsRequest(getChannelUri(), "AllTime"));
            if(channelStats.exists == TriState.MAYBE) {
                return false;
            }

            final ChannelStatsActivity activity = ChannelStatsActivity.this;

            ((ShadowFrame) activity.findViewById(R.id.channel_stats_counts)).setViewStub(R.layout.channel_stats_counts);

            subscribersText = (TextView) activity.findViewById(R.id.channel_stats_number_of_subscribers);
            visitsText = (TextView) activity.findViewById(R.id.channel_stats_number_of_visits);
            postsText = (TextView) activity.findViewById(R.id.channel_stats_number_of_posts);

            activity.findViewById(R.id.channel_stats_subscribers_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Intent intent = new Intent(activity, ChannelSubscribersActivity.class);
                    // The subscribers screen receives this channel's uri under the
                    // "bbm_channel_uri" extra.
                    intent.putExtra("bbm_channel_uri", ChannelStatsActivity.this.getChannelUri());
                    activity.startActivity(intent);
                }
            });

            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            // Null or empty counts fall back to "0" before formatting; for example, an empty posts
            // value shows 0.
            subscribersText.setText(StringUtils.formatNumber(TextUtils.isEmpty(channelStats.subscribers) ? "0" : channelStats.subscribers, numberFormat));
            visitsText.setText(StringUtils.formatNumber(TextUtils.isEmpty(channelStats.visits) ? "0" : channelStats.visits, numberFormat));
            postsText.setText(StringUtils.formatNumber(TextUtils.isEmpty(channelStats.posts) ? "0" : channelStats.posts, numberFormat));

            // engagement percents
            ((ShadowFrame) ChannelStatsActivity.this.findViewById(R.id.channel_stats_engagement)).setViewStub(R.layout.channel_stats_engagements);
            commentsPercentText = (TextView) ChannelStatsActivity.this.findViewById(R.id.comments_percentage);
            visitsPercentText = (TextView) ChannelStatsActivity.this.findViewById(R.id.visits_percentage);
            likesPercentText = (TextView) ChannelStatsActivity.this.findViewById(R.id.likes_percentage);

            // join methods
            ((ShadowFrame) ChannelStatsActivity.this.findViewById(R.id.channel_stats_joins)).setViewStub(R.layout.channel_stats_joins);
            joinMethodsAdapter = new JoinMethodsAdapter(ChannelStatsActivity.this);
            ListView listView = (ListView) ChannelStatsActivity.this.findViewById(R.id.join_methods);
            listView.setAdapter(joinMethodsAdapter);

            // time period spinner
            periodSpinner = (Spinner) ChannelStatsActivity.this.findViewById(R.id.channel_stats_time_period);
            // Spinner entries come from a string array resource, while the request period is taken
            // from periodLabels at the same position.
            ArrayList<String> periodArray = new ArrayList<String>(Arrays.asList(ChannelStatsActivity.this.getResources().getStringArray(R.array.time_period_array)));
            periodAdapter = new HeaderSpinnerAdapter(ChannelStatsActivity.this, ChannelStatsActivity.this.getString(R.string.channel_stats_time_period_spinner_label), periodArray);
            periodSpinner.setAdapter(periodAdapter);
            HeaderSpinnerAdapter.SelectionListener selectionListener = new HeaderSpinnerAdapter.SelectionListener(periodAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
                @Override
                public void onPositionSelected(int position) {
                    // Positions 0 to 4 map onto periodLabels. For example, position 2 sets
                    // selectedPeriod to Last4Weeks and restarts the period loader.
                    if (position > 4) {
                        AppLogger.logError(new IndexOutOfBoundsException("time period spinner position out of range"));
                    } else {
                        selectedPeriod = periodLabels[position];
                        periodStatsLoader.start();
                    }
                }
            });
            periodSpinner.setOnItemSelectedListener(selectionListener);
            periodSpinner.setSelection(0);

            // load the stats for the selected period
            periodStatsLoader.start();
            // Returning true ends this loader. After this, joinMethodsAdapter is set, so later
            // resumes start only the period loader.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_channel);
        this.channelToolbar = (ChannelsMainToolbar) findViewById(R.id.channels_main_toolbar);
        setToolbarTitle(channelToolbar, "");
        channelToolbar.bind(this, getChannelUri());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.channelToolbar.observer.start();
        // Requests stats for this channel on every resume; the loaders then poll until the state
        // and stats are no longer MAYBE.
        ChannelActivityHelper.requestChannelStats(getChannelUri());
        // onPause stops both loaders. The all-time loader runs until its setup is done, after
        // which only the period loader is restarted.
        if (joinMethodsAdapter == null) {
            allTimeStatsLoader.start();
        } else {
            periodStatsLoader.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        channelToolbar.observer.stop();
        allTimeStatsLoader.stop();
        periodStatsLoader.stop();
    }

    /**
     * Lists channelStats.joinMethods with one row per entry and one row layout. Rows change when
     * channelStats is replaced and notifyDataSetChanged is called.
     */
    private final class JoinMethodsAdapter extends BaseAdapter implements ListAdapter {
        private final LayoutInflater inflater;

        public JoinMethodsAdapter(final Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return ChannelStatsActivity.this.channelStats.joinMethods.size();
        }

        @Override
        public final Object getItem(final int position) {
            return ChannelStatsActivity.this.channelStats.joinMethods.get(position);
        }

        @Override
        public final long getItemId(final int i) {
            return i;
        }

        @Override
        public final int getItemViewType(final int n) {
            return R.layout.join_method_item;
        }

        @Override
        public final int getViewTypeCount() {
            return 1;
        }

        /**
         * Rows are reused through the holder stored in each view's tag; a new row is inflated only
         * when convertView is null.
         */
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            JoinMethodsAdapter.JoinMethodViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new JoinMethodsAdapter.JoinMethodViewHolder();
                view = this.inflater.inflate(R.layout.join_method_item, parent, false);

                holder.titleText = (TextView) view.findViewById(R.id.join_method_item_method);
                holder.countText = (TextView) view.findViewById(R.id.join_method_item_count);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (JoinMethodsAdapter.JoinMethodViewHolder) convertView.getTag();
            }

            final JSONObject joinMethodData = ChannelStatsActivity.this.channelStats.joinMethods.get(position);
            // These defaults stand when a key is missing. If "method" fails, the title is blank
            // and the count is 0; if only "count" fails, the count is 0.
            String joinMethod = "";
            String count = "0";
            try {
                joinMethod = joinMethodData.getString("method");
                count = joinMethodData.getString("count");
            } catch (JSONException e) {
                AppLogger.logError(e);
            }

            // Each known method string maps to its label, with "promotedPost" matched as a
            // literal; any other method gets an empty title.
            holder.titleText.setText(
                    joinMethod.equals(nfcJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_nfc) :
                    joinMethod.equals(barcodeJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_barcode) :
                    joinMethod.equals(channelPinJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_channelPIN) :
                    joinMethod.equals(socialInvitationJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_socialInvitation) :
                    joinMethod.equals(searchJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_search) :
                    joinMethod.equals("promotedPost") ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_promotedPost) :
                    joinMethod.equals(promotedChannelJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_promotedChannel) :
                    joinMethod.equals(featuredChannelJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_featuredChannel) :
                    joinMethod.equals(activeTextJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_activeText) :
                    joinMethod.equals(unknownJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_unknown) :
                    joinMethod.equals(pushedChannelJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_pushedChannel) :
                    joinMethod.equals(pushedInvitationJoinType) ? ChannelStatsActivity.this.getResources().getString(R.string.channel_stats_join_type_pushedInvitation) : ""
            );

            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            // An empty count is shown as a formatted 0, the same fallback used for the totals.
            holder.countText.setText(StringUtils.formatNumber(count.isEmpty() ? "0" : count, numberFormat));
            return view;
        }

        @Override
        public final boolean isEmpty() {
            return ChannelStatsActivity.this.channelStats.joinMethods.isEmpty();
        }

        /**
         * Caches a row's two TextViews in the view's tag, so reused rows skip the findViewById
         * lookups.
         */
        final class JoinMethodViewHolder {
            TextView titleText;
            TextView countText;
        }
    }
}
