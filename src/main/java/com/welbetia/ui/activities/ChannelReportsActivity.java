/*
 * Shows one channel's flagged posts and flagged comments in two sections of a one-column grid, and
 * lets a single selected report be deleted or ignored from a contextual action menu. The section
 * loader reads the flagged post and comment query results, turns each entry into a ReportItem, and
 * sends two report requests for their details. The success callbacks of those requests set
 * postsLoaded and commentsLoaded and refresh the adapter. Until the matching flag is set,
 * bindItemView leaves rows hidden. onResume resumes the adapter and starts the refresh task, and
 * onPause pauses both and ends any open action mode.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelSyncState;
import com.welbetia.model.CommentInfo;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.PostInfo;
import com.welbetia.model.PostStatus;
import com.welbetia.conversation.format.SectionedList;
import com.welbetia.model.protocol.requests.IgnoreCommentRequest;
import com.welbetia.model.protocol.requests.IgnorePostRequest;
import com.welbetia.model.protocol.requests.ReportRequest;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.Section;
import com.welbetia.ui.SquaredObservingImageView;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.ui.callbacks.ResultCallback;
import com.welbetia.util.AvatarImageFactory;
import com.welbetia.util.CacheKeyBuilder;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActionCallback so that the ContextualMenuHandler built in onCreate can pass
 * ReportItem selections to onMenuItemClicked, populateMenu and onItemClicked.
 */
public class ChannelReportsActivity extends ChannelActivity implements ContextualMenuHandler.ActionCallback<ChannelReportsActivity.ReportItem> {

	/**
	 * Base context taken in onCreate; the adapter builds its views from it and ListHeaderView
	 * instances are created with it.
	 */
	Context context;
	private StickyGridHeadersGridView reportsGrid;
	private View emptyView;
	ChannelsMainToolbar toolbar;

	// MVC model
	public DataStore model = Alaska.getMainModel();

    /**
     * Both query results are assigned only inside the section loader's compute and stay null until
     * it has run; refreshTask reads them as well.
     */
    private QueryResult<PostStatus> flaggedPosts;
    private QueryResult<ChannelSyncState> flaggedComments;

	/**
	 * Resolves the Channel for this activity's URI from the model. Its id prefixes the report
	 * request ids, and its avatar and name are used when rows are bound.
	 */
	protected final Loader<Channel> channelQuery = new Loader<Channel>() {
		@Override
		protected final Channel compute() throws TaskException {
			return model.getChannel(getChannelUri());
		}
	};

	@Override
	public final boolean onMenuItemClicked(final MenuItem item, final ArrayList<ReportItem> items) {
		// Only a single selection is acted on; any other count returns false, and true is returned
		// only when one of the two menu ids matched.
		if (items.size() != 1) {
			return false;
		}
		final ReportItem report = items.get(0);
		switch (item.getItemId()) {
		case R.id.actionmode_menu_channel_report_delete:
			// An empty comment id marks a post report, because compute builds post items
			// with "" as the comment id.
			if (StringUtils.isEmpty(report.commentId)) {
                ChannelUtils.deletePost(getChannelUri(), report.postId, this);
            } else {
                ChannelUtils.deleteComment(getChannelUri(), report.postId, report.commentId, this);
            }

			return true;
        // Ignore uses the same empty-comment-id test as delete to choose between an
        // IgnorePostRequest and an IgnoreCommentRequest, and sends it through the main model.
        case R.id.actionmode_menu_channel_report_ignore:
            if (StringUtils.isEmpty(report.commentId)) {
                Alaska.getMainModel().send(new IgnorePostRequest(getChannelUri(), report.postId));
            } else {
                Alaska.getMainModel().send(new IgnoreCommentRequest(getChannelUri(), report.commentId, report.postId));
            }

            return true;
		}
		return false;
	}

	@Override
	public final void populateMenu(final ActionMode mode, final Menu menu, final ArrayList<ReportItem> items) {
		// An empty selection returns before the menu is touched. Otherwise the menu is cleared
		// first, so a multi-item selection ends up with an empty menu, and only a single item
		// inflates the report menu.
		final int count = items.size();
		if (count <= 0) {
			return;
		}

		menu.clear();

		actionModeHelper.setChoiceMode(1);

		// The header title is reset to empty before the single-item case runs, so a multi-item
		// selection, a missing item or an unflagged item shows no stale title from an earlier
		// selection.
		actionModeHelper.setHeaderTitle("");
		if (count == 1) {

			final ReportItem item = items.get(0);
			mode.getMenuInflater().inflate(R.menu.actionmode_channel_report, menu);

			// Use the content of the flagged post or comment as the header title
			if (StringUtils.isEmpty(item.commentId)) {
				final PostInfo post = model.getPost(ChannelUtils.buildPostKey(getChannelUri(), item.postId));
				if (post != null && post.flagState == TriState.YES) {
					actionModeHelper.setHeaderTitle(post.body);
				}
			} else {
				final CommentInfo comment = model.getComment(CacheKeyBuilder.buildCommentKey(getChannelUri(), item.postId, item.commentId));
				if (comment != null && comment.flagState == TriState.YES) {
					actionModeHelper.setHeaderTitle(comment.content);
				}
			}
		}
	}

	/**
	 * Parses a millisecond string and divides it by 1000 before formatting, so "1500000" becomes
	 * 1500 seconds. An unparseable string leaves ts at 0, and "999" divides to 0; in both cases
	 * the result is the empty string.
	 */
	private String formatTimestamp(final String dateString) { // time stamps are in milliseconds
		Long ts = 0L;
		try {
			ts = Long.valueOf(dateString) / 1000;
		} catch (final NumberFormatException ex) {
			UiLogger.logError(ex, "Caught Cannot parse date");
		}
		String timeString = "";
		if (ts > 0) {
			timeString = TimeFormatter.format(this, ts);
		}
		return timeString;
	}

	/**
	 * Set to true only by the report-request success callbacks in compute, and not reset in this
	 * class. bindItemView does nothing for a post or comment row while its flag is false.
	 */
	boolean postsLoaded;
	boolean commentsLoaded;

    /**
     * Builds the post and comment sections from the flagged items and requests the details of those items
     */
    private final SectionedList<Section<ReportItem, Long>> headerItemsLoader = new SectionedList<Section<ReportItem, Long>>() {

        @Override
        public final boolean isSectionsEnabled() {
            return false;
        }

        @Override
        protected final List<Section<ReportItem, Long>> compute() throws TaskException {

            // One section for posts, one for comments
            final Section<ReportItem, Long> postSection = new Section<ReportItem, Long>(0L);
            final Section<ReportItem, Long> commentSection = new Section<ReportItem, Long>(1L);

            // Section ids 0 and 1 are what bindHeaderView turns into headers: 0 gives the
            // flagged-posts label and any other id the flagged-comments label.
            final List<Section<ReportItem, Long>> sections = new ArrayList<Section<ReportItem, Long>>();

            sections.add(postSection);
            sections.add(commentSection);

            flaggedPosts = Alaska.getMainModel().getFlaggedPosts(getChannelUri());
            flaggedComments = Alaska.getMainModel().getFlaggedComments(getChannelUri());

            // The empty view is attached only the first time both lists are empty and no empty
            // view is set yet. Results that are non-empty later do not detach it here.
            if (flaggedPosts.get().isEmpty() && (flaggedComments.get().isEmpty()) && (reportsGrid.getEmptyView() == null)) {
                emptyView.setVisibility(View.VISIBLE);
                reportsGrid.setEmptyView(emptyView);
            }

            // Each key is a JSON object whose "id" is built with the same
            // ChannelUtils.buildPostKey or CacheKeyBuilder.buildCommentKey call that bindItemView
            // and populateMenu use for their model lookups.
            List<JSONObject> commentKeys = new ArrayList<JSONObject>();
            List<JSONObject> postKeys = new ArrayList<JSONObject>();
            for (PostStatus post : flaggedPosts.get()) {
                // Post items carry "" as the comment id. That empty value is how the other methods
                // tell post reports from comment reports.
                final ReportItem item = new ReportItem(post.postId, "");
                postSection.items.add(item);

                try {
                    JSONObject postKey = new JSONObject();
                    postKey.put("id", ChannelUtils.buildPostKey(getChannelUri(), post.postId));
                    postKeys.add(postKey);
                } catch (JSONException e) {
                    UiLogger.logError(e);
                }
            }

            for (ChannelSyncState comment : flaggedComments.get()) {
                // Comment items keep both ids, because the comment cache key and the delete and
                // ignore requests all need the post id as well as the comment id.
                final ReportItem item = new ReportItem(comment.postId, comment.commentId);
                commentSection.items.add(item);

                try {
                    JSONObject commentKey = new JSONObject();
                    commentKey.put("id", CacheKeyBuilder.buildCommentKey(getChannelUri(), comment.postId, comment.commentId));
                    commentKeys.add(commentKey);
                } catch (JSONException e) {
                    UiLogger.logError(e);
                }
            }

            // The request id is the channel id followed by a random UUID. The callback is
            // registered under this id through execute before the request is sent.
            String postAppRequestId = channelQuery.get().id + UUID.randomUUID().toString();
            ReportRequest request = DataStore.AppRequestFactory.createReportRequest(postKeys, "post");
            request.setId(postAppRequestId);
            new ResultCallback() {
                @Override
                public final void onError(String errMsg) {
                    UiUtils.showToast(ChannelReportsActivity.this, errMsg, Toast.LENGTH_SHORT);
                }

                @Override
                public final void onSuccess() {
                    // Setting the flag before resume and notifyDataSetChanged lets the rebinding
                    // pass fill post rows and make them visible.
                    postsLoaded = true;
                    adapter.resume();
                    adapter.notifyDataSetChanged();
                }
            }.execute(postAppRequestId, ChannelReportsActivity.this);
            Alaska.getMainModel().send(request);

            // The comment request gets its own random id, so its callback is registered separately
            // from the post callback and sets only commentsLoaded.
            String commentAppRequestId = channelQuery.get().id + UUID.randomUUID().toString();
            request = DataStore.AppRequestFactory.createReportRequest(commentKeys, "comment");
            request.setId(commentAppRequestId);
            new ResultCallback() {
                @Override
                public final void onError(String errMsg) {
                    UiUtils.showToast(ChannelReportsActivity.this, errMsg, Toast.LENGTH_SHORT);
                }

                @Override
                public final void onSuccess() {
                    commentsLoaded = true;
                    adapter.resume();
                    adapter.notifyDataSetChanged();
                }
            }.execute(commentAppRequestId, ChannelReportsActivity.this);
            Alaska.getMainModel().send(request);

            return sections;
        }
    };

	/**
	 * Hides the whole grid when there are no flagged items at all. For example, 0 posts plus 2
	 * comments gives size 2, so the grid is visible.
	 */
	private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {

		@Override
		protected final void run() throws TaskException {
			// Reads the query results that compute assigns, so it depends on the section
			// loader having run.
			final int size = flaggedPosts.get().size() + flaggedComments.get().size();
			reportsGrid.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
		}
	};

	/**
	 * postId is always set. commentId is empty for a post report. imageCollage starts null and is
	 * filled in by bindItemView for comment rows that use an image collage.
	 */
	public final class ReportItem {

		public String postId;
		public String commentId;
		public AvatarImageFactory imageCollage;

		public ReportItem(String postId, String commentId) {
			this.postId = postId;
			this.commentId = commentId;
			this.imageCollage = null;
		}
	}

	/**
	 * Stored as each row view's tag. item is null while the row is hidden or not yet bound, and
	 * holds the bound report once the row is shown.
	 */
	public final class RowTag {

		ViewHolder holder;
		ReportItem item;
	}

	@Override
	public final String itemKey(final ReportItem item) {
		return null;
	}

	final class ViewHolder {

		// External Views
		SquaredObservingImageView image;
		InlineImageTextView titleView;
		InlineImageTextView contentView;
		TextView countView;
		TextView timeView;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_reports);

		context = this.getBaseContext();

		reportsGrid = (StickyGridHeadersGridView) findViewById(R.id.reports_grid);
        emptyView = findViewById(R.id.report_empty_layout);

        toolbar = (ChannelsMainToolbar) findViewById(R.id.channels_main_toolbar);
		setToolbarTitle(toolbar, "");
		toolbar.bind(this, getChannelUri());

		if (adapter == null) {
			adapter = new ReportsAdapter(this, context, headerItemsLoader, HandlerExecutor.getInstance());
		}
		reportsGrid.setAdapter(adapter);
		adapter.setNumColumns(1);
		reportsGrid.setNumColumns(1);
		reportsGrid.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.contacts_grid_spacing));
		reportsGrid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.contacts_grid_spacing));
		reportsGrid.setStickyHeaderIsTranscluent(false);
		reportsGrid.setAreHeadersSticky(false);

		// The contextual menu handler is built after the grid has its adapter. It reports
		// selections back to this activity as the ActionCallback.
		actionModeHelper = new ContextualMenuHandler<ReportItem>(this, this, reportsGrid, R.id.channels_main_toolbar);

	}

	private StickyGridAdapter<ReportItem, String, Long> adapter;
	private ContextualMenuHandler<ReportItem> actionModeHelper;

	@Override
	public void onResume() {
		// Starts the toolbar observer, then resumes the adapter so it loads the sections, then
		// starts refreshTask, which reads the query results those sections assign.
		super.onResume();
		toolbar.observer.start();

		// Populate the adapter or tell it to refresh
		adapter.resume();
		refreshTask.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		toolbar.observer.stop();

		// Stop any adapter related tasks
		adapter.pause();
		refreshTask.stop();

		// Ends any open action mode so that a selection does not outlive the paused screen.
		if (actionModeHelper != null) {
			actionModeHelper.finishActionMode();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the contextual menu handler that onCreate created.
		actionModeHelper.release();
	}

	class ReportsAdapter extends StickyGridAdapter<ReportItem, String, Long> {

		final ChannelReportsActivity activity;

		ReportsAdapter(final ChannelReportsActivity activity, final Context context, final Result<List<Section<ReportItem, Long>>> items, final MainThreadScheduler scheduler) {
			super(context, items, scheduler);
			this.activity = activity;
		}

		@Override
		public final View newHeaderView() {
			return new ListHeaderView(activity.context);
		}

		@Override
		public final void bindHeaderView(final View convertView, final Long id) throws TaskException {
			final ListHeaderView av = (ListHeaderView) convertView;
			// Any id other than 0 gets the flagged-comments header, matching the two section ids
			// built in compute.
			final int resourceID = id == 0 ? R.string.flagged_posts_header : R.string.flagged_comments_header;
			av.setLeftLabel(activity.context.getResources().getString(resourceID));
			av.findViewById(R.id.list_header_content);
			activity.getResources().getColor(R.color.my_channels_sticky_header_background);
		}

		@Override
		public final String getItemKey(final ReportItem item) {
			// Comment rows are keyed by comment id and post rows by post id, using the same
			// empty-comment-id test as the rest of the class.
			return StringUtils.isEmpty(item.commentId) ? item.postId : item.commentId;
		}

		@Override
		public final View newItemView(final ViewGroup parent, final int id) {

			// Each new row caches its child views in a RowTag and starts hidden. It becomes
			// visible only when bindItemView finds loaded, still-flagged data.
			final View rowView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.activity_channel_reports_item, parent, false);

			final ViewHolder holder = new ViewHolder();
			holder.image = (SquaredObservingImageView) rowView.findViewById(R.id.channel_reports_post_image);

            holder.titleView = (InlineImageTextView) rowView.findViewById(R.id.channel_reports_post_title);
			holder.contentView = (InlineImageTextView) rowView.findViewById(R.id.channel_reports_post_content);
			holder.countView = (TextView) rowView.findViewById(R.id.channel_reports_post_number_count);
			holder.timeView = (TextView) rowView.findViewById(R.id.channel_reports_post_time);

			// Cache the external views in the view tag
			final RowTag rowTag = new RowTag();
			rowTag.holder = holder;
			rowTag.item = null;
			rowView.setTag(rowTag);

			rowView.setVisibility(View.GONE);

			return rowView;

		}

		@Override
		public final void bindItemView(final View view, final ReportItem report) throws TaskException {

			AvatarLoader avatarLoader;
			// The tag set in newItemView carries the ViewHolder, so binding reuses the cached
			// child views instead of looking them up again.
			final RowTag rowTag = (RowTag) view.getTag();

			if (StringUtils.isEmpty(report.commentId)) { // Post

				if (postsLoaded) {
					final PostInfo post = model.getPost(ChannelUtils.buildPostKey(getChannelUri(), report.postId));
					// A post that is missing from the model, or no longer flagged, hides the row
					// and leaves it unbound.
					if (post == null || post.flagState != TriState.YES) {
						view.setVisibility(View.GONE);
						rowTag.item = null;
						return;
					}
					final ViewHolder holder = rowTag.holder;
					rowTag.item = report;

					final Channel channel = channelQuery.get();
					avatarLoader = new AvatarLoader(activity, activity.getResources().getDimensionPixelSize(R.dimen.channel_reports_photo_size));
					// Post rows always show the channel avatar, loaded at the reports photo size.
					avatarLoader.loadImage(channel.avatar, holder.image);

					// An empty post title hides the title view rather than leaving an empty line.
					// A later bind with a title makes it visible again.
					if (post.title.isEmpty()) {
						holder.titleView.setVisibility(View.GONE);
					} else {
						holder.titleView.setText(post.title);
						holder.titleView.setVisibility(View.VISIBLE);
					}
					holder.contentView.setText(post.body);
					holder.countView.setText(Long.toString(post.reportCount));

					holder.timeView.setText(formatTimestamp(post.time));

					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (commentsLoaded) {
					// The same missing-or-unflagged rule used for posts applies here: the row is
					// hidden and its tag item cleared.
					final CommentInfo info = model.getComment(CacheKeyBuilder.buildCommentKey(getChannelUri(), report.postId, report.commentId));
					if (info == null || info.flagState != TriState.YES) {
						view.setVisibility(View.GONE);
						rowTag.item = null;
						return;
					}
					final ViewHolder holder = rowTag.holder;
					rowTag.item = report;

					// Avatar collage
					final List<JSONObject> images = info.images;

					// Image choice for comments: hasImage shows the channel avatar. A non-empty
					// images list shows the sender's custom avatar when hasCustomImage is YES, and
					// otherwise a collage. All other cases show the default placeholder.
					if (info.hasImage) {
						final Channel channel = channelQuery.get();
						avatarLoader = new AvatarLoader(activity, activity.getResources().getDimensionPixelSize(R.dimen.channel_reports_photo_size));
						avatarLoader.loadImage(channel.avatar, holder.image);
					} else if (images != null && images.size() > 0) {

						final Contact2 contact = Alaska.getMainModel().getContact(info.senderId);

						if (contact.hasCustomImage == TriState.YES) {
							// Use custom image
							holder.image.setObservableImage(Alaska.getMainModel().getAvatar(contact));
						} else {

							final AvatarImageFactory imageCollage = AvatarImageFactory.create(images, holder.image.getLayoutParams().height);
							// The item keeps its stored collage factory when isSameAs reports a
							// match, and replaces it otherwise. The image is always loaded from
							// whichever factory is stored on the item.
							if (report.imageCollage == null || !report.imageCollage.isSameAs(imageCollage)) {
								report.imageCollage = imageCollage;
							}
							holder.image.setObservableImage(report.imageCollage.load(activity));
						}
					} else {
						holder.image.setImageDrawable(model.placeholders.getDefaultAvatar());
					}

					if (info.title.isEmpty()) {
						holder.titleView.setVisibility(View.GONE);
					} else {
						// in case of an image, just show the channel name instead of the title
						if (info.hasImage) {
							final Channel channel = channelQuery.get();
							holder.titleView.setText(channel.name);
						} else {
							holder.titleView.setText(info.title);
						}
						holder.titleView.setVisibility(View.VISIBLE);
					}
					holder.contentView.setText(info.content);
					holder.countView.setText(Long.toString(info.count));

					// Comment times go through the same millisecond-to-seconds formatting as post
					// times, so an unparseable time shows as an empty string.
					holder.timeView.setText(activity.formatTimestamp(info.time));

					view.setVisibility(View.VISIBLE);
				}
			}
			// Sets the same RowTag back on the view, including the item that was bound or cleared
			// above.
			view.setTag(rowTag);
		}
	}

	@Override
	public final void onItemClicked(ReportItem o) {
		ReportItem item = (ReportItem)o;
		if (item != null) {
			if (StringUtils.isEmpty(item.postId)) {
                UiUtils.showToast(this, getString(R.string.channel_report_item_empty), -1);
            } else {
                ChannelUtils.openChannelPost(this, item.postId, getChannelUri(), false);
            }
		}
	}
}
