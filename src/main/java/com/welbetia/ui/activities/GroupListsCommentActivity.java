/*
 * Shows the comments of one group list in a ListView and posts new ones typed into an emoticon
 * input panel. onCreate reads the list URI from the Intent extra "listUri", takes the controller
 * from Alaska, titles the toolbar, wires the panel listener and builds the adapter. Send clicks
 * turn the input text into a PostCommentRequest for that URI. While the screen is resumed, the
 * notification manager holds a key for this list's comments as its active context. onDestroy
 * detaches listeners and releases the panel and image loader.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.calendar.CommentData;
import com.welbetia.model.Contact2;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupsProtocol.Requests.PostCommentRequest;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonItem;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.StickerPanel;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;

/**
 * 用于包含组列表评论机制的活动
 */
public class GroupListsCommentActivity extends GroupUriActivity {

	/**
	 * Shared by the send listener, the adapter constructor and bindView; it must be set before the
	 * adapter is built, because the constructor reads it together with listUri.
	 */
	protected ContactStore listController;
	private String listUri;
	private ImageLoader imageLoader;
	private CommentListAdapter commentAdapter;
	private EmoticonInputPanel emoticonInputPanel;
	private SendEditText messageInput;
	private TextView noCommentView;

    /**
     * Only onSendClicked does work; the three view factories return null, onPictureClicked returns
     * true, and the other actions are empty.
     */
    private final EmoticonInputPanel.ActionClickedListener inputPanelListener = new EmoticonInputPanel.ActionClickedListener() {

        @Override
        public void onSendClicked() {
        	// Empty input sends nothing. The text is read into the request before the field is
        	// cleared, so the order of these two steps matters.
        	if (GroupListsCommentActivity.this.messageInput.length() > 0) {
    			GroupListsCommentActivity.this.listController.send(new PostCommentRequest(listUri, GroupListsCommentActivity.this.messageInput.getText().toString()));
    			GroupListsCommentActivity.this.messageInput.setText("");
    		}
        }

        @Override
        public EmoticonItem createAttachmentView() {
            return null;
        }

        @Override
        public EmoticonItem createVoiceNoteView() {
            return null;
        }

        @Override
        public StickerPanel createGlympseView() {
        	return null;      
        }
        
        @Override
        public boolean onPictureClicked() {
            return true;
        }
        
        public void onDropboxClicked() {
        }

        public void onCameraClicked() {
        }

        public void onFileClicked() {
        }

		@Override
		public void onGroupListClicked() {
		}

		@Override
		public void onGroupEventClicked() {
		}
    };

	/**
	 * 创建实例
	 */
	public GroupListsCommentActivity() {
		super(GroupListsActivity.class);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The controller is assigned before the URI check, so it is set even when onCreate stops
		// early.
		this.listController = Alaska.getBbidModel();
		
		this.listUri = getIntent().getStringExtra("listUri");
		// The check fails when the extra is missing or is an empty string. onCreate then returns
		// before setContentView, and every view field stays null.
		if (UiUtils.checkFailed(this, this.listUri != null && !this.listUri.isEmpty(), "No list URI specified in Intent")) {
			return;
		}
		setContentView(R.layout.activity_group_lists_comment);

        final EmoticonPanelViewLayout layout = (EmoticonPanelViewLayout) findViewById(R.id.viewRoot);
		this.imageLoader = ChatLogUtils.createImageLoader(this);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		// groupUri is not declared here, so it comes from GroupUriActivity; the list item is
		// looked up by both URIs.
		setToolbarTitle(toolbar, this.listController.getListItem(this.listUri, groupUri).title);
		this.noCommentView = (TextView) findViewById(R.id.list_no_comment_text);
		this.emoticonInputPanel = (EmoticonInputPanel) findViewById(R.id.emoticon_input_panel);
		this.emoticonInputPanel.setOnActionClickedListener(this.inputPanelListener);
		layout.setEmoticonInputPanel(this.emoticonInputPanel);
		this.messageInput = this.emoticonInputPanel.getMessageInput();
		// Tapping the empty-state text closes the panel's lower area, as tapping a row does.
		this.noCommentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppLogger.logDebug("mNoCommentView Clicked", GroupListsCommentActivity.class);
				GroupListsCommentActivity.this.emoticonInputPanel.closeLowerPanel();
			}
		});
		final ListView commentList = (ListView) findViewById(R.id.list_comment_list);
		// Keeps the list scrolled to the newest row whenever rows are added.
		commentList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.commentAdapter = new CommentListAdapter();
		commentList.setAdapter(this.commentAdapter);
		// The no-comment text is shown instead of the list while the adapter has no rows.
		commentList.setEmptyView(this.noCommentView);
		// Selects the last row; with 5 comments that is position 4.
		commentList.setSelection(this.commentAdapter.getCount() - 1);
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				GroupListsCommentActivity.this.emoticonInputPanel.closeLowerPanel();
				// Besides closing the lower panel, a row tap makes the message input visible
				// again.
				GroupListsCommentActivity.this.messageInput.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The views are only set up when onCreate got a valid list URI
		if (this.messageInput != null) {
			this.messageInput.setOnFocusChangeListener(null);
			this.messageInput.addTextChangedListener(null);
			this.messageInput.setOnKeyListener(null);
			this.messageInput = null;
		}
		if (this.emoticonInputPanel != null) {
			this.emoticonInputPanel.setStickerPickerListener(null);
			this.emoticonInputPanel.setOnCartClickedListener(null);
			// The panel releases its resources before its child views are removed.
			this.emoticonInputPanel.release();
			this.emoticonInputPanel.removeAllViews();
			this.emoticonInputPanel = null;
		}
		if (this.imageLoader != null) {
			// Pending loads are cancelled before the loader is released, and the field is then
			// nulled.
			this.imageLoader.cancelPending();
			this.imageLoader.release(this);
			this.imageLoader = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the context on pause means the key is only set while this screen is in front.
		Alaska.getNotificationManager().setActiveContext(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The key joins this list's URI with "groupListComments", so each list gets its own key.
		Alaska.getNotificationManager().setActiveContext(ChatLogUtils.buildKey(this.listUri, "groupListComments"));
	}

	/**
	 * Binds CommentData items to rows; its base class gets the controller's comment count for this
	 * list URI.
	 */
	public final class CommentListAdapter extends BaseListAdapter {

		public CommentListAdapter() {
			super(GroupListsCommentActivity.this.listController.countComments(GroupListsCommentActivity.this.listUri));
		}

		@Override
		protected final Object getItemKey(final Object item) {
			// Items are keyed by their comment id.
			return ((CommentData) item).id;
		}

		@Override
		protected final void bindView(final View view, final Object item) throws TaskException {
			final CommentData comment = (CommentData) item;
			// The holder was attached by newView, so this lookup needs no findViewById calls.
			final CommentViewHolder holder = (CommentViewHolder) view.getTag();
			Alaska.getAppModels();
			// The avatar contact comes from Alaska.getBbidModel(), while the name on the next line
			// comes from listController.
			Contact2 senderContact = Alaska.getBbidModel().getContact(comment.senderUri);
			holder.avatar.setContent(senderContact, GroupListsCommentActivity.this.imageLoader);
			holder.nameText.setText(GroupListsCommentActivity.this.listController.getContact(comment.senderUri).displayName);
			holder.messageText.setText(comment.message);
			// The timestamp is shown as relative text formatted with the application context.
			holder.dateText.setText(String.valueOf(TimeFormatter.formatRelative(getApplicationContext(), comment.timestamp)));
		}

		@Override
		protected final View newView(final int position, final View oldView, final ViewGroup parent) {
			// A new row is always inflated and oldView is not reused. The holder caches the four
			// child views so bindView can fill them directly.
			final View newView = LayoutInflater.from(GroupListsCommentActivity.this).inflate(R.layout.list_item_group_pic_comment, parent, false);
			final CommentViewHolder holder = new CommentViewHolder();
			holder.avatar = (AvatarView) newView.findViewById(R.id.comment_avatar);
			holder.nameText = (InlineImageTextView) newView.findViewById(R.id.comment_name);
			holder.messageText = (InlineImageTextView) newView.findViewById(R.id.comment_message);
			holder.dateText = (TextView) newView.findViewById(R.id.comment_date);
			newView.setTag(holder);
			return newView;
		}

		/**
		 * Caches the row's avatar, name, message and date views; it is stored as the row's tag.
		 */
		protected final class CommentViewHolder {

			AvatarView avatar;
			InlineImageTextView nameText;
			InlineImageTextView messageText;
			TextView dateText;

		}
	}
}
