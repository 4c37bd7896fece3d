/*
 * Lists directory contacts in a RecyclerView, following the same pattern as the chat list. A
 * search list over the main model's contact items drops chatbot entries and sorts by display name.
 * It also puts a cloud item first when the chatbot feature is enabled. A background task refreshes
 * the rows when the list version changes. Each row shows an avatar and a name and reports clicks
 * to the listener.
 */
package com.welbetia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.ContactSearchList;
import com.welbetia.ui.AvatarView;
import com.welbetia.util.PassphraseUtil;

import java.util.List;

public final class DirectoryAdapter extends BaseListAdapter {

	public DirectoryItemClickListener listener;
	public ContactSearchList<ContactItem> admins;

	/**
	 * Holds the list version last seen by dataObserver, starting at 0.
	 */
	int lastItemCount = 0;

	protected final class DirectoryViewHolder implements View.OnClickListener, BindableItem {

		private TextView nameView;
		private AvatarView photo;
		private ContactItem admin;

		@Override
		public final View createView(LayoutInflater inflater, ViewGroup parent) {
			View adminItemView = inflater.inflate(R.layout.list_item_admin, parent, false);
			photo = (AvatarView) adminItemView.findViewById(R.id.admin_photo);
			nameView = (TextView) adminItemView.findViewById(R.id.admin_username);
			adminItemView.setClickable(true);
			adminItemView.setOnClickListener(this);
			return adminItemView;
		}

		@Override
		public final void bind(final Object item, final int pos) throws TaskException {
			this.admin = ((ContactItem) item);
			String displayName = this.admin.getDisplayName();
			// A NullPointerException from any lookup is logged and the row still shows this
			// item's name. The name is set only after the photo has been set.
			try {
				ContactItem displayItem = this.admin;
				// A coworker item shows a fixed image and a fixed label instead of its own name.
				if (PassphraseUtil.isCoworkerItem(displayItem)) {
					this.photo.setContent(R.drawable.find_coworker_list);
					displayName = Alaska.getInstance().getResources()
							.getString(R.string.cloud_directory_contact_search_coworkers);
				} else if (displayItem.kind == ContactItem.Kind.USER) {
					this.photo.setContent(displayItem.contact);
				} else {
					this.photo.setContent(displayItem.localContact);
				}

				this.nameView.setText(displayName);
				TextView nameText = this.nameView;
				return;
			} catch (NullPointerException e) {
				AppLogger.logError(e);
				this.nameView.setText(displayName);
			}
		}

		@Override
		public final void recycle() {
			// Clears the photo so a reused row does not keep the previous avatar.
			this.photo.clear();
		}

		@Override
		public final void onClick(View v) {
			if ((listener != null) && (admin != null)) {
				listener.onItemClick(this.admin);
			}
		}
	}

	public DirectoryAdapter(Context context, RecyclerView recyclerView) {
		super(context, recyclerView);

		admins = new ContactSearchList(Alaska.getMainModel().getContactItems(true)) {

			@Override
			protected final boolean matches(Object obj) {
				ContactItem ci = (ContactItem) obj;

				// Chatbot contacts never match, and everything else goes to base matching.
				if (ci.kind == ContactItem.Kind.CHATBOT) {
					return false;
				}

				return super.matches(obj);
			}

			@Override
			public final String getSortKey(Object obj) {
				ContactItem ci = (ContactItem) obj;
				// A null display name becomes an empty string so the sort never receives null.
				String key = ci.getDisplayName();
				if (key == null){
					key = "";
				}
				return key;
			}

			@Override
			protected final List<ContactItem> compute() throws TaskException {

				List<ContactItem> items = super.compute();

				if (Alaska.getMainModel().isChatbotEnabled()) {
					// Inserted at index 0, so the cloud item comes first in the computed list. The
					// list from super.compute() must be non-null and modifiable for this add to
					// succeed.
					items.add(0, PassphraseUtil.createCloudItem());
				}

				return items;
			}
		};
		// Start listening to model changes
		dataObserver.start();
	}

	public BackgroundTask dataObserver = new BackgroundTask((byte) 0) {
		@Override
		protected final void run() throws TaskException {
			// Refreshes all rows only when the version differs from the last one seen, then stores
			// it.
			int count = admins.getVersion();
			if (count != lastItemCount) {
				notifyDataSetChanged();
			}
			lastItemCount = count;
		}
	};

    @Override
    public final long getItemId(final int i) {
        // The id comes from the item's own hashCode, not from a key.
        return this.admins.get().get(i).hashCode();
    }

    @Override
    public final int getItemCount() {
        return this.admins.get().size();
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final BindableItem<ContactItem> createItem(final int viewType) {
        return new DirectoryViewHolder();
    }

    @Override
    public final Object getItem(int i) {
        return this.admins.get().get(i);
    }

    public interface DirectoryItemClickListener {

        void onItemClick(ContactItem item);
    }
}
