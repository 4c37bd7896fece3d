/*
 * Supplies a RecyclerView with chat rows and renders each row with one view holder type. The rows
 * come from a filtered, sorted search list built on the main model's chat-list loader. The
 * constructor wraps that loader in the search list and sets up the avatar loader. It then starts a
 * background task that refreshes every row whenever the list's version changes. Binding reads
 * conversations, contacts and messages from the main model, or group records from the group model.
 * It then sets the title, preview text, status icon, date and call indicators. A row click hands
 * the bound item to the listener.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.Group;
import com.welbetia.model.Appointment;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.ChatListItemsLoader;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.GroupMember;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.ContactSearchList;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MultiAvatarView;
import com.welbetia.ui.activities.ChatListItem;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ThumbnailCache;
import com.welbetia.call.CallManager;

import id.delta.utils.text.Texts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ChatListAdapter extends BaseListAdapter {

	/**
	 * Receives the bound item on each row click; while null, clicks are ignored.
	 */
	public OnItemClickListener listener;
	/**
	 * Backs getItem, getItemId and getItemCount. Each of them calls get() again, so all three see
	 * the current filtered list.
	 */
	public ContactSearchList<ChatListItem> conversations;
	/**
	 * Compares the search list's version with the one seen on the previous run and refreshes all
	 * rows only when it differs. Because the stored value starts at 0, the first run refreshes
	 * whenever the version is already non-zero. It is started at the end of the constructor, after
	 * conversations has been assigned.
	 */
	public BackgroundTask dataObserver = new BackgroundTask((byte) 0) {
		@Override
		protected final void run() throws TaskException {
			int count = conversations.getVersion();
			if (count != lastItemCount) {
				notifyDataSetChanged();
			}
			lastItemCount = count;
		}
	};

	/**
	 * Holds the list version last seen by dataObserver, not an item count.
	 */
	int lastItemCount = 0;

	@Override
	public final Object getItem(int i) {
		return this.conversations.get().get(i);
	}

	/**
	 * Used by bind only to load a conversation's group avatar.
	 */
	AvatarLoader avatarLoader;

	public ChatListAdapter(final Activity activity, final RecyclerView recyclerView) {
		super(activity, recyclerView);

		// Initialize conversations list for search, reusing the model's cached chat list loader if still alive
		DataStore model = Alaska.getMainModel();
		// The model holds the loader only weakly. If it was never set or has been collected, a new
		// loader is created and stored, so adapters share one loader while it stays reachable.
		CachedLoader loader = model.chatListLoaderRef.get();
		if (loader == null) {
			loader = new ChatListItemsLoader(model);
			model.chatListLoaderRef = new WeakReference<>(loader);
		}
		conversations = new ContactSearchList(loader) {

			@Override
			protected final boolean matches(Object obj) {
				ChatListItem ci = (ChatListItem) obj;

				if (ci.hidden) {
					return false;
				}

				if (ci.type == ChatListItem.ItemType.CONVERSATION) {
					if (!ci.isGroupChat) {
						Conversation c = ci.conversation;
						CachedLoader<GroupMember> allMembers = Alaska.getMainModel().getMembers(c.id);
						List<GroupMember> gm = allMembers.get();

						// A null or empty member list skips the checks, and the conversation goes
						// on to base matching.
						if ((gm != null) && !gm.isEmpty()) {
							for (GroupMember member : allMembers.get()) {
								Contact2 contact;
								// One member with status MAYBE or NO is enough to exclude the
								// whole conversation.
								if ((member.status == TriState.MAYBE) || (member.status == TriState.NO)) {
									return false;
								}

								contact = Alaska.getMainModel().getContact(member.contactId);

								// A contact whose trust is MAYBE or NO excludes the conversation.
								// So does a contact whose trust is YES but who is not verified.
								if ((contact.trustLevel == TriState.MAYBE) || (contact.trustLevel == TriState.NO)) {
									return false;
								}
								if ((contact.trustLevel == TriState.YES) && !contact.verified) {
									return false;
								}
							}
						}
					}
				}

				return super.matches(obj);
			}

			@Override
			public final String getSortKey(final Object item) {
				ChatListItem conversation = (ChatListItem) item;
				String key = conversation.subtitle;
				if (key == null) {
					key = "";
				}
				return key;
			}

			@Override
			protected final List<ChatListItem> compute() throws TaskException {
				// After the base load, each conversation gets a space-joined subtitle. A group
				// chat gets its group name plus the record title, for example "Sales Q3". Any
				// other conversation gets its members' display names, for example "Ann Bob".
				List<ChatListItem> items = super.compute();
				if (items != null) {
					for (ChatListItem item : items) {
						if (item.type == ChatListItem.ItemType.CONVERSATION) {
							StringBuilder subtitle = new StringBuilder();

							if (item.isGroupChat) {
								ContactRecord contactRecord = item.contactRecord;
								Group group = Alaska.getBbidModel().getGroup(contactRecord.groupId);
								subtitle.append(group.name).append(' ');
								subtitle.append(contactRecord.title).append(' ');
							} else {
								for (String member : item.conversation.memberIds) {
									Contact2 contact = Alaska.getMainModel().getContact(member);
									subtitle.append(MessageFormatter.displayName(contact)).append(' ');
								}
							}

							// Trimming drops the trailing space left by the last append.
							item.subtitle = subtitle.toString().trim();
						} else {
							// Items of other types are only logged and keep their old subtitle.
							AppLogger.logError("Unsupported type %s", item.type.toString());
						}
					}
				}

				return items;
			}
		};

		// Initialze image loaders
		int sz = activity.getResources().getDimensionPixelSize(R.dimen.updates_item_avatar_size);
		// The avatar size comes from a dimension resource. Avatars are drawn circular, use a
		// placeholder and appear without animation.
		avatarLoader = new AvatarLoader(activity, sz);
		avatarLoader.circular = true;
		avatarLoader.setPlaceholder(R.drawable.default_channel);
		ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
		config.maxSize = 1024;
		avatarLoader.setConfig(config);
		avatarLoader.animate = false;

		// Start listening to model changes
		this.dataObserver.start();
	}

	@Override
	public final long getItemId(final int i) {
		// The id is the hash of the item's key, so a row keeps the same id while its key is
		// unchanged.
		return this.conversations.get().get(i).getKey().hashCode();
	}

	@Override
	public final int getItemCount() {
		return this.conversations.get().size();
	}

	@Override
	public final int getItemViewType(int position) {
		// Only one view type exists, so createItem ignores its argument.
		return 0;
	}

	@Override
	public final BindableItem<ChatListItem> createItem(final int viewType) {
		return new ChatViewHolder();
	}

	/**
	 * Looks up its views once in createView. It remembers the last bound conversation so onClick
	 * can report it.
	 */
	protected final class ChatViewHolder implements View.OnClickListener, BindableItem {

		private InlineImageTextView titleView;
		private InlineImageTextView messageView;
		private MultiAvatarView photo;
		private TextView dateView;
		private ImageView callIcon;
		private ProgressBar callProgress;
		/**
		 * Set only by binds of conversation items, and null before the first such bind.
		 */
		private ChatListItem chat;

		@Override
		public final View createView(LayoutInflater inflater, ViewGroup parent) {
			// attachToRoot is false because the RecyclerView attaches the row itself.
			View chatItemView = inflater.inflate(R.layout.list_item_chat, parent, false);
			photo = (MultiAvatarView) chatItemView.findViewById(R.id.chat_photo);
			titleView = (InlineImageTextView) chatItemView.findViewById(R.id.chat_title);
			messageView = (InlineImageTextView) chatItemView.findViewById(R.id.chat_message);
			dateView = (TextView) chatItemView.findViewById(R.id.chat_date);
			callIcon = (ImageView) chatItemView.findViewById(R.id.is_in_call_icon);
			callProgress = (ProgressBar) chatItemView.findViewById(R.id.in_call_progress_chats_tab);
			chatItemView.setClickable(true);
			chatItemView.setOnClickListener(this);
			return chatItemView;
		}

		@Override
		public final void bind(final Object item, final int position) throws TaskException {
			ChatListItem chatItem = (ChatListItem) item;

			// A non-conversation item is logged, and the row's views are left as they were.
			if (chatItem.type != ChatListItem.ItemType.CONVERSATION) {
				AppLogger.logError("Unexpected ChatList item type %s.", chatItem.type.toString());
				return;
			}

			// assign to local field to use in the event handler below
			this.chat = chatItem;

			this.titleView.setTypeface(null, Texts.setTypeFaceRead());
			Resources resources = Alaska.getInstance().getResources();

			if (!chatItem.isGroupChat) {
				Conversation chat = chatItem.conversation;

				List<String> chatMembers = chat.memberIds;
				List<Contact2> users = new ArrayList<>(chatMembers.size());

				StringBuilder titleBuilder = new StringBuilder();

				// Without a topic, the title is a comma-joined list of member names, and empty
				// names add no separator. For example, members "Ann", "" and "Bob" give "Ann,
				// Bob". With a topic, the title is the topic alone, but users is still filled for
				// the avatar.
				boolean allMembers = TextUtils.isEmpty(chat.topic);

				if (!allMembers) {
					titleBuilder.append(chat.topic);
				}

				Contact2 lastSender;

				for (int i = 0; i < chatMembers.size(); i++) {
					Contact2 user = Alaska.getMainModel().getContact(chatMembers.get(i));
					users.add(user);

					if (allMembers) {
						String displayName = MessageFormatter.displayName(user);

						if (titleBuilder.length() > 0 && !TextUtils.isEmpty(displayName)) {
							titleBuilder.append(", ");
						}

						titleBuilder.append(displayName);
					}
				}

				// The last message is found by the conversation id's last path segment plus
				// lastMessageId. The same message supplies the preview, icon, date and last
				// sender.
				Message2 chatLastMessage = Alaska.getMainModel().getMessage(MessageFormatter.lastPathSegment(chat.id), chat.lastMessageId);
				lastSender = Alaska.getMainModel().getContact(chatLastMessage.senderId);

				// With a custom avatar, the title is replaced by a formatted string of the group
				// name and the built title. If that title is blank, the last sender's name is used
				// instead.
				if (this.chat.conversation.customAvatar) {
					String name = titleBuilder.toString();
					titleBuilder.setLength(0);
					if (StringUtils.isBlank(name)) {
						name = MessageFormatter.displayName(lastSender);
					}
					titleBuilder.append(String.format(resources.getString(R.string.channel_chats_list_item), chatItem.group.name, name));
				}

				// With no members, the default avatar is shown. The title reads as an empty chat
				// unless the conversation uses a group avatar.
				if (chatMembers.size() == 0) {
					photo.setContent(R.drawable.default_avatar);
					if (!this.chat.conversation.groupAvatar) {
						titleView.setText(R.string.chats_empty_chat);
					} else {
						titleView.setText(titleBuilder.toString());
					}
				} else {
					// The group avatar is loaded only for group-avatar chats without a custom
					// avatar. All other chats show a composite of the members' avatars.
					if (chat.groupAvatar && !chat.customAvatar) {
						photo.loadAvatar(chatItem.group, avatarLoader);
					} else {
						photo.setContent(users);
					}
					titleView.setText(titleBuilder.toString());
				}

				// Chats that are not one-to-one show the writing text while typing is set.
				// One-to-one chats always show the last message.
				if (!chat.oneToOne) {
					String lastSenderId;

					if (chatMembers.size() > 0) {
						lastSenderId = chatMembers.get(0);
					} else {
						lastSenderId = null;
					}
					if (chatItem.typing) {
						this.messageView.setText(resources.getString(R.string.conversation_is_writing_a_message));
					} else {
						this.messageView.setText(MessageFormatter.buildMessageSpanned(context, Alaska.getMainModel(), chatLastMessage));
					}
					if (lastSenderId != null) {
						Alaska.getMainModel().getContact(lastSenderId);
					}
				} else {
					this.messageView.setText(MessageFormatter.buildMessageSpanned(context, Alaska.getMainModel(), chatLastMessage));
				}

				// load the draft message if it exists
				String lastMessage = chat.extras.optString("message");
				// A non-empty draft stored under "message" in extras replaces the preview. It also
				// selects the draft icon below.
				if (!TextUtils.isEmpty(lastMessage)) {
					this.messageView.setText(lastMessage);
				}

				// Set the delivery/read status icon
				Drawable drawable = null;

				// For an outgoing message the first match wins: draft, ping, call event, picture
				// or file transfer, then read or unread, with broadcast variants.
				if (chatLastMessage.isOutgoing) {
					if (!TextUtils.isEmpty(lastMessage)) {
						drawable = resources.getDrawable(R.drawable.ic_item_message_draft);
					} else if (chatLastMessage.type == Message2.MessageType.Ping) {
						drawable = resources.getDrawable(R.drawable.ic_item_message_ping);
					} else if (chatLastMessage.type == Message2.MessageType.CallEvent) {
						drawable = resources.getDrawable(R.drawable.ic_item_message_available);
					} else if ((chatLastMessage.type == Message2.MessageType.PictureTransfer)
							|| (chatLastMessage.type == Message2.MessageType.FileTransfer)) {
						drawable = resources.getDrawable(R.drawable.ic_item_message_file);
					} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Read) {
						if (chatLastMessage.type == Message2.MessageType.Broadcast) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_broadcast_read);
						} else {
							drawable = resources.getDrawable(R.drawable.ic_item_message_read);
						}
					} else {
						if (chatLastMessage.type == Message2.MessageType.Broadcast) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_broadcast_unread);
						} else {
							drawable = resources.getDrawable(R.drawable.ic_item_message_unread);
						}
					}

					// Only outgoing messages switch the title style here. Unread gives the unread
					// style, and incoming messages keep the read style set at the start.
					if (chatLastMessage.deliveryState != Message2.DeliveryState.Read) {
						titleView.setTypeface(null, Texts.setTypeFaceUnread());
					} else {
						titleView.setTypeface(null, Texts.setTypeFaceRead());
					}
				} else {
					// For incoming transfers, the "available" icon is shown when the sender cannot
					// report transfer status. For the FileTransfer type the appointment organizer
					// is checked, and without an appointment id no organizer is known, so the
					// "available" icon is shown.
					if ((chatLastMessage.type == Message2.MessageType.PictureTransfer)
							|| (chatLastMessage.type == Message2.MessageType.FileTransfer)) {

						FileTransfer fs;
						Contact2 fsUser = null;
						if (chatLastMessage.type == Message2.MessageType.PictureTransfer) {
							fs = Alaska.getMainModel().getFileTransfer(chatLastMessage.fileTransferId);

							fsUser = Alaska.getMainModel().getContact(
									fs.senderId);
						} else if (!TextUtils.isEmpty(chatLastMessage.appointmentId)) {
							final Appointment appt =
									Alaska.getMainModel().getAppointment(chatLastMessage.appointmentId);

							fsUser = Alaska.getMainModel().getContact(
									appt.organizerId);
						}

						if ((fsUser == null)
								|| !fsUser
								.hasCapability(Contact2.Capability.FileTransferStatus)) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_available);
						}
					}
					// Reached for incoming messages when the transfer check set no icon. Order:
					// draft, then recalled or call event, then delivery state. For example, a
					// delivered text shows the read icon in a one-to-one chat and the delivered
					// icon otherwise.
					if (drawable == null) {
						Resources r = Alaska.getInstance().getResources();
						if (!TextUtils.isEmpty(lastMessage)) {
							drawable = r.getDrawable(R.drawable.ic_item_message_draft);
						} else if ((chatLastMessage.state == Message2.MessageState.Recalled)
								|| (chatLastMessage.type == Message2.MessageType.CallEvent)) {
							drawable = r.getDrawable(R.drawable.ic_item_message_available);
						} else {
							if (chatLastMessage.deliveryState == Message2.DeliveryState.Sending) {
								if (chatLastMessage.type == Message2.MessageType.Broadcast) {
									drawable = r.getDrawable(R.drawable.ic_item_message_broadcast_unread);
								} else if ((chatLastMessage.type == Message2.MessageType.PictureTransfer)
										|| (chatLastMessage.type == Message2.MessageType.FileTransfer)) {
									drawable = r.getDrawable(R.drawable.ic_item_message_file);
								} else {
									drawable = r.getDrawable(R.drawable.ic_item_message_sending);
								}
							} else {
								if (chatLastMessage.deliveryState == Message2.DeliveryState.Sent) {
									drawable = r.getDrawable(R.drawable.ic_item_message_sent);
								} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Read) {
									if (chat.oneToOne) {
										drawable = r.getDrawable(R.drawable.ic_item_message_read);
									} else {
										drawable = r.getDrawable(R.drawable.ic_item_message_r);
									}
								} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Delivered) {
									if (chat.oneToOne) {
										drawable = r.getDrawable(R.drawable.ic_item_message_read);
									} else {
										drawable = r.getDrawable(R.drawable.ic_item_message_delivered);
									}
								} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Failed) {
									drawable = r.getDrawable(R.drawable.ic_item_message_fail);
								} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Pending) {
									drawable = r.getDrawable(R.drawable.ic_item_message_clock);
								} else {
									drawable = r.getDrawable(R.drawable.ic_item_message_available);
								}
							}
						}
					}
				}
				// A key exchange message overrides the icon and preview chosen above, including a
				// draft. A record that exists and has failed always shows the fail icon.
				if (chatLastMessage.type == Message2.MessageType.KeyExchange) {
					final KeyExchangeRecord r =
							PassphraseUtil.parseKeyExchange(chatLastMessage.keyData);

					if ((r.exists == TriState.YES) && PassphraseUtil.isFailed(r)) {
						drawable = resources.getDrawable(R.drawable.ic_item_message_fail);
					} else if (chatLastMessage.isOutgoing) {
						if (chatLastMessage.deliveryState == Message2.DeliveryState.Read) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_read);
						} else {
							drawable = resources.getDrawable(R.drawable.ic_item_message_unread);
						}
					} else {
						// For an incoming key exchange in a state not listed here, the icon chosen
						// earlier stays.
						if (chatLastMessage.deliveryState == Message2.DeliveryState.Pending) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_clock);
						} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Sending) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_sending);
						} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Sent) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_sent);
						} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Read) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_r);
						} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Delivered) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_delivered);
						} else if (chatLastMessage.deliveryState == Message2.DeliveryState.Failed) {
							drawable = resources.getDrawable(R.drawable.ic_item_message_fail);
						}
					}

					this.messageView.setText(PassphraseUtil.getKeyExchangeText(chatLastMessage, context));
				}

				messageView.setEndDrawable(drawable);

				// A timestamp of 0 or less clears the date, so a recycled row does not show an old
				// date.
				if (chatLastMessage.timestamp > 0) {
					String dateText = TimeFormatter.format(context, chatLastMessage.timestamp);
					dateView.setText(dateText);
				} else {
					dateView.setText("");
				}

				// Visibility is reset on every bind because the call check below may hide the date
				// and show the call views.
				dateView.setVisibility(View.VISIBLE);
				callIcon.setVisibility(View.GONE);
				callProgress.setVisibility(View.GONE);

				// Check if user is in call with this chat listItem
				if ((!chat.oneToOne) && (chatMembers.size() > 0)) {
					String userId = chatMembers.get(0);
					Contact2 user = Alaska.getMainModel().getContact(userId);

					CallManager callManager = CallManager.getInstance(context);
					boolean isCalling = callManager.isCalling(user);
					boolean isInCall = callManager.isCallActiveWith(user);
					boolean isMute = callManager.isMuted();
					long isInDuration = callManager.getCallDuration();

					String callStatus = null;

					if (isCalling) {
						callProgress.setVisibility(View.VISIBLE);
						// State 2 selects the calling text; any other state selects the connecting
						// text.
						if (callManager.getState() == 2) {
							callStatus = context.getString(R.string.voicecall_status_calling);
						} else {
							callStatus = context.getString(R.string.voicecall_status_connecting);
						}
					} else if (isInCall) {
						callProgress.setVisibility(View.GONE);
						// During an active call, the text shows the formatted call duration, using
						// the mute variant while muted.
						callStatus = context.getString((isMute ? R.string.voicecall_status_duration_while_mute : R.string.voicecall_status_duration),
								UiUtils.formatDuration(isInDuration));
					}

					// A call status replaces the date with the call icon. It also overrides the
					// preview and its icon, including draft or key exchange text set above.
					if (callStatus != null) {
						dateView.setVisibility(View.GONE);
						callIcon.setVisibility(View.VISIBLE);
						messageView.setText(callStatus);
						messageView.setEndDrawable(resources.getDrawable(R.drawable.ic_item_message_available));
					}
				}

			} else {
				// Group chat rows read the group and its record from the group model instead of
				// the main model.
				ContactRecord record = chatItem.contactRecord;
				Group g = Alaska.getBbidModel().getGroup(record.groupId);
				photo.setGroup(g, record.defaultChat);

				// A default chat is titled by the group name alone. Any other chat combines the
				// group name with the record title.
				if (record.defaultChat) {
					titleView.setText(g.name);
				} else {
					titleView.setText(resources.getString(R.string.chats_group_chat_item_title, g.name, record.title));
				}

				// A non-empty group status message takes the place of the last-message
				// description. Below, it also swaps the read or unread icon for the draft icon,
				// while the title style stays.
				String subtitle = Alaska.getBbidModel().getGroupStatusMessage(record.uri);
				if (!TextUtils.isEmpty(subtitle)) {
					messageView.setText(subtitle);
				} else {
					Message2 lastMessage = Alaska.getBbidModel()
							.getMessage(DataStore.messageKey(MessageFormatter.lastPathSegment(record.uri), Long.parseLong(record.lastMessageId)));
					messageView.setText(ChatLogUtils.describeMessage(context, lastMessage, record.lastSender));
				}

				if (record.unread) {
					messageView.setEndDrawable(resources.getDrawable(R.drawable.ic_item_message_unread));
					titleView.setTypeface(null, Texts.setTypeFaceUnread());
				} else {
					messageView.setEndDrawable(resources.getDrawable(R.drawable.ic_item_message_read));
					titleView.setTypeface(null, Texts.setTypeFaceRead());
				}

				if (!TextUtils.isEmpty(subtitle)) {
					messageView.setEndDrawable(resources.getDrawable(R.drawable.ic_item_message_draft));
				}

				if (record.timestamp > 0L) {
					String dateText = TimeFormatter.format(context, record.timestamp);
					dateView.setText(dateText);
				} else {
					dateView.setText("");
				}

				dateView.setVisibility(View.VISIBLE);
				callIcon.setVisibility(View.GONE);
				callProgress.setVisibility(View.GONE);
			}
		}

		@Override
		public final void recycle() {
		}

		@Override
		public final void onClick(View v) {
			// Clicks are ignored before any conversation has been bound or while no listener is
			// set.
			if ((listener != null) && (chat != null)) {
				listener.onItemClick(this.chat);
			}
		}
	}

	public interface OnItemClickListener {

		void onItemClick(ChatListItem item);
	}
}
